/*
 * Runs the bed sensor variant of the Wi-Fi add wizard with three guide pages and a sensor finish
 * page. It reports device type code 4, so the base class's checks for code 1 fail: a 200
 * activation reply does not open the guide screen, and a failed start shows the sensor toast.
 */
package com.ralvovo.dragon.cda;

import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class OGAddBedSensorActivity extends AddWifiDeviceActivity {
    @Override
    public StepPagerAdapter createFinishPageAdapter() {
        List<WifiStepFragment> fragList = new ArrayList<>();
        fragList.add(WifiStepFragment.newInstance(R.layout.cda_guide_sensor_post_virtual));
        StepPagerAdapter adapter = new StepPagerAdapter(this.getFragmentManager());
        adapter.setFragments(fragList);
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<WifiStepFragment> fragList = new ArrayList<>();
        fragList.add(new GuideBedSensorPre1Fragment());
        fragList.add(new GuideBedSensorScanFragment());
        fragList.add(new GuideBedSensorFragment());
        this.pagerAdapter.setFragments(fragList);
    }

    @Override
    public int getDeviceTypeCode() {
        return 4;
    }
}
