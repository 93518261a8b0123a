/*
 * Shows one pager page per ID taken from ActivityDataStore, and reloads the user list and each
 * ID's phone list every time the activity starts. It observes UserManager, DeviceManager and
 * ContactManager between onStart and onStop. update counts "USER_LIST" and "PHONE_LIST" packets in
 * loadedCount, and once that count equals the number of IDs plus one, the pager is given fresh
 * users and owners. When the user is not logged in at start, isResumed defers the load until a
 * "SERVICE_POLICY" packet arrives. The page buttons lead to helpers that check subscription limits
 * before opening the edit screens.
 */
package com.ralvovo.dragon.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.UserPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Account;
import com.ralvovo.model.CameraConfig;
import com.ralvovo.model.DeviceGroup;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.model.UserProfile;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.ContactManager;
import app.control.DeviceManager;
import app.control.ManagementCommandSender;
import app.control.UserManager;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGUsersActivity extends BaseActivity implements Observer {
    /**
     * Read once in onCreate and fixed for the activity's life. Its size sets how many PHONE_LIST
     * replies a load waits for.
     */
    private ArrayList<String> userIds;
    private UserPagerAdapter pagerAdapter;
    private String permissionMessage;
    private ProgressDialog progressDialog;
    /**
     * Handles message 1234, which is sent 2000 ms after the dialog is shown, so the dialog closes
     * even if some lists never arrive.
     */
    private Handler dismissHandler;
    /**
     * List replies counted since the last load request. It is reset to 0 right before each new
     * request.
     */
    private int loadedCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users);

        ActionBar actionBar = findViewById(R.id.action_bar);

        actionBar.setTitle(getString(R.string.users));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        TextView emptyTextView = (TextView) findViewById(R.id.empty_text);

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // When this list is empty, no adapter is created, pagerAdapter stays null and only the
        // empty text is shown.
        userIds = ActivityDataStore.INSTANCE.getOpuIds();

        if (userIds.size() > 0) {
            ViewPager userViewPager = findViewById(R.id.user_pager);
            CirclePageIndicator indicator = findViewById(R.id.user_pager_indicator);
            // The page callbacks route add buttons to openUserModify and openContactModify, which
            // check limits before opening an editor.
            pagerAdapter = new UserPagerAdapter(this, userIds, new UserPagerAdapter.UserPagerListener() {
                @Override
                public void onAddAuthorizedUser(String uid) {
                    OGUsersActivity.this.openUserModify(uid);
                }

                @Override
                public void onAddContact(String id, String contactType) {
                    OGUsersActivity.this.openContactModify(id, contactType);
                }
            });
            userViewPager.setAdapter(pagerAdapter);
            userViewPager.setVisibility(View.VISIBLE);
            indicator.setViewPager(userViewPager);
            // The selected page is stored in AppSession, and the pager starts on that page the
            // next time it is created.
            indicator.setOnPageChangeListener(new SimplePageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    AppSession.setSelectedPage(i);
                }
            });
            // The start page comes from AppSession.selectedPage, while page changes are written
            // through AppSession.setStatus.
            userViewPager.setCurrentItem(AppSession.selectedPage);
            emptyTextView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }

        dismissHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1234:
                        // The isFinishing check skips a window that is being torn down. The dialog
                        // may already have been closed by refreshIfAllLoaded.
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                }
            }
        };

        DragonUiHelper.setupTabBar(this, R.drawable.tab_authuser);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The message is resolved once and reused. The helper always gets request code 5567 and
        // false as its last argument.
        if (permissionMessage == null) {
            permissionMessage = getString(R.string.need_permission_phone_call);
        }
        PermissionHelper.getInstance().handleResult(OGUsersActivity.this,
                5567,
                permissions,
                grantResults,
                permissionMessage,
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("onStart()");
        // Observers are registered here and removed in onStop, so packets are only handled while
        // the activity is started.
        UserManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        ContactManager.getInstance().addObserver(this);

        // When logged in, the load starts now. Otherwise isResumed marks it as pending, and the
        // SERVICE_POLICY branch of update starts it later.
        if (AppSession.isLoggedIn()) {
            // The dialog is shown, and the delayed dismiss queued, only if it is not already
            // showing.
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
                dismissHandler.sendEmptyMessageDelayed(1234, 2000);
            }
            loadedCount = 0;
            ManagementCommandSender.getInstance().requestUserList();
            requestPhoneLists();
            postLoadCheck();
        } else {
            Logger.info("onStart() not connected yet, update list and ui later.");
            isResumed = true;
        }
    }

    /**
     * Sends one phone-list request per ID. Each reply later arrives in update as a PHONE_LIST
     * packet.
     */
    private void requestPhoneLists() {
        for (String uid : userIds) {
            ContactManager.getInstance().requestPhoneList(uid);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("onStop()");
        // Must mirror the registrations in onStart, otherwise a manager would keep calling update
        // after the activity stops.
        UserManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
        ContactManager.getInstance().deleteObserver(this);

    }

    /**
     * Dispatches on the packet's group name. A non-Packet argument or a null name throws inside
     * the try, and that notification is ignored.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        try {
            Packet data = (Packet) arg;
            String id = data.getGroupName();
            switch (id) {
                // Both kinds of list reply count toward the same total. Nothing here tells which
                // ID a PHONE_LIST belongs to.
                case "USER_LIST":
                    loadedCount++;
                    postLoadCheck();
                    break;
                case "PHONE_LIST":
                    loadedCount++;
                    postLoadCheck();
                    break;
                case "SERVICE_POLICY": {
                    // The deferred load runs only once, because the flag is cleared first and
                    // later SERVICE_POLICY packets then do nothing.
                    if (isResumed) {
                        isResumed = false;
                        loadedCount = 0;
                        ManagementCommandSender.getInstance().requestUserList();
                        requestPhoneLists();
                        postLoadCheck();
                    }
                }
                break;
                // Add-user notices only trigger a recheck. They leave loadedCount unchanged, so
                // they refresh the pages only if the count already matches.
                case "ADD_USER_DENY_NOTICE":
                case "ADD_USER_ACCEPT_NOTICE":
                    postLoadCheck();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void postLoadCheck() {
        // update runs on whatever thread notified the observer, so the check and all UI work are
        // posted to the UI thread.
        runOnUiThread(() -> refreshIfAllLoaded());
    }

    private void refreshIfAllLoaded() {
        // Example with two IDs: one USER_LIST and two PHONE_LIST replies make loadedCount 3, which
        // equals 2 + 1, so the third reply triggers the refresh. The test is exact equality, so
        // replies that push the count past that value do not refresh again.
        try {
            // refresh the pages once the user list and every phone list have arrived
            if (loadedCount == userIds.size() + 1) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Users and owners are read from the managers at this moment, and then every page
                // is redrawn.
                ArrayList<UserProfile> userProfiles = UserManager.getInstance().getUsers();
                pagerAdapter.setUsers(userProfiles);
                ArrayList<DeviceGroup> ownerProfiles = ContactManager.getInstance().getOwners();
                pagerAdapter.setGroups(ownerProfiles);
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the contact limit of this ID's policy before opening the contact editor. A missing
     * policy or owner, or a limit that is not a number, is caught below and opens nothing.
     */
    private void openContactModify(final String id, final String contactType) {
        try {
            int contactIdLimit;
            CameraConfig sceneProfile = DeviceManager.getInstance().findPolicy(id);
            // Contact type "1" takes its limit from getStreamQuality; every other type takes it
            // from getContactId.
            if ("1".equals(contactType)) {
                contactIdLimit = Integer.parseInt(sceneProfile.getStreamQuality());
            } else {
                contactIdLimit = Integer.parseInt(sceneProfile.getContactId());
            }
            DeviceGroup owner = ContactManager.getInstance().findOwner(id);
            ArrayList<SensorDevice> contactList = owner.getDevicesById(contactType);
            // A null list returns silently, without any notice.
            if (contactList == null) return;
            int contactNumCount = contactList.size();

            // A limit of 0 blocks adding, -1 means unlimited, and any other value blocks once the
            // count reaches it. Example: with a limit of 3, three contacts show the subscription
            // notice, while two open the editor.
            if (contactIdLimit == 0 || (contactIdLimit != -1 && contactNumCount >= contactIdLimit)) {
                // The wording of the notice depends on whether the ID's unit is notify-only.
                if (DeviceManager.getInstance().findOpuByUid(id).isNotifyOnly()) {
                    DragonUiHelper.showSubscribeNotice(this, R.string.exceed_allowed_users_msg_notify_only, id);
                } else {
                    DragonUiHelper.showSubscribeNotice(this, R.string.exceed_allowed_users_msg, id);
                }
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("FLAG", "0");
            intent.putExtra("OPU_ID", id);
            intent.putExtra("CONTACT_TYPE", contactType);
            intent.setClass(this, OGContactModifyActivity.class);
            startActivity(intent);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Checks the user limit before opening the authorized-users editor. It uses the same 0 / -1 /
     * count rules and the same notices as openContactModify, and any failure is caught and opens
     * nothing.
     */
    private void openUserModify(String uid) {
        try {
            int userMaxNum;
            CameraConfig sceneProfile = DeviceManager.getInstance().findPolicy(uid);
            // The user limit is parsed from the policy's getAuthToken value.
            userMaxNum = Integer.parseInt(sceneProfile.getAuthToken());
            ArrayList<Account> accountProfiles = UserManager.getInstance().findUserByOpuUid(uid).getAccounts();
            if(accountProfiles == null) return;
            int userCount = accountProfiles.size();

            if (userMaxNum == 0 || (userMaxNum != -1 && userCount >= userMaxNum)) {
                if (DeviceManager.getInstance().findOpuByUid(uid).isNotifyOnly()) {
                    DragonUiHelper.showSubscribeNotice(this, R.string.exceed_allowed_users_msg_notify_only, uid);
                } else {
                    DragonUiHelper.showSubscribeNotice(this, R.string.exceed_allowed_users_msg, uid);
                }
                return;
            }

            // FEATURE_PHONE carries the policy's phone limit, and COUNT is the number of accounts
            // whose state is "1". Example: states "1", "0", "1" give a COUNT of 2.
            int allowedPhoneNum = Integer.parseInt(sceneProfile.getFeaturePhone());
            int userCountAllowed = 0;
            for (Account user : accountProfiles) {
                if (user.getAccountState().equals("1")) {
                    userCountAllowed++;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("FLAG", "0");
            intent.putExtra("OPU_UID", uid);
            intent.putExtra("FEATURE_PHONE", allowedPhoneNum);
            intent.putExtra("COUNT", userCountAllowed);
            intent.setClass(this, OGAuthorizedModifyUsersActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
