/*
 * Bed-sensor guide step that obtains the sensor serial. It uses a QR scan in CaptureActivity when
 * the camera permission is held, and manual entry in OGSubActivateActivity once the permission is
 * refused. Either activity returns to onActivityResult, which gives the serial to the host, starts
 * activation and advances the guide. The activity reference used for permission checks and intents
 * is stored in onAttach.
 */
package com.ralvovo.dragon.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvovo.model.PermissionHelper;
import com.ralvovo.wwalarmdragon.R;
import com.ralvovo.zxing.client.android.CaptureActivity;

public class GuideBedSensorScanFragment extends WifiStepFragment
{
    private Activity activity;
    private final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    private String permissionMessage;

    @Override
    int getLayoutId()
    {
        return R.layout.cda_guide_bed_sensor_pre2;
    }

    /**
     * 跳转二维码扫描页面
     */
    private void startScanner()
    {
        Intent intent = new Intent(activity, CaptureActivity.class);
        // The setup type is forwarded as ACTIVATION_TYPE, and the timeout extra is passed as a
        // string, not a number.
        intent.putExtra("ACTIVATION_TYPE", setupType);
        intent.putExtra("timeout", "30000");
        // onActivityResult takes request code 1 (this scan) and 2 (the serial typed in OGSubActivateActivity).
        startActivityForResult(intent, 1);
    }

    @Override
    public void submit()
    {
        if(!PermissionHelper.getInstance().hasPermissions(activity,cameraPermissions)){
            // Built on first use and kept, because onRequestPermissionsResult passes the same
            // message to handleResult.
            if(permissionMessage == null){
                permissionMessage = getString(R.string.need_permission_camera);
            }
            // Request code 5566 comes back through onRequestPermissionsResult below, which
            // forwards it to PermissionHelper.handleResult.
            PermissionHelper.getInstance().requestPermissions(this, 5566, cameraPermissions, permissionMessage, new PermissionHelper.Callback()
            {
                @Override
                public void onGranted()
                {
                    // No activity means the fragment was detached before the answer arrived, so no
                    // scanner is started.
                    if(getActivity() != null){
                        startScanner();
                    }
                }

                @Override
                public void onDenied()
                {
                    // Runs the manual-entry launch on the activity's UI thread; an exception while
                    // starting it is caught and ignored, leaving the user on this step.
                    activity.runOnUiThread(()->
                    {
                        try{
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OGSubActivateActivity.class);
                            intent.putExtra("ACTIVATION_TYPE", setupType);
                            startActivityForResult(intent, 2);
                        }catch(Exception e){
                        }
                    });
                }
            });
        }else{
            startScanner();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results, and any other request code, are ignored. An OK result must
        // carry the serial extra: SCAN_RESULT from the scanner or SerialNumber from manual entry.
        if((requestCode==1 || requestCode==2) && resultCode==Activity.RESULT_OK){
            // Keeps the first 12 characters as the serial; a shorter one is kept whole.
            String sn = data.getStringExtra(requestCode==1 ? "SCAN_RESULT" : "SerialNumber");
            sn = sn.substring(0, Math.min(12, sn.length()));
            Log.i("GuidePowerUpFragement", " sensor mac:" + sn);
            // Without a host the serial is dropped; with one, activation starts before the guide
            // moves on.
            if(host!=null){
                host.setSerialNumber(sn);
                host.startActivation();
                host.moveToNextStep();
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().handleResult(this, requestCode, permissions, grantResults, permissionMessage, false);
    }
}
