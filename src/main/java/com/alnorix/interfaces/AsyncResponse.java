/*
 * Callback that receives the string output of a finished operation through processFinish.
 */
package com.alnorix.interfaces;

public interface AsyncResponse {
    void processFinish(String output);
}
