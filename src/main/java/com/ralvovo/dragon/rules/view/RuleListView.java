/*
 * Declares the operations a screen listing rules must offer: toggling progress, an empty state,
 * clearing or showing rules, and updating one rule by position.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;

import com.ralvovo.dragon.rules.model.RuleItem;

import java.util.ArrayList;

public interface RuleListView {

    void setProgressVisible(boolean visible);

    Activity getActivity();

    void showEmptyView();

    void clearRules();

    void showRules(ArrayList<RuleItem> items);

    void updateRule(int pos, RuleItem item, boolean show);

}
