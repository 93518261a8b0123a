/*
 * Connects a rule list screen to a RuleManager. Screen actions (add, edit, delete, save) change
 * the model and redraw the list, and model results come back through onResult to redraw it and
 * hide the progress indicator. refresh adds the policy observer once and postpones itself while no
 * session is logged in, and the observer replays it when a SERVICE_POLICY packet arrives. release
 * removes the observer and resets the flags, so a later refresh registers again.
 */
package com.ralvovo.dragon.rule.ui;

import android.app.Activity;

import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleManager;
import com.ralvovo.dragon.rules.view.RuleListView;
import com.ralvovo.model.ProductTourManager;

import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.Observer;

public class RulesPresenter
        implements RuleManager.RuleCallback {

    private Activity activity;
    private RuleListView view;
    private RuleManager ruleModel;

    /**
     * True from an accepted addRule until saveRule or release, which blocks a second pending new
     * rule.
     */
    private boolean adding = false;
    /**
     * When false, the next refresh skips the rule request once and sets this back to true.
     * saveRule clears it, and addRule and editRule set it.
     */
    private boolean shouldRefresh = true;
    /**
     * Set when refresh runs while logged out, and consumed by the policy observer.
     */
    private boolean pendingRefresh = false;
    private boolean observerRegistered = false;

    // Runs a deferred refresh once the service policy packet arrives.
    private Observer policyObserver = (observable, o) -> {
        try {
            // A non-Packet or null argument throws here, and the catch below prints it.
            Packet packet = (Packet) o;
            switch (packet.getGroupName()) {
                case "SERVICE_POLICY":
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        // refresh checks the login again, so if the session is still logged out,
                        // pendingRefresh is set again and the next policy packet retries.
                        refresh();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    public RulesPresenter(RuleListView view) {
        this.activity = view.getActivity();
        this.view = view;
        this.ruleModel = new RuleManager();
        // Without this, onResult would never run and the progress indicator would stay visible.
        this.ruleModel.setCallback(this);
    }

    public RuleListAdapter createAdapter() {
        return new RuleListAdapter(this, ruleModel.getRules());
    }

    public void refresh() {
        if (!observerRegistered) {
            observerRegistered = true;
            // The observer is added before the login check so a postponed refresh can be replayed
            // later.
            DeviceManager.getInstance().addObserver(policyObserver);
        }
        if (!AppSession.isLoggedIn()) {
            pendingRefresh = true;
            return;
        }
        ruleModel.register();
        if (shouldRefresh) {
            view.setProgressVisible(true);
            // The progress shown here is hidden in onResult when action 1 or 2 arrives.
            ruleModel.requestRules();
        } else {
            shouldRefresh = true;
        }
    }

    public void release() {
        DeviceManager.getInstance().deleteObserver(policyObserver);
        pendingRefresh = false;
        observerRegistered = false;
        adding = false;
        ruleModel.unregister();
    }

    public void addRule() {
        if (ProductTourManager.guardStreamOption(activity)) {
            return;
        }
        
        // adding is cleared here at the cap, and otherwise by saveRule() or release(), so after
        // one successful add later calls return early until the rule is saved or discarded.
        if (adding) return;
        adding = true;
        // With 99 or more rules the empty view is shown and adding is reset, so a later call can
        // try again.
        if (ruleModel.getRuleCount() >= 99) {
            view.showEmptyView();
            adding = false;
        } else {
            RuleItem newRule = new RuleItem();
            int newRulePos = ruleModel.addRule(newRule);
            view.showRules(ruleModel.getRules());
            view.clearRules();
            // The list is redrawn and cleared before the new rule is opened at the position
            // returned by addRule, with the edit flag true.
            view.updateRule(newRulePos, newRule, true);
            shouldRefresh = true;
        }
    }

    public void deleteRule(int position) {
        if (ProductTourManager.guardStreamOption(activity)) {
            return;
        }
        
        // Positions outside 0 to 98 are ignored.
        if (position < 0 || position >= 99) return;
        // The removal runs only when the dialog calls back.
        RuleFormatter.showRemoveDialog(activity, (dialog, which) -> {
            view.setProgressVisible(true);
            ruleModel.removeRule(position);
            view.showRules(ruleModel.getRules());
        });
    }

    public void editRule(int position, boolean isEditView) {
        if (ProductTourManager.guardStreamOption(activity)) {
            return;
        }
        
        // Negative positions and positions above the rule count are logged and ignored.
        if (position < 0 || position > ruleModel.getRuleCount()) {
            Logger.log("ERROR: update RuleItem, position: %s", position);
            return;
        }
        RuleItem origin = ruleModel.getRule(position);
        // The edit view receives a new RuleItem built from the stored rule.
        RuleItem editedRule = new RuleItem(origin);
        view.updateRule(position, editedRule, isEditView);
        shouldRefresh = true;
    }

    public void saveRule(int method, int position, RuleItem rule) {
        // The next refresh after a save skips its rule request.
        shouldRefresh = false;
        adding = false;
        // Method -1 pushes the rule, stores it at position, and asks for the list again on a new
        // thread after a 200 ms pause.
        if (method == -1) {
            ruleModel.pushRule(rule);
            ruleModel.updateRule(position, rule);
            view.setProgressVisible(true);
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ruleModel.requestRules();
            }).start();
        } else if (method == 0) {
            // Method 0 removes the entry only when the rule is null or has id "0" or an empty id,
            // and the null test comes first so getRuleId is never called on null.
            if (rule == null || "0".equals(rule.getRuleId()) || rule.getRuleId().isEmpty()) {
                ruleModel.removeRule(position);
            }
        }
        view.showRules(ruleModel.getRules());
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onResult(int action, Object extra) {
        // Action 1 redraws the list and hides progress, action 2 only hides progress, and other
        // actions are ignored.
        switch (action) {
            case 1:
                if (view != null) {
                    view.showRules(ruleModel.getRules());
                    view.setProgressVisible(false);
                }
                break;
            case 2:
                if (view != null) {
                    view.setProgressVisible(false);
                }
                break;
        }
    }
}
