/*
 * Shows the signed-in user's profile and sends each row to the edit screen, and also handles
 * sign-out and an email verification prompt. Data comes from UserManager's ConfigEntry: the key is
 * shown as the email, the value and label as first and last name, the hint sets the event text,
 * and hasDescription toggles the event row. The activity observes UserManager only between
 * onResume and onPause, and each PROFILE packet re-reads the entry and rebinds the row listeners.
 * The email saved to preferences in onPause is compared after an email edit to decide whether the
 * verification dialog appears.
 */
package com.ralvovo.dragon.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestException;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.device.item.NestModel;
import com.ralvovo.model.ConfigEntry;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.EventManager;
import app.control.UserManager;
import app.proto.packet.Packet;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

public class OGMyProfileActivity extends BaseActivity implements Observer {

    /**
     * Replaced from UserManager on every refresh; the row listeners, the email check and onPause
     * all read it.
     */
    private ConfigEntry profile;
    private TextView phoneNumView;
    ViewGroup firstNameContainer;
    ViewGroup lastNameContainer;
    ViewGroup emailContainer;
    ViewGroup eventContainer;
    private TextView emailAddrView;
    private TextView firstNameView;
    private TextView lastNameView;
    private TextView emailStatusView;
    private TextView eventEmailView;
    /**
     * True when the layout shows a separate last-name row; set in onResume, it decides whether
     * names show in two rows or merged into one.
     */
    private boolean fullNameDisplay = true;
    SharedPreferences prefs;
    /**
     * check if the current email is the same as what stored in preference
     * if not, show a dialog to verify your email address
     */
    private void showEmailVerificationDialog() {
        try {
            // The preference holds the email written in onPause. onActivityResult runs before
            // onResume, so after an email edit profile still holds the earlier entry while the
            // editor has already written the new address, and the strings differ. An unchanged
            // email returns without a dialog.
            if (prefs.getString("email", "").equals(profile.getKey())) {
                return;
            }
            AlertDialog alert = DragonUiHelper.createAlertDialog(this, R.string.email_verification_title, R.string.email_verification_message, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The function to refresh profiles related UI elements
     */
    private void refreshProfileViews() {
        // Posted to the UI thread because update() runs on whichever thread notifies UserManager's
        // observers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-reads the entry each time, so changes made through UserManager.setProfile or
                // announced by a PROFILE packet appear here.
                profile = UserManager.getInstance().getProfile();
                try {
                    if (profile != null) {
                        String email = profile.getKey();
                        emailAddrView.setText(email == null ? "" : email);
                        String firstName, lastName, shortFullName;
                        if (fullNameDisplay) {
                            firstName = profile.getValue();
                            firstName = firstName == null ? "" : firstName;
                            // Names longer than 15 characters are cut to 15 plus an ellipsis:
                            // "abcdefghijklmnopqrst" (20 chars) shows as "abcdefghijklmno...".
                            shortFullName = firstName.length() > 15 ? firstName.substring(0, 15) + "..." : firstName;
                            firstNameView.setText(shortFullName);
                            lastName = profile.getLabel();
                            lastName = lastName == null ? "" : lastName;
                            shortFullName = lastName.length() > 15 ? lastName.substring(0, 15) + "..." : lastName;
                            lastNameView.setText(shortFullName);
                        } else {
                            String fullname;
                            firstName = profile.getValue();
                            lastName = profile.getLabel();
                            // Merges last name, a space, then first name; with both null the
                            // result is a single space. The merged text is written back into the
                            // entry's value and the label is emptied, so the first-name row
                            // listener then carries the merged name.
                            fullname = (lastName == null ? "" : lastName) + " " + (firstName == null ? "" : firstName);
                            profile.setValue(fullname);
                            profile.setLabel("");
                            shortFullName = fullname.length() > 15 ? fullname.substring(0, 15) + "..." : fullname;
                            firstNameView.setText(shortFullName);
                        }
                        eventEmailView.setText(getEventText(profile));
                        // hasDescription switches between the status text and the event row, so
                        // exactly one of them is visible.
                        emailStatusView.setVisibility(profile.hasDescription() ? View.GONE : View.VISIBLE);
                        eventContainer.setVisibility(profile.hasDescription() ? View.VISIBLE : View.GONE);
                        // Rebinding after each refresh makes the row listeners carry the values
                        // just read.
                        bindProfileRowClicks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Carries a row's title, current value and edit type so a tap opens the editor preloaded; a
     * tap does nothing while ProductTourManager reports editing as blocked.
     */
    class ProfileRowClickListener implements View.OnClickListener {
        private String label;
        private String value;
        private int type;

        public ProfileRowClickListener(String label, String value, int type) {
            this.label = label;
            this.value = value;
            this.type=type;
        }

        @Override
        public void onClick(View v) {
            if (ProductTourManager.isEditBlocked(OGMyProfileActivity.this)) {
                return;
            }
            launchEditor(label, value,type);
        }

    }

    /**
     * Looks the class up by name at runtime, gets its singleton through a no-argument static
     * getInstance, and calls destroy with this activity. Any failure, including the class not
     * being present, is caught and ignored so sign-out carries on.
     */
    @SuppressWarnings("rawtypes")
    public void destroyDropboxClient() {
        try {
            Class clazz = Class.forName("com.ralvovo.utils.dropbox.DropboxClientFactory");
            if (clazz != null) {
                Method getInstance = clazz.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                Method destroy = clazz.getMethod("destroy", Context.class);
                destroy.invoke(instance, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same reflective pattern as destroyDropboxClient, calling unlinkKanbox on the singleton;
     * failures are ignored.
     */
    @SuppressWarnings("rawtypes")
    public void unlinkKanboxAccount() {
        try {
            Class clazz = Class.forName("com.ralvovo.utils.KanboxHelper");
            if (clazz != null) {
                Method getInstance = clazz.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                Method unlinkKanbox = clazz.getMethod("unlinkKanbox", Context.class);
                unlinkKanbox.invoke(instance, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The numbers 1 to 5 become the editor's edittype: first name, last name, email, event
     * subscription and password. The event row passes the hint, which the editor compares with "1"
     * to pick a radio button; the password row passes an empty value.
     */
    public void bindProfileRowClicks() {
        firstNameContainer.setOnClickListener(new ProfileRowClickListener(getString(R.string.first_name), profile.getValue(),1));
        lastNameContainer.setOnClickListener(new ProfileRowClickListener(getString(R.string.last_name), profile.getLabel(),2));
        emailContainer.setOnClickListener(new ProfileRowClickListener(getString(R.string.email), profile.getKey(),3));
        eventContainer.setOnClickListener(new ProfileRowClickListener(getString(R.string.event_label), profile.getHint(),4));
        Button pwdView = (Button) findViewById(R.id.pwdView);
        pwdView.setOnClickListener(new ProfileRowClickListener(getString(R.string.change_password), "",5));
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        Log.i("OGMyProfile", "onActivityResult() req:" + req + " result=" + result);
        // Request code 3 is the email edit type, the only one launchEditor starts for a result.
        if (req == 3) {
            if (result == RESULT_OK) {
                // verify email address
                showEmailVerificationDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.profile);
        firstNameContainer = (ViewGroup) this.findViewById(R.id.firstView);
        lastNameContainer = (ViewGroup) this.findViewById(R.id.lastView);
        emailContainer = (ViewGroup) this.findViewById(R.id.emailView);
        eventContainer = (ViewGroup) this.findViewById(R.id.subView);
        phoneNumView = (TextView) this.findViewById(R.id.phone_num);
        emailAddrView = (TextView) this.findViewById(R.id.email_addr_text);
        firstNameView = (TextView) this.findViewById(R.id.first_name_text);
        lastNameView = (TextView) this.findViewById(R.id.last_name_text);
        emailStatusView = (TextView) this.findViewById(R.id.email_status);
        eventEmailView = (TextView) this.findViewById(R.id.event_email);
        // Shared with the edit screen, which reads and writes the "email" and "pwd" keys in the
        // same default preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setTitle(getString(R.string.profile_edit));
        ab.setOnActionBarListener(new FinishActivityListener(this));
        DragonUiHelper.setupTabBar(this, R.drawable.tab_myprofile);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Observing stops here and restarts in onResume, so packets that arrive while another
        // screen is on top are not handled; onResume refreshes instead.
        UserManager.getInstance().deleteObserver(this);
        try {
            // Stores the shown email as the baseline that showEmailVerificationDialog compares
            // against.
            prefs.edit().putString("email", profile.getKey()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserManager.getInstance().addObserver(this);
        fullNameDisplay = lastNameContainer.getVisibility() != View.GONE;
        String yourAccount = getString(R.string.your_account_is) + " ";
        TextView yourAccountView = (TextView) findViewById(R.id.your_account);
        yourAccountView.setText(yourAccount);
        phoneNumView.setText(prefs.getString("uname", ""));
        refreshProfileViews();
    }

    public void signOutClicked(View view) {
        if (ProductTourManager.isSignOutBlocked(this)) {
            return;
        }
        // The revoke callback runs later; the sign-out steps below do not wait for it.
        NestModel.getInstance().revokeNestToken(this, new Callback() {
            @Override
            public void onFailure(NestException e) {
                Log.e(tag, e.toString());
            }
            @Override
            public void onSuccess() {
                Log.d(tag, "Nest auth token revoked");
                NestModel.getInstance().setEnabled(false);
                NestModel.getInstance().clearCookies();
            }
        });
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Marks the sign-out in default preferences before the session and stored data are
        // cleared.
        editor.putBoolean("signout", true);
        editor.apply();
        OGApplication.getInstance().getSessionManager().clearSession();
        destroyDropboxClient();
        unlinkKanboxAccount();
        DeviceManager.getInstance().clearStoredData(this);
        EventManager.getInstance().reset();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification is cast to Packet; only groups named PROFILE, in any letter case,
        // trigger a refresh.
        Packet packet = (Packet) data;
        if (packet.getGroupName().equalsIgnoreCase("PROFILE")) {
            refreshProfileViews();
        }
    }

    /**
     * The entry goes in as the "profile" extra, which the editor reads with getSerializableExtra.
     * Only the email type uses startActivityForResult, with the type as request code, so
     * onActivityResult sees code 3.
     */
    private void launchEditor(String title, String value,int type) {
        Intent intent = new Intent(this, OGMyProfileEditActivity.class);
        intent.putExtra("value", value);
        intent.putExtra("profile", profile);
        intent.putExtra("title", title);
        intent.putExtra("edittype", type);
        if(type==3){
            startActivityForResult(intent, type);
        }else {
            startActivity(intent);
        }
    }

    private String getEventText(ConfigEntry profile) {
        // A present hint gives the subscribed text, otherwise the unsubscribed one.
        return getString(profile.hasHint() ? R.string.event_subscribed : R.string.event_unsubscribed);
    }
}
