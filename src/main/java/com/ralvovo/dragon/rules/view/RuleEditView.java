/*
 * Callbacks the rule-edit presenter uses to move between steps, set labels, titles and Next state,
 * and finish the editor with a result.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;

public interface RuleEditView {
    void setNextEnabled(boolean enabled);

    void setActionBarTitle(String title);

    void setBackText(String string);

    void setNextText(String string);

    int getCurrentStep();

    void setCurrentStep(int stepIndex);

    void finishWithResult();

    void setLastStep(boolean lastStep);

    Activity getActivity();
}
