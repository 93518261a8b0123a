/*
 * Lists the access codes stored on one lock, either user codes or guest codes depending on the
 * "code" extra, and opens the screen for adding one. onResume registers with DeviceManager,
 * requests the list through DeviceCommandSender and shows a wait dialog. update() picks out
 * LOCK_CODE_LIST packets for this device, parses them on the UI thread into userCodes, and rebinds
 * the list adapter. "DoorLock" locks send TYPE and CODE for every entry and are filtered by type
 * here, while other locks are asked for one type and also report schedules.
 */
package com.ralvovo.dragon.lock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.DoorLockUserAdapter;
import com.ralvovo.dragon.adapter.LockUserListAdapter;
import com.ralvovo.dragon.lock.zwave.OGZWDoorLockAddUserActivity;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGLockUserListActivity extends BaseActivity implements Observer {

    private static final String LOG_TAG = OGLockUserListActivity.class.getSimpleName();

    private String deviceUid;

    private String lockTypeName;

    private TextView emptyHintView;

    private ListView userListView;

    ProgressDialog progressDialog;

    private ActionBar actionBar;

    /**
     * Default limit on stored door-lock codes, replaced by the lockCount extra when that extra
     * parses as an integer.
     */
    private int maxUserCount = 13;

    /**
     * Default limit on door-lock guest codes, replaced by the scheduleCount extra when that extra
     * parses.
     */
    private int maxScheduleCount = 1;

    /**
     * 0 selects user codes and any other value selects guest codes. It is -1 when the extra is
     * absent, and then no list is requested.
     */
    private int codeType;

    /**
     * userCodes holds the entries of the current codeType shown in the list. allUserCodes holds
     * every door-lock entry of any type and is used for the total-count limit.
     */
    ArrayList<UserCodeItem> userCodes = new ArrayList<>();
    ArrayList<UserCodeItem> allUserCodes = new ArrayList<>();

    /**
     * Schedule menu ids and names reported by non-door locks, kept index-aligned so that position
     * j in one list names position j in the other.
     */
    ArrayList<String> scheduleIds = new ArrayList<>();

    ArrayList<String> scheduleNames = new ArrayList<>();

    /**
     * How long a wait dialog stays up when no matching list arrives.
     */
    private int sleepMillis = 3 * 1000;

    private void dismissWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the hint when any codes are listed; otherwise shows an add-user or add-guest prompt
     * chosen by codeType.
     */
    private void updateEmptyHint() {
        String text;
        if (userCodes != null && userCodes.size() > 0) {
            emptyHintView.setVisibility(View.GONE);
        } else {
            if (codeType == 0) {
                text = getString(R.string.add_user_code);
            } else {
                text = getString(R.string.add_guest_code);
            }
            emptyHintView.setText(text);
            emptyHintView.setVisibility(View.VISIBLE);
        }
    }

    private void showWaitDialog() {
        // Closes any wait dialog still open so that only the newest one is tracked in
        // progressDialog.
        dismissWaitDialog();

        progressDialog = ProgressDialog.show(this, null,
                "please wait...", true);
        final ProgressDialog dialog = progressDialog;

        // Dismiss this wait dialog, not a newer one, once the wait time has elapsed
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dialog.dismiss();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_ls_userlist);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        ActionBarClickListener listener = new ActionBarClickListener();
        actionBar.setOnActionBarListener(listener);
        actionBar.addItemOfType(ActionItem.ActionType.Add, R.id.action_bar_add);

        userListView = (ListView) findViewById(R.id.ls_user_list);
        emptyHintView = (TextView) findViewById(R.id.add_access_code);
        Intent intent = getIntent();
        deviceUid = intent.getStringExtra("duid");
        lockTypeName = intent.getStringExtra("typeName");
        String lockCount = intent.getStringExtra("lockCount");
        // The counts arrive as strings, so a missing or non-numeric value leaves the defaults of
        // 13 and 1 in place.
        try {
            maxUserCount = Integer.valueOf(lockCount);
        } catch (Exception e) {

        }
        String scheduleCount = intent.getStringExtra("scheduleCount");
        try {
            maxScheduleCount = Integer.valueOf(scheduleCount);
        } catch (Exception e) {

        }

        codeType = intent.getIntExtra("code", -1);

        updateEmptyHint();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so packets are handled only while the screen is in
        // front.
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Closed with its window, so the timer's later dismiss finds it closed already.
        dismissWaitDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceManager.getInstance().addObserver(this);
        if (codeType != -1) {
            int title;
            if (codeType == 0) {
                title = R.string.mng_intg_lc_user_code;
            } else {
                title = R.string.mng_intg_lc_guest_code;
            }
            actionBar.setTitle(getString(title));

            // Door locks are asked for all codes (null type) and filtered locally. Other locks are
            // asked for the current type only.
            if ("DoorLock".equals(lockTypeName)) {
                DeviceCommandSender.getInstance().getLockCodeList(deviceUid,
                        null);
            } else {
                DeviceCommandSender.getInstance().getLockCodeList(deviceUid,
                        Integer.toString(codeType));
            }

            showWaitDialog();
        }

        if ("DoorLock".equals(lockTypeName)) {
            // Binds the current lists right away so the screen shows something until the reply
            // arrives.
            userListView.setAdapter(new DoorLockUserAdapter(this, userCodes, allUserCodes.size()));
        } else {
            userListView.setAdapter(new LockUserListAdapter(this, userCodes));
        }


    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // A non-Packet argument, or a packet without SENSOR_UID, throws here and is logged by
            // the catch below.
            final Packet packet = (Packet) data;
            String groupName = packet.getGroupName();
            FileUtils.ignoreLog(packet);

            if (groupName.equals("LOCK_CODE_LIST")) {
                String sensorUid = packet.lookupValue("SENSOR_UID");
                // Skips lists that belong to other locks, since every observer receives every
                // packet.
                if (sensorUid.equals(deviceUid)) {
                    packet.lookupValue("TYPE");
                    // Parsing and rebinding run on the UI thread because they change the lists the
                    // adapters read and also update views.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if ("DoorLock".equals(lockTypeName)) {
                                parseDoorLockUserList(packet);
                            } else {
                                parseOtherLockUserList(packet);
                            }
                            if (userCodes.size() >= 0) {
                                if ("DoorLock".equals(lockTypeName)) {
                                    // A fresh adapter is built each time, so the ListView shows
                                    // the refreshed lists and counts.
                                    userListView.setAdapter(new DoorLockUserAdapter(OGLockUserListActivity.this, userCodes, allUserCodes.size()));
                                } else {
                                    userListView.setAdapter(new LockUserListAdapter(OGLockUserListActivity.this, userCodes, scheduleIds, scheduleNames));
                                }
                            }

                            updateEmptyHint();
                            // Closes the wait dialog as soon as the reply is handled, without
                            // waiting for its timer.
                            dismissWaitDialog();
                        }
                    });
                }

            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
    }

    /**
     * lockCount and scheduleCount are passed as strings and parsed in onCreate; code selects user
     * (0) or guest codes.
     */
    public static Intent createIntent(Context context, String tid,
                                      String deviceUid, String typeName, String lockCount, String scheduleCount, int code) {
        Intent intent = new Intent(context, OGLockUserListActivity.class);
        intent.putExtra("tid", tid);
        intent.putExtra("duid", deviceUid);
        intent.putExtra("typeName", typeName);
        intent.putExtra("lockCount", lockCount);
        intent.putExtra("scheduleCount", scheduleCount);
        intent.putExtra("code", code);
        return intent;
    }

    /**
     * Gathers the repeated TYPE, NAME, LOCK_CODE_ID and CODE values in packet order and pairs them
     * by index. For example, NAME=A, TYPE=0, NAME=B, TYPE=1 gives the entries (A,0) and (B,1).
     * Every entry goes into allUserCodes, and only those whose TYPE equals codeType go into
     * userCodes.
     */
    private void parseDoorLockUserList(Packet packet) {
        allUserCodes.clear();
        userCodes.clear();

        // Door-lock replies carry no schedules, so the schedule lists are left empty.
        scheduleNames.clear();
        scheduleIds.clear();

        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> lockCodeIdList = new ArrayList<>();
        ArrayList<String> typeList = new ArrayList<>();
        ArrayList<String> codeList = new ArrayList<>();


        for (KeyValueItem item : packet.getKeyValues().getPairs()) {
            Log.i(LOG_TAG, " parseUserList() zw GET_LOCK_CODE_LIST_ACK key:" + item.getKey() + " value:" + item.getValue());
            String key = item.getKey();
            if ("TYPE".equals(key)) {
                typeList.add(item.getValue());
            } else if ("NAME".equals(key)) {
                nameList.add(item.getValue());
            } else if ("LOCK_CODE_ID".equals(key)) {
                lockCodeIdList.add(item.getValue());
            } else if ("CODE".equals(key)) {
                codeList.add(item.getValue());
            }
        }

        // When the NAME, LOCK_CODE_ID, TYPE and CODE counts differ, nothing is added, so the lists
        // cleared above stay empty.
        if (sizesMatch(nameList, lockCodeIdList) && sizesMatch(nameList, typeList) && sizesMatch(nameList, codeList)) {
            int size = nameList.size();

            // The code List
            for (int i = 0; i < size; i++) {
                int t = Integer.valueOf(typeList.get(i));
                allUserCodes.add(new UserCodeItem(deviceUid, t, nameList.get(i),
                        lockCodeIdList.get(i), codeList.get(i)));

                if (codeType == t) {
                    userCodes.add(new UserCodeItem(deviceUid, t, nameList.get(i),
                            lockCodeIdList.get(i), codeList.get(i)));
                }
            }
        } else {
            Log.w(LOG_TAG,
                    "Return user number doesn't match.");
        }

    }

    /**
     * Pairs NAME, LOCK_CODE_ID and, for user codes, SCHEDULE_ID values by index. The
     * SCHEDULE_MENU_ID and SCHEDULE_MENU_NAME values refill the schedule lists. Those lists
     * resolve each user's schedule name and are later passed to the add-user screen.
     */
    private void parseOtherLockUserList(Packet packet) {
        userCodes.clear();

        scheduleNames.clear();
        scheduleIds.clear();

        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> lockCodeIdList = new ArrayList<>();
        ArrayList<String> scheduleIdList = new ArrayList<>();

        for (KeyValueItem item : packet.getKeyValues().getPairs()) {
            Log.i(LOG_TAG, " parseUserList() GET_LOCK_CODE_LIST_ACK key:" + item.getKey() + " value:" + item.getValue());
            String key = item.getKey();
            if ("NAME".equals(key)) {
                nameList.add(item.getValue());
            } else if ("LOCK_CODE_ID".equals(key)) {
                lockCodeIdList.add(item.getValue());
            } else if ("SCHEDULE_ID".equals(key)) {
                scheduleIdList.add(item.getValue());
            } else if ("SCHEDULE_MENU_ID".equals(key)) {
                scheduleIds.add(item.getValue());
            } else if ("SCHEDULE_MENU_NAME".equals(key)) {
                scheduleNames.add(item.getValue());
            }
        }

        if (sizesMatchForType(codeType, nameList, lockCodeIdList, scheduleIdList)) {
            int size = nameList.size();

            // The code List
            for (int i = 0; i < size; i++) {
                String scheduleId = null;
                String scheduleName = null;
                // Guest entries keep a null schedule id and name. A user entry with SCHEDULE_ID 2,
                // against menu ids [1,2] and names [X,Y], stops at j=1 and is named Y. An id
                // missing from the menu leaves the name null.
                if (codeType == 0) {
                    // User Code
                    scheduleId = scheduleIdList.get(i);
                    for (int j = 0; j < scheduleIds.size(); j++) {
                        if (scheduleId.equals(scheduleIds.get(j))) {
                            scheduleName = scheduleNames.get(j);
                            break;
                        }
                    }
                }
                userCodes.add(new UserCodeItem(deviceUid, codeType, nameList.get(i),
                        lockCodeIdList.get(i), scheduleId, scheduleName));
            }
        } else {
            Log.w(LOG_TAG,
                    "Return user number doesn't match.");
        }

    }

    // User codes (type 0) also carry one schedule id per entry
    private boolean sizesMatchForType(int codeType, ArrayList<String> nameList, ArrayList<String> lockCodeIdList, ArrayList<String> scheduleId) {
        int size = nameList.size();

        if (codeType == 0) {
            return size == lockCodeIdList.size() &&
                    size == scheduleId.size();
        } else {
            return size == lockCodeIdList.size();
        }
    }

    /**
     * Compares lengths only; the door-lock parser chains three calls against nameList.
     */
    private boolean sizesMatch(ArrayList<String> nameList, ArrayList<String> lockCodeIdList) {
        return nameList.size() == lockCodeIdList.size();
    }

    /**
     * Index -1 closes the screen. Any other index opens an add screen, after a limit check for
     * door locks.
     */
    class ActionBarClickListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int index) {
            if (index == -1) {
                finish();
            } else {
                // Only door locks are limited here. Adding is refused when all codes together
                // reach maxUserCount, or when guest codes (codeType 1) reach maxScheduleCount. For
                // example, with 13 codes stored and the default limit of 13, another is blocked.
                if ("DoorLock".equals(lockTypeName) && (allUserCodes.size() >= maxUserCount || (codeType == 1 && userCodes.size() >= maxScheduleCount))) {
                    String hint = getString(R.string.maximim_number_of_codes_are_saved_);
                    DragonUiHelper.createAlertDialog(OGLockUserListActivity.this, R.string.error,
                            hint, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }


                Intent intent;
                // User codes go to the door-lock or the generic add-user screen, and both are
                // given the schedule menu lists. Any other codeType goes to the guest screen,
                // which receives the lock type instead.
                if (codeType == 0) {
                    if ("DoorLock".equals(lockTypeName)) {
                        intent = new Intent(OGLockUserListActivity.this,
                                OGZWDoorLockAddUserActivity.class);
                        intent.putStringArrayListExtra("sched_id", scheduleIds);
                        intent.putStringArrayListExtra("sched_name", scheduleNames);
                    } else {
                        intent = new Intent(OGLockUserListActivity.this,
                                OGLockAddUserActivity.class);
                        intent.putStringArrayListExtra("sched_id", scheduleIds);
                        intent.putStringArrayListExtra("sched_name", scheduleNames);
                    }
                } else {
                    intent = new Intent(OGLockUserListActivity.this,
                            OGLockAddGuestActivity.class);
                    intent.putExtra("typeName", lockTypeName);
                }
                // Every add screen needs the device id to know which lock it works on.
                intent.putExtra("duid", deviceUid);
                startActivity(intent);
            }
        }

    }
}
