/*
 * Serial-number step for IP camera or standalone sensor setup. When the camera permission is held,
 * submit scans a QR code in CaptureActivity (request 1); once the permission is refused, it opens
 * manual entry in OGSubActivateActivity (request 2). A scanner timeout also falls back to manual
 * entry, there in GuideEnterSNActivity. onActivityResult hands each OK serial to the host and
 * starts activation, and a manual-entry screen can send the user back to scanning. The attached
 * activity is held from onAttach to onDetach.
 */
package com.ralvovo.dragon.cda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ralvovo.model.PermissionHelper;
import com.ralvovo.wwalarmdragon.R;
import com.ralvovo.zxing.client.android.CaptureActivity;

public class GuideScanSnFragment extends WifiStepFragment
{
    private Activity activity;
    private final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    private String permissionMessage;

    @Override
    int getLayoutId()
    {
        return R.layout.cda_guide_ipcam_pre2;
    }

    /**
     * 跳转二维码扫描页面
     */
    private void startScanner()
    {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("ACTIVATION_TYPE", setupType);
        intent.putExtra("timeout", "30000");
        startActivityForResult(intent, 1);
    }

    @Override
    public void submit()
    {
        if(!PermissionHelper.getInstance().hasPermissions(activity,cameraPermissions)){
            if(permissionMessage == null){
                permissionMessage = getString(R.string.need_permission_camera);
            }
            PermissionHelper.getInstance().requestPermissions(this, 5566, cameraPermissions, permissionMessage, new PermissionHelper.Callback()
            {
                @Override
                public void onGranted()
                {
                    // activity is cleared in onDetach, so a permission answer arriving after
                    // detach starts no scanner.
                    if(activity != null){
                        startScanner();
                    }
                }

                @Override
                public void onDenied()
                {
                    // The manual-entry launch runs on the UI thread; any exception while starting
                    // it is caught and ignored.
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
        Log.i("GuideScanSnFragment", "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // Setup type 2 replaces the first instruction line with the standalone Wi-Fi sensor
        // wording; the view is found through the activity, so the layout must already be attached.
        if(setupType==2){
            ((TextView) activity.findViewById(R.id.item1Text)).setText(R.string.add_standalone_wifi_sensor_step1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Unlike the bed-sensor scan step, the serial is passed on unshortened and the guide is
        // not advanced here.
        if(requestCode==1){//barcode
            if(resultCode==Activity.RESULT_OK){
                String sn = data.getStringExtra("SCAN_RESULT");
                if(host!=null){
                    host.setSerialNumber(sn);
                    host.startActivation();
                }
            }else if(resultCode==CaptureActivity.RESULT_TIMEOUT){
                Log.i("GuideScanSnFragment", "BarCode Scanner Timeout");
                //enter serial number manually
                Intent intent = new Intent();
                intent.setClass(activity, GuideEnterSNActivity.class);
                intent.putExtra("ACTIVATION_TYPE", setupType);
                startActivityForResult(intent, 2);

            }else if(resultCode== Activity.RESULT_CANCELED){
                Log.i("GuideScanSnFragment", "BarCode Scanner Cancelled");
            }
        }else if(requestCode==2){//user input
            if (resultCode == Activity.RESULT_OK) {
                String sn = data.getStringExtra("SerialNumber");
                if(host!=null){
                    host.setSerialNumber(sn);
                    host.startActivation();
                }
            }else if(resultCode==Activity.RESULT_CANCELED && data!=null && data.getBooleanExtra("Rescan", false)){
                Log.i("GuideScanSnFragment", "BarCode Scanner Again");
                // submit re-checks the camera permission before scanning again.
                this.submit();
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
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().handleResult(this, requestCode, permissions, grantResults, permissionMessage, false);
    }
}
