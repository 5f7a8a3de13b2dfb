/*
 * Fetches the advertising id off the main thread and passes the outcome to the AsyncResponse
 * callback from onPostExecute, which runs on the main thread.
 */
package com.alnorix.async;

import android.content.Context;
import android.os.AsyncTask;

import com.alnorix.interfaces.AsyncResponse;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id in the background and hands it to the delegate on the main thread,
 * or "" when it can't be read.
 */
public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private AsyncResponse mDelegate;

    public AdvertisingIdTask(Context context, AsyncResponse delegate) {
        // Only the application context is kept, so a running task never holds on to an activity
        // that was passed in.
        mContext = context.getApplicationContext();
        mDelegate = delegate;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
            return (id != null) ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String id) {
        mDelegate.processFinish(id);
    }
}
