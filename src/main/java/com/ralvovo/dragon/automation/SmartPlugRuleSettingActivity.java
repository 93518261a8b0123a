/*
 * Lets the user edit one sensor's linkage rule: repeat days, on/off status, the start-after
 * priority and, for sensor type "5212" only, a switch state index. onCreate calls loadRule,
 * bindViews, setupActionBar and refreshViews in that order, because each later step reads fields
 * that the earlier ones set. The rule comes from SensorDataManager, or is created fresh when none
 * is stored. Edits come from the toggle, the inline index list and two picker screens whose
 * results arrive in onActivityResult. Each real change sets dirty. Saving sends the rule's fields
 * through DeviceCommandSender.setCtrlLinkage and closes the screen.
 */
package com.ralvovo.dragon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.SmartPlugRule;
import com.ralvovo.model.StartAfterOptions;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.SensorDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SmartPlugRuleSettingActivity extends BaseActivity {

	private SmartPlugRule rule;
	private String sensorUid;
	/**
	 * Set only when an edit actually changes a rule value; it decides, together with isNewRule,
	 * whether leaving asks to save.
	 */
	private boolean dirty = false;
    /**
     * True only for sensor type "5212"; it controls both whether the index row is shown and
     * whether an index is sent on save.
     */
    private boolean showIndex = false;
    /**
     * Stays true when no stored rule was found, so leaving a brand-new rule always asks to save,
     * even with no edits.
     */
    private boolean isNewRule = true;
    private ActionBar actionBar;

    private TextView repeatText;
    private ToggleButton enableToggle;
    private TextView startAfterText;

    private LinearLayout indexLayout;
    private TextView indexTitle;
    private TextView indexValue;
    private ImageView indexArrow;
    private ListView indexListView;

    /**
     * Runs for the action bar's back item (-1).
     */
    private void confirmSaveOrFinish() {
        if (dirty || isNewRule) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    /**
     * Binds views and listeners. This must run after loadRule, because it reads
     * showIndex and the toggle listener writes into rule.
     */
    private void bindViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        repeatText = (TextView) findViewById(R.id.repeatText);
        enableToggle = (ToggleButton) findViewById(R.id.enable_schedule_toggle);
        enableToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The rule stores its status as the string "1" or "0".
            final String status = isChecked ? "1" : "0";
            // refreshViews calls setChecked with the rule's own status, which can fire this
            // listener. For a status of "1" or "0" this comparison keeps that call from marking
            // the rule dirty.
            if (!status.equals(rule.getStatus())) {
                dirty = true;
            }
            rule.setStatus(status);
        });

        indexLayout = (LinearLayout) findViewById(R.id.index_layout);
        indexTitle = (TextView) findViewById(R.id.schedule_detail_item_index_title);
        indexValue = (TextView) findViewById(R.id.schedule_detail_item_index_value);
        indexArrow = (ImageView) findViewById(R.id.schedule_detail_item_index_arrow_image);
        indexListView = (ListView) findViewById(R.id.schedule_detail_item_index_list_view);

        startAfterText = (TextView) findViewById(R.id.start_after);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        // The check item is added only when the bar has no right button yet; setupActionBar's
        // listener saves when that item is pressed.
        if (actionBar.getRightBtn() == null) {
            actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        }
        if (showIndex) {
            setupIndexList();
        } else {
            indexLayout.setVisibility(View.GONE);
        }
    }

    private void loadRule() {
        final Intent data = getIntent();
        if (data != null) {
            sensorUid = data.getStringExtra("SENSOR_UID");
            // The index row is shown only when TYPE_ID is exactly "5212"; a missing TYPE_ID hides
            // it.
            showIndex = isSupportedType(data.getStringExtra("TYPE_ID"));
            rule = SensorDataManager.getInstance().getLinkage(sensorUid);

            if (rule == null) {
                // A fresh rule keyed by the sensor UID, with isNewRule left true.
                rule = new SmartPlugRule(sensorUid);
            }else {
            	isNewRule = false;
            }
            
            util.log.Logger.log("sensor uid = %s", sensorUid);
            util.log.Logger.log(rule.toString());
        } else {
            finish();
        }
        
    }

    /**
     * Turns the rule's repeat string into display text. Character i stands for Calendar day i + 1,
     * so index 0 is Sunday and index 6 is Saturday. The repeat string must hold at least seven
     * characters.
     */
    private String describeRepeatPattern() {
        Calendar cal = Calendar.getInstance();
        String[] arr = new String[7];

        for (int i = 0; i < arr.length; i++) {
            String e = String.valueOf(rule.getRepeat().charAt(i));
            arr[i] = e;
        }

        String repeatStr = "";
        // Calendar.DAY_OF_WEEK is the field constant 7, so i runs from 1 (Sunday) to 7 (Saturday)
        // while j indexes arr. Example: "0100100" yields "Mon,Thu" in an English locale.
        for (int i = 1, j = 0; i <= Calendar.DAY_OF_WEEK; i++, j++) {
            if (arr[j].equals("1")) {
                cal.set(Calendar.DAY_OF_WEEK, i);
                String displayName = cal.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, Locale.getDefault());
                if (repeatStr.length() == 0) {
                    repeatStr = displayName;
                } else {
                    repeatStr = repeatStr + "," + displayName;
                }
            }
        }

        // Three exact patterns replace the day list with a fixed label: "1111111" gives everyday,
        // "1000001" gives weekend and "0111110" gives weekdays.
        if (arr[0].equals("1") && arr[1].equals("1") && arr[2].equals("1")
                && arr[3].equals("1") && arr[4].equals("1")
                && arr[5].equals("1") && arr[6].equals("1")) {
            repeatStr = getString(R.string.everyday);
        } else if (arr[0].equals("1") && arr[1].equals("0") && arr[2].equals("0")
                && arr[3].equals("0") && arr[4].equals("0")
                && arr[5].equals("0") && arr[6].equals("1")) {
            repeatStr = getString(R.string.weekend);
        } else if (arr[0].equals("0") && arr[1].equals("1") && arr[2].equals("1")
                && arr[3].equals("1") && arr[4].equals("1")
                && arr[5].equals("1") && arr[6].equals("0")) {
            repeatStr = getString(R.string.weekdays);
        }

        return repeatStr;
    }

    /**
     * Fills the index list with the labels for schedule type 1001 and shows the current index
     * label. The header row then toggles the list open or closed.
     */
    private void setupIndexList() {
        ClickableItemAdapter adapter = new ClickableItemAdapter(1001,
                ScheduleElement.getSwitchOptionLabels(this, 1001));
        indexListView.setAdapter(adapter);
        // The list's height is set explicitly, both here and each time it is expanded.
        DragonUiHelper.setListViewHeight(indexListView);
        indexValue.setText(ScheduleElement.getStateLabel(this, 1001, rule.getIndex()));
        indexTitle.setText(R.string.switch_title);
        indexLayout.setVisibility(View.VISIBLE);
        indexLayout.setOnClickListener(view -> {
            if (indexListView.getVisibility() == View.VISIBLE) {
                DragonUiHelper.collapseView(indexListView);
                indexArrow.setImageResource(R.drawable.expand_right_view);
            } else {
                indexListView.setVisibility(View.VISIBLE);
                DragonUiHelper.setListViewHeight(indexListView);
                indexArrow.setImageResource(R.drawable.expand_down_view);
            }
        });

        indexListView.setOnItemClickListener((adapterView, view, position, id) -> onIndexSelected(position));
    }

	private void showSaveDialog() {
		// Only the confirming button of the dialog saves; saveRule itself finishes the activity.
		DragonUiHelper.showLeaveAppConfirm(this, (dialogInterface, i) -> {
            saveRule();
            dialogInterface.dismiss();
		});
	}

    private void saveRule() {
        // When guardSnapshotView reports true, nothing is sent and the screen stays open.
        if (ProductTourManager.guardSnapshotView(this)) {
            return;
        }
        // Without the index row, an empty string is sent instead of the rule's index.
        final String index = showIndex ? rule.getIndex() : "";
        DeviceCommandSender.getInstance().setCtrlLinkage(sensorUid, rule.getRepeat(), rule.getStatus(), rule.getPriority(), index);
        finish();
    }

    private void setupActionBar() {
        actionBar.setTitle(getString(R.string.rule));
        actionBar.setOnActionBarListener(item -> {
            // -1 is the back item; any other value is looked up as an action item, and only the
            // check item saves.
            if (item == -1) {
                confirmSaveOrFinish();
                return;
            }

            ActionItem action = actionBar.getItem(item);
            if (action.getPosition() == R.id.action_bar_check) {
                saveRule();
            }
        });
    }

    /**
     * Pushes the rule's current values into the views. It is called after loading and after each
     * picker result changes the rule.
     */
    private void refreshViews() {
        repeatText.setText(describeRepeatPattern());
        enableToggle.setChecked(rule.getStatus().equals("1"));
        startAfterText.setText(StartAfterOptions.getLabel(this, rule.getPriority()));
        if (!showIndex) {
            indexLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The list position is encoded as an index value for type 1001. Only a different value updates
     * the label, redraws the check marks and sets dirty; the list collapses in every case.
     */
    private void onIndexSelected(int item) {
        final String index = ScheduleElement.encodeState(1001, item);
        if (!rule.getIndex().equals(index)) {
            rule.setIndex(index);
            indexValue.setText(ScheduleElement.getStateLabel(this, 1001, index));
            ClickableItemAdapter adapter = (ClickableItemAdapter) indexListView.getAdapter();
            adapter.notifyDataSetChanged();
            dirty = true;
        }
        DragonUiHelper.collapseView(indexListView);
        indexArrow.setImageResource(R.drawable.expand_right_view);
    }

    private boolean isSupportedType(String typeId) {
        return (typeId != null && typeId.equals("5212"));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the rule unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request codes 0 and 1 match the ones onTouchClick uses for the repeat and start-after
        // pickers.
        switch (requestCode) {
            case 0:
                String patternStr = data.getStringExtra("REPEAT_PATTERN");
                // An empty or missing result, or one equal to the current value, is ignored, so
                // dirty reflects only real changes.
                if (FileUtils.isNullOrEmpty(patternStr)) {
                    break;
                }

                if (patternStr.equals(rule.getRepeat())) {
                    break;
                }

                dirty = true;
                rule.setRepeat(patternStr);
                refreshViews();
                break;
            case 1:
                String startAfter = data.getStringExtra("START_AFTER");
                if (FileUtils.isNullOrEmpty(startAfter)) {
                    break;
                }

                if (startAfter.equals(rule.getPriority())) {
                    break;
                }

                dirty = true;
                rule.setPriority(startAfter);
                refreshViews();
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_plug_rule_setting);

        loadRule();
        bindViews();
        setupActionBar();
        refreshViews();
	}

	
    /**
     * Opens the repeat or start-after picker, passing the current value so the picker can
     * pre-select it.
     */
    public void onTouchClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.repeatView:
                intent = new Intent(this, SmartPlugScheduleRepeatPatternActivity.class);
                intent.putExtra("REPEAT_PATTERN", rule.getRepeat());
                startActivityForResult(intent, 0);
                break;
            case R.id.start_after_layout:
                intent = new Intent(this, SmartPlugStartAfterActivity.class);
                intent.putExtra("START_AFTER", rule.getPriority());
                startActivityForResult(intent, 1);
                break;
        }
    }
    
    /**
     * Lists the option labels for one schedule type. A row is checked when the rule's index equals
     * the encoded state for that row's position, which is why onIndexSelected calls
     * notifyDataSetChanged after changing the index.
     */
    final class ClickableItemAdapter extends BaseAdapter {
        private ArrayList<String> items;
        private int type;

        private final class ItemViewHolder {
            private CheckedTextView checkedText;
        }

        ClickableItemAdapter(int type, ArrayList<String> items) {
            this.type = type;
            this.items = items;
        }

        @Override
        public int getCount() {
            return null != items ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Each new row stores its CheckedTextView in a holder tag, so recycled rows skip the
            // findViewById lookup.
            ItemViewHolder itemHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (view == null) {
                itemHolder = new ItemViewHolder();
                view = inflater.inflate(R.layout.clickable_device_list_item, parent, false);
                itemHolder.checkedText = (CheckedTextView) view.findViewById(R.id.device_checked);
                view.setTag(itemHolder);
            } else {
                itemHolder = (ItemViewHolder) view.getTag();
            }

            // Positions beyond the label list are returned without setting text or a check state.
            if (this.items.size() > position) {
                itemHolder.checkedText.setText(this.items.get(position));
                itemHolder.checkedText.setChecked(rule.getIndex().equals(ScheduleElement.encodeState(this.type, position)));
            }
            return view;
        }
    }
}
