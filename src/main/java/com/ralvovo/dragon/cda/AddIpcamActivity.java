/*
 * Sets up the IP camera variant of the Wi-Fi add wizard. After the base onCreate builds an empty
 * pager, it installs five pages, starting with a static layout page. It reports device type code
 * 1, which selects the base class's camera toast and guide launch.
 */
package com.ralvovo.dragon.cda;

import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class AddIpcamActivity extends AddWifiDeviceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<WifiStepFragment> fragList = new ArrayList<>();
        fragList.add(WifiStepFragment.newInstance(R.layout.add_ipcam_step1));
        fragList.add(new GuideScanSnFragment());
        fragList.add(new GuideSwitchWlanFragment());
        fragList.add(new SelectWifiFragment());
        fragList.add(new ApKeyFragment());
        this.pagerAdapter.setFragments(fragList);
    }

    @Override
    public int getDeviceTypeCode() {
        return 1;
    }
}
