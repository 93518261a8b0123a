/*
 * Runs a step-by-step rule editor for the RuleItem passed in the launching intent, and finishes at
 * once when that extra is missing. A RuleEditPresenter owns the steps. Back and Next clicks go to
 * its goBack and goNext, and it drives this screen back through RuleEditView: it moves pages, sets
 * labels, titles and Next state, and finishes with a result. Pages come from StepPagerAdapter,
 * which creates step fragments or a summary fragment and registers each one with the presenter.
 * The fragments report Next state through StepListener. Both the cancel and done paths return the
 * presenter's current rule item under "KEY_RULE_ITEM".
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.media.SingleVideoViewPager;
import com.ralvovo.dragon.rule.ui.RuleEditPresenter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.wwalarmdragon.R;

public class RuleEditActivity extends BaseActivity implements RuleEditView, RuleEditStepFragment.StepListener {

    private static final String TAG = RuleEditActivity.class.getSimpleName();

    /**
     * Created only in readRuleItemFromIntent, so it stays null when onCreate finishes early for a
     * missing extra.
     */
    private RuleEditPresenter presenter;
    private TextView backTextView;
    private TextView nextTextView;
    private SingleVideoViewPager viewPager;
    private ActionBar actionBar;

    private void initActionBar() {
        actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(presenter.getTitle(0));
        // Only id -1 is handled and any other id does nothing. The cancel result still carries the
        // presenter's rule item, so the caller gets the edited rule with RESULT_CANCELED.
        actionBar.setOnActionBarListener(id -> {
            Intent intent = new Intent();
            intent.putExtra("KEY_RULE_ITEM", presenter.getRuleItem());

            //noinspection SwitchStatementWithoutDefaultBranch
            switch (id) {
                case -1:
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    break;

            }
        });
    }

    @Override
    public void finishWithResult() {
        // Reached through RuleEditView. Returns the same extra as the cancel path but with
        // RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("KEY_RULE_ITEM", presenter.getRuleItem());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initStepButtons() {
        backTextView = findViewById(R.id.rule_edit_step_back_text_view);
        backTextView.setOnClickListener(v -> {
            // Clicks that arrive after finish() has been called are dropped, so the presenter is
            // not moved once the screen is closing.
            if (!isFinishing()) {
                presenter.goBack();
            }
        });

        nextTextView = findViewById(R.id.rule_edit_step_next_text_view);
        nextTextView.setOnClickListener(v -> {
            if (!isFinishing()) {
                presenter.goNext();
            }
        });

        // Next starts disabled. It is enabled later by the presenter through setNextEnabled or
        // setLastStep, or by a step fragment through onNextEnabledChanged.
        nextTextView.setEnabled(false);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.rule_edit_view_pager);
        // With swiping turned off, setCurrentStep is how this code changes the page.
        viewPager.setSwipeEnabled(false);
        viewPager.setAdapter(new StepPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Next is disabled before the presenter shows and preselects the new step. If the
                // preselection enables Next through the callbacks, that later call wins.
                setNextEnabled(false);
                presenter.showSubView(position);
                presenter.preselectOption(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The indicator follows the pager's current page.
        CirclePageIndicator indicator = findViewById(R.id.rule_edit_step_indicator_view);
        indicator.setViewPager(viewPager);
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        nextTextView.setEnabled(enabled);
    }

    /**
     * Fragments call this through StepListener. It has the same effect as the presenter calling
     * setNextEnabled.
     */
    @Override
    public void onNextEnabledChanged(boolean enabled) {
        setNextEnabled(enabled);
    }

    @Override
    public int getCurrentStep() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void setCurrentStep(int step) {
        viewPager.setCurrentItem(step);
    }

    @Override
    public void setLastStep(boolean lastStep) {
        // The summary step has nothing left to choose, so Done is enabled there.
        if (lastStep) {
            // Passing false leaves Next as it is and does not disable it.
            setNextEnabled(true);
        }
    }

    @Override
    public void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }

    @Override
    public void setBackText(String text) {
        // A null label keeps the text the view already shows.
        if (text != null) {
            backTextView.setText(text);
        }
    }

    @Override
    public void setNextText(String text) {
        if (text != null) {
            nextTextView.setText(text);
        }
    }

    private boolean readRuleItemFromIntent() {
        // The key must match the extra that RuleListActivity puts when it starts this editor.
        RuleItem ruleItem = getIntent().getParcelableExtra("KEY_RULE_ITEM");
        if (ruleItem == null) {
            return false;
        }

        presenter = new RuleEditPresenter(this, ruleItem);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_edit);

        // Returns before any view is wired, because every init method below reads the presenter.
        if (!readRuleItemFromIntent()) {
            Log.e(TAG, "Invalid intent arguments, activity finished.");
            finish();
            return;
        }

        initActionBar();
        initViewPager();
        initStepButtons();
    }

    @Override
    public void onBackPressed() {
        // System back is sent through the Back label's click listener, so it calls
        // presenter.goBack instead of closing the screen, unless the activity is already
        // finishing.
        backTextView.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter's provider runs only between onStart and onStop. The provider is stopped
        // in onStop below.
        presenter.startProvider();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stopProvider();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    private class StepPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        StepPagerAdapter(FragmentManager fm) {
            // Mode 1 is FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT. Only the
            // visible page is resumed, and RuleEditStepFragment.notifyListener depends on that
            // through its isResumed check.
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // The presenter decides how many steps exist, and getItem below chooses the fragment
            // type by position.
            return presenter.getSubViewCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Steps after the fourth show the summary of the rule.
            if (position < 4) {
                // Positions 0 to 3 get a RuleEditStepFragment and every later position gets a
                // RuleEditLastFragment. For example, with a count of 5, only position 4 is the
                // summary page.
                RuleEditStepFragment f = RuleEditStepFragment.newInstance(position, presenter.getRuleItem());
                presenter.setSubView(position, f);
                return f;
            } else {
                RuleEditLastFragment f = RuleEditLastFragment.newInstance(position, presenter.getRuleItem());
                presenter.setSubView(position, f);
                return f;
            }
        }

        /**
         * Registers every page with the presenter, including fragments the fragment manager
         * restores without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof RuleEditStepFragment) {
                presenter.setSubView(position, (RuleEditStepFragment) item);
            } else if (item instanceof RuleEditLastFragment) {
                presenter.setSubView(position, (RuleEditLastFragment) item);
            }
            return item;
        }

    }

}
