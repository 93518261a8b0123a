/*
 * Controls one step fragment of the rule editor, chosen by type: 0 trigger, 1 trigger device with
 * optional threshold and unit, 2 action and start delay, 3 action device. createOptionAdapter
 * builds the step's list from RuleTextProvider and writes each selection into the shared RuleItem.
 * onValueInput and the unit list fill in trigger options as a small JSON-like string. For the
 * trigger device step, conditionsMet tracks device, value and unit, and the fragment is told the
 * step is complete only when all three hold; other steps complete on any row click.
 */
package com.ralvovo.dragon.rule.ui;

import android.app.Activity;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.rules.model.RuleFormatter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.dragon.rules.model.RuleTextProvider;
import com.ralvovo.dragon.rules.view.RuleEditStepFragment;
import com.ralvovo.dragon.scene.model.Scene;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A presenter as controller for rule step fragment {@code RuleEditStepFragment} in rule edit page.
 */
public class RuleSubViewPresenter {
  private int type;
  private Activity activity;
  private RuleEditStepFragment subView;
  private RuleTextProvider optionProvider;
  private RuleItem ruleItem;
  /**
   * Label and device id per row of the current list; adapter row positions index into it.
   */
  private List<Pair<String, String>> optionPairs = new ArrayList<>(1);
  /**
   * SensorInfo targets of the action device step, in list order.
   */
  private List<SensorInfo> sensorList = new ArrayList<>(1);
  /**
   * Last parsed threshold; -1 means none, and HUMIDITY and LUX options are written only when it is
   * 0 or more.
   */
  private float threshold = -1f;
  /**
   * Index in the unit list: 0 Celsius, 1 Fahrenheit, -1 not chosen.
   */
  private int unit = -1;
  /**
   * Completion flags for the trigger device step: [0] device chosen, [1] threshold valid, [2] unit
   * chosen or not needed.
   */
  private boolean[] conditionsMet = {false, false, false};

  public RuleSubViewPresenter(RuleEditStepFragment view, int type, RuleItem ruleItem) {
    subView = view;
    this.ruleItem = ruleItem;
    this.type = type;
    activity = subView.getActivity();
    optionProvider = RuleTextProvider.getInstance();
  }

  public RecyclerView.Adapter createUnitAdapter() {
    ArrayList<String> units = new ArrayList<>(2);
    units.add(activity.getString(R.string.rule_celsius));
    units.add(activity.getString(R.string.rule_fahrenheit));
    return new RuleEditAdapter(ruleItem, units, new RuleEditAdapter.OptionSelectListener() {
      @Override
      public void onItemSelected(int itemPosition) {
        onUnitSelected(itemPosition);
      }

      @Override
      public void onOptionSelected(int itemPosition, int optionPosition) {
        // ignore
      }
    });
  }

  public void bindSubView() {
    switch (type) {
      case 3:
        String subTitle = optionProvider.getActionName(ruleItem.getAction());
        subView.setTitleText(subTitle);
        String label = optionProvider.getActionDescription(ruleItem.getAction());
        subView.setDescription(label);
        String listHeader = optionProvider.getActionDeviceHint(ruleItem.getAction());
        subView.setListHeader(listHeader);
        subView.refreshAdapter();
        break;
      case 1:
        String deviceHeader = optionProvider.getTriggerName(ruleItem.getTrigger());
        subView.setTitleText(deviceHeader);
        String description = optionProvider.getTriggerDescription(ruleItem.getTrigger());
        subView.setDescription(description);
        String options = optionProvider.getTriggerDeviceHint(ruleItem.getTrigger());
        subView.setListHeader(options);
        subView.refreshAdapter();
        RuleItem.TriggerCategory triggerType = ruleItem.getTriggerCategory();
        String thresholdLabel = optionProvider.getTriggerThresholdLabel(triggerType);
        subView.setOptionTitle(thresholdLabel);
        // HUMIDITY and LUX need no unit, so selecting index 0 marks the unit flag done, and NONE
        // has no options, so they are cleared; TEMP waits for the user's unit choice.
        switch (triggerType) {
          case TEMP:
            break;
          case HUMIDITY:
          case LUX:
            onUnitSelected(0);
            break;
          case NONE:
            ruleItem.setTriggerOptions("");
            break;
          default:
            break;
        }
        subView.bindOptionView();
        break;
      case 2:
        if (ruleItem == null) {
          break;
        }
        // Only 0 and 60 have radios; any other delay leaves the radios as they are.
        if (ruleItem.getStartAfter() == 0) {
          subView.checkRadio(R.id.rule_edit_last_start_after_radio_0);
        } else if (ruleItem.getStartAfter() == 60) {
          subView.checkRadio(R.id.rule_edit_last_start_after_radio_60);
        }
        break;
      default:
      case 0:
        // ignore
        break;
    }
  }

  public void onValueInput(String value) {
    try {
      // A trailing dot such as "21." is treated as unfinished input: the step is marked incomplete
      // and the previous threshold is kept.
      if (value == null || value.endsWith(".")) {
        subView.notifyListener(false);
        return;
      }
      threshold = Float.parseFloat(value);
      RuleItem.TriggerCategory type = ruleItem.getTriggerCategory();
      // Options are saved before validation, so an out-of-range value is still written while the
      // step stays incomplete.
      saveValue(type);
      switch (type) {
        case LUX:
          // LUX needs a non-negative whole number, so "12.5" fails and "12" passes; HUMIDITY also
          // caps at 100, and TEMP accepts any parsed number, including negatives.
          conditionsMet[1] = threshold >= 0 && threshold == (int) threshold;
          break;
        case HUMIDITY:
          conditionsMet[1] = threshold >= 0 && threshold <= 100 && threshold == (int) threshold;
          break;
        case TEMP:
          conditionsMet[1] = true;
          break;
        default:
          break;
      }
      if (conditionsMet[0] && conditionsMet[1] && conditionsMet[2]) {
        subView.onStepCompleted();
      } else {
        subView.notifyListener(false);
      }
    } catch (Exception e) {
      // Unparsable text such as "abc" resets the threshold and marks the value invalid.
      threshold = -1;
      conditionsMet[1] = false;
      subView.notifyListener(false);
    }
  }

  private void onUnitSelected(int position) {
    unit = position;
    saveValue(ruleItem.getTriggerCategory());
    if (unit >= 0) {
      conditionsMet[2] = true;
      // With flag 2 just set, equal flags mean all three are true.
      if (conditionsMet[0] == conditionsMet[1] && conditionsMet[1] == conditionsMet[2]) {
        subView.onStepCompleted();
      } else {
        subView.notifyListener(false);
      }
    } else {
      conditionsMet[2] = false;
      subView.notifyListener(false);
    }
  }

  private void saveValue(RuleItem.TriggerCategory type) {
    try {
      switch (type) {
        case TEMP:
          String tempValue;
          // Whole values drop the fraction: 21.0 with unit 0 gives {"TEMP":21, "UNIT":"Celsius"},
          // 21.5 with unit 1 gives {"TEMP":21.5, "UNIT":"Fahrenheit"}, and no unit leaves UNIT
          // empty.
          if (threshold == (int) threshold) {
            tempValue = String.valueOf((int) threshold);
          } else {
            tempValue = String.valueOf(threshold);
          }
          String tempUnit;
          if (unit == 0) {
            tempUnit = "Celsius";
          } else if (unit == 1) {
            tempUnit = "Fahrenheit";
          } else {
            tempUnit = "";
          }
          String tempOptions =
              String.format(Locale.getDefault(), "{\"TEMP\":%s, \"UNIT\":\"%s\"}", tempValue,
                  tempUnit);
          ruleItem.setTriggerOptions(tempOptions);
          break;
        case HUMIDITY:
        case LUX:
          if (threshold >= 0) {
            // The cast truncates, so a threshold of 55.9 is written as {"VALUE":55}.
            String value = String.valueOf((int) threshold);
            String options = String.format(Locale.getDefault(), "{\"VALUE\":%s}", value);
            ruleItem.setTriggerOptions(options);
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      // A failure, such as a null category reaching the switch, clears the options to an empty
      // string.
      ruleItem.setTriggerOptions("");
    }
  }

  public RecyclerView.Adapter createOptionAdapter() {
    List<String> optionNames = new ArrayList<>();
    // Fresh lists each time, so positions from the new adapter line up with the new optionPairs
    // and sensorList.
    sensorList = new ArrayList<>();
    optionPairs = new ArrayList<>();
    switch (type) {
      case 0:
        optionNames = optionProvider.getTriggerNames();
        break;
      case 1:
        optionPairs = optionProvider.getTriggerTargets(ruleItem);
        for (Pair<String, String> item : optionPairs) {
          optionNames.add(item.first);
        }
        // Rebuilding the device list restarts the step's completion tracking.
        conditionsMet[0] = false;
        conditionsMet[1] = false;
        conditionsMet[2] = false;
        break;
      case 2:
        optionNames = optionProvider.getActionNames();
        break;
      case 3:
        List<Pair<String, Object>> targets = optionProvider.getActionTargets(ruleItem);
        for (Pair<String, Object> item : targets) {
          optionNames.add(item.first);
          String deviceId;
          // Each target's id depends on its class: device address, camera id, sensor id or scene
          // id; anything else gets an empty id.
          if (item.second instanceof Device) {
            deviceId = ((Device) item.second).getAddress();
          } else if (item.second instanceof IpcamInfo) {
            deviceId = ((IpcamInfo) item.second).getIpcamId();
          } else if (item.second instanceof SensorInfo) {
            deviceId = ((SensorInfo) item.second).getSensorId();
            sensorList.add((SensorInfo) item.second);
          } else if (item.second instanceof Scene) {
            deviceId = ((Scene) item.second).getSceneId();
          } else {
            deviceId = "";
          }
          optionPairs.add(new Pair<>(item.first, deviceId));
        }
        break;
    }
    RuleEditAdapter adapter =
        new RuleEditAdapter(ruleItem, optionNames, new RuleEditAdapter.OptionSelectListener() {
          @Override
          public void onItemSelected(int position) {
            if (type != 1) {
              // every step but the trigger device step is completed by a selection
              subView.onStepCompleted();
            }
            switch (type) {
              case 0:
                RuleItem.Trigger[] triggers = RuleItem.Trigger.values();
                // The row position is matched to the enum ordinal, and the provider then sets the
                // trigger device type that the device step's list depends on.
                for (RuleItem.Trigger trigger : triggers) {
                  if (position == trigger.ordinal()) {
                    ruleItem.setTrigger(trigger);
                    optionProvider.assignTriggerDeviceType(ruleItem);
                  }
                }
                break;
              case 1:
                RuleItem.TriggerCategory triggerCategory = ruleItem.getTriggerCategory();
                switch (triggerCategory) {
                  case HUMIDITY:
                  case LUX:
                    // condition 3 always be true for these 2 triggers
                    conditionsMet[2] = true;
                    break;
                  case NONE:
                    // condition 2 and 3 always be true for none trigger
                    conditionsMet[1] = true;
                    conditionsMet[2] = true;
                    break;
                  default:
                    break;
                }
                String triggerDeviceId = optionPairs.get(position).second;
                ruleItem.setTriggerDeviceId(triggerDeviceId);
                conditionsMet[0] = true;
                // Flag 0 was just set, so equality means all three are true; e.g. a TEMP trigger
                // stays incomplete until both a unit and a value are given.
                if (conditionsMet[0] == conditionsMet[1] && conditionsMet[1] == conditionsMet[2]) {
                  subView.onStepCompleted();
                }
                break;
              case 2:
                RuleItem.ActionType[] actions = RuleItem.ActionType.values();
                for (RuleItem.ActionType action : actions) {
                  // The row position is matched to the enum ordinal, and the provider then sets
                  // the action device type that step 3's list depends on.
                  if (position == action.ordinal()) {
                    ruleItem.setAction(action);
                    optionProvider.assignActionDeviceType(ruleItem);
                  }
                }
                break;
              case 3:
                String actionDeviceId = optionPairs.get(position).second;
                ruleItem.setActionDeviceId(actionDeviceId);
                // For sensor targets the action index is also set: isType5212 sensors with index
                // "0" get the first nested option, which stores "-1"; isType23000 sensors take
                // their own action index; other sensors get "0".
                if (ruleItem.getActionDeviceType() == RuleItem.DeviceType.SENSOR) {
                  SensorInfo sensorInfo = sensorList.get(position);
                  if (RuleFormatter.isType5212(sensorInfo)) {
                    if ("0".equals(ruleItem.getActionIndex())) {
                      onOptionSelected(position, 0);
                    }
                  } else if (RuleFormatter.isType23000(sensorInfo)) {
                    ruleItem.setActionIndex(sensorInfo.getActionIndex());
                  } else {
                    ruleItem.setActionIndex("0");
                  }
                }
                break;
            }
          }

          @Override
          public void onOptionSelected(int itemPosition, int optionPosition) {
            Logger.debug("itemPosition %d optionPosition %d", itemPosition, optionPosition);
            String actionIndex;
            // Nested option 0 (both) maps to "-1", options 1 and 2 to "1" and "2", and any other
            // position to "0"; RuleEditAdapter maps these back when binding.
            switch (optionPosition) {
              case 0:
                actionIndex = "-1";
                break;
              case 1:
                actionIndex = "1";
                break;
              case 2:
                actionIndex = "2";
                break;
              default:
                actionIndex = "0";
            }
            ruleItem.setActionIndex(actionIndex);
          }
        });
    // Only the action device step with sensor targets gets nested option lists, and setSensorItems
    // runs before the adapter is returned, as RuleEditAdapter requires.
    if (type == 3 && !sensorList.isEmpty()) {
      adapter.setSensorItems(sensorList);
    }
    return adapter;
  }

  public void onStart() {

  }

  public void onStop() {
  }
}
