/*
 * Parses the cookie-style string from the web session into a map and only keeps it when it carries
 * a userId.
 */
package com.alnorix.helpers;

import java.util.HashMap;
import java.util.Map;

public class WebDataHelper {

    /**
     * This object will be used to store the user data passed via the cookie from the web session.
     */
    private Map<String, Object> webData = new HashMap<>();
    private Boolean isWebDataSynced = false;

    public Object getValue(String key) {
        return webData.get(key);
    }

    public Boolean isWebDataSynced() {
        return isWebDataSynced;
    }

    /**
     * The cookie data should be passed as parameters in the following format.
     * cookie1key=cookie1value&cookie2key=cookie2value
     *
     * @param parameters
     * The cookie data in the format above.
     */
    public void setWebData(String parameters) {
        //Split the parameters into key value pars
        String[] items = parameters.split("=|&");

        //Replace the data of the earlier session
        webData.clear();

        //Push key value pairs into the map
        for(int i = 0; i + 1 < items.length; i += 2) {
            webData.put(items[i], items[i+1]);
        }

        //Verify the data contains a user id
        if (webData.get("userId") == null) {
            webData.clear();
            isWebDataSynced = false;
        }
        else isWebDataSynced = true;
    }
}
