/*
 * Hosts a paged device-management screen: a device list page, plus an add-device page when the new
 * CDA flow is off and no product tour is active. The list fragment reports its empty state through
 * onEmptyStateChanged, which enables or disables swiping and moves the pager. Back from page 1
 * returns to page 0 while filtered OPUs exist, and leaves the screen otherwise. onActivityResult
 * turns a device-add result code into a one-button dialog.
 */
package com.ralvovo.dragon.device;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.control.ActivationManager;
import app.control.DeviceManager;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.cda.AddDeviceFragment;
import com.ralvovo.dragon.ui.CustomViewPager;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class OGDeviceListActivity extends BaseActivity
    implements DeviceStateListener
{

    private final String TAG = OGDeviceListActivity.class.getSimpleName();
    private CustomViewPager viewPager;
    private FragmentPageAdapter pagerAdapter;

    public OGDeviceListActivity()
    {
    }

    /**
     * Paging is enabled only when isEmpty is true. A true isEmpty shows page 0 and a false one
     * shows page 1; materialIntro goes to showPage unchanged.
     */
    @Override
    public void onEmptyStateChanged(boolean isEmpty, boolean materialIntro)
    {
        viewPager.setPagingEnabled(isEmpty);
        if(isEmpty)
            viewPager.setCurrentItem(0, materialIntro);
        else
            viewPager.setCurrentItem(1, materialIntro);
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        try
        {
            Log.i(TAG, (new StringBuilder()).append("onActivityResult() requestCode=").append(i).append(" resultCode=").append(j).append(" this:").append(this).toString());
            // Only request code 1 with RESULT_OK (-1) is handled. A missing CDAResult extra
            // defaults to 3 and shows the success message. Codes other than 2, 3 and 4 leave s
            // null, so no dialog appears.
            if(i == 1)
                if(j == -1)
                {
                    int k = intent.getIntExtra("CDAResult", 3);
                    String s = null;
                    switch(k)
                    {
                    case 3: // '\003'
                        s = getString(R.string.zwave_cda_success_msg);
                        break;

                    case 2: // '\002'
                        s = getString(R.string.cda_code_7311);
                        break;

                    case 4: // '\004'
                        s = getString(R.string.s3g_dongle_enabled_successful);
                        break;
                    }
                    if(s != null)
                    {
                        AlertDialog alertdialog = DragonUiHelper.createAlertDialog(this, -1, s, R.string.ok, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialoginterface, int l)
                            {
                                dialoginterface.dismiss();
                            }
                        });
                        // Not cancelable, so the user must press OK to close it.
                        alertdialog.setCancelable(false);
                        alertdialog.show();
                    }
                }
        }
            catch (Exception e) { e.printStackTrace();}
    }

    @Override
    public void onBackPressed()
    {
        // On page 1 with at least one filtered OPU, back goes to page 0 instead of leaving. A null
        // or empty list falls through to the default back handling.
        if(viewPager.getCurrentItem() == 1)
        {
            ArrayList arraylist = DeviceManager.getInstance().getFilteredOpus();
            if(arraylist != null && arraylist.size() > 0)
            {
                viewPager.setCurrentItem(0);
                return;
            } else
            {
                super.onBackPressed();
                return;
            }
        } else
        {
            super.onBackPressed();
            return;
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.device_management);
        ArrayList arraylist = new ArrayList();
        DeviceListFragment devicelistfragment = new DeviceListFragment();
        arraylist.add(devicelistfragment);
        // The add-device page is added second, so it becomes page 1 and the list stays page 0.
        if(!ActivationManager.getInstance().isNewCdaEnabled(this) && !ProductTourManager.isTourActive())
            arraylist.add(new AddDeviceFragment());
        pagerAdapter = new FragmentPageAdapter(getFragmentManager(), arraylist);
        // Registers this activity so the list fragment can drive the pager through
        // onEmptyStateChanged.
        devicelistfragment.setListener(this);
        viewPager = (CustomViewPager)findViewById(R.id.device_mgmt_pager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Serves the fixed fragment list by position; getCount is the list size, which is 1 or 2 here.
     */
    private class FragmentPageAdapter extends androidx.legacy.app.FragmentPagerAdapter
    {

        List fragments;

        FragmentPageAdapter(FragmentManager fragmentmanager, List list)
        {
            super(fragmentmanager);
            fragments = list;
        }

        @Override
        public Fragment getItem(int i)
        {
            return (Fragment)fragments.get(i);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }
    }

}
