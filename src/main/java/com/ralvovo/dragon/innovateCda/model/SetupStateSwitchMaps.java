/*
 * Holds seven int tables that turn the ordinal of a CdaStatus, DeviceType, CdaStateMachine.State,
 * CdaStateMachine.Event or SetupTask.TaskType constant into a case number, so a switch over these
 * values can branch on table[value.ordinal()]. Each table has one slot per enum constant and is
 * filled once at class initialization, which calls values() on every enum it names and so
 * initializes those enums first. Numbering starts at 1 in the order entries are written; unlisted
 * constants keep 0 and match no case. The tables are public arrays, so a write to any element
 * changes the lookup for every reader.
 */
package com.ralvovo.dragon.innovateCda.model;

import com.ralvovo.dragon.innovateCda.flow.CdaStateMachine;

// Lookup tables from enum ordinals to switch case indices.
public final class SetupStateSwitchMaps {
    /**
     * Only CdaStatus.ERROR is numbered, as 1; every other status reads 0, so a lookup here
     * separates ERROR from all other statuses.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$CdaStatus = new int[CdaStatus.values().length];
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType;

    static {
        $SwitchMap$com$oplk$dragon$innovateCda$model$CdaStatus[CdaStatus.ERROR.ordinal()] = 1;
        // Only WIFI_IPCAM (1) and WIFI_REPEATER_OPU_ONLY_IPCAM (2) are listed; this table is
        // separate from the DeviceType tables in DeviceTypeSwitchMaps, two of which give
        // WIFI_IPCAM 2.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType = new int[DeviceType.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType[DeviceType.WIFI_IPCAM.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType[DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM.ordinal()] = 2;
        // Seven states numbered 1 to 7, from NONE to STATE_ZWAVE_SET_DSK; a state such as
        // STATE_CDA_PROGRESS is absent and reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State = new int[CdaStateMachine.State.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.NONE.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_FIND_QR_CODE.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_START_SCAN_QR_CODE.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_MANUAL_ENTER_SN.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_SET_LOCATION.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_SETUP_WIFI_AP.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State[CdaStateMachine.State.STATE_ZWAVE_SET_DSK.ordinal()] = 7;
        // Twelve events, BACK through ZWAVE_SET_DSK, numbered 1 to 12 in the order written; an
        // event without an entry here reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event = new int[CdaStateMachine.Event.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.BACK.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.GO_PREVIOUS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.START.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.EVENT_SCAN_QR_CODE.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.EVENT_ENTER_SN.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.EVENT_SUBSCRIBE.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.EVENT_1.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.FINISH.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.ZWAVE_CDA.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.ZWAVE_BRAND_SELECTED.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.ZWAVE_DEVICE_SELECTED.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$Event[CdaStateMachine.Event.ZWAVE_SET_DSK.ordinal()] = 12;
        // A second State table with its own numbering: STATE_SET_LOCATION is 1 here but 5 in the
        // table above, so each table must be read only with the case numbers it was built for.
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$ = new int[CdaStateMachine.State.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$[CdaStateMachine.State.STATE_SET_LOCATION.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$[CdaStateMachine.State.STATE_CDA_PROGRESS.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$[CdaStateMachine.State.STATE_CHECK_WIFI_SETTING.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$[CdaStateMachine.State.STATE_CDA_RESULT.ordinal()] = 4;
        // A single entry, STATE_CHECK_WIFI_SETTING as 1, so a lookup only tells whether the state
        // is that one (1) or not (0); the previous table gives the same state 3.
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$$ = new int[CdaStateMachine.State.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$flow$CdaStateMachine$State$$[CdaStateMachine.State.STATE_CHECK_WIFI_SETTING.ordinal()] = 1;
        // IPCAM 1 and SENSOR 2 match the TaskType table in DeviceTypeSwitchMaps, and ZWAVE_EXCLUDE
        // 3 and ZWAVE_INCLUDE 4 are added, both of which read 0 in that other table.
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType = new int[SetupTask.TaskType.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.IPCAM.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.SENSOR.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.ZWAVE_EXCLUDE.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.ZWAVE_INCLUDE.ordinal()] = 4;
    }
}
