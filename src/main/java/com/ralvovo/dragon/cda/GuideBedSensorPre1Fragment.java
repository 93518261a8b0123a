/*
 * Bed-sensor guide step that only supplies its layout; all other behaviour is inherited from
 * WifiStepFragment.
 */
package com.ralvovo.dragon.cda;

import com.ralvovo.wwalarmdragon.R;

public class GuideBedSensorPre1Fragment extends WifiStepFragment
{
    @Override
    int getLayoutId()
    {
        return R.layout.cda_guide_bed_sensor_pre1;
    }
}
