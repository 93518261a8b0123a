/*
 * Shows the rule's summary page: the formatted rule description and a switch that writes the
 * enabled flag straight into the rule item. It extends RuleEditStepFragment, so the parent's
 * onCreate still builds the sub-view presenter and its onStart and onStop still drive that
 * presenter. It inflates its own layout and never assigns the parent's view fields. The parent's
 * view-updating methods are therefore overridden here to do nothing.
 */
package com.ralvovo.dragon.rules.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

public class RuleEditLastFragment extends RuleEditStepFragment {

    /**
     * A separate field from the parent's private ruleItem. Both are read from the same
     * "KEY_RULE_ITEM" argument.
     */
    private RuleItem ruleItem;
    private TextView valueTextView;
    private Switch statusSwitch;

    public static RuleEditLastFragment newInstance(int step, RuleItem ruleItem) {
        Logger.log("newInstance: " + step + " - " + ruleItem);
        RuleEditLastFragment f = new RuleEditLastFragment();

        Bundle args = new Bundle();
        args.putParcelable("KEY_RULE_ITEM", ruleItem);
        args.putInt("ARG_PARAM_STEP_INDEX", step);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume rather than once in onCreateView. With the pager's
        // resume-only-current mode, this runs whenever the summary page becomes current.
        valueTextView.setText(RuleFormatter.getRuleDescription(getActivity(), ruleItem));
        // setChecked also fires the switch listener, which writes the same value back through
        // setEnabled.
        statusSwitch.setChecked(ruleItem.isEnabled());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the parent reads the same arguments and builds its presenter. This
        // class keeps its own ruleItem field.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ruleItem = getArguments().getParcelable("KEY_RULE_ITEM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rule_edit_last, container, false);

        // The remove control and the mode arrow from the shared row layout are not used on this
        // page.
        rootView.findViewById(R.id.rule_item_remove).setVisibility(View.GONE);
        rootView.findViewById(R.id.rule_item_mode_arrow_image).setVisibility(View.GONE);

        valueTextView = rootView.findViewById(R.id.rule_item_string_textview);
        statusSwitch = rootView.findViewById(R.id.rule_item_status_switch);
        statusSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggles write straight into ruleItem and are ignored until onCreate has read it.
            if (ruleItem != null) {
                ruleItem.setEnabled(isChecked);
            }
        });

        return rootView;
    }

    /**
     * This no-op and the ones below replace parent methods that would otherwise touch view fields
     * this class never binds.
     */
    @Override
    public void selectItem(int position) {
    }

    @Override
    public void setListHeader(String headerText) {
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void setTitleText(String title) {
    }

    @Override
    public void refreshAdapter() {
    }

    @Override
    public void onStepCompleted() {
    }

    @Override
    public void bindOptionView() {
    }

    @Override
    public void hideKeyboard() {
    }

}
