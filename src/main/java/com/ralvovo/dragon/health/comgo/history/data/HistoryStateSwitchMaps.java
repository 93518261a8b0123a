/*
 * Builds int tables indexed by the ordinals of HistoryViewState.Page, Period and Direction and of
 * MeasurementType. Each table maps the constants it lists to case numbers counting up from 1, so a
 * switch can branch on small ints. Tables for the same enum do not all share one numbering: a
 * number only means something together with the table it came from. All tables are filled once at
 * class initialization from runtime ordinal() values, so reordering constants keeps them correct.
 * Any constant a table does not list reads as 0, the default for a new int array.
 */
package com.ralvovo.dragon.health.comgo.history.data;

import com.ralvovo.dragon.health.comgo.common.model.MeasurementType;

// Ordinal lookup tables for switches over the history view state and measurement type enums
public final class HistoryStateSwitchMaps {

    /**
     * Sized by values().length, so every ordinal of the enum is a valid index, even if constants
     * are added later.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page = new int[HistoryViewState.Page.values().length];
    /**
     * These tables are blank finals assigned in the static block. Each must be created there
     * before its entries are written, or class initialization fails.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType;

    static {
        // First Page numbering: HISTORY_LIST 1, HISTORY_DETAIL 2, HISTORY_TREND 3. FINISH is never
        // listed in this class, so it reads 0 in every Page table here.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 3;
        // Unlike the table above, this one numbers HISTORY_TREND 2 and HISTORY_DETAIL 3. For
        // example, case 2 means HISTORY_DETAIL in the first table but HISTORY_TREND in this one.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 3;
        // Same numbering as the table just above: HISTORY_LIST 1, HISTORY_TREND 2, HISTORY_DETAIL
        // 3.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 3;
        // MONTH maps to 1 and WEEK to 2. Any other Period constant reads 0.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period = new int[HistoryViewState.Period.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period[HistoryViewState.Period.MONTH.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period[HistoryViewState.Period.WEEK.ordinal()] = 2;
        // NEXT maps to 1 and PREVIOUS to 2. Any other Direction constant reads 0.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction = new int[HistoryViewState.Direction.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction[HistoryViewState.Direction.NEXT.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction[HistoryViewState.Direction.PREVIOUS.ordinal()] = 2;
        // Same MONTH 1, WEEK 2 mapping as the first Period table. Each table is a separate array,
        // so changing one does not affect the others.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$ = new int[HistoryViewState.Period.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$[HistoryViewState.Period.MONTH.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$[HistoryViewState.Period.WEEK.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$ = new int[HistoryViewState.Period.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$[HistoryViewState.Period.MONTH.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$[HistoryViewState.Period.WEEK.ordinal()] = 2;
        // Uses the first Page numbering again: HISTORY_LIST 1, HISTORY_DETAIL 2, HISTORY_TREND 3.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 3;
        // Uses the second Page numbering: HISTORY_LIST 1, HISTORY_TREND 2, HISTORY_DETAIL 3.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 3;
        // These three Direction tables repeat the NEXT 1, PREVIOUS 2 mapping.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$ = new int[HistoryViewState.Direction.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$[HistoryViewState.Direction.NEXT.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$[HistoryViewState.Direction.PREVIOUS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$ = new int[HistoryViewState.Direction.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$[HistoryViewState.Direction.NEXT.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$[HistoryViewState.Direction.PREVIOUS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$$ = new int[HistoryViewState.Direction.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$$[HistoryViewState.Direction.NEXT.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Direction$$$[HistoryViewState.Direction.PREVIOUS.ordinal()] = 2;
        // Another copy of the MONTH 1, WEEK 2 mapping.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$ = new int[HistoryViewState.Period.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$[HistoryViewState.Period.MONTH.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$[HistoryViewState.Period.WEEK.ordinal()] = 2;
        // Lists only HISTORY_LIST and HISTORY_TREND. HISTORY_DETAIL and FINISH read 0 here, so a
        // switch through this table matches no numbered case for them.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 2;
        // Again HISTORY_LIST 1, HISTORY_TREND 2, HISTORY_DETAIL 3.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$$ = new int[HistoryViewState.Page.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$$[HistoryViewState.Page.HISTORY_LIST.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$$[HistoryViewState.Page.HISTORY_TREND.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Page$$$$$$[HistoryViewState.Page.HISTORY_DETAIL.ordinal()] = 3;
        // Last Period copy, with the same MONTH 1, WEEK 2 mapping.
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$$ = new int[HistoryViewState.Period.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$$[HistoryViewState.Period.MONTH.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$history$data$HistoryViewState$Period$$$$[HistoryViewState.Period.WEEK.ordinal()] = 2;
        // Numbers eleven MeasurementType constants in the order written, from HEART_RATE 1 through
        // MTIRED 11. For example, SPO2 reads 3. Any constant not written here reads 0.
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType = new int[MeasurementType.values().length];
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.HEART_RATE.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.BLOOD_PRESSURE_SYS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.SPO2.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.BLOODCONCENTRATION.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.BLOODAGE.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.HRV_NLF.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.HRV_NHF.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.BLOOD_PRESSURE_DIA.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.SCORE.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.APG_LEVEL.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$health$comgo$common$model$MeasurementType[MeasurementType.MTIRED.ordinal()] = 11;
    }

}
