package com.ralvovo.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralvovo.dragon.notice.MessageFactory;
import com.ralvovo.dragon.util.EventType;
import com.ralvovo.dragon.util.MessageBroker;
import com.ralvovo.model.Device;
import com.ralvovo.model.DeviceGroup;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.Validator;
import com.ralvovo.wwalarmdragon.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.control.ContactManager;
import app.control.DeviceManager;

/**
 * The app's shared UI helpers: dialogs, toasts, the lock (progress) dialog, redirects to the login
 * screen, in-app sounds, notification texts and the device icons. Every member is static.
 */
public class DragonUiHelper {

    /** Extra set on a notification's dismiss intent; NotificationReceiver then cancels all. */
    public static String dismissAction = "DISMISS_EVENT_NOTIFICATION_ACTION";

    /** Delay before a lock dialog is released once a known device answered, in ms. */
    public static long delayMillis = 1500L;

    /** Screen width in pixels, stored by the multi-video screen for its cells. */
    public static int notificationCount;

    /** Usable screen height in pixels below the top bars, stored with notificationCount. */
    public static int lastMode;

    private static final int MAX_NAME_LENGTH = 40;

    private static ProgressDialog lockDialog;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable releaseTask = DragonUiHelper::releaseLockDialog;
    private static MediaPlayer player;

    // ---------------------------------------------------------------- dialogs

    private static AlertDialog.Builder newBuilder(Context context, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // -1 means a dialog without a title.
        if (titleId != -1) {
            builder.setTitle(titleId);
        }
        return builder;
    }

    /** A dialog with one button; a null listener only dismisses it. */
    public static AlertDialog createAlertDialog(Context context, int titleId, CharSequence message, int buttonId,
                                                DialogInterface.OnClickListener listener) {
        return newBuilder(context, titleId)
                .setMessage(message)
                .setPositiveButton(buttonId, listener)
                .create();
    }

    public static AlertDialog createAlertDialog(Context context, int titleId, int messageId, int buttonId,
                                                DialogInterface.OnClickListener listener) {
        return createAlertDialog(context, titleId, context.getString(messageId), buttonId, listener);
    }

    /** Like createAlertDialog, but the dialog can only be left through its button. */
    public static AlertDialog createDialogBuilder(Context context, int titleId, int messageId, int buttonId,
                                                  DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createAlertDialog(context, titleId, messageId, buttonId, listener);
        dialog.setCancelable(false);
        return dialog;
    }

    public static AlertDialog createTwoButtonDialog(Context context, int titleId, CharSequence message,
                                                    int positiveId, int negativeId,
                                                    DialogInterface.OnClickListener positive,
                                                    DialogInterface.OnClickListener negative) {
        return newBuilder(context, titleId)
                .setMessage(message)
                .setPositiveButton(positiveId, positive)
                .setNegativeButton(negativeId, negative)
                .create();
    }

    public static AlertDialog createTwoButtonDialog(Context context, int titleId, int messageId,
                                                    int positiveId, int negativeId,
                                                    DialogInterface.OnClickListener positive,
                                                    DialogInterface.OnClickListener negative) {
        return createTwoButtonDialog(context, titleId, context.getString(messageId), positiveId, negativeId,
                positive, negative);
    }

    /** The listeners belong to the first (neutral), second (negative) and third (positive) button. */
    public static AlertDialog createThreeButtonDialog(Context context, int titleId, CharSequence message,
                                                      int firstId, int secondId, int thirdId,
                                                      DialogInterface.OnClickListener first,
                                                      DialogInterface.OnClickListener second,
                                                      DialogInterface.OnClickListener third) {
        return newBuilder(context, titleId)
                .setMessage(message)
                .setNeutralButton(firstId, first)
                .setNegativeButton(secondId, second)
                .setPositiveButton(thirdId, third)
                .create();
    }

    /** A yes/no question: the positive button runs the listener, the negative one only dismisses. */
    public static AlertDialog createConfirmDialog(Context context, int titleId, CharSequence message,
                                                  int positiveId, int negativeId,
                                                  DialogInterface.OnClickListener listener) {
        return createTwoButtonDialog(context, titleId, message, positiveId, negativeId, listener,
                (dialog, which) -> dialog.dismiss());
    }

    public static AlertDialog createConfirmDialog(Context context, int titleId, int messageId,
                                                  int positiveId, int negativeId,
                                                  DialogInterface.OnClickListener listener) {
        return createConfirmDialog(context, titleId, context.getString(messageId), positiveId, negativeId, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, int titleId, int messageId,
                                                int positiveId, int negativeId,
                                                DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createConfirmDialog(context, titleId, messageId, positiveId, negativeId, listener);
        dialog.show();
        return dialog;
    }

    public static void showMessageDialog(Context context, int titleId, CharSequence message) {
        createAlertDialog(context, titleId, message, R.string.ok, null).show();
    }

    public static void showMessageDialog(Context context, int titleId, int messageId) {
        showMessageDialog(context, titleId, context.getString(messageId));
    }

    public static void showSimpleDialog(Context context, int titleId, int messageId) {
        showMessageDialog(context, titleId, messageId);
    }

    /**
     * Asks whether the changes are to be saved: Save runs the listener, Discard closes the screen
     * without saving.
     */
    public static AlertDialog showSaveChangesDialog(final Context context, DialogInterface.OnClickListener saveListener) {
        AlertDialog dialog = createTwoButtonDialog(context, R.string.notice, R.string.save_changes_message, R.string.save, R.string.discard,
                saveListener, (d, which) -> {
                    d.dismiss();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                });
        dialog.show();
        return dialog;
    }

    /** Shown when a screen with unsaved changes is left; the same choice as showSaveChangesDialog. */
    public static AlertDialog showLeaveAppConfirm(Context context, DialogInterface.OnClickListener saveListener) {
        return showSaveChangesDialog(context, saveListener);
    }

    /**
     * The licence check has already failed when this is called: the dialog only tells the user,
     * and its button closes the screen.
     */
    public static AlertDialog createTrialExpiredDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog dialog = createAlertDialog(activity, R.string.notice, R.string.app_expired, R.string.close,
                (d, which) -> {
                    d.dismiss();
                    activity.finish();
                });
        dialog.setCancelable(false);
        return dialog;
    }

    // ---------------------------------------------------------------- service plan notices

    /** Opens the web store page of an OPU in the browser; edit asks for the page's edit mode. */
    public static void showPromoteDialog(Context context, String opuId, boolean edit) {
        String url = UrlUtils.buildRequestUrl(context, opuId,
                OGApplication.getInstance().getSessionManager().sessionToken, edit ? 31 : 30);
        openUrl(context, url);
    }

    /** Opens the shop page for an OPU. */
    public static void showPromoteStoreLink(Activity activity, String opuId) {
        openUrl(activity, UrlUtils.buildUrl(activity, opuId));
    }

    /** Opens the app's page in the app store, for an update. */
    public static void showPromoteWebsite(Context context) {
        openUrl(context, AppBuildType.Companion.getStoreUrl());
    }

    private static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A notice about the OPU's service plan; Subscribe opens its store page. */
    public static void showNotice(Context context, int titleId, CharSequence message, final String opuId,
                                  final boolean edit) {
        createTwoButtonDialog(context, titleId, message, R.string.subscribe, R.string.later,
                (dialog, which) -> {
                    dialog.dismiss();
                    showPromoteDialog(context, opuId, edit);
                }, (dialog, which) -> dialog.dismiss()).show();
    }

    public static void showNotice(Context context, int titleId, CharSequence message, String opuId) {
        showNotice(context, titleId, message, opuId, false);
    }

    public static void showNotice(Context context, CharSequence message, String opuId) {
        showNotice(context, R.string.notice, message, opuId, false);
    }

    public static void showResourceNotice(Context context, int titleId, int messageId, String opuId) {
        showNotice(context, titleId, context.getString(messageId), opuId, false);
    }

    public static void showSubscribeNotice(Context context, int messageId, String opuId) {
        showResourceNotice(context, R.string.notice, messageId, opuId);
    }

    public static void showPlanDialog(Context context, int messageId, String opuId) {
        showSubscribeNotice(context, messageId, opuId);
    }

    // ---------------------------------------------------------------- toasts

    /** A toast; long shows it for the long duration. */
    public static void showShortToast(Context context, String text, boolean longDuration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text, boolean longDuration) {
        showShortToast(context, text, longDuration);
    }

    /** A toast in the middle of the screen, for form errors. */
    public static void showCustomToast(Context context, String text, boolean longDuration) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // ---------------------------------------------------------------- lock dialog

    /**
     * Shows a progress dialog that cannot be dismissed on the current screen, while a command is
     * under way. It is released by releaseLockDialog, or on its own after timeoutMillis.
     */
    public static void showLockDialog(final int timeoutMillis) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showLockDialog(timeoutMillis));
            return;
        }
        Activity activity = PushNoticeHandler.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissLock();
        lockDialog = new ProgressDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        lockDialog.setMessage(activity.getString(R.string.please_wait));
        lockDialog.setCancelable(false);
        lockDialog.setCanceledOnTouchOutside(false);
        lockDialog.show();
        mainHandler.removeCallbacks(releaseTask);
        mainHandler.postDelayed(releaseTask, timeoutMillis);
    }

    public static void releaseLockDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(DragonUiHelper::releaseLockDialog);
            return;
        }
        mainHandler.removeCallbacks(releaseTask);
        dismissLock();
    }

    private static void dismissLock() {
        if (lockDialog != null) {
            try {
                lockDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockDialog = null;
        }
    }

    // ---------------------------------------------------------------- login redirects

    /**
     * Opens the login screen as a new task and closes this one. The login screen reads the extras:
     * AutoSignIn, PopupCannotSignIn, PopupVerNotSupport, GotKickOut and PopupErrorMsg.
     */
    private static void openLogin(final Activity activity, final Bundle extras) {
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, OGLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(extras);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    public static void redirectToLogin(Activity activity, String message) {
        Bundle extras = new Bundle();
        extras.putBoolean("AutoSignIn", false);
        extras.putString("PopupErrorMsg", message);
        openLogin(activity, extras);
    }

    public static void redirectToLoginWithFlags(Activity activity, boolean autoSignIn, boolean cannotSignIn,
                                                boolean versionNotSupported) {
        Bundle extras = new Bundle();
        extras.putBoolean("AutoSignIn", autoSignIn);
        extras.putBoolean("PopupCannotSignIn", cannotSignIn);
        extras.putBoolean("PopupVerNotSupport", versionNotSupported);
        openLogin(activity, extras);
    }

    public static void redirectToLoginKickedOut(Activity activity, boolean kickedOut) {
        Bundle extras = new Bundle();
        extras.putBoolean("AutoSignIn", false);
        extras.putBoolean("GotKickOut", kickedOut);
        openLogin(activity, extras);
    }

    /** Disconnect code 1: the credentials were refused. */
    public static void showAuthFailedOnUiThread(Activity activity) {
        redirectToLoginWithFlags(activity, false, true, false);
    }

    /** Disconnect code 2: the server no longer accepts this app version. */
    public static void handleSessionExpired(Activity activity) {
        redirectToLoginWithFlags(activity, false, false, true);
    }

    /** Disconnect code 4: the account is bound to another phone. */
    public static void showDeviceIdMismatchOnUiThread(Activity activity) {
        redirectToLogin(activity, activity.getString(R.string.loginerr_device_id_not_match));
    }

    // The login screen's own dialogs.

    public static void showCannotSignInDialog(Activity activity) {
        showMessageDialog(activity, R.string.app_name, R.string.loginerr_authfail);
    }

    public static void showVersionNotSupportedDialog(final Activity activity) {
        createTwoButtonDialog(activity, R.string.notice, R.string.update_the_latest_software, R.string.update,
                R.string.close, (dialog, which) -> {
                    showPromoteWebsite(activity);
                    dialog.dismiss();
                }, (dialog, which) -> dialog.dismiss()).show();
    }

    public static void showErrorDialog(Activity activity, String message) {
        showMessageDialog(activity, R.string.app_name, message);
    }

    // ---------------------------------------------------------------- screen helpers

    /**
     * Marks the screen's tab bar with the screen's icon; tapping it goes back to the main screen.
     * Screens without a tab bar are left alone.
     */
    public static void setupTabBar(final Activity activity, int iconId) {
        View tabBar = activity.findViewById(R.id.tab_bar);
        if (tabBar == null) {
            return;
        }
        if (tabBar instanceof ImageView) {
            ((ImageView) tabBar).setImageResource(iconId);
        }
        tabBar.setOnClickListener(v -> {
            Intent intent = new Intent(activity, OGFamilyAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        });
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** Full screen with the system bars hidden until the user swipes them in (landscape video). */
    public static void setImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void clearImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Height of the system navigation bar in pixels, 0 when the device has none. */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the Play services error dialog when they are missing or out of date. */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(result)) {
                availability.getErrorDialog(activity, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    /** Family name first for Chinese, Japanese and Korean. */
    public static boolean isAsianLocale(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
    }

    /** Darkens an image (or a view's background) while it is pressed. */
    public static void applyPressedFilter(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v instanceof ImageView) {
                        ((ImageView) v).setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    } else if (v.getBackground() != null) {
                        v.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v instanceof ImageView) {
                        ((ImageView) v).clearColorFilter();
                    } else if (v.getBackground() != null) {
                        v.getBackground().clearColorFilter();
                    }
                    break;
            }
            return false;
        });
    }

    /** Makes a list inside a scroll view as high as all its rows. */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** Folds an expanded section away. */
    public static void collapseView(View view) {
        view.setVisibility(View.GONE);
    }

    /** Checks a name typed for a device or field, telling the user in a toast what is wrong. */
    public static boolean validateDisplayName(Context context, String fieldName, String name) {
        String text = name == null ? "" : name.trim();
        if (text.isEmpty()) {
            showShortToast(context, String.format(context.getString(R.string.please_enter_name), fieldName), true);
            return false;
        }
        if (text.length() > MAX_NAME_LENGTH) {
            showShortToast(context, String.format(context.getString(R.string.exceed_max_characters), fieldName), true);
            return false;
        }
        if (!Validator.isValidName(text)) {
            showShortToast(context, context.getString(R.string.display_valid), true);
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- phone calls

    /** Dials a hotline row's number; a row outside the country gets a leading "+". */
    public static View.OnClickListener createCallClickListener(final Activity activity, String label,
                                                               final String number, final String inCountry) {
        return v -> PhoneDialer.dial("0".equals(inCountry) ? number : "+" + number, activity);
    }

    /** The call tab: lets the user pick one of the hotlines and dials it. */
    public static View.OnClickListener createCallTabListener(final Activity activity, View tab) {
        return v -> {
            String hotlineUid = ContactManager.getInstance().getHotlineUid();
            DeviceGroup group = hotlineUid == null ? null : ContactManager.getInstance().findOwner(hotlineUid);
            if (group == null || group.getDevices() == null || group.getDevices().isEmpty()) {
                showShortToast(activity, activity.getString(R.string.no_hotline), false);
                return;
            }
            final List<SensorDevice> hotlines = group.getDevices();
            CharSequence[] names = new CharSequence[hotlines.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = hotlines.get(i).getDisplayLabel();
            }
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.call)
                    .setItems(names, (dialog, which) -> {
                        SensorDevice hotline = hotlines.get(which);
                        createCallClickListener(activity, hotline.getDisplayLabel(), hotline.getSummary(),
                                hotline.getTitle()).onClick(tab);
                    }).show();
        };
    }

    // ---------------------------------------------------------------- texts

    /** The string ids of the event types in a comma separated VALUENAME; unknown types read UNKNOWN. */
    public static ArrayList<Integer> getAlertTypeLabels(String valueName) {
        ArrayList<Integer> labels = new ArrayList<>();
        if (valueName != null) {
            for (String type : valueName.trim().split(",")) {
                if (type.isEmpty()) {
                    continue;
                }
                Integer id = DeviceResourceMaps.eventMessages.get(type);
                labels.add(id != null ? id : DeviceResourceMaps.eventMessages.get("UNKNOWN"));
            }
        }
        // An empty type list reads as motion.
        if (labels.isEmpty()) {
            labels.add(R.string.motion_detected);
        }
        return labels;
    }

    /**
     * The label of a seven day repeat pattern ("1" = on), index 0 being Sunday: the short day
     * names, or everyday, weekend or weekdays for those patterns.
     */
    public static String getRepeatLabel(Context context, String pattern) {
        String days = pattern == null ? "" : pattern;
        StringBuilder label = new StringBuilder();
        boolean[] on = new boolean[7];
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            on[i] = i < days.length() && days.charAt(i) == '1';
            if (on[i]) {
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + i);
                if (label.length() > 0) {
                    label.append(",");
                }
                label.append(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            }
        }
        String bits = days.length() >= 7 ? days.substring(0, 7) : "";
        if ("1111111".equals(bits)) {
            return context.getString(R.string.everyday);
        } else if ("1000001".equals(bits)) {
            return context.getString(R.string.weekend);
        } else if ("0111110".equals(bits)) {
            return context.getString(R.string.weekdays);
        }
        return label.toString();
    }

    public static String getDailyPatternText(Context context, String pattern) {
        return getRepeatLabel(context, pattern);
    }

    /** The text of a push bundle, built by the notice classes. */
    public static String getNotificationText(Context context, Bundle bundle) {
        return MessageFactory.getInstance().getNotificationText(context, bundle);
    }

    /** The text of a logged notice that has no line of its own in the history. */
    public static String getNoticeMessage(Context context, String identifier, String opuName, String time) {
        Bundle bundle = new Bundle();
        bundle.putString("IDENTIFIER", identifier);
        bundle.putString("OPU_NAME", opuName);
        bundle.putString("EVENT_TIME", time);
        bundle.putString("TIME", time);
        return MessageFactory.getInstance().getNotificationText(context, bundle);
    }

    /** Sets the event summary line of a notification; true for an event notice. */
    public static boolean applyEventSummary(Context context, NotificationCompat.BigTextStyle style, String identifier) {
        if (identifier != null && identifier.equalsIgnoreCase("EVENT_NOTICE")) {
            style.setSummaryText(context.getString(R.string.event_notice_summary));
            return true;
        }
        return false;
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    // ---------------------------------------------------------------- phone and watch notifications

    /** Posts an event to the phone (when the app is not showing it) and the watch. */
    public static void showEventNotice(Context context, OpuDevice event) {
        if (event == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("IDENTIFIER", MessageFactory.EVENT_NOTICE);
        bundle.putString("EVENT_ID", event.getUid());
        bundle.putString("EVENT_TIME", event.getAddress());
        bundle.putString("OPU_UID", event.getModel());
        bundle.putString("OPU_NAME", event.getFirmware());
        bundle.putString("VALUENAME", event.getSerial());
        bundle.putString("SENSOR_NAME", event.getLabel());
        MessageBroker.getInstance().sendWithBundle(EventType.NOTIFY_BOTH, bundle);
    }

    /** Posts an arm state change: detail is the mode, extra the actor, firstName the OPU name. */
    public static void showLockStateNotice(Context context, PushNoticeHandler.NoticeData notice) {
        if (notice == null) {
            return;
        }
        String identifier = "2".equals(notice.detail) ? MessageFactory.ARMSTAY_ON
                : "1".equals(notice.detail) ? MessageFactory.ARM_ON : MessageFactory.ARM_OFF;
        Bundle bundle = new Bundle();
        bundle.putString("IDENTIFIER", identifier);
        bundle.putString("MODE", notice.detail);
        bundle.putString("BY", notice.extra);
        bundle.putString("OPU_NAME", notice.firstName);
        bundle.putString("OPU_UID", notice.eventTime);
        MessageBroker.getInstance().sendWithBundle(EventType.NOTIFY_BOTH, bundle);
    }

    /** Posts a plain text notice. */
    public static void showPushNotice(Context context, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("IDENTIFIER", MessageFactory.PUSH_NOTICE);
        bundle.putString("MESSAGE", message);
        MessageBroker.getInstance().sendWithBundle(EventType.NOTIFY_BOTH, bundle);
    }

    /** True while any screen of the app exists. */
    public static boolean isDragonRunning() {
        return OGApplication.hasActivities();
    }

    /** After a stream started: on a non-WiFi network the user is reminded once more. */
    public static void updateNetworkType(Context context) {
        boolean showNotice = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preferences_non_wifi_network_notification", true);
        if (showNotice && MathUtils.isNonWifiNetwork(context)) {
            PushNoticeHandler.getInstance().refreshView();
        }
    }

    // ---------------------------------------------------------------- sounds

    private static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if (lang.equals("zh")) {
            lang = locale.toString();
        } else if (lang.equals("in")) {
            lang = "id";
        }
        return lang;
    }

    /** The spoken prompt of an arm state in the phone's language. */
    private static int getSoundResource(String type) {
        String tag = getLanguageTag();
        String prefix = "";
        if (tag.startsWith("zh_TW")) {
            prefix = "zh_tw_";
        } else {
            for (String lang : new String[]{"zh", "ar", "fr", "es", "de", "ko", "ja", "pt", "ru", "it", "iw", "th", "nl", "id", "ms"}) {
                if (tag.startsWith(lang)) {
                    prefix = lang + "_";
                    break;
                }
            }
        }
        switch (prefix + type) {
            case "zh_tw_arm": return R.raw.zh_tw_arm;
            case "zh_arm": return R.raw.zh_arm;
            case "ar_arm": return R.raw.ar_arm;
            case "fr_arm": return R.raw.fr_arm;
            case "es_arm": return R.raw.es_arm;
            case "de_arm": return R.raw.de_arm;
            case "ko_arm": return R.raw.ko_arm;
            case "ja_arm": return R.raw.ja_arm;
            case "pt_arm": return R.raw.pt_arm;
            case "ru_arm": return R.raw.ru_arm;
            case "it_arm": return R.raw.it_arm;
            case "iw_arm": return R.raw.iw_arm;
            case "th_arm": return R.raw.th_arm;
            case "nl_arm": return R.raw.nl_arm;
            case "id_arm": return R.raw.id_arm;
            case "ms_arm": return R.raw.ms_arm;
            case "arm": return R.raw.arm;
            case "zh_tw_disarm": return R.raw.zh_tw_disarm;
            case "zh_disarm": return R.raw.zh_disarm;
            case "ar_disarm": return R.raw.ar_disarm;
            case "fr_disarm": return R.raw.fr_disarm;
            case "es_disarm": return R.raw.es_disarm;
            case "de_disarm": return R.raw.de_disarm;
            case "ko_disarm": return R.raw.ko_disarm;
            case "ja_disarm": return R.raw.ja_disarm;
            case "pt_disarm": return R.raw.pt_disarm;
            case "ru_disarm": return R.raw.ru_disarm;
            case "it_disarm": return R.raw.it_disarm;
            case "iw_disarm": return R.raw.iw_disarm;
            case "th_disarm": return R.raw.th_disarm;
            case "nl_disarm": return R.raw.nl_disarm;
            case "id_disarm": return R.raw.id_disarm;
            case "ms_disarm": return R.raw.ms_disarm;
            case "disarm": return R.raw.disarm;
            case "zh_tw_staymode": return R.raw.zh_tw_staymode;
            case "zh_staymode": return R.raw.zh_staymode;
            case "ar_staymode": return R.raw.ar_staymode;
            case "fr_staymode": return R.raw.fr_staymode;
            case "es_staymode": return R.raw.es_staymode;
            case "de_staymode": return R.raw.de_staymode;
            case "ko_staymode": return R.raw.ko_staymode;
            case "ja_staymode": return R.raw.ja_staymode;
            case "pt_staymode": return R.raw.pt_staymode;
            case "ru_staymode": return R.raw.ru_staymode;
            case "it_staymode": return R.raw.it_staymode;
            case "iw_staymode": return R.raw.iw_staymode;
            case "th_staymode": return R.raw.th_staymode;
            case "nl_staymode": return R.raw.nl_staymode;
            case "id_staymode": return R.raw.id_staymode;
            case "ms_staymode": return R.raw.ms_staymode;
            case "staymode": return R.raw.staymode;
            case "zh_tw_offline": return R.raw.zh_tw_offline;
            case "zh_offline": return R.raw.zh_offline;
            case "ar_offline": return R.raw.ar_offline;
            case "fr_offline": return R.raw.fr_offline;
            case "es_offline": return R.raw.es_offline;
            case "de_offline": return R.raw.de_offline;
            case "ko_offline": return R.raw.ko_offline;
            case "ja_offline": return R.raw.ja_offline;
            case "pt_offline": return R.raw.pt_offline;
            case "ru_offline": return R.raw.ru_offline;
            case "it_offline": return R.raw.it_offline;
            case "iw_offline": return R.raw.iw_offline;
            case "th_offline": return R.raw.th_offline;
            case "nl_offline": return R.raw.nl_offline;
            case "id_offline": return R.raw.id_offline;
            case "ms_offline": return R.raw.ms_offline;
            default: return R.raw.offline;
        }
    }

    /** The raw sound of an alert tone key; an unknown key gives the siren. */
    public static int getRawResId(Context context, String key) {
        int rid = 0;
        if (key != null && !key.isEmpty()) {
            rid = context.getResources().getIdentifier(key.toLowerCase(), "raw", context.getPackageName());
        }
        return rid != 0 ? rid : R.raw.siren;
    }

    /** Vibrates, and tells whether the ringer is in normal mode, where sounds may play. */
    private static boolean vibrateAndCheckNormalMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
        return am == null || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /** Plays a raw sound times times over, when in-app audio is on and the ringer is in normal mode. */
    private static synchronized void playSound(Context context, int rid, final int times) {
        if (!vibrateAndCheckNormalMode(context)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("audio_on", false)) {
            return;
        }
        try {
            if (player != null) {
                player.release();
            }
            player = MediaPlayer.create(context.getApplicationContext(), rid);
            if (player == null) {
                return;
            }
            final int[] left = {Math.max(1, times)};
            player.setOnCompletionListener(mp -> {
                if (--left[0] > 0) {
                    mp.seekTo(0);
                    mp.start();
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playArmSound(Context context) {
        playSound(context, getSoundResource("arm"), 1);
    }

    public static void playDisarmSound(Context context) {
        playSound(context, getSoundResource("disarm"), 1);
    }

    public static void playStayModeSound(Context context) {
        playSound(context, getSoundResource("staymode"), 1);
    }

    /** Plays the alert tone chosen for an OPU (its key is kept in the OPU's serial), count times. */
    public static void playSoundByName(Context context, String opuUid, int count) {
        Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
        playSound(context, getRawResId(context, opu != null ? opu.getSerial() : null), count);
    }

    /** The sound of a push: the event's tone, the arm prompts, or the offline prompt. */
    public static void playSoundFromBundle(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String identifier = bundle.getString("IDENTIFIER", "");
        switch (identifier.toUpperCase(Locale.US)) {
            case "EVENT_NOTICE":
                playSoundByName(context, bundle.getString("OPU_UID"), 1);
                break;
            case "ARM_ON":
            case "ARM_ON_BY":
            case "SET_ARM_ON_ACK":
            case "SET_ARM_ON_ACK_BY":
                if ("2".equals(bundle.getString("MODE"))) {
                    playStayModeSound(context);
                } else {
                    playArmSound(context);
                }
                break;
            case "ARMSTAY_ON":
            case "ARMSTAY_ON_BY":
            case "SET_ARMSTAY_ON_ACK":
            case "SET_ARMSTAY_ON_ACK_BY":
                playStayModeSound(context);
                break;
            case "ARM_OFF":
            case "ARM_OFF_BY":
                playDisarmSound(context);
                break;
            case "OPU_OFFLINE_REMINDER":
                playSound(context, getSoundResource("offline"), 1);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- icons

    /** Marks a title as a virtual OPU. */
    public static void setVirtualOpuIcon(Context context, TextView title) {
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_virtual_opu, 0, 0, 0);
    }

    /** Marks a title as an OPU that is offline. */
    public static void setLocationIcon(Context context, TextView title) {
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_location_offline, 0, 0, 0);
        title.setTextColor(Color.GRAY);
    }

    public static int getCameraIcon(IpcamInfo camera) {
        return camera != null && camera.isLineActive() ? R.drawable.device_camera : R.drawable.device_camera_offline;
    }

    /**
     * The icon of a sensor from its type code, else its type name: offline, on, or the normal one.
     * lineState "1" or "2" is online.
     */
    public static int getIconFor(String typeName, String typeId, String lineState, boolean on) {
        boolean online = "1".equals(lineState) || "2".equals(lineState);
        if (typeId != null && !typeId.isEmpty() && DeviceResourceMaps.codeOnlineIcons.containsKey(typeId)) {
            if (!online) {
                return DeviceResourceMaps.codeOfflineIcons.get(typeId);
            }
            Integer onIcon = DeviceResourceMaps.codeOnIcons.get(typeId);
            return on && onIcon != null ? onIcon : DeviceResourceMaps.codeOnlineIcons.get(typeId);
        }
        if (typeName != null && !typeName.isEmpty() && DeviceResourceMaps.typeOffIcons.containsKey(typeName)) {
            if (!online) {
                return DeviceResourceMaps.typeOfflineIcons.get(typeName);
            }
            Integer onIcon = DeviceResourceMaps.typeOnIcons.get(typeName);
            return on && onIcon != null ? onIcon : DeviceResourceMaps.typeOffIcons.get(typeName);
        }
        return R.drawable.device_general_sensor_offline;
    }

    public static int getIconFor(String typeName, String typeId, String lineState) {
        return getIconFor(typeName, typeId, lineState, false);
    }

    public static int getDeviceIcon(SensorInfo sensor, boolean on) {
        return getIconFor(sensor.getTypeName(), sensor.getTypeId(), sensor.getLineState(), on);
    }

    public static int getIcon(SensorInfo sensor) {
        return getDeviceIcon(sensor, false);
    }

    /** A camera's or a sensor's icon, 0 for anything else. */
    public static int getIconResId(Object device) {
        if (device instanceof IpcamInfo) {
            return getCameraIcon((IpcamInfo) device);
        } else if (device instanceof SensorInfo) {
            return getIcon((SensorInfo) device);
        }
        return 0;
    }

    /**
     * The on/off mark of a switch's channel (1 or 2; type 5212 keeps them as JSON keyed "1" and
     * "2"), 0 when the sensor is no switch or, with onlineOnly, is offline.
     */
    public static int getStatusIcon(int channel, SensorInfo sensor, boolean onlineOnly) {
        if (!sensor.isSwitch() || (onlineOnly && !sensor.isLineStateActive())) {
            return 0;
        }
        String value = sensor.getValue();
        try {
            if ("5212".equals(sensor.getTypeId())) {
                value = new JSONObject(value).optString(String.valueOf(channel));
            }
        } catch (Exception e) {
            value = null;
        }
        // A switch reports "0" when off and its level (255, or 1) when on.
        return value != null && !value.isEmpty() && !"0".equals(value) ? R.drawable.device_smart_plug_on : R.drawable.device_smart_plug_off;
    }
}
