/*
 * Shows one page of the rule editor. It reads the step index and rule item from its arguments and
 * builds a RuleSubViewPresenter around them. setupViews picks which sections show for the step:
 * steps 0 and 2 preselect the rule's trigger or action in the list, and step 2 also shows the
 * start-after radio group. It then wires the option list, the value input and the radios.
 * bindOptionView fills the option inputs from the rule's JSON trigger options according to the
 * trigger category. Next state reaches the host only through the StepListener set in onAttach, and
 * only while this page is resumed.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.rule.ui.RuleSubViewPresenter;
import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.wwalarmdragon.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.HashMap;

import util.log.Logger;

public class RuleEditStepFragment extends Fragment {

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int stepIndex;
    private RuleItem ruleItem;
    private TextView titleText;
    private TextView descriptionText;
    /**
     * Set in onAttach only when the host implements StepListener, and cleared in onDetach.
     */
    private StepListener listener;
    private View dividerView;
    private TextView listHeaderText;
    private RecyclerView listView;
    private View optionLayout;
    private View scrollView;
    private TextView optionTitleText;
    private TextView optionNoteText;
    private EditText optionEditText;
    private TextView optionUnitText;
    private RecyclerView optionListView;
    private View unitLayout;
    private RadioGroup radioGroup;
    private RuleSubViewPresenter presenter;

    /**
     * Hiding covers the header sections and the option input and list. Showing restores only the
     * headers. The radio group is hidden in both cases, so a step that needs it must show it again
     * afterwards.
     */
    private void setSectionsHidden(boolean hidden) {
        if (hidden) {
            titleText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            listHeaderText.setVisibility(View.GONE);

            optionEditText.setVisibility(View.GONE);
            optionTitleText.setVisibility(View.GONE);
            optionListView.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            listHeaderText.setVisibility(View.VISIBLE);
        }

        radioGroup.setVisibility(View.GONE);
    }

    private void setupViews() {
        // Steps 0, 2 and 4 hide the sections and steps 1 and 3 show them. Any other index changes
        // no visibility and goes straight to the shared setup below.
        switch (stepIndex) {
            case 0:
                // Posted, because the list adapter is only set further down. The enum ordinal is
                // used as the list position, so the adapter rows must follow the Trigger order.
                listView.post(() -> {
                    RuleItem.Trigger trigger = ruleItem.getTrigger();
                    if (trigger != null) {
                        selectItem(trigger.ordinal());
                    }
                });

                setSectionsHidden(true);
                break;

            case 1:
                setSectionsHidden(false);
                break;

            case 2:
                listView.post(() -> {
                    RuleItem.ActionType action = ruleItem.getAction();
                    if (action != null) {
                        // As with step 0, the ActionType ordinal is taken as the row position.
                        selectItem(action.ordinal());
                    }
                });

                setSectionsHidden(true);
                // Shown again after setSectionsHidden has hidden it.
                radioGroup.setVisibility(View.VISIBLE);
                break;

            case 3:
                setSectionsHidden(false);
                break;

            case 4:
                setSectionsHidden(true);
                break;
        }

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The presenter builds a fresh adapter, and refreshAdapter later replaces it the same way.
        listView.setAdapter(presenter.createOptionAdapter());
        optionListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        optionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Any exception thrown here makes the presenter receive null instead of the
                    // text. Programmatic setText calls in bindOptionView also pass through this
                    // watcher.
                    presenter.onValueInput(s.toString());
                } catch (Exception e) {
                    presenter.onValueInput(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Input is limited to 5 characters.
        optionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        optionEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Done is consumed only when getActivity() is not null. Otherwise returning false lets the
            // default action run.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (getActivity() != null) {
                    DragonUiHelper.hideKeyboard(getActivity());
                    return true;
                }
            }

            return false;
        });

        // Only the two start-after radios change the rule, to 0 and 60. Other ids and a null rule
        // item leave it as it is.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rule_edit_last_start_after_radio_0:
                    if (ruleItem != null) {
                        ruleItem.setStartAfter(0);
                    }
                    break;
                case R.id.rule_edit_last_start_after_radio_60:
                    if (ruleItem != null) {
                        ruleItem.setStartAfter(60);
                    }
                    break;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyListener does nothing after onDetach. onAttach sets it again.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop below.
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ruleItem = getArguments().getParcelable("KEY_RULE_ITEM");
            stepIndex = getArguments().getInt("ARG_PARAM_STEP_INDEX");
        }

        // Built even without arguments, in which case it gets step 0 and a null rule item.
        // onCreateView's setupViews needs it, and onCreate runs before onCreateView.
        presenter = new RuleSubViewPresenter(this, stepIndex, ruleItem);
    }

    public void selectItem(int position) {
        // -1 means no selection. The scroll view returns to the top and no row is clicked.
        if (position == -1) {
            scrollView.scrollTo(0, 0);
        } else {
            // Selection works by clicking the row's item view, so the adapter's own click handling
            // records the choice. When the holder is not yet attached, nothing is clicked and no
            // retry follows. A retry happens only when an exception is thrown, after 100 ms.
            listView.post(() -> {
                try {
                    // The first attempt passes position + 2 to scrollToPosition, and the retry passes position
                    // itself. For example, 3 gives 5, then 3.
                    listView.scrollToPosition(position + 2);
                    RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        View itemView = viewHolder.itemView;
                        itemView.performClick();
                    }
                } catch (Exception e) {
                    listView.postDelayed(() -> {
                        try {
                            listView.scrollToPosition(position);
                            RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(position);
                            if (viewHolder != null) {
                                View itemView = viewHolder.itemView;
                                itemView.performClick();
                            }
                        } catch (Exception retryException) {
                            retryException.printStackTrace();
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * Only the two start-after radio ids are accepted, and any other id is ignored.
     */
    public void checkRadio(int radioId) {
        switch (radioId) {
            case R.id.rule_edit_last_start_after_radio_0: // fall-through
            case R.id.rule_edit_last_start_after_radio_60:
                radioGroup.check(radioId);
                break;
        }
    }

    /**
     * A null text keeps the description the view already shows. setTitleText and setListHeader
     * below follow the same rule.
     */
    public void setDescription(String title) {
        if (title == null) {
            return;
        }

        descriptionText.setText(title);
    }

    public void setTitleText(String title) {
        if (title == null) {
            return;
        }

        titleText.setText(title);
    }

    public void notifyListener(boolean enabled) {
        // The host is told only when a listener is attached and this step is resumed.
        if (listener != null && isResumed()) {
            listener.onNextEnabledChanged(enabled);
        }
    }

    public void refreshAdapter() {
        listView.setAdapter(presenter.createOptionAdapter());
    }

    public void onStepCompleted() {
        // A completed step enables the host's Next, subject to notifyListener's attached and
        // resumed check.
        notifyListener(true);
    }

    public void bindOptionView() {
        optionLayout.setVisibility(View.VISIBLE);

        // A parse failure, including a result that is not a JSONObject, leaves an empty map, so every
        // lookup below yields null.
        String ruleOptions = ruleItem.getTriggerOptions();
        HashMap jsonObject = new JSONObject();
        try {
            jsonObject = (JSONObject) new JSONParser().parse(ruleOptions);
        } catch (Exception e) {
            // Ignore any json exception here.
        }

        RuleItem.TriggerCategory category = ruleItem.getTriggerCategory();
        // Each category shows different option views. Only TEMP shows the unit list and only LUX
        // and HUMIDITY show the unit text and note.
        switch (category) {
            case TEMP:
                unitLayout.setVisibility(View.VISIBLE);
                optionUnitText.setVisibility(View.GONE);
                optionNoteText.setVisibility(View.GONE);
                optionListView.setAdapter(presenter.createUnitAdapter());

                // "Celsius" selects unit row 0 and "Fahrenheit" selects row 1. Any other value, or
                // a missing key, clicks nothing. The click is posted so the unit adapter set just
                // above has rows.
                String degree = (String) jsonObject.get("UNIT");
                optionListView.post(() -> {
                    RecyclerView.ViewHolder scrollTarget = null;
                    if ("Celsius".equals(degree)) {
                        scrollTarget = optionListView.findViewHolderForAdapterPosition(0);
                    } else if ("Fahrenheit".equals(degree)) {
                        scrollTarget = optionListView.findViewHolderForAdapterPosition(1);
                    }

                    if (scrollTarget != null) {
                        scrollTarget.itemView.performClick();
                    }
                });

                // The setText call goes through the TextWatcher, so the presenter receives this
                // value as input.
                optionEditText.setText(RuleFormatter.getTempValue(ruleItem));
                break;

            case LUX:
                unitLayout.setVisibility(View.GONE);
                optionUnitText.setVisibility(View.VISIBLE);
                optionNoteText.setVisibility(View.VISIBLE);
                optionListView.setAdapter(null);

                // json-simple parses whole numbers as Long, which matches this cast. A missing key
                // leaves the input text unchanged.
                Long value = (Long) jsonObject.get("VALUE");
                if (value != null) {
                    optionEditText.setText(String.valueOf(value));
                }
                break;

            case HUMIDITY:
                unitLayout.setVisibility(View.GONE);
                optionUnitText.setVisibility(View.VISIBLE);
                optionNoteText.setVisibility(View.VISIBLE);
                optionListView.setAdapter(null);

                value = (Long) jsonObject.get("VALUE");
                if (value != null) {
                    optionEditText.setText(String.valueOf(value));
                }
                break;

            default:
                // Other categories hide the option block. Clearing the text also sends an empty
                // value to the presenter through the watcher.
                optionLayout.setVisibility(View.GONE);
                optionEditText.setText("");
                optionListView.setAdapter(null);
                break;
        }
    }

    public void hideKeyboard() {
        // The presenter binds the sub view first, even when the keyboard is not hidden afterwards
        // because the activity is gone or finishing.
        presenter.bindSubView();

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                if (optionEditText != null) {
                    // The window token comes from the option input, so the keyboard is hidden for
                    // the window that holds that field.
                    inputMethodManager.hideSoftInputFromWindow(optionEditText.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Argument keys must match those read in onCreate and by RuleEditLastFragment.
     */
    public static RuleEditStepFragment newInstance(int index, RuleItem ruleItem) {
        // Stores the rule item under "KEY_RULE_ITEM" and the step under "ARG_PARAM_STEP_INDEX".
        Logger.log("newInstance: %d - %s", index, ruleItem);
        RuleEditStepFragment f = new RuleEditStepFragment();

        Bundle args = new Bundle();
        args.putParcelable("KEY_RULE_ITEM", ruleItem);
        args.putInt("ARG_PARAM_STEP_INDEX", index);
        f.setArguments(args);

        return f;
    }

    public void setOptionTitle(String title) {
        optionTitleText.setText(title);
    }

    public void setListHeader(String headerText) {
        if (headerText == null) {
            return;
        }

        listHeaderText.setText(headerText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is bound from this layout before setupViews reads them.
        View rootView = inflater.inflate(R.layout.fragment_rule_edit_step, container, false);

        titleText = rootView.findViewById(R.id.rule_edit_top_title_text_view);
        descriptionText = rootView.findViewById(R.id.rule_edit_top_description_text_view);
        dividerView = rootView.findViewById(R.id.rule_edit_divider);
        listHeaderText = rootView.findViewById(R.id.rule_edit_list_header_text_view);
        listView = rootView.findViewById(R.id.rule_edit_list_view);
        optionLayout = rootView.findViewById(R.id.rule_edit_option_layout);
        unitLayout = rootView.findViewById(R.id.rule_edit_unit_layout);
        optionTitleText = rootView.findViewById(R.id.rule_edit_option_title);
        optionNoteText = rootView.findViewById(R.id.rule_edit_option_note);
        optionEditText = rootView.findViewById(R.id.rule_edit_option_content);
        optionUnitText = rootView.findViewById(R.id.rule_edit_option_content_unit);
        optionListView = rootView.findViewById(R.id.rule_edit_option_list);
        scrollView = rootView.findViewById(R.id.rule_edit_scroll_view);
        radioGroup = rootView.findViewById(R.id.rule_edit_last_start_after_radio_group_layout);

        // Runs after every view is bound. It also needs presenter, which onCreate builds.
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // RuleEditActivity implements StepListener, so pages it hosts get a listener. Any other
        // host leaves listener null and notifyListener does nothing.
        if (context instanceof StepListener) {
            listener = (StepListener) context;
        } else {
            listener = null;
        }
    }

    interface StepListener {
        void onNextEnabledChanged(boolean enabled);
    }

}
