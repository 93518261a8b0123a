package com.ralvovo.dragon.health.comgo.measure.view;

import com.ralvovo.dragon.health.comgo.measure.model.MeasureModel;

// Ordinal lookup table for switch statements over the measure events.
public final class MeasureViewBatteryMapA {

    /**
     * Only REFRESH_BATTERY gets a label (1). Every other event reads 0 and goes to the default
     * branch.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event = new int[MeasureModel.Event.values().length];

    static {
        $SwitchMap$com$oplk$dragon$health$comgo$measure$model$MeasureModel$Event[MeasureModel.Event.REFRESH_BATTERY.ordinal()] = 1;
    }
}
