/*
 * Shows an action bar item as an image button. The button with id gd_action_bar_item takes the
 * item's icon as its image and the item's title as its content description, both when the item is
 * attached and whenever either value changes later.
 */
package com.ralvovo.dragon.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.ralvovo.wwalarmdragon.R;

public class ActionBarImageItem extends ActionItem {

    @Override
    protected View createView() {
        // attachToRoot is false, so the action bar only supplies layout parameters and the
        // inflated view is not added to it here.
        return LayoutInflater.from(context).inflate(R.layout.action_bar_item_base, actionBar, false);
    }

    @Override
    protected void onTitleChanged() {
        super.onTitleChanged();
        view.findViewById(R.id.gd_action_bar_item).setContentDescription(title);
    }

    @Override
    protected void onIconChanged() {
        super.onIconChanged();
        ((ImageButton)view.findViewById(R.id.gd_action_bar_item)).setImageDrawable(icon);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        ImageButton button = (ImageButton) view.findViewById(R.id.gd_action_bar_item);
        button.setImageDrawable(icon);
        button.setContentDescription(title);
    }
}
