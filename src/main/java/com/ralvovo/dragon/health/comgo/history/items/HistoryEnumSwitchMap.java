/*
 * Holds three int tables indexed by enum ordinal, with each entry a small case number, so a switch
 * can branch on fixed numbers instead of raw ordinals. The static block fills all three once, when
 * the class is initialized. Each array is sized by its enum's values().length, so every ordinal is
 * a valid index, and a constant left unlisted keeps Java's default of 0.
 */
package com.ralvovo.dragon.health.comgo.history.items;

import com.ralvovo.dragon.health.comgo.common.model.ResultLevel;

// Ordinal lookup tables for switch statements over the history enums.
public final class HistoryEnumSwitchMap {

    /**
     * EMPTY, RED, YELLOW and GREEN get 1 to 4 in listing order; if RED were declared first, its
     * ordinal would be 0 but its entry would still be 2.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$IndicatorColor = new int[HistoryItemAdapter.IndicatorColor.values().length];
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$ItemPosition;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$common$model$ResultLevel;

    static {
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$IndicatorColor[HistoryItemAdapter.IndicatorColor.EMPTY.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$IndicatorColor[HistoryItemAdapter.IndicatorColor.RED.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$IndicatorColor[HistoryItemAdapter.IndicatorColor.YELLOW.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$IndicatorColor[HistoryItemAdapter.IndicatorColor.GREEN.ordinal()] = 4;
        // Allocated inside the block because the field is a blank final that must be assigned
        // exactly once before its entries are stored.
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$ItemPosition = new int[HistoryItemAdapter.ItemPosition.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$ItemPosition[HistoryItemAdapter.ItemPosition.BODY.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$ItemPosition[HistoryItemAdapter.ItemPosition.TOP.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$items$HistoryItemAdapter$ItemPosition[HistoryItemAdapter.ItemPosition.END.ordinal()] = 3;
        // GREEN, YELLOW and RED get 1 to 3, the reverse of the color table's RED, YELLOW, GREEN
        // order.
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$ResultLevel = new int[ResultLevel.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$ResultLevel[ResultLevel.GREEN.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$ResultLevel[ResultLevel.YELLOW.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$ResultLevel[ResultLevel.RED.ordinal()] = 3;
    }
}
