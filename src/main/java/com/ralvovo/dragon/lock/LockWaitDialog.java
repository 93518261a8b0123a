/*
 * Shows a non-cancelable, indeterminate progress dialog over an Activity and closes it either on
 * cancel() or when a background timer thread finishes sleeping. show() cancels any earlier dialog
 * and timer first, so each call replaces what the previous one opened. The timer dismisses only if
 * the dialog it was started for is still the current one. This keeps a late timer from closing a
 * newer dialog.
 */
package com.ralvovo.dragon.lock;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ralvovo.wwalarmdragon.R;

public class LockWaitDialog {
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Default wait of 12 seconds before the timer closes the dialog.
     */
    private int timeoutMillis = 12000;
    private Thread timeoutThread;
    private int messageResId = 0;

    public LockWaitDialog(Activity activity) {
        this.activity = activity;
    }

    public LockWaitDialog(Activity act, int millis) {
        this.activity = act;
        this.timeoutMillis = millis;
    }

    /**
     * Does nothing while the activity is finishing, and in that case progressDialog stays set.
     */
    private void dismissDialog() {
        if(this.activity == null || this.activity.isFinishing())
            return;

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Interrupting wakes the sleeping timer early. Because cancel() has already cleared
     * progressDialog by then, the timer's finally block finds no match and leaves things alone.
     */
    private void stopTimeoutThread() {
        if(timeoutThread != null && timeoutThread.isAlive()) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    /**
     * The custom message applies to the next show() only, because show() resets it to 0 after
     * using it.
     */
    public void setMessageResId(int id) {
        this.messageResId = id;
    }

    public void setTimeoutMillis(int milliseconds) {
        this.timeoutMillis = milliseconds;
    }

    public void show() {
        if(this.activity == null || this.activity.isFinishing())
            return;

        cancel();

        if(progressDialog == null) {
            progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            if(messageResId == 0) {
                progressDialog.setMessage(activity.getString(R.string.please_wait));
            } else {
                progressDialog.setMessage(activity.getString(messageResId));
                messageResId = 0;
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        final ProgressDialog shownDialog = progressDialog;
        timeoutThread = new Thread(()->{
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Compares with the dialog captured at show() time, so a timer that outlives its
                // own dialog cannot close one opened later.
                if(progressDialog == shownDialog)
                    dismissDialog();
            }
        });
        timeoutThread.start();
    }

    public void cancel() {
        dismissDialog();
        stopTimeoutThread();
    }


}
