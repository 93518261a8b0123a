/*
 * Holds nine int tables that turn the ordinal of a DeviceType, Device.Kind, SetupTask.TaskType or
 * ZwaveCommand.Action constant into a small case number, so a switch over one of these enums can
 * branch on table[value.ordinal()]. Each table has one slot per enum constant and is filled once
 * when the class initializes. The first table is allocated at its declaration, which runs before
 * the static block that fills it; the rest are allocated inside that block. Numbering starts at 1,
 * so a constant a table does not list keeps Java's default 0 and matches no case.
 */
package com.ralvovo.dragon.innovateCda.model;

// Lookup tables from enum ordinals to switch case indices.
public final class DeviceTypeSwitchMaps {
    /**
     * Only WIFI_IPCAM, WIFI_SENSOR_MIV and SMART_SENSOR get case numbers, 1, 2 and 3; every other
     * DeviceType reads 0.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType = new int[DeviceType.values().length];
    /**
     * Declared without a value because a blank static final must be assigned exactly once, which
     * the static block does; the same holds for the tables below.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$;
    /**
     * The four Device.Kind tables hold the same contents, SOLID 1 and VIRTUAL 2, but each is its
     * own array, so a write to one leaves the others unchanged.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$;
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$ZwaveCommand$Action;

    static {
        // Case numbers follow the order the entries are written; keying by ordinal() means the
        // slots are recomputed at class initialization, so they stay right if the enum's constants
        // are reordered.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType[DeviceType.WIFI_IPCAM.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType[DeviceType.WIFI_SENSOR_MIV.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType[DeviceType.SMART_SENSOR.ordinal()] = 3;
        // Lists eight DeviceType constants numbered 1 to 8; a DeviceType not among them still
        // reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$ = new int[DeviceType.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.OPU.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.WIFI_IPCAM.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.SENSOR_433.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.WIFI_SENSOR_MIV.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.WIFI_SENSOR_3RD.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.SMART_SENSOR.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$[DeviceType.ZWAVE_DEVICE.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind = new int[Device.Kind.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind[Device.Kind.SOLID.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind[Device.Kind.VIRTUAL.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$ = new int[Device.Kind.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$[Device.Kind.SOLID.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$[Device.Kind.VIRTUAL.ordinal()] = 2;
        // Only IPCAM and SENSOR are numbered here; any other task type reads 0 and matches no
        // case.
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType = new int[SetupTask.TaskType.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.IPCAM.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$SetupTask$TaskType[SetupTask.TaskType.SENSOR.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$ = new int[Device.Kind.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$[Device.Kind.SOLID.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$[Device.Kind.VIRTUAL.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$$ = new int[Device.Kind.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$$[Device.Kind.SOLID.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$Device$Kind$$$[Device.Kind.VIRTUAL.ordinal()] = 2;
        // Same eight DeviceType constants as the table built above, but SENSOR_433 is 4 here
        // against 3 there and WIFI_REPEATER_OPU_ONLY_IPCAM is 3 against 4, so the two tables are
        // not interchangeable.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$ = new int[DeviceType.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.OPU.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.WIFI_IPCAM.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.SENSOR_433.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.WIFI_SENSOR_MIV.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.WIFI_SENSOR_3RD.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.SMART_SENSOR.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceType$$[DeviceType.ZWAVE_DEVICE.ordinal()] = 8;
        // INCLUDE, EXCLUDE and SET_DSK_KEY become 1, 2 and 3; any other action reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$ZwaveCommand$Action = new int[ZwaveCommand.Action.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$ZwaveCommand$Action[ZwaveCommand.Action.INCLUDE.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$ZwaveCommand$Action[ZwaveCommand.Action.EXCLUDE.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$ZwaveCommand$Action[ZwaveCommand.Action.SET_DSK_KEY.ordinal()] = 3;
    }
}
