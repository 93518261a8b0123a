/*
 * Builds two int tables indexed by the ordinals of HistoryViewState.Page and
 * HistoryViewState.Action. Each listed constant gets a case number counting up from 1. The tables
 * are filled once at class initialization from ordinal() values, so they stay correct if the enum
 * constants are reordered, and any constant not listed reads as 0.
 */
package com.ralvovo.dragon.health.comgo.history;

import com.ralvovo.dragon.health.comgo.history.data.HistoryViewState;

// Ordinal lookup tables for switches over the history view state enums
public final class HistoryPageSwitchMaps {

    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page = new int[HistoryViewState.Page.values().length];
    /**
     * A blank final that must be assigned exactly once in the static block below, before any
     * entries are written.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action;

    static {
        // Every Page constant listed gets its own number, with FINISH as 4.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.FINISH.ordinal()] = 4;
        // The array must be created before the writes that follow. Otherwise initialization fails
        // with a NullPointerException.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action = new int[HistoryViewState.Action.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action[HistoryViewState.Action.SHOW_TIME_PICKER.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action[HistoryViewState.Action.SHOW_TREND_WEEK_STATE.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action[HistoryViewState.Action.SHOW_TREND_MONTH_STATE.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action[HistoryViewState.Action.SHOW_LIST_STATE.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Action[HistoryViewState.Action.SHOW_DETAIL_STATE.ordinal()] = 5;
    }

}
