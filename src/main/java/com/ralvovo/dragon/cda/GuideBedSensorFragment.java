/*
 * Last bed-sensor guide step: its action button reads add-sensor, and submitting triggers
 * activation through ActivationManager and then closes the activity.
 */
package com.ralvovo.dragon.cda;

import android.os.Bundle;

import app.control.ActivationManager;
import com.ralvovo.wwalarmdragon.R;

public class GuideBedSensorFragment extends WifiStepFragment
{
    @Override
    int getLayoutId()
    {
        return R.layout.cda_guide_bed_sensor_pre3;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void enableNext()
    {
        // Visibility 0 is View.VISIBLE; with no host the button is left unchanged.
        if(host!=null)host.showActionButton(R.string.add_sensor, 0);
    }

    @Override
    public void submit()
    {
        if (getActivity() instanceof OGAddBedSensorActivity) {
            OGAddBedSensorActivity activity = (OGAddBedSensorActivity) getActivity();
            // Only an OGAddBedSensorActivity host supplies the type code, serial and OPU id; under
            // any other activity submit does nothing.
            ActivationManager.getInstance().activate(activity.getDeviceTypeCode(), activity.device.getSn(), null, String.valueOf(activity.device.getOpuId()));
            getActivity().finish();
        }
    }
}
