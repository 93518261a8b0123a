/*
 * Base class for action bar items. It holds the bar, its context, an icon and a title, and builds
 * its view lazily through createView. create maps an ActionType to an ActionBarImageItem with a
 * stock icon and title, or to a ButtonActionItem for Right. attachTo must run first, because
 * setTitleRes and createView use the context and the bar. Later icon and title changes reach
 * subclasses through hooks only once the view exists.
 */
package com.ralvovo.dragon.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralvovo.wwalarmdragon.R;

public abstract class ActionItem {

    protected Context context;
    protected ActionBar actionBar;
    protected Drawable icon;
    protected View view;
    protected CharSequence title;
    private int position;

    /**
     * Right returns a button item with no icon or title. Custom, or any other type not listed,
     * returns null, which addItemAt accepts without adding anything.
     */
    static ActionItem create(ActionBar bar, ActionType type) {

        int iconId;
        int titleId;
        switch (type) {
            case GoHome:
                iconId = R.drawable.ic_action_previous_item;
                titleId = R.string.gd_go_home;
                break;
            case Share:
                iconId = R.drawable.ic_action_share;
                titleId = R.string.share;
                break;
            case Add:
                iconId = R.drawable.ic_action_add;
                titleId = R.string.add;
                break;
            case Siren:
                iconId = R.drawable.ic_action_siren;
                titleId = R.string.tone_siren;
                break;
            case StopSiren:
                iconId = R.drawable.ic_action_stop_siren;
                titleId = R.string.stop_siren;
                break;
            case Edit:
                iconId = R.drawable.ic_menu_edit;
                titleId = R.string.edit;
                break;
            case Search:
                iconId = R.drawable.ic_menu_search;
                titleId = R.string.search;
                break;
            case Check:
                iconId = R.drawable.ic_action_check;
                titleId = R.string.submit;
                break;
            case Next:
                iconId = R.drawable.ic_action_next_item;
                titleId = R.string.next;
                break;
            case More:
                iconId = R.drawable.ic_action_more;
                titleId = R.string.more;
                break;
            case Refresh:
                iconId = R.drawable.ic_action_refresh;
                titleId = R.string.refresh;
                break;
            case Right:
                return bar.newItem(ButtonActionItem.class);
            case SwitchCamera:
                iconId = R.drawable.ic_action_switch_camera;
                titleId = R.string.switch_camera;
                break;
            case VideoShare:
                iconId = R.drawable.insta_video_list_share;
                titleId = R.string.video_share;
                break;
            case Schedule:
                iconId = R.drawable.ic_action_schedule;
                titleId = R.string.schedule;
                break;
            default:
                return null;
        }
        // The icon is wrapped so that it changes tint when pressed or focused.
        ActionItemDrawable res = new ActionItemDrawable(bar.getContext(), iconId);
        ActionItem item =bar.newItem(ActionBarImageItem.class);
        item.setIcon(res);
        item.setTitleRes(titleId);
        return item;
    }

    void attachTo(ActionBar bar) {
        this.context = bar.getContext();
        this.actionBar = bar;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * The view is built on the first call only and then cached. onAttached runs once, right after
     * it is built.
     */
    public View getView() {
        if (view == null) {
            view = createView();
            onAttached();
        }
        return view;
    }

    protected abstract View createView();


    public int getPosition() {
        return position;
    }

    public ActionItem setIcon(Drawable icon) {
        // The comparison is by reference, and onIconChanged fires only once the view exists, so an
        // icon set earlier has to be applied by createView or onAttached.
        if (icon != this.icon) {
            this.icon = icon;
            if (view != null) {
                onIconChanged();
            }
        }
        return this;
    }

    public ActionItem setTitleRes(int titleId) {
        // Needs context, so it works only after attachTo.
        setTitle(context.getString(titleId));
        return this;
    }

    public ActionItem setTitle(CharSequence title) {
        // Also compared by reference, so a new String with the same text still triggers
        // onTitleChanged.
        if (title != this.title) {
            this.title = title;
            if (view != null) {
                onTitleChanged();
            }
        }
        return this;
    }

    protected void onTitleChanged() {
    }

    protected void onIconChanged() {
    }

    protected void onAttached() {
    }

    /**
     * Called by the bar's click listener just before it notifies the OnActionBarListener.
     */
    protected void onClicked() {
    }

    public enum ActionType {
        GoHome,
        Right,
        Share,
        Add,
        Siren,
        StopSiren,
        Edit,
        Search,
        Check,
        Next,
        More,
        Refresh,
        SwitchCamera,
        VideoShare,
        Schedule,
        Custom
    }


}
