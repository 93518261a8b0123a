/*
 * Holds two tables keyed by ordinal, one for MeasureModel.State and one for MeasureModel.Event,
 * each filled once by the static block when the class is initialized. The State table numbers
 * twelve states, from CONNECTING to FINISH, as 1 to 12. That is one more than the second State
 * table in the measure model package, where FINISH reads 0. Each array is sized by its enum's
 * values().length, so a lookup by any ordinal stays in range.
 */
package com.ralvovo.dragon.health.comgo.measure.view;

import com.ralvovo.dragon.health.comgo.measure.model.MeasureModel;

// Ordinal lookup tables for switch statements over the measure states and events.
public final class MeasureViewSwitchMap {

    /**
     * Numbering follows the listing order, not the declared order: if FINISH were declared first,
     * its ordinal would be 0 but its entry would still be 12.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State = new int[MeasureModel.State.values().length];
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event;

    static {
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.CONNECTING.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.CONNECTED.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.DETECTING_FINGER_1.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.DETECTED_FINGER_1.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURING_HRS.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURED_HRS.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.DETECTING_FINGER_2.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.DETECTED_FINGER_2.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURING_RAW.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.WAITING_ANALYSIS.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.FINAL_RESULT.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.FINISH.ordinal()] = 12;
        // Lists six events as 1 to 6. REFRESH_BATTERY, which the battery tables in this package
        // number 1, is not listed here and reads 0, so a switch written against one of these
        // tables cannot read the other.
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event = new int[MeasureModel.Event.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.SHOW_REQUEST_ENABLE_BT.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.SHOW_CONNECTION_TIMEOUT.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.SHOW_LOW_BATTERY.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.SHOW_FINGER_DETECT_TIMEOUT.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.FINISH.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.REFRESH_HRS.ordinal()] = 6;
    }
}
