/*
 * Shows one pager page per device id, each with the device title and three lists: authorized
 * accounts, emergency contacts (contact type "0") and local authority numbers (contact type "1").
 * setUsers and setGroups copy data into internal lists, and instantiateItem picks the entries
 * whose opuId equals the device address. Add buttons and row taps first ask ProductTourManager
 * whether clicks are blocked. They then go to the UserPagerListener or start the account or
 * contact editing activity. The authorized section and add buttons show only when the session
 * manager's isCurrentUser accepts the device's model value. Because getItemPosition returns
 * POSITION_NONE, calling notifyDataSetChanged after the setters rebuilds every page with the new
 * data.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.account.OGAuthorizedModifyUsersActivity;
import com.ralvovo.dragon.account.OGContactModifyActivity;
import com.ralvovo.model.Account;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.model.DeviceGroup;
import com.ralvovo.model.Device;
import com.ralvovo.model.UserProfile;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class UserPagerAdapter extends PagerAdapter {
    private Activity activity;
    private Context context;
    /**
     * One page per id, and pages appear in list order.
     */
    private ArrayList<String> deviceIds;
    /**
     * Owned list that setUsers refills. It starts empty, so pages built before any data arrives
     * show no authorized accounts.
     */
    private ArrayList<UserProfile> users;
    /**
     * Owned list that setGroups refills. It starts empty, so pages built before any data arrives
     * show no contact lists.
     */
    private ArrayList<DeviceGroup> groups;
    private LayoutInflater inflater;
    /**
     * Overwritten by every instantiateItem. Since the pager also builds neighbouring pages, it
     * holds the last page built, not necessarily the visible one.
     */
    private String currentDeviceId;
    private UserPagerListener listener;

    /**
     * contactType is "0" for an emergency contact and "1" for a local authority number, matching
     * filterByType.
     */
    public interface UserPagerListener {
        void onAddAuthorizedUser(String deviceId);
        void onAddContact(String deviceId, String contactType);
    }

    public UserPagerAdapter(Context context, ArrayList<String> devices, UserPagerListener listener) {
        // The cast requires the context to be an Activity, or the constructor throws
        // ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
        this.deviceIds = devices;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        users = new ArrayList<>();
        groups = new ArrayList<>();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (deviceIds != null) {
            return deviceIds.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View row = inflater.inflate(R.layout.activity_users_item, container, false);

        TextView opuTitle = (TextView) row.findViewById(R.id.opu_title);

        View authorizedUserBorder = row.findViewById(R.id.authorized_user_border);
        LinearLayout authorizedUserLayout = (LinearLayout) row.findViewById(R.id.authorized_user_layout);
        ImageView addAuthorizedUsersImage = (ImageView) row.findViewById(R.id.add_authorized_users);
        ImageView addEmergencyImage = (ImageView) row.findViewById(R.id.add_emergency_users);
        ImageView addLocalUsersImage = (ImageView) row.findViewById(R.id.add_local_authority_numbers);


        RecyclerView authorizedListView = (RecyclerView) row.findViewById(R.id.authorized_user_list);
        RecyclerView emergencyListView = (RecyclerView) row.findViewById(R.id.emergency_user_list);
        RecyclerView localUserListView = (RecyclerView) row.findViewById(R.id.local_authority_numbers_list);
        // Nested scrolling is turned off on all three lists so they do not run their own nested
        // scrolling inside the page.
        authorizedListView.setNestedScrollingEnabled(false);
        emergencyListView.setNestedScrollingEnabled(false);
        localUserListView.setNestedScrollingEnabled(false);

        // An out-of-range position still yields an empty page, added to the container like any
        // other.
        if (position >= 0 && position < deviceIds.size()) {
            currentDeviceId = deviceIds.get(position);

            Device device = DeviceManager.getInstance().getDevice(currentDeviceId);
            if (device != null) {

                if (Device.Category.VIRTUAL == device.getCategory()) {
                    DragonUiHelper.setVirtualOpuIcon(context, opuTitle);
                } else if (!device.hasSchedule()) {
                    DragonUiHelper.setLocationIcon(context, opuTitle);
                }
                opuTitle.setText(device.getFirmware());

                // When false, the authorized section is removed from layout while the two contact
                // add buttons become INVISIBLE and keep their space. The authorized add button
                // keeps whatever visibility the layout gives it.
                if (OGApplication.getInstance().getSessionManager().isCurrentUser(device.getModel())) {
                    authorizedUserLayout.setVisibility(View.VISIBLE);
                    authorizedUserBorder.setVisibility(View.VISIBLE);
                    addAuthorizedUsersImage.setVisibility(View.VISIBLE);
                    addEmergencyImage.setVisibility(View.VISIBLE);
                    addLocalUsersImage.setVisibility(View.VISIBLE);
                    DragonUiHelper.applyPressedFilter(addAuthorizedUsersImage);
                    DragonUiHelper.applyPressedFilter(addEmergencyImage);
                    DragonUiHelper.applyPressedFilter(addLocalUsersImage);
                } else {
                    authorizedUserLayout.setVisibility(View.GONE);
                    authorizedUserBorder.setVisibility(View.GONE);
                    addEmergencyImage.setVisibility(View.INVISIBLE);
                    addLocalUsersImage.setVisibility(View.INVISIBLE);
                }
                // Listeners are set whatever isCurrentUser returned; each captures this page's
                // device, so taps refer to that device even though currentDeviceId may have moved
                // on.
                if (listener != null) {
                    addAuthorizedUsersImage.setOnClickListener(v -> {
                        if (ProductTourManager.isAddClickBlocked(activity)) return;
                        listener.onAddAuthorizedUser(device.getAddress());
                    });
                    addEmergencyImage.setOnClickListener(v -> {
                        if (ProductTourManager.isAddClickBlocked(activity)) return;
                        listener.onAddContact(device.getAddress(), "0");
                    });
                    addLocalUsersImage.setOnClickListener(v -> {
                        if (ProductTourManager.isAddClickBlocked(activity)) return;
                        listener.onAddContact(device.getAddress(), "1");
                    });
                }



                // Only the first profile whose opuId matches feeds the authorized list because of
                // the break; a null opuId on a profile throws here.
                for (UserProfile userInfo : users) {
                    if (userInfo != null) {
                        if (userInfo.getOpuId().equals(device.getAddress())) {
                            // Reorders the accounts so type "2" comes last. orderAccounts needs a
                            // non-null list, so a profile without accounts throws.
                            ArrayList<Account> accounts = orderAccounts(userInfo.getAccounts());
                            // A tap opens the account editor with the account, FLAG "1" and the
                            // profile's opuId, unless the tour blocks account clicks.
                            AuthListAdapter adapter = new AuthListAdapter(context, accounts, userInfo.getOpuId(), account -> {
                                if (ProductTourManager.isAccountClickBlocked((Activity)context))
                                    return;

                                Intent intent = new Intent();
                                intent.putExtra("ACCOUNT", account);
                                intent.putExtra("FLAG", "1");
                                intent.putExtra("OPU_UID", userInfo.getOpuId());
                                intent.setClass(context, OGAuthorizedModifyUsersActivity.class);
                                context.startActivity(intent);
                            });

                            authorizedListView.setLayoutManager(new LinearLayoutManager(context));
                            // The row is freshly inflated for every page, so each list gets
                            // exactly one divider decoration from this call.
                            authorizedListView.addItemDecoration(new ListDividerDecoration(context.getResources(), R.color.md_list_divider));
                            authorizedListView.setAdapter(adapter);
                            // orderAccounts always returns a list, so this hides the list when the
                            // profile has no accounts.
                            if (accounts != null && accounts.size() > 0) {
                                authorizedListView.setVisibility(View.VISIBLE);
                            } else {
                                authorizedListView.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }

                // There is no break here, so every group with a matching opuId rebuilds the two
                // contact lists and the last match wins.
                for (DeviceGroup groupInfo : groups) {
                    if (groupInfo != null) {
                        if (groupInfo.getOpuId().equals(device.getAddress())) {
                            ArrayList<SensorDevice> sensors = groupInfo.getContacts();
                            // With no contacts, neither list gets an adapter and both keep the
                            // layout's default visibility.
                            if (sensors != null  && sensors.size() > 0) {


                                // The emergency list takes the type "0" contacts and is built with
                                // isLocalAuthority false.
                                ArrayList<SensorDevice> items = filterByType(false, sensors);
                                AuthItemAdapter adapter = new AuthItemAdapter(activity, items, groupInfo.getModel(), groupInfo.getOpuId(), false,
                                        (contact, isLocalAuthority, type, deviceId) -> openContactModify(contact, isLocalAuthority, type, deviceId));

                                emergencyListView.setLayoutManager(new LinearLayoutManager(context));
                                emergencyListView.addItemDecoration(new ListDividerDecoration(context.getResources(), R.color.md_list_divider));
                                emergencyListView.setAdapter(adapter);
                                if (items != null && items.size() > 0) {
                                    emergencyListView.setVisibility(View.VISIBLE);
                                } else {
                                    emergencyListView.setVisibility(View.GONE);
                                }

                                // The same variable is reused for the type "1" contacts, which
                                // fill the local authority list built with isLocalAuthority true.
                                items = filterByType(true, sensors);
                                AuthItemAdapter localUserAdapter = new AuthItemAdapter(activity, items, groupInfo.getModel(), groupInfo.getOpuId(), true,
                                        (contact, isLocalAuthority, type, deviceId) -> openContactModify(contact, isLocalAuthority, type, deviceId));

                                localUserListView.setLayoutManager(new LinearLayoutManager(context));
                                localUserListView.addItemDecoration(new ListDividerDecoration(context.getResources(), R.color.md_list_divider));
                                localUserListView.setAdapter(localUserAdapter);
                                if (items != null && items.size() > 0) {
                                    localUserListView.setVisibility(View.VISIBLE);
                                } else {
                                    localUserListView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }

        container.addView(row, 0);
        return row;
    }

    /**
     * Copies into the owned list; a null argument leaves the previous groups in place. Pages
     * update only after notifyDataSetChanged.
     */
    public void setGroups(ArrayList<DeviceGroup> groups) {
        if (groups != null) {
            this.groups.clear();
            this.groups.addAll(groups);
        }
    }

    // accounts of type "2" are moved to the end of the list
    private ArrayList<Account> orderAccounts(ArrayList<Account> accounts) {

        // Works as a stable partition: account types 1, 2, 0, 2 come out as 1, 0, 2, 2, with
        // relative order kept inside each group.
        ArrayList<Account> newAccounts = new ArrayList<>();

        for (Account account : accounts) {
            if (!"2".equals(account.getAccountType())) {
                newAccounts.add(account);
            }
        }

        for (Account account : accounts) {
            if ("2".equals(account.getAccountType())) {
                newAccounts.add(account);
            }
        }

        return newAccounts;
    }

    /**
     * Contacts whose type is neither "0" nor "1" land in neither list, so they are never shown.
     */
    private ArrayList<SensorDevice> filterByType(boolean isLocalAuthority, ArrayList<SensorDevice> sensors) {
        ArrayList<SensorDevice> items = new ArrayList<>();
        for (SensorDevice sensor : sensors) {
            if (isLocalAuthority && "1".equals(sensor.getContactType())) {
                items.add(sensor);
            } else if (!isLocalAuthority && "0".equals(sensor.getContactType())) {
                items.add(sensor);
            }
        }
        return items;
    }

    /**
     * Copies into the owned list; a null argument leaves the previous users in place. Pages update
     * only after notifyDataSetChanged.
     */
    public void setUsers(ArrayList<UserProfile> users) {
        if (users != null) {
            this.users.clear();
            this.users.addAll(users);
        }
    }

    /**
     * Does nothing while the tour blocks contact clicks, or when isCurrentUser rejects the third
     * argument passed by AuthItemAdapter.
     */
    private void openContactModify(SensorDevice contact, boolean isLocalAuthority, String opuId, String deviceId) {
        if (ProductTourManager.isContactClickBlocked(activity))
            return;

        try {
            if (OGApplication.getInstance().getSessionManager().isCurrentUser(opuId)) {
                Intent intent = new Intent();
                intent.putExtra("FLAG", "1");
                intent.putExtra("OPU_ID", deviceId);
                intent.putExtra("CONTACT", contact);
                // Local authority contacts get CONTACT_TYPE "1" only, while emergency contacts get
                // "0" plus their notify-by value.
                if (isLocalAuthority) {
                    intent.putExtra("CONTACT_TYPE", "1");
                } else {
                    intent.putExtra("CONTACT_TYPE", "0");
                    intent.putExtra("NOTIFY_BY", contact.getNotifyBy());
                }
                intent.setClass(activity, OGContactModifyActivity.class);
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            // Failures from the session check or from starting the activity are printed instead of
            // crashing the tap.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as stale so that notifyDataSetChanged re-runs instantiateItem for all
        // pages.
        return POSITION_NONE;
    }

    /**
     * Draws a one-dp line under each visible row except the last, and getItemOffsets reserves that
     * height below every row, the last one included.
     */
    public class ListDividerDecoration extends RecyclerView.ItemDecoration {
        private final Drawable divider;
        private final int dividerHeight;

        ListDividerDecoration(Resources resources, int color) {
            divider = new ColorDrawable(resources.getColor(color));
            dividerHeight = (int) dpToPx(1);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The extra 100 is in raw pixels and is not scaled by density.
            int dividerLeft = parent.getPaddingLeft() + 100;
            int dividerRight = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            // Stopping at childCount - 1 leaves the last visible child without a line.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Adding the bottom margin puts the line inside the space reserved by
                // getItemOffsets, just below the row's margin.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + dividerHeight;

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, dividerHeight);
        }

        private float dpToPx(float dp) {
            Resources r = Resources.getSystem();
            // Scales by density relative to 160 dpi and rounds: at 480 dpi, 1 dp gives 3 px, and
            // at 160 dpi it gives 1 px.
            return Math.round(dp * (r.getDisplayMetrics().densityDpi / 160f));
        }

    }
}
