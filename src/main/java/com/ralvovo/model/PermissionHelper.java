/*
 * Drives the platform's runtime permission flow for an activity or a framework fragment. A request
 * filters the ungranted permissions into the one shared pendingPermissions set, optionally shows a
 * rationale dialog, sends the platform request, and stores the callback under its request code.
 * The host must pass its permission result to handleResult, which looks up and removes that
 * callback, then reports success, reports denial, asks again, or offers the app's settings screen.
 * pendingPermissions is rebuilt on every request and read only when the request is sent.
 */
package com.ralvovo.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/**
 * Singleton that checks runtime permissions and requests the missing ones. It shows a rationale or
 * settings dialog when needed and reports the outcome to a Callback stored per request code.
 */
public class PermissionHelper implements PermissionContract {

    private static PermissionHelper instance;
    // using LinkedHashSet to keep the order
    private LinkedHashSet<String> pendingPermissions = new LinkedHashSet<>();
    /**
     * An entry is added when a request starts and removed when its result is dispatched, so a
     * second request with the same code replaces the first callback.
     */
    private SparseArray<Callback> callbacks = new SparseArray<>();

    /**
     * Creates the instance on the first call, checking again inside the class lock before creating
     * it.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) instance = new PermissionHelper();
            }
        }
        return instance;
    }

    /**
     * A null activity gives false; below API 23, or for an empty array, it gives true without
     * checking, since runtime checks apply from API 23.
     */
    public boolean hasPermissions(Activity context, String[] permissions) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= 23 && permissions.length != 0) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
            }
        }
        return true;
    }

    public void requestPermissions(final Activity context, final int requestCode,
                                    String[] permissions, String message, Callback callback) {
        // With a null activity or callback nothing is requested and no callback runs.
        if (context == null || callback == null) return;
        requestWithRationale(context, null, requestCode, permissions, message, callback);
    }

    public void requestPermissions(final Fragment fragment, final int requestCode,
                                    String[] permissions, String message, Callback callback) {
        if (fragment == null || callback == null) return;
        // The fragment is kept so the request goes through it and the result is delivered to the
        // fragment.
        requestWithRationale(fragment.getActivity(), fragment, requestCode, permissions, message,
                callback);
    }

    private void requestWithRationale(final Activity context, final Fragment fragment,
                                      final int requestCode, String[] permissions, String message, Callback callback) {
        // An empty array counts as granted at once, and no callback is stored for the code.
        if (permissions.length == 0) {
            callback.onGranted();
            return;
        }
        // find those not granted permissions
        pendingPermissions.clear();
        // Collects only the ungranted permissions; a permission listed twice is kept once in the
        // set.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
            }
        }
        if (pendingPermissions.isEmpty()) {
            callback.onGranted();
            return;
        }
        // see whether there's permission that needs show rationale
        boolean needRationale = false;
        for (String permission : pendingPermissions) {
            // The platform returns true for a permission the user denied before without blocking
            // further prompts; one such permission shows the dialog for all of them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                needRationale = true;
                break;
            }
        }
        if (needRationale) {
            // The dialog cannot be cancelled and has only OK, so the request is always sent after
            // it; the callback is stored right after show, before OK is pressed.
            new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog).setIcon(R.drawable.home8)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        if (fragment == null) requestAllFromActivity(context, requestCode);
                        else requestAllFromFragment(fragment, requestCode);
                    })
                    .show();
        } else {
            if (fragment == null) requestAllFromActivity(context, requestCode);
            else requestAllFromFragment(fragment, requestCode);
        }
        // store the callback
        callbacks.put(requestCode, callback);
    }

    /**
     * Takes the arrays from the host's permission result; message is reused if denied permissions
     * are asked again.
     */
    public void handleResult(final Activity context, int requestCode, String[] permissions,
                              int[] grantResults, String message, boolean showRetryDialog) {
        dispatchResult(context, null, requestCode, permissions, grantResults, message,
                showRetryDialog);
    }

    public void handleResult(final Fragment fragment, int requestCode, String[] permissions,
                              final int[] grantResults, String message, boolean showRetryDialog) {
        dispatchResult(fragment.getActivity(), fragment, requestCode, permissions, grantResults,
                message, showRetryDialog);
    }

    private void dispatchResult(final Activity context, final Fragment fragment, int requestCode,
                                 String[] permissions, int[] grantResults, String message, boolean showRetryDialog) {
        // find denied permissions
        boolean needRationale = false;
        boolean hasDenied = false;
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // grantResults and permissions are paired by index.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                hasDenied = true;
                deniedPermissions.add(permissions[i]);
                // A denied permission with no rationale to show is one the user blocked from
                // further prompts, so only the settings screen can grant it; needRationale marks
                // that case.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i])) {
                    needRationale = true;
                }
            }
        }
        Callback callback = callbacks.get(requestCode);
        // Each stored callback handles one result; a retry stores it again under the same code.
        if (callback != null) callbacks.remove(requestCode);
        // The settings dialog wins over a retry and lists every denied permission, including any
        // that could still be asked.
        if (needRationale) {
            // show settings dialog to let users to grant manually if NOT ALLOWED
            showSettingsDialog(context, deniedPermissions.toArray(new String[deniedPermissions.size()]), callback);
        } else if (hasDenied) {
            if (!showRetryDialog) {
                if (callback != null) callback.onDenied();
                return;
            }
            // ask again for the denied permissions
            String[] array = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            // Every denied permission reaching here still has a rationale, so this new request
            // shows the rationale dialog before asking again for only the denied ones.
            if (fragment == null) requestPermissions(context, requestCode, array, message, callback);
            else requestPermissions(fragment, requestCode, array, message, callback);
        } else {
            // all permissions are granted
            if (callback != null) callback.onGranted();
        }
    }

    /**
     * The shared set is copied when the request is sent, which may be after the rationale dialog's
     * OK.
     */
    private void requestAllFromActivity(Activity activity, int requestCode) {
        String[] array = new String[pendingPermissions.size()];
        ActivityCompat.requestPermissions(activity, pendingPermissions.toArray(array), requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAllFromFragment(Fragment fragment, int requestCode) {
        String[] array = new String[pendingPermissions.size()];
        fragment.requestPermissions(pendingPermissions.toArray(array), requestCode);
    }

    private void showSettingsDialog(final Activity context, String[] permissions, final Callback callback) {
        StringBuilder message = new StringBuilder(context.getString(R.string.need_permission_even_selected_never_ask_));
        if(permissions!=null){
            for (String permission:permissions) {
                // split takes a regex, so the dot is quoted; for example android.permission.CAMERA
                // adds "CAMERA " to the message.
                String split[]=  permission.split(Pattern.quote("."));
                try{
                    message.append(split[split.length-1]);
                    message.append(" ");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog).setIcon(R.drawable.home8)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message.toString())
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.setup), (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                })
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                    if (callback != null) callback.onDenied();
                }).create().show();
    }

    /**
     * Receives the outcome of a request through its two methods.
     */
    public interface Callback {

        void onGranted();

        void onDenied();
    }

    /**
     * Callers' name for handleResult from a fragment.
     */
    public void dispatchResult(final Fragment fragment, int requestCode, String[] permissions,
                               final int[] grantResults, String message, boolean showRetryDialog) {
        handleResult(fragment, requestCode, permissions, grantResults, message, showRetryDialog);
    }
}
