/*
 * Shows a bottom-anchored popup with turn-on, turn-off and cancel buttons for one siren channel,
 * and sends the chosen command through ApiClient. Each showPopup call inflates a new layout and
 * PopupWindow, stores the siren id, and wires one shared click listener to all three buttons. The
 * listener reads the popupWindow and sirenId fields, so it acts on whatever the latest showPopup
 * call stored. Turn-on and turn-off first call ProductTourManager.guardFirmwareUpdate; when it
 * returns true, they return without sending and the popup stays open.
 */
package com.ralvovo.dragon.media;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import app.control.ApiClient;

/**
 * Siren控制窗口
 */
public class SirenControlPopup {
    /**
     * PopupWindow
     */
    private PopupWindow popupWindow;
    /**
     * 父容器
     */
    private Activity activity;

    private String sirenId;
    /**
     * 构造函数初始化成员
     *
     * @param act
     */
    public SirenControlPopup(Activity act) {
        this.activity = act;
    }

    /**
     * 显示PopupWindow
     *
     * @param mSirenId 当前Siren通道ID
     * @param anchor   依赖的控件
     */
    public void showPopup(String mSirenId, View anchor) {
        // 初始化，并设置布局
        final View sirenControl = LayoutInflater.from(activity).inflate(R.layout.control_siren_popupwindow, null);
        // Focusable so the popup takes input; the window spans the full width and wraps its
        // content height.
        popupWindow = new PopupWindow(sirenControl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        sirenId = mSirenId;
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 设置窗口的透明度
        sirenControl.setAlpha(0.8f);

        // The inflated layout must define these three button ids; findViewById would otherwise
        // return null and the setOnClickListener calls below would throw.
        Button turnOn = (Button) sirenControl.findViewById(R.id.btn_turn_on);
        Button turnOff = (Button) sirenControl.findViewById(R.id.btn_turn_off);
        Button cancel = (Button) sirenControl.findViewById(R.id.btn_cancel);

        SirenClickListener sirenClickListener = new SirenClickListener();
        turnOn.setOnClickListener(sirenClickListener);
        turnOff.setOnClickListener(sirenClickListener);
        cancel.setOnClickListener(sirenClickListener);
        // 在底部显示
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, DragonUiHelper.getNavigationBarHeight(activity));
    }

    /**
     * Inner, non-static class, so it can reach the enclosing activity, popupWindow and sirenId.
     */
    class SirenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_turn_on:
                    if(ProductTourManager.guardFirmwareUpdate(activity)) return;
                    ApiClient.getInstance().turnOn(sirenId);
                    popupWindow.dismiss();
                    break;

                case R.id.btn_turn_off:
                    if(ProductTourManager.guardFirmwareUpdate(activity)) return;
                    ApiClient.getInstance().turnOff(sirenId);
                    popupWindow.dismiss();
                    break;

                case R.id.btn_cancel:
                    popupWindow.dismiss();
                    break;

                default:
                    break;
            }
        }
    }
}
