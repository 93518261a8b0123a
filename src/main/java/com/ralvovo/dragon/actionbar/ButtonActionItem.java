/*
 * An action item shown as the button from action_bar_item_btn. It is inflated without being
 * attached, so ActionBar.addItemAt adds it. Changing its icon only resets the button's background
 * resource.
 */
package com.ralvovo.dragon.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ralvovo.wwalarmdragon.R;

public class ButtonActionItem extends ActionItem {

    public ButtonActionItem(){}

    @Override
    protected View createView() {
        return LayoutInflater.from(context).inflate(R.layout.action_bar_item_btn, actionBar, false);
    }

    @Override
    protected void onIconChanged() {
        super.onIconChanged();
        ((Button) view.findViewById(R.id.action_bar_btn)).setBackgroundResource(R.drawable.navigation_bar_btn);
    }
}
