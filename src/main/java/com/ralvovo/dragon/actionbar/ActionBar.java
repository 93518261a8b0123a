/*
 * A horizontal title bar that inflates one of four layouts, chosen by its bar type, and holds a
 * home control, a title and up to a set number of action items. Items are ActionItem objects whose
 * views are added as children. One shared click listener maps each click back to an item index and
 * reports it to a single OnActionBarListener, using -1 for the home control. The type comes from
 * the gdType attribute at construction and can be changed later by setType, which re-inflates the
 * bar and re-adds the items. onFinishInflate then looks up the controls for the current type.
 */
package com.ralvovo.dragon.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

import java.util.LinkedList;

public class ActionBar extends LinearLayout {

    /**
     * Chooses the layout and the kind of home control: an ImageButton for ICON_ICON, a Button for
     * BTN_ICON and BTN_BTN, and none for EMPTY.
     */
    private BarType barType;
    /**
     * Items in the order they were added. An index in this list is the position reported to the
     * listener, not ActionItem.getPosition.
     */
    private LinkedList<ActionItem> items;
    /**
     * addItemAt refuses further items once the list holds this many.
     */
    private int maxItems;
    /**
     * Private and never assigned in this class, so it stays null and removeItem removes only the
     * item's own view.
     */
    private Drawable leadingIcon;
    private CharSequence title;
    private int titleColor;
    private float titleSize;
    private Drawable homeIcon;
    /**
     * Set true only around the constructor's inflate call. onFinishInflate does its lookups only
     * while it is false.
     */
    private boolean inflating = false;
    private TextView titleView;
    private ImageButton homeButton;
    /**
     * The button of the most recently added item in a BTN_BTN bar. It is null in other bar types,
     * or before any item is added.
     */
    private Button rightBtn;
    /**
     * The home control in BTN_ICON and BTN_BTN bars. The default branch uses homeButton instead.
     */
    private Button homeBtn;

    private OnActionBarListener listener;
    public ActionBar(Context context) {
        this(context, null);
    }

    public Button getHomeBtn()
    {
        return homeBtn;
    }

    public Button getRightBtn()
    {
        return rightBtn;
    }

    public ImageButton getmHomeButton()
    { return homeButton;}

    /**
     * Home clicks report -1. Any other click scans the items in list order, and the first item
     * whose button or item view is the clicked view gets onClicked and has its index reported.
     * Without a listener, a click does nothing, not even onClicked.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (v == homeButton || v == homeBtn){
                    listener.onActionBarItemClick(-1);
                    return;
                }

                int size = items.size();
                for (int i = 0;i<size;i++) {

                    ActionItem item = items.get(i);

                    View btn = item.getView().findViewById(R.id.action_bar_btn);
                    // A button click reports the item whose own button was clicked.
                    if(v == btn)
                    {
                        item.onClicked();
                        listener.onActionBarItemClick(i);
                        return;

                    }
                    // Home clicks have already returned above, so this always resolves to the
                    // item's gd_action_bar_item view, the one addItemAt wires in bars other than
                    // BTN_BTN.
                    View activeComponent = v == homeBtn ? item.getView().findViewById(R.id.action_bar_btn)
                            : item.getView().findViewById(R.id.gd_action_bar_item);
                    if (v == activeComponent) {
                        item.onClicked();
                        listener.onActionBarItemClick(i);
                        return;
                    }
                }
            }
        }
    };

    public LinkedList<ActionItem> getmItems() {
        return items;
    }

    /**
     * Called by the framework after XML inflation and directly by setType. It looks up the
     * controls for the current type and reapplies the stored title and its style, and lookup
     * errors are printed and swallowed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
            if (!inflating) {
                switch (barType) {
                    case BTN_ICON:
                        homeBtn = (Button) findViewById(R.id.gd_action_bar_home_item);
                        homeBtn.setOnClickListener(clickListener);
                        titleView = (TextView) findViewById(R.id.gd_action_bar_title);
                        setTitle(title);
                        updateTitleStyle();
                        break;
                    case BTN_BTN:
                        homeBtn = (Button) findViewById(R.id.gd_action_bar_home_item);
                        homeBtn.setOnClickListener(clickListener);
                        titleView = (TextView) findViewById(R.id.gd_action_bar_title);
                        setTitle(title);
                        updateTitleStyle();
                        break;
                    case EMPTY:
                        titleView = (TextView) findViewById(R.id.gd_action_bar_title);
                        setTitle(title);
                        updateTitleStyle();
                        break;
                    default:
                        // ICON_ICON lands here, and its home control is an ImageButton showing
                        // homeIcon.
                        homeButton = (ImageButton) findViewById(R.id.gd_action_bar_home_item);
                        homeButton.setOnClickListener(clickListener);
                        homeButton.setImageDrawable(homeIcon);
                        homeButton.setContentDescription(getContext().getString(R.string.gd_go_home));
                        titleView = (TextView) findViewById(R.id.gd_action_bar_title);
                        setTitle(title);
                        updateTitleStyle();
                        break;
                }
            }
        }catch (Exception e){e.printStackTrace();}

    }

    public void setBtnBackGround(int resId)
    {
        rightBtn.setBackgroundResource(resId);
    }

    /**
     * The title must not be null. Titles longer than 8 characters are cut to 6 characters plus
     * "...", so "Settings12" shows "Settin...". Titles of 8 or fewer characters show unchanged.
     */
    public void setHomeText(String title)
    {
        String str = "";
        if(title.length() > 8)
            str = title.substring(0,6)+"...";
        else
            str = title;
        homeBtn.setText(str);
    }

    /**
     * Hiding uses INVISIBLE, so the control keeps its space and the title does not shift.
     * setRightVisible works the same way.
     */
    public void setHomeVisible(boolean flag)
    {
        if(homeBtn == null)
            return;
        if(flag)
           homeBtn.setVisibility(View.VISIBLE);
        else
            homeBtn.setVisibility(View.INVISIBLE);
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        this.listener = listener;
    }

    public void setRightText(String title)
    {
        rightBtn.setText(title);
    }

    public void setRightVisible(boolean flag)
    {
        if(rightBtn == null)
            return;
        if(flag)
            rightBtn.setVisibility(View.VISIBLE);
        else
            rightBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * The title is stored even before titleView exists, so onFinishInflate can apply it later.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleTextSize(float size)
    {
        if (titleView != null) {
            titleView.setTextSize(size);
        }
    }

    /**
     * Changing the type rebuilds the bar: every child view is removed, the new layout is inflated,
     * onFinishInflate finds the controls again, and the old items are re-added in order. Setting
     * the same type does nothing.
     */
    public void setType(BarType type) {
        if (type != barType) {
            this.removeAllViews();
            int layresId = 0;
            switch (type) {
                case ICON_ICON:
                    layresId = R.layout.action_bar_icon_2_icon;
                    break;
                case EMPTY:
                    layresId = R.layout.action_bar_empty;
                    break;
                case BTN_BTN:
                    layresId = R.layout.action_bar_btn_2_btn;
                    break;
                case BTN_ICON:
                    layresId = R.layout.action_bar_btn_2_icon;
                    break;
            }
            // barType must be set before inflating and re-adding, because onFinishInflate and
            // addItemAt both branch on it.
            barType = type;
            LayoutInflater.from(getContext()).inflate(layresId, this);
            onFinishInflate();
            // The list is copied and cleared first, because addItemAt appends and refuses items at
            // maxItems. The cached item views were detached by removeAllViews, so they can be
            // added again.
            LinkedList<ActionItem> tmpItems = new LinkedList<>(items);
            items.clear();
            for (ActionItem item : tmpItems) {
                addItem(item);
            }
        }
    }

    public ActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.gdActionBarStyle);
    }

    @SuppressWarnings("ResourceType")
    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER);
        int layresId = 0;
        items = new LinkedList<>();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar, defStyle, R.style.GdActionBar);
        // Without a gdActionBarStyle in the theme the GdActionBar style gives the defaults. The item
        // limit defaults to 3.
        title = ta.getString(R.styleable.ActionBar_gdTitle);
        titleColor = ta.getColor(R.styleable.ActionBar_gdTitleColor, Color.BLACK);
        titleSize = ta.getDimension(R.styleable.ActionBar_gdTitleSize, 0);
        homeIcon = ta.getDrawable(R.styleable.ActionBar_gdHomeDrawable);
        maxItems = ta.getInt(R.styleable.ActionBar_gdMaxItems, 3);
        if (homeIcon == null) {
            homeIcon = new ActionItemDrawable(context, R.drawable.ic_action_previous_item);
        }
        // gdType values 0 to 3 map to ICON_ICON, BTN_ICON, BTN_BTN and EMPTY in that order. Any
        // other value leaves barType null and layresId 0.
        int type = ta.getInteger(R.styleable.ActionBar_gdType, -1);
        switch (type) {
            case 0:
                barType = BarType.ICON_ICON;
                layresId = R.layout.action_bar_icon_2_icon;
                break;
            case 1:
                barType = BarType.BTN_ICON;
                layresId = R.layout.action_bar_btn_2_icon;
                break;
            case 2:
                barType = BarType.BTN_BTN;
                layresId = R.layout.action_bar_btn_2_btn;
                break;
            case 3:
                barType = BarType.EMPTY;
                layresId = R.layout.action_bar_empty;
                break;
        }
        inflating = true;
        LayoutInflater.from(context).inflate(layresId, this);
        inflating = false;
        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is gd_action_bar_height tall where its layout leaves the height open; its items fill
        // that height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.gd_action_bar_height), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Builds a stock item for the type. Here id is stored as the item's position value, not used
     * as a list index.
     */
    public ActionItem addItemOfType(ActionItem.ActionType type, final int id) {
        return addItemAt(ActionItem.create(this, type), id);
    }


    public ActionItem addItem(ActionItem item) {
        // Every item added this way gets position 0.
        return addItemAt(item, 0);
    }

    /**
     * Returns null without adding when the bar is full. The position is only stored on the item,
     * and the view is always appended at the end.
     */
    public ActionItem addItemAt(ActionItem item, int position) {
        if (items.size() >= maxItems) {
            return null;
        }
        if (item != null) {
            item.setPosition(position);
            View vw = item.getView();
            // BTN_BTN items are wrap-content buttons with a 10-pixel right margin, and each one
            // becomes rightBtn. Other items are cells as wide as gd_action_bar_height and full
            // height.
            if(barType == BarType.BTN_BTN)
            {
                rightBtn = (Button) vw.findViewById(R.id.action_bar_btn);
                rightBtn.setOnClickListener(clickListener);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.rightMargin = 10;
                addView(vw, params);
            }
            else {

                View activeComponent = vw.findViewById(R.id.gd_action_bar_item);
                activeComponent.setOnClickListener(clickListener);
                int width = (int) getResources().getDimension(R.dimen.gd_action_bar_height);
                LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
                addView(vw, params);
            }
            items.add(item);
        }
        int size = items.size();
        // Once any item exists, the rightImg view is hidden, so every layout must contain it.
        if (size > 0) {
            findViewById(R.id.rightImg).setVisibility(View.GONE);
        }
        return item;
    }

    public ActionItem getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * Out-of-range indexes are ignored. Removing an item shifts the indexes of later items down by
     * one.
     */
    public void removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        ActionItem item = items.get(index);
        View view = item.getView();
        int position = indexOfChild(view);
        int offset = leadingIcon != null ? 1 : 0;
        int count = 1;
        this.removeViews(position - offset, count + offset);
        items.remove(index);
    }


    public void setItemVisible(int index, boolean visible) {
        ActionItem item = getItem(index);
        if (item == null) {
            return;
        }
        if (visible) {
            item.getView().setVisibility(View.VISIBLE);
        } else {
            item.getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the item through its no-argument constructor and attaches it to this bar before its
     * view is built. Any failure becomes an IllegalArgumentException.
     */
    public ActionItem newItem(Class<? extends ActionItem> klass) {
        try {
            ActionItem item = klass.newInstance();
            item.attachTo(this);
            return item;
        } catch (Exception ex) {
            throw new IllegalArgumentException("The given klass must have a default constructor");
        }
    }

    /**
     * The color is always applied. The size is applied in pixels only when gdTitleSize is
     * positive, and 18 px or more also makes the title bold: 20 px gives bold, 14 px plain.
     */
    public void updateTitleStyle() {
        if (titleView != null) {
            titleView.setTextColor(titleColor);
            if (titleSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                if (titleSize >= 18) {
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        }
    }

    public enum BarType {
        ICON_ICON,
        BTN_ICON,
        BTN_BTN,
        EMPTY
    }

    public interface OnActionBarListener {

        void onActionBarItemClick(int position);
    }
}
