/*
 * Runs a paged device-setup guide whose pages are chosen by a guide type, and moves the user
 * through it with Next and cancel actions. The guide type and activation type arrive in the
 * launching intent. On the last page, Next switches to another guide type, opens the activation
 * screen, the camera scanner or the arm screen, or closes the guide. The activation screen's
 * result is mapped back to a new guide type, and onResume rebuilds the pager adapter from the
 * current guide type, page count and page index. A CDA "performing" preference is held true while
 * the activity exists.
 */
package com.ralvovo.dragon.cda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.adapter.GuidePagerAdapter;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.innovateCda.model.CdaRepositoryImpl;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.wwalarmdragon.R;
import com.ralvovo.zxing.client.android.CaptureActivity;

public class OGGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private GuidePagerAdapter guideAdapter;
    /**
     * Used as the key into DeviceResourceMaps.codeTypes for the page count, and as the main switch
     * for what Next does on the last page; it changes at run time (1 becomes 11, or it is set from
     * the activation result).
     */
    private int guideType;
    private int pageCount;
    /**
     * Updated from onPageSelected so onResume can restore the pager position; reset to 0 whenever
     * the guide closes.
     */
    private int pageIndex = 0;
    private int activationType;
    private String opuId;
    private String opuUid;
    private Button nextButton;

    private String permissionMessage = "";
    private String[] cameraPermissions = new String[] { "android.permission.CAMERA" };

    /**
     * Returns true only if the camera permission is already held. Otherwise it requests the
     * permission under code 5566 and returns false; the callback later re-enters the capture flow
     * if the permission is granted, or finishes with result 1 if it is denied.
     */
    private boolean ensureCameraPermission() {
        if (!PermissionHelper.getInstance().hasPermissions(this, cameraPermissions)) {
            permissionMessage = getString(R.string.need_permission_camera);
            PermissionHelper.getInstance().requestPermissions(this, 5566, cameraPermissions, permissionMessage,
                    new PermissionHelper.Callback() {
                        @Override
                        public void onGranted() {
                            startCaptureActivity();
                        }

                        @Override
                        public void onDenied() {
                            setResult(1);
                            closeGuide();
                        }
                    });
            return false;
        }
        return true;
    }

    private void closeGuide() {
        pageIndex = 0;
        finish();
    }

    private void closeGuideCanceled() {
        setResult(0);
        closeGuide();
    }

    private void startOpuActivity() {
        Intent intent = new Intent(this, OGArmActivity.class);
        intent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
        intent.putExtra("OPU_UID", opuUid);
        startActivity(intent);
        closeGuide();
    }

    private void startActivateActivity() {
        Intent intent = new Intent();
        intent.setClass(this, OGActivateActivity.class);
        intent.putExtra("ACTIVATION_TYPE", activationType);
        intent.putExtra("OPU_UID", opuId);
        startActivityForResult(intent, 1);
    }

    private void startCaptureActivity() {
        if (!ensureCameraPermission()) return;
        Intent intent = new Intent(this, CaptureActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT sends the scanner's result straight back to whoever
        // launched this guide, which is why the guide can finish right after starting the scanner.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("ACTIVATION_TYPE", activationType);
        intent.putExtra("timeout", "30000");
        startActivity(intent);
        closeGuide();
    }


    /**
     * Before the last page, Next advances one page. On the last page, guide types 0, 3, 5, 7 and 9
     * open the activation screen, and type 1 reloads as type 11 from page 0. Types 11 and 4 open
     * the arm screen, or cancel when the activation type is 8. Type 2 opens the scanner, types 6
     * and 8 close the guide, and any other type does nothing.
     */
    private void onNextClick() {
        int total = guideAdapter.getCount();
        if (pageIndex + 1 < total) {
            pager.setCurrentItem(pageIndex + 1);
        }
        else if(guideType != 0 &&
                guideType != 3 &&
                guideType != 5 &&
                guideType != 7 &&
                guideType != 9) {
            if(guideType == 1) {
                guideType = 11;
                pageCount = DeviceResourceMaps.codeTypes.get(guideType);
                // A fresh adapter is needed because both the page count and the page content
                // depend on the guide type.
                guideAdapter = new GuidePagerAdapter(this, guideType, pageCount, activationType, opuId);
                pager.setAdapter(guideAdapter);
                pager.setCurrentItem(0);
            }
            else if (guideType == 11 ||
                    guideType == 4) {
                if(activationType != 8){
                    startOpuActivity();
                }else{
                    closeGuideCanceled();
                }
            }
            else {
                if(guideType == 2) {
                    startCaptureActivity();
                }
                else if (guideType == 6 ||
                        guideType == 8){
                    closeGuide();
                }
            }
        }
        else
            startActivateActivity();
    }

    private void onPreviousClick() {
        closeGuide();
    }


    private void finishWithCdaResult(int result) {
        logDebug("OGGuide::finishWithCDAResult() ="+result);
        Intent intent = new Intent();
        intent.putExtra("CDAResult", result);
        intent.putExtra("OPU_UID", opuId);
        setResult(RESULT_OK, intent);
        closeGuide();
    }


    /**
     * Shows the close-window hint only on page 0, and only when the activation type is 0 or 16 and
     * the guide type is 0 or 3. For example, activation 16 with guide 3 shows the hint on page 0
     * and hides it once the user pages to 1.
     */
    private void updateCancelText(int pageIndex) {

        boolean dismissFlag = (activationType == 0 || activationType == 16) ? true : false;
        dismissFlag = dismissFlag ? (guideType == 0 || guideType == 3) : false;

        TextView tv = (TextView) findViewById(R.id.cda_cancel_text);

        if(pageIndex == 0 && dismissFlag) {
            tv.setText("* " + getString(R.string.close_window_now));
            tv.setVisibility(View.VISIBLE);
        }
        else
            tv.setVisibility(View.GONE);
    }

    public void onActionItemClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.relative_layout_cda_previous:
                onPreviousClick();
                break;
            case R.id.relative_layout_cda_next:
                onNextClick();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult() requestCode="+requestCode);
        // Request code 1 is the activation screen started by startActivateActivity.
        if (requestCode == 1) {
            try {
                if (resultCode == RESULT_OK) {
                    int resultValue = data.getIntExtra("Result", 0);
                    opuUid = data.getStringExtra("OPU_UID");
                    logDebug("OGGuideAct::onActiResult() resultValue="+resultValue);
                    // Results 2, 3 and 5 end the guide and pass the value back as CDAResult. Any
                    // other success result switches the guide to the follow-up type for the
                    // activation type, except activation type 3, which ends with CDAResult 4.
                    if(resultValue == 2 || resultValue == 3) {
                        finishWithCdaResult(resultValue);
                    }
                    else if(resultValue!=5) {
                        // For example, activation type 16 gives guide type 4; an activation type
                        // not listed here leaves the guide type unchanged.
                        if(activationType == 0)
                            guideType = 1;
                        else if(activationType == 16)
                            guideType = 4;
                        else if(activationType == 1)
                            guideType = 6;
                        else if(activationType == 2)
                            guideType = 8;
                        else if(activationType == 8)
                            guideType = 11;
                        else if(activationType == 3) {
                            finishWithCdaResult(4);
                            return;
                        }

                        pageCount = DeviceResourceMaps.codeTypes.get(guideType);
                        if(guideType == 4 ||
                                guideType == 6 ||
                                guideType == 8) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // On the last page, Next ends the guide for types 4, 6 and 8,
                                    // so the button reads Completed.
                                    nextButton.setText(R.string.completed);
                                }
                            });
                        }
                        // This only notifies the pager. onResume runs after this callback when the
                        // activity returns to the front, and it builds a new adapter from the
                        // updated guide type and page count.
                        guideAdapter.notifyDataSetChanged();
                    }
                    else {
                        finishWithCdaResult(resultValue);
                    }
                }
                else
                    closeGuide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void onCancelClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.relative_layout_cda_cancel:
                // Cancelling from guide type 1, or from type 11 with an activation type other than
                // 8, still goes on to the arm screen; every other case finishes with result 0.
                if(guideType == 1 ||
                        (guideType == 11 &&
                                activationType != 8))
                    startOpuActivity();
                else
                    closeGuideCanceled();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_pages);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);

        Button previousBtn = (Button) findViewById(R.id.relative_layout_cda_previous);
        previousBtn.setVisibility(View.GONE);
        nextButton = (Button) findViewById(R.id.relative_layout_cda_next);

        Intent intent = getIntent();
        guideType = intent.getIntExtra("GUIDE_TYPE", -1);
        // Looked up before any adapter exists; the adapter is created in onResume, which always
        // follows onCreate.
        pageCount = DeviceResourceMaps.codeTypes.get(guideType);
        activationType = intent.getIntExtra("ACTIVATION_TYPE", -1);
        opuId = intent.getStringExtra("OPU_ID");
        opuUid = intent.getStringExtra("OPU_UID");

        updateCancelText(0);
        if(guideType == 8 ||
                guideType == 6)
            nextButton.setText(R.string.completed);

        // Paired with the reset in onDestroy, so the flag stays true for as long as this activity
        // exists.
        CdaRepositoryImpl.CdaPreferences.setPerforming(this, true);

        logDebug("GuideType="+guideType+" PageCount="+pageCount+" activationType="+activationType+" opuId="+opuId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        CdaRepositoryImpl.CdaPreferences.setPerforming(this, false);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.getInstance().handleResult(this, 5566, permissions, grantResults, permissionMessage, false);
    }

    @Override
    protected void onResume() {
        logDebug("onResume()");
        super.onResume();

        // Rebuilt on every resume so that a guide type changed while away, for example in
        // onActivityResult, takes effect; the saved page index is then restored.
        guideAdapter = new GuidePagerAdapter(this, guideType, pageCount, activationType, opuId);
        pager.setAdapter(guideAdapter);
        pager.setCurrentItem(pageIndex);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {}

    @Override
    public void onPageSelected(int position)
    {
        pageIndex = position;
        // Only guide type 11 relabels the button page by page: Completed on the last page, Next on
        // the others.
        if(guideType == 11) {
            if(pageIndex == guideAdapter.getCount() - 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        nextButton.setText(R.string.completed);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        nextButton.setText(R.string.next);
                    }
                });
            }
        }
        updateCancelText(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {}
}
