/*
 * Holds two tables over MeasureModel.State ordinals, both filled once in the static block. The
 * first numbers only MEASURING_HRS, MEASURED_HRS and MEASURING_RAW, as 1 to 3. The second numbers
 * eleven states, from CONNECTING to FINAL_RESULT, as 1 to 11. The same constant gets a different
 * number in each table, so a switch must read the table whose numbers its cases were written
 * against.
 */
package com.ralvovo.dragon.health.comgo.measure.model;

// Ordinal lookup tables for switch statements over the measure states.
public final class MeasureModelSwitchMap {

    /**
     * Any state not listed in this first table, such as CONNECTING, stays 0, which matches none of
     * its case numbers.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State = new int[MeasureModel.State.values().length];
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$;

    static {
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURING_HRS.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURED_HRS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State[MeasureModel.State.MEASURING_RAW.ordinal()] = 3;
        // MEASURING_HRS reads 1 in the first table but 5 here. FINISH is not listed, so it reads 0
        // here, while the view package's State table gives it 12.
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$ = new int[MeasureModel.State.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.CONNECTING.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.CONNECTED.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.DETECTING_FINGER_1.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.DETECTED_FINGER_1.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.MEASURING_HRS.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.MEASURED_HRS.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.DETECTING_FINGER_2.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.DETECTED_FINGER_2.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.MEASURING_RAW.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.WAITING_ANALYSIS.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$State$[MeasureModel.State.FINAL_RESULT.ordinal()] = 11;
    }
}
