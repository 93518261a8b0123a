/*
 * Checks in the background whether an email address's domain resolves, using
 * Validator.isEmailDomainResolvable, while a non-cancelable progress dialog is shown. The yes/no
 * result then goes to the listener on the UI thread.
 */
package com.ralvovo.dragon.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

public class EmailDnsCheckTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog progressDialog;
    private DnsCheckListener listener;

    public interface DnsCheckListener {
        void onResult(boolean isResolvable);
    }

    public EmailDnsCheckTask(Context context, DnsCheckListener listener) {
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.check_email_address_dns));
        progressDialog.setCancelable(false);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is checked, so execute must be given at least one string, and any extra
        // strings are ignored.
        return Validator.isEmailDomainResolvable(params[0]);
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean isValid) {
        // The dialog is dismissed once and the field is then nulled. An exception from dismiss is
        // swallowed, so the listener is still called with the result.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            progressDialog = null;
        }

        if (listener != null)
            listener.onResult(isValid);
    }
}
