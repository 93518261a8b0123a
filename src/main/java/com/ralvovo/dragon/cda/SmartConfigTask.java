/*
 * AsyncTask that runs one HotspotSyncTask's runHotspotSync off the UI thread and hands the boolean
 * outcome to the optional ResultListener in onPostExecute, on the UI thread.
 */
package com.ralvovo.dragon.cda;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvovo.smartconfig.HotspotSyncTask;

public class SmartConfigTask extends AsyncTask<HotspotSyncTask, Void, Boolean> {
    public interface ResultListener {
        void onResult(boolean success);
    }

    private HotspotSyncTask smartConfigTask;
    private ResultListener callback = null;

    public SmartConfigTask(Context context, ResultListener callback) {
        super();
        this.callback = callback;
    }

    public HotspotSyncTask getSmartConfigTask() {
        return smartConfigTask;
    }

    @Override
    protected Boolean doInBackground(HotspotSyncTask... params) {
        // Only the first argument to execute is used. It is stored so getSmartConfigTask returns
        // it, and that getter returns null until this runs.
        smartConfigTask = params[0];
        return smartConfigTask.runHotspotSync();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }  

    @Override
    protected void onPreExecute() {
        
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        
    }


}
