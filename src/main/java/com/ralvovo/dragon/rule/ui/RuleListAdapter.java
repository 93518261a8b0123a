/*
 * Shows the saved rules as rows with a description, a delete button and an enabled switch, and
 * forwards row actions to RulesPresenter by adapter position. The switch writes isEnabled straight
 * into the RuleItem and asks the presenter to save it. The updating flag keeps setChecked calls
 * made during binding from being taken as user changes.
 */
package com.ralvovo.dragon.rule.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

/**
 * An (@code Adapter) for populating rules on rule list page.
 */
public final class RuleListAdapter extends RecyclerView.Adapter<RuleListAdapter.RuleItemHolder> {
  private Context context;
  private ArrayList<RuleItem> rules = new ArrayList<>();
  private RulesPresenter callback;
  /**
   * True only while onBindViewHolder sets the switch, so the change listener ignores those calls.
   */
  private boolean updating = false;

  RuleListAdapter(RulesPresenter presenter, ArrayList<RuleItem> rules) {
    callback = presenter;
    if (callback != null) {
      context = callback.getActivity();
    }
    if (rules != null) {
      this.rules = rules;
    }
    context.getResources().getStringArray(R.array.rule_action_list_name);
  }

  /**
   * Replaces the list without notifying the RecyclerView, so callers need to refresh it; null
   * keeps the current list.
   */
  public void setRules(ArrayList<RuleItem> rules) {
    if (rules != null) {
      this.rules = rules;
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public RuleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(callback.getActivity())
        .inflate(R.layout.rule_item, parent, false);
    final RuleItemHolder ruleHolder = new RuleItemHolder(view);
    ruleHolder.removeButton
        .setOnClickListener(v -> callback.deleteRule(ruleHolder.getAdapterPosition()));
    DragonUiHelper.applyPressedFilter(ruleHolder.removeButton);

    ruleHolder.stringLayout
        .setOnClickListener(v -> callback.editRule(ruleHolder.getAdapterPosition(), false));

    // Returning true on ACTION_DOWN when guardStreamOption returns true consumes the touch, so the
    // switch does not toggle.
    ruleHolder.statusSwitch.setOnTouchListener((v, event) ->
        event.getAction() == MotionEvent.ACTION_DOWN &&
            ProductTourManager.guardStreamOption(callback.getActivity())
    );
    ruleHolder.statusSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (RuleListAdapter.this.updating) {
        return;
      }
      int position = ruleHolder.getAdapterPosition();
      // A holder that is being removed or not yet laid out has no position, and the change is
      // dropped.
      if (position == RecyclerView.NO_POSITION) {
        return;
      }
      RuleItem rule = RuleListAdapter.this.rules.get(position);
      rule.setEnabled(isChecked);
      callback.saveRule(-1, ruleHolder.getAdapterPosition(), rule);
    });
    return ruleHolder;
  }

  @Override
  public void onBindViewHolder(RuleItemHolder holder, int position) {
    RuleItem item = rules.get(position);
    CharSequence rule = RuleFormatter.getRuleDescription(context, item);
    holder.valueText.setText(rule);

    updating = true;
    // A null item or a rule id of "0" gets an unchecked, disabled switch; otherwise the switch
    // mirrors isEnabled.
    if (item == null || "0".equals(item.getRuleId())) {
      holder.statusSwitch.setChecked(false);
      holder.statusSwitch.setEnabled(false);
    } else {
      holder.statusSwitch.setEnabled(true);
      holder.statusSwitch.setChecked(item.isEnabled());
    }
    updating = false;
  }

  @Override
  public int getItemCount() {
    return rules.size();
  }

  public static class RuleItemHolder extends RecyclerView.ViewHolder {
    View removeButton;
    TextView valueText;
    Switch statusSwitch;
    View stringLayout;

    public RuleItemHolder(View container) {
      super(container);
      this.removeButton = container.findViewById(R.id.rule_item_remove);
      this.stringLayout = container.findViewById(R.id.rule_item_string_layout);
      this.valueText = container.findViewById(R.id.rule_item_string_textview);
      this.statusSwitch = container.findViewById(R.id.rule_item_status_switch);
    }
  }
}
