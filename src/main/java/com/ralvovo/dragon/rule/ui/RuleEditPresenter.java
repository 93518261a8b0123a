/*
 * Drives the multi-step rule edit wizard: it keeps one RuleEditStepFragment per step, moves the
 * RuleEditView between steps and finishes the activity at either end. The step count comes from
 * the shared RuleTextProvider category count and fixes the size of subViews at construction.
 * Fragments must be registered with setSubView before preselectOption, goNext or goBack touch
 * their slot. preselectOption turns the saved RuleItem back into list positions for each step by
 * walking the device lists in the order the step lists are built. startProvider and stopProvider
 * reset and release the shared provider around the page's lifetime.
 */
package com.ralvovo.dragon.rule.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import app.control.DeviceManager;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleTextProvider;
import com.ralvovo.dragon.rules.view.RuleEditStepFragment;
import com.ralvovo.dragon.rules.view.RuleEditView;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller for rule edit page.
 */

public class RuleEditPresenter {
  private Activity activity;
  private RuleEditView wizardView;
  /**
   * Indexed by step; slots stay null until setSubView stores the fragment.
   */
  private RuleEditStepFragment[] subViews;
  private RuleTextProvider optionProvider;
  private RuleItem ruleItem;

  public RuleEditPresenter(RuleEditView view, RuleItem item) {
    wizardView = view;
    ruleItem = item;
    activity = wizardView.getActivity();
    optionProvider = RuleTextProvider.getInstance();
    subViews = new RuleEditStepFragment[getSubViewCount()];
  }

  public RuleItem getRuleItem() {
    return ruleItem;
  }

  public int getSubViewCount() {
    return optionProvider.getCategoryCount();
  }

  /**
   * Step 0 picks the trigger, 1 the trigger device, 2 the action and 3 the action device; any
   * other step does nothing.
   */
  public void preselectOption(final int step) {
    switch (step) {
      case 0: {
        RuleItem.Trigger trigger = ruleItem.getTrigger();
        if (trigger != null) {
          // The trigger list is ordered like the Trigger enum, so the ordinal is the row position.
          subViews[step].selectItem(trigger.ordinal());
        }
        break;
      }
      case 1: {
        final String triggerDeviceId = ruleItem.getTriggerDeviceId();
        List<Device> opuList = DeviceManager.getInstance().getFilteredOpus();
        if (opuList == null) {
          break;
        }
        RuleItem.DeviceType deviceType = ruleItem.getTriggerDeviceType();
        if (deviceType == null) {
          break;
        }
        switch (deviceType) {
          case OPU:
            // There is no break after a match, so with duplicate addresses the last matching
            // device ends up selected.
            for (int i = 0; i < opuList.size(); i++) {
              if (triggerDeviceId.equals(opuList.get(i).getAddress())) {
                subViews[step].selectItem(i);
              }
            }
            break;
          case IPCAM:
            // Camera rows are flattened across all filtered devices, so the position counts every
            // camera before the match; e.g. two cameras on the first device and the target as the
            // second device's first camera gives position 2. The break leaves only the inner loop,
            // so later devices are still scanned.
            int position = 0;
            for (int i = 0; i < opuList.size(); i++) {
              Device device = opuList.get(i);
              for (IpcamInfo ipcam : device.getEntries()) {
                if (triggerDeviceId.equals(ipcam.getIpcamId())) {
                  subViews[step].selectItem(position);
                  break;
                }
                position++;
              }
            }
            break;
          case SENSOR:
            // Sensor rows are matched by id against the second value of each pair, from the same
            // list the trigger device step shows.
            ArrayList<Pair<String, String>> optionPairs
                = optionProvider.getTriggerTargets(ruleItem);
            for (int i = 0; i < optionPairs.size(); i++) {
              if (triggerDeviceId.equals(optionPairs.get(i).second)) {
                subViews[step].selectItem(i);
                break;
              }
            }
            break;
          default: {
            return;
          }
        }
        break;
      }
      case 2: {
        RuleItem.ActionType action = ruleItem.getAction();
        // With no action chosen, -1 is passed so no row is selected.
        int position = action == null ? -1 : action.ordinal();
        subViews[step].selectItem(position);
        break;
      }
      case 3: {
        final String actionDeviceId = ruleItem.getActionDeviceId();
        List<Device> opuList = DeviceManager.getInstance().getFilteredOpus();
        if (opuList == null) {
          break;
        }
        switch (ruleItem.getActionDeviceType()) {
          case SENSOR: {
            // Only sensors that fit the chosen action are counted, mirroring the filtered action
            // device list; e.g. for LOCK a switch is skipped and the first lock is row 0. Actions
            // outside the listed cases count every sensor.
            int sensorCount = 0;
            for (int i = 0; i < opuList.size(); i++) {
              for (Object info : opuList.get(i).getDevices()) {
                if (!(info instanceof SensorInfo)) {
                  continue;
                }
                SensorInfo sensor = (SensorInfo) info;
                switch (ruleItem.getAction()) {
                  case TURN_ON_SWITCH:
                  case TURN_OFF_SWITCH:
                    if (!sensor.isSwitch()) {
                      // This continue advances the inner for loop, skipping this sensor without
                      // counting it.
                      continue;
                    }
                    break;
                  case PRESS_OPENER:
                    if (!sensor.isOpener()) {
                      continue;
                    }
                    break;
                  case LOCK:
                  case UNLOCK:
                    if (!sensor.isLock()) {
                      continue;
                    }
                    break;
                  case OPEN:
                  case CLOSE:
                    if (!sensor.isCurtain()) {
                      continue;
                    }
                    break;
                  default: {
                    break;
                  }
                }
                if (actionDeviceId.equals(sensor.getSensorId())) {
                  subViews[step].selectItem(sensorCount);
                  break;
                }
                sensorCount++;
              }
            }
            break;
          }
          case OPU:
            for (int i = 0; i < opuList.size(); i++) {
              if (actionDeviceId.equals(opuList.get(i).getAddress())) {
                subViews[step].selectItem(i);
              }
            }
            break;
          case IPCAM: {
            int ipcamCount = 0;
            for (int i = 0; i < opuList.size(); i++) {
              Device device = opuList.get(i);
              for (IpcamInfo ipcam : device.getEntries()) {
                if (actionDeviceId.equals(ipcam.getIpcamId())) {
                  subViews[step].selectItem(ipcamCount);
                  break;
                }
                ipcamCount++;
              }
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      default: {
        return;
      }
    }
  }

  public void goNext() {
    DragonUiHelper.hideKeyboard(activity);
    // The keyboard of the step being entered is hidden; a null fragment in that slot throws, and
    // the page is closed instead of moving on.
    int step = wizardView.getCurrentStep() + 1;
    int subViewCount = optionProvider.getCategoryCount();
    if (step < subViewCount) {
      try {
        subViews[step].hideKeyboard();
      } catch (NullPointerException e) {
        activity.finish();
        return;
      }
      wizardView.setCurrentStep(step);
    } else {
      // when last item is clicked
      wizardView.finishWithResult();
    }
  }

  public void startProvider() {
    // Clears the shared provider's cache so option lists are rebuilt for this page.
    optionProvider.resetCache();
  }

  public void stopProvider() {
    optionProvider.release();
  }

  public String getTitle(int step) {
    return optionProvider.getStepHint(step);
  }

  public void showSubView(int step) {
    wizardView.setActionBarTitle(getTitle(step));
    wizardView.setBackText(activity.getString(R.string.back));
    wizardView.setNextText(activity.getString(R.string.next));
    // Back and Next are set first as defaults and then overridden. With four steps, step 0 shows
    // Cancel, and step 3 shows Done and marks the last step. With a single step only the Cancel
    // branch applies.
    if (step == 0) {
      wizardView.setBackText(activity.getString(R.string.cancel));
    } else if (step == getSubViewCount() - 1) {
      wizardView.setNextText(activity.getString(R.string.done));
      wizardView.setLastStep(true);
    }
  }

  public void setSubView(int index, RuleEditStepFragment view) {
    Logger.debug("setSubView %s", index);
    subViews[index] = view;
  }

  public void goBack() {
    int step = wizardView.getCurrentStep();
    // On the first step Back cancels the whole edit, returning the rule under KEY_RULE_ITEM with
    // RESULT_CANCELED.
    if (step > 0) {
      try {
        // The previous step's keyboard is hidden before switching; a missing fragment closes the
        // page instead.
        subViews[step - 1].hideKeyboard();
      } catch (NullPointerException e) {
        activity.finish();
        return;
      }
      wizardView.setCurrentStep(step - 1);
    } else {
      Intent data = new Intent();
      data.putExtra("KEY_RULE_ITEM", ruleItem);
      activity.setResult(Activity.RESULT_CANCELED, data);
      activity.finish();
    }
  }
}
