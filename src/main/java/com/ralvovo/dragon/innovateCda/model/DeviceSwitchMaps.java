/*
 * Builds fixed lookup tables that turn enum constants into small case numbers. Each public int
 * array is indexed by a constant's ordinal() and holds a 1-based number for each constant listed
 * during class initialization, and 0 for all others. There are fourteen arrays: one over
 * AppState.Mode, twelve over DeviceModel, and one over DeviceCategory, and each lists its own
 * subset of constants in its own order. All filling happens once, in the static initializer.
 * Callers then read table[constant.ordinal()] and switch on the int, so a number means something
 * only when read against the table it came from.
 */
package com.ralvovo.dragon.innovateCda.model;

/**
 * Ordinal lookup tables used by switch statements over the app state mode,
 * device model and device category enums.
 */
public final class DeviceSwitchMaps {
    /**
     * Mode table, sized to Mode.values().length and created in this field initializer rather than
     * in the static block. Java runs static field initializers and static blocks in textual order,
     * so this array exists before the block below writes its five entries. If the creation were
     * moved below those writes, they would throw NullPointerException. Any Mode slot that is not
     * written stays 0.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode = new int[AppState.Mode.values().length];
    /**
     * First of the twelve DeviceModel tables. In these comments they are numbered in declaration
     * order, which is also the order the static block fills them. It is declared blank final and
     * assigned exactly once inside the static block. It lists 82 constants numbered 1 to 82, more
     * than any other table here. It is the only table that names IPC3202. As for every field here,
     * final fixes the array reference but not its elements, so a write through this public field
     * changes the lookups of every reader.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel;
    /**
     * Second DeviceModel table, with 62 entries. It names IPC1205, CARE24 and SCAMERA, but no OPU
     * constant and not IOT365. Those unlisted models read 0, which matches no case number, so a
     * switch built on this table sends them to its default branch.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$;
    /**
     * Third DeviceModel table, with 57 entries. It lists no OPU or IPC constant, none of CARE24,
     * SCAMERA or IOT365, and neither REMOTE_433 nor PANIC_433. All of these read 0 here, even
     * though the second table gives REMOTE_433 and PANIC_433 the numbers 10 and 11.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$;
    /**
     * Fourth DeviceModel table, with 38 entries. Besides the constants the third table already
     * leaves out, it also omits the P-series names such as PSM08 and PST02 and the names such as
     * YRD220, ZM1701_US and SMARTCODE_900. All of these read 0 here.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$;
    /**
     * Fifth DeviceModel table, with 72 entries. It runs from the five OPU constants through seven
     * IPC constants, including IPC1203, and ends with IOT365 at 72. CARE24 and SCAMERA are not
     * listed, so they read 0.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$;
    /**
     * Sixth DeviceModel table, with 73 entries. Compared with the fifth table it adds CARE24 and
     * SCAMERA and drops IPC1203, which therefore reads 0 here although it reads 7 in the fifth
     * table.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$;
    /**
     * Seventh DeviceModel table. It holds the same 73 constants as the sixth table, checked entry
     * by entry, but numbers them in a different order. For example, IPC2203 is 11 in the sixth
     * table and 7 here, and IPC1205 is 7 there and 14 here. The two arrays therefore cannot stand
     * in for each other, even for a switch that tests the same set of models.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$;
    /**
     * Eighth DeviceModel table, with 78 entries. It is the only table that names COMGO, IPC_PIR,
     * SMOKE_433 and HEAT_SMOKE_433. Besides the first table, it is the only one that names ZWAVE
     * constants. OPU5120, PSP05, PAN05, PAN04, IOT365 and the three ZL...._US constants are not
     * listed, so each of them reads 0 here.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$;
    /**
     * Ninth DeviceModel table, with 19 entries. It lists only the P-series names, ZW056 and the
     * lock-model names from PSM08 through YRD220. All other constants, including every OPU, IPC,
     * 433 and WIFI constant, read 0.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$;
    /**
     * Tenth DeviceModel table. Its 19 entries name the same constants with the same numbers as the
     * ninth table. It is still a separate array object, so a write to one does not change the
     * other.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$;
    /**
     * Eleventh DeviceModel table. It has a single entry, UNDEFINED, which reads 1, and every other
     * constant reads 0. A switch built on it can therefore only tell UNDEFINED apart from all
     * other models.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$;
    /**
     * Twelfth DeviceModel table, with 31 entries. It is the only table that names IPC2205. It
     * opens with CARE24, IOT365 and SCAMERA, and then lists base WIFI names without their CC3200
     * variants.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$;
    /**
     * DeviceCategory table. It is declared blank final, is assigned near the end of the static
     * block, and holds six entries numbered 1 to 6.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory;

    static {
        // Mode numbers follow this listing order, not the enum's ordinal order: WIFI_SETUP is case
        // 1 wherever it sits inside Mode. Because ordinal() is read at class initialization,
        // reordering Mode constants keeps every lookup correct without touching this block.
        // Renaming or removing one of the five constants does not, because the block names them
        // directly.
        $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode[AppState.Mode.WIFI_SETUP.ordinal()] = 1;
        // NORMAL_AS_OPU reads 2 and NORMAL_UNDER_OPU reads 3, so callers reading this table see
        // two distinct values for the two NORMAL_..._OPU modes.
        $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode[AppState.Mode.NORMAL_AS_OPU.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode[AppState.Mode.NORMAL_UNDER_OPU.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode[AppState.Mode.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE.ordinal()] = 4;
        // OPU_SHOW_DEVICE takes 5, the highest Mode number. Any Mode constant not among these five
        // reads 0 and matches none of the numbers 1 to 5.
        $SwitchMap$com$oplk$dragon$innovateCda$model$AppState$Mode[AppState.Mode.OPU_SHOW_DEVICE.ordinal()] = 5;
        // Each DeviceModel table gets its own array sized by values().length. A constant later
        // added to DeviceModel therefore still has an in-range slot, and it reads 0 in every table
        // that does not list it. The values() call is used only for its length.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel = new int[DeviceModel.values().length];
        // Numbers in this table run 1 to 82 in listing order, with no gaps. The value 0 stays free
        // to mean "not listed", because a new Java int array starts with every element at zero.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OPU1120.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OPU2120.ordinal()] = 2;
        // OPU4120 is listed before OPU3120, so here OPU4120 gets 3 and OPU3120 gets 4. The fifth
        // table reverses the pair, giving OPU3120 the 3 and OPU4120 the 4. This is why a case
        // number taken from one table must never be matched against another table's numbers.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OPU4120.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OPU3120.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OPU5120.ordinal()] = 5;
        // The IPC-prefixed entries in this table occupy 6 to 12, in the order IPC1200, IPC2203,
        // IPC1208, IPC2201, IPC2202, IPC1205 and IPC3202. IPC1203 and IPC2205 are not listed, so
        // they read 0 in this table.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC1200.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC2203.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC1208.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC2201.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC2202.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC1205.ordinal()] = 11;
        // IPC3202 appears only in this table. In every other DeviceModel table it reads 0 and
        // falls to the default path.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPC3202.ordinal()] = 12;
        // IOT365, CARE24 and SCAMERA take 13, 14 and 15 here. Later tables move them to the end of
        // their listings instead, as in the sixth table's 71, 72 and 73.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IOT365.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.CARE24.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.SCAMERA.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 18;
        // PSC03 shows how one constant gets a different number in each table. It is 19 here, 1 in
        // the second and third tables, 35 in the fourth, 16 in the fifth, 15 in the sixth, 50 in
        // the seventh, 33 in the eighth and 17 in the twelfth. It is 0 in the ninth, tenth and
        // eleventh tables, which do not list it.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PSC03.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PSC05.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_WATERLEAK.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 23;
        // The 433-suffixed constants run from CONTACT_433 at 24 to PILLBOX_433 at 37. KEYPAD_433
        // at 39 and OUTDOOR_SIREN_433 at 40 follow after WIFI_BRIDGE at 38.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.CONTACT_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PIR_433.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.SIREN_433.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.REMOTE_433.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PANIC_433.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.IPIR_433.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.FALL_433.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WATERLEAK_433.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.GARAGE_TILT_433.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.REPEATER_433.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.SONIC_HEAT_433.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ACTIVITY_433.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.TRACKING_433.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PILLBOX_433.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_BRIDGE.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.KEYPAD_433.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_REPEATER.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SWITCH.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 44;
        // The eight ZWAVE constants fill 75 to 82, at the end of this listing. SMOKE_433,
        // HEAT_SMOKE_433, COMGO, IPC_PIR, IPC1203, IPC2205 and UNDEFINED are not listed anywhere
        // in this table.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PIR.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_CONTACT.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_TRIO.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_REMOTE.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PANIC.ordinal()] = 51;
        // ZWAVE_SIREN at 82 is the largest number stored in any table of this class. Every case
        // number read from these arrays therefore lies between 0 and 82.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SIREN.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZW056.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.SMARTCODE_900.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PSM08.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PSP05.ordinal()] = 59;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PSE02.ordinal()] = 60;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PST02.ordinal()] = 61;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAT02.ordinal()] = 62;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAN15_1.ordinal()] = 63;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAD02.ordinal()] = 64;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAN08.ordinal()] = 65;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAN05.ordinal()] = 66;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PAN04.ordinal()] = 67;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.PL2S.ordinal()] = 68;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.BE469NX_CEN_619.ordinal()] = 69;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZM1701_US.ordinal()] = 70;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZL7201_US.ordinal()] = 71;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZL7433_US.ordinal()] = 72;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZL7101_US.ordinal()] = 73;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.YRD220.ordinal()] = 74;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_CONTACT.ordinal()] = 75;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_PIR.ordinal()] = 76;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_QUAD.ordinal()] = 77;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_TEMP_HUMID.ordinal()] = 78;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_DIMMER.ordinal()] = 79;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_SWITCH.ordinal()] = 80;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_LOCK.ordinal()] = 81;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel[DeviceModel.ZWAVE_SIREN.ordinal()] = 82;
        // Second table, created and filled right after the first. Its numbering starts over at 1,
        // so PSC03 at 1 here has no relation to whatever the first table puts at 1, which is
        // OPU1120.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PSC03.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PSC05.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 5;
        // IPC1205 at 6 is the only IPC-prefixed constant in this table. Every other IPC model
        // reads 0 here.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.IPC1205.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.CONTACT_433.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PIR_433.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.SIREN_433.ordinal()] = 9;
        // REMOTE_433 reads 10 and PANIC_433 reads 11 here. The third and fourth tables leave both
        // out, so the same device gives 0 there.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.REMOTE_433.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PANIC_433.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.IPIR_433.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.FALL_433.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WATERLEAK_433.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.GARAGE_TILT_433.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.REPEATER_433.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.SONIC_HEAT_433.ordinal()] = 17;
        // WIFI_SONIC_HEAT is listed right after SONIC_HEAT_433, at 18 next to 17. The third and
        // fourth tables keep the same adjacent pair, at 12 and 13 and at 10 and 11.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ACTIVITY_433.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.TRACKING_433.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PILLBOX_433.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_BRIDGE.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.KEYPAD_433.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_REPEATER.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SWITCH.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PIR.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_CONTACT.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_TRIO.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_REMOTE.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PANIC.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SIREN.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ZW056.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.SMARTCODE_900.ordinal()] = 43;
        // The lock-model names are not contiguous here: BE469NX_CEN_619 is 44 and YRD220 is 45,
        // but ZL7201_US comes only at 54 and ZM1701_US at 58, with P-series names in between.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.BE469NX_CEN_619.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.YRD220.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PSM08.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PSP05.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PSE02.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PST02.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAT02.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAN15_1.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAN05.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAN04.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ZL7201_US.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAD02.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PAN08.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.PL2S.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ZM1701_US.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ZL7433_US.ordinal()] = 59;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.ZL7101_US.ordinal()] = 60;
        // CARE24 at 61 and SCAMERA at 62 close this table. Every OPU constant and IOT365 read 0 in
        // it.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.CARE24.ordinal()] = 61;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$[DeviceModel.SCAMERA.ordinal()] = 62;
        // Third table, with its numbering again starting at 1. Its first entry is PSC03, as in the
        // second table, but its second entry is WIFI_GARAGE_OPENER instead of PSC05, which moves
        // down to 38.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PSC03.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.CONTACT_433.ordinal()] = 5;
        // SIREN_433 is 6 and PIR_433 is 7 here, while the second table has PIR_433 at 8 and
        // SIREN_433 at 9. The same sensor pair swaps order between these two tables.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.SIREN_433.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PIR_433.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.IPIR_433.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.FALL_433.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WATERLEAK_433.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ACTIVITY_433.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.TRACKING_433.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PILLBOX_433.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.KEYPAD_433.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SWITCH.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PIR.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_CONTACT.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_TRIO.ordinal()] = 29;
        // WIFI_REPEATER at 30 is immediately followed by REPEATER_433 at 31. In the second table
        // the two sit far apart, at 25 and 16.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_REPEATER.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.REPEATER_433.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_REMOTE.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PANIC.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SIREN.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 37;
        // PSC05 at 38 starts the run of P-series names, which continues through PL2S at 50 before
        // the lock names close the table at 57.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PSC05.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PSM08.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PST02.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PSP05.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAT02.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ZW056.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PSE02.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAN15_1.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAD02.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAN08.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAN05.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PAN04.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.PL2S.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.SMARTCODE_900.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.YRD220.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ZM1701_US.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ZL7201_US.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ZL7433_US.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$[DeviceModel.ZL7101_US.ordinal()] = 57;
        // Fourth table, with 38 entries. WIFI_PILL_DISPENSER is its first entry, so the pill
        // dispenser reads 1 here, while it reads 5 in the second table and 4 in the third.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.CONTACT_433.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.PIR_433.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.SIREN_433.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.IPIR_433.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.FALL_433.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WATERLEAK_433.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.REPEATER_433.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 10;
        // As in the second and third tables, WIFI_SONIC_HEAT follows SONIC_HEAT_433 directly, here
        // at 10 and 11.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.ACTIVITY_433.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.TRACKING_433.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.PILLBOX_433.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.KEYPAD_433.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_REPEATER.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PIR.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_TRIO.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PANIC.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SIREN.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 34;
        // PSC03, PSC05 and the two garage-opener constants take the last four numbers, 35 to 38.
        // In the second and third tables these four sit near the start.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.PSC03.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.PSC05.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 38;
        // Fifth table, with 72 entries. It begins with the five OPU constants in numeric-name
        // order, 1 to 5, so OPU3120 reads 3 and OPU4120 reads 4 here.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OPU1120.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OPU2120.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OPU3120.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OPU4120.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OPU5120.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC1200.ordinal()] = 6;
        // IPC1203 reads 7 in this table. The first, second, third, fourth, sixth and seventh
        // tables do not list it, so it reads 0 in them.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC1203.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC1205.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC1208.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC2201.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC2202.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPC2203.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 15;
        // PSC03 and PSC05 read 16 and 17, directly after the three WIFI_GARAGE_OPENER /
        // WIFI_PILL_DISPENSER entries at 13 to 15.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PSC03.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PSC05.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.CONTACT_433.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PIR_433.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.SIREN_433.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.REMOTE_433.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PANIC_433.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IPIR_433.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.FALL_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WATERLEAK_433.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.REPEATER_433.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ACTIVITY_433.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.TRACKING_433.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PILLBOX_433.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.KEYPAD_433.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_REPEATER.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PIR.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_TRIO.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PANIC.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SIREN.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ZW056.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PSM08.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PSP05.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PSE02.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PST02.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAT02.ordinal()] = 59;
        // The P-series order here is PAN15_1 60, PAD02 61, PAN08 62, PAN05 63, PAN04 64. The sixth
        // table moves PAN08 to 58 and PAD02 to 68, so both read differently there.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAN15_1.ordinal()] = 60;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAD02.ordinal()] = 61;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAN08.ordinal()] = 62;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAN05.ordinal()] = 63;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PAN04.ordinal()] = 64;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.PL2S.ordinal()] = 65;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 66;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ZM1701_US.ordinal()] = 67;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ZL7201_US.ordinal()] = 68;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ZL7433_US.ordinal()] = 69;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.ZL7101_US.ordinal()] = 70;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.YRD220.ordinal()] = 71;
        // IOT365 at 72 ends this table. CARE24 and SCAMERA stay 0 here, although both appear in
        // the sixth and seventh tables.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$[DeviceModel.IOT365.ordinal()] = 72;
        // Sixth table, with 73 entries. Its first six entries match the fifth table, OPU1120
        // through IPC1200 at 1 to 6. After that the numbers diverge because IPC1203 is skipped.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OPU1120.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OPU2120.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OPU3120.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OPU4120.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OPU5120.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC1200.ordinal()] = 6;
        // IPC1205 reads 7 here but 8 in the fifth table. This one-step shift follows from IPC1203
        // being absent here.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC1205.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC1208.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC2201.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC2202.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPC2203.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PSC03.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PSC05.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.CONTACT_433.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PIR_433.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.SIREN_433.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.REMOTE_433.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PANIC_433.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IPIR_433.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.FALL_433.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WATERLEAK_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.REPEATER_433.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ACTIVITY_433.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.TRACKING_433.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PILLBOX_433.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.KEYPAD_433.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_REPEATER.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PIR.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_TRIO.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PANIC.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SIREN.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ZW056.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PSM08.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PSP05.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PSE02.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PST02.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAT02.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAN08.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAN15_1.ordinal()] = 59;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAN05.ordinal()] = 60;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAN04.ordinal()] = 61;
        // ZL7201_US at 62 and SMARTCODE_900 at 63 sit before PL2S, while ZL7433_US and ZL7101_US
        // come only at 69 and 70. The lock names are not consecutive in this table.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ZL7201_US.ordinal()] = 62;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 63;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PL2S.ordinal()] = 64;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 65;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.YRD220.ordinal()] = 66;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ZM1701_US.ordinal()] = 67;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.PAD02.ordinal()] = 68;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ZL7433_US.ordinal()] = 69;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.ZL7101_US.ordinal()] = 70;
        // IOT365, CARE24 and SCAMERA take 71, 72 and 73 in that order. The seventh table swaps the
        // first two, giving CARE24 71 and IOT365 72.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.IOT365.ordinal()] = 71;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.CARE24.ordinal()] = 72;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$[DeviceModel.SCAMERA.ordinal()] = 73;
        // Seventh table, with 73 entries. Its first six entries again start with the five OPU
        // constants and IPC1200. From 7 onward the order differs from the sixth table, starting
        // with IPC2203.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OPU1120.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OPU2120.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OPU3120.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OPU4120.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OPU5120.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC1200.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC2203.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC1208.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC2201.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC2202.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 13;
        // IPC1205 is listed after the garage and pill-dispenser entries, at 14 rather than among
        // the other IPC constants at 7 to 10.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPC1205.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.CONTACT_433.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PIR_433.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.SIREN_433.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.REMOTE_433.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PANIC_433.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IPIR_433.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.FALL_433.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WATERLEAK_433.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.REPEATER_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ACTIVITY_433.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.TRACKING_433.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PILLBOX_433.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.KEYPAD_433.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_REPEATER.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 34;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PIR.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_TRIO.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PANIC.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 47;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SIREN.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 49;
        // PSC03 and PSC05 read 50 and 51, followed by the P-series names from PSM08 at 52 to PL2S
        // at 62, with ZW056 after them at 63.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PSC03.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PSC05.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PSM08.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PSP05.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PSE02.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PST02.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAT02.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAN15_1.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAD02.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAN08.ordinal()] = 59;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAN05.ordinal()] = 60;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PAN04.ordinal()] = 61;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.PL2S.ordinal()] = 62;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ZW056.ordinal()] = 63;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 64;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 65;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ZM1701_US.ordinal()] = 66;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ZL7201_US.ordinal()] = 67;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ZL7433_US.ordinal()] = 68;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.ZL7101_US.ordinal()] = 69;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.YRD220.ordinal()] = 70;
        // CARE24 71, IOT365 72 and SCAMERA 73 close the table. With the sixth table's 72, 71 and
        // 73, this gives worked proof that the same set of constants can carry different numbers
        // in different tables.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.CARE24.ordinal()] = 71;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.IOT365.ordinal()] = 72;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$[DeviceModel.SCAMERA.ordinal()] = 73;
        // Eighth table, with 78 entries. Its listing places constants whose names share a word
        // next to each other, for example CONTACT_433, WIFI_CONTACT, WIFI_CONTACT_CC3200, PSM08
        // and ZWAVE_CONTACT at 13 to 17.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.OPU1120.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.OPU2120.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.OPU3120.ordinal()] = 3;
        // OPU4120 at 4 is the last OPU constant listed here, and IPC1200 follows at 5. OPU5120
        // appears nowhere in this table and reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.OPU4120.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC1200.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC1203.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC1205.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC1208.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC2201.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC2202.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC2203.ordinal()] = 11;
        // SCAMERA reads 12 here, directly after the IPC run at 5 to 11. The sixth and seventh
        // tables place it last, at 73.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.SCAMERA.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.CONTACT_433.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_CONTACT_CC3200.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PSM08.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_CONTACT.ordinal()] = 17;
        // REMOTE_433 and WIFI_REMOTE are 18 and 19. The four PANIC names, PANIC_433 and the three
        // WIFI_PANIC variants, follow at 20 to 23.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.REMOTE_433.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PANIC_433.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PANIC.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PANIC_CC3200.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PANIC_NBIOT.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.GARAGE_TILT_433.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_GARAGE_OPENER.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.REPEATER_433.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_REPEATER.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_QUAD.ordinal()] = 30;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_DIMMER.ordinal()] = 31;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PAD02.ordinal()] = 32;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PSC03.ordinal()] = 33;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PSC05.ordinal()] = 34;
        // COMGO at 35 is listed only in this table. Every other DeviceModel table returns 0 for
        // it.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.COMGO.ordinal()] = 35;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.CARE24.ordinal()] = 36;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.FALL_433.ordinal()] = 37;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.SONIC_HEAT_433.ordinal()] = 38;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 39;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WATERLEAK_433.ordinal()] = 40;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_WATERLEAK.ordinal()] = 41;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_WATERLEAK_ESP.ordinal()] = 42;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPIR_433.ordinal()] = 43;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PIR_433.ordinal()] = 44;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PIR.ordinal()] = 45;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PIR_CC3200.ordinal()] = 46;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_PIR.ordinal()] = 47;
        // IPC_PIR at 48 closes the run of PIR-named constants from IPIR_433 at 43. IPC_PIR is
        // listed only in this table.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.IPC_PIR.ordinal()] = 48;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.SIREN_433.ordinal()] = 49;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_SIREN.ordinal()] = 50;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SIREN.ordinal()] = 51;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SIREN_CC3200.ordinal()] = 52;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PSE02.ordinal()] = 53;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.OUTDOOR_SIREN_433.ordinal()] = 54;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ACTIVITY_433.ordinal()] = 55;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.TRACKING_433.ordinal()] = 56;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PILLBOX_433.ordinal()] = 57;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 58;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_TRIO.ordinal()] = 59;
        // PST02 at 60 is followed by ZWAVE_SWITCH at 61 and the three WIFI_SWITCH names at 62 to
        // 64.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PST02.ordinal()] = 60;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_SWITCH.ordinal()] = 61;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 62;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 63;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 64;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PAN15_1.ordinal()] = 65;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PL2S.ordinal()] = 66;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 67;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 68;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZM1701_US.ordinal()] = 69;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.YRD220.ordinal()] = 70;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_LOCK.ordinal()] = 71;
        // SMOKE_433 at 72 and HEAT_SMOKE_433 at 73 are named only in this table, so they read 0 in
        // the other eleven DeviceModel tables.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.SMOKE_433.ordinal()] = 72;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.HEAT_SMOKE_433.ordinal()] = 73;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZWAVE_TEMP_HUMID.ordinal()] = 74;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PAT02.ordinal()] = 75;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.PAN08.ordinal()] = 76;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.ZW056.ordinal()] = 77;
        // KEYPAD_433 at 78 is the last entry here. In the first table the same constant is 39.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$[DeviceModel.KEYPAD_433.ordinal()] = 78;
        // Ninth table, with 19 entries. It starts at PSM08 as 1 and ends at YRD220 as 19. Any
        // constant outside this list, including PSC03, reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PSM08.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PSP05.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PSE02.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PST02.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAT02.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAN15_1.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAD02.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAN08.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAN05.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PAN04.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.PL2S.ordinal()] = 11;
        // ZW056 reads 12 here, between PL2S at 11 and SMARTCODE_900 at 13.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.ZW056.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.ZM1701_US.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.ZL7201_US.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.ZL7433_US.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.ZL7101_US.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$[DeviceModel.YRD220.ordinal()] = 19;
        // Tenth table. It is filled with the same 19 constants in the same order as the ninth
        // table, so every constant reads the same number in both, for example PAT02 is 5 in each.
        // It is still a separate array, so changing the entries of one needs the same change in
        // the other to keep them equal.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PSM08.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PSP05.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PSE02.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PST02.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAT02.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAN15_1.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAD02.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAN08.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAN05.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PAN04.ordinal()] = 10;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.PL2S.ordinal()] = 11;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.ZW056.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.SMARTCODE_900.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.BE469NX_CEN_619.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.ZM1701_US.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.ZL7201_US.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.ZL7433_US.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.ZL7101_US.ordinal()] = 18;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$[DeviceModel.YRD220.ordinal()] = 19;
        // Eleventh table. Only UNDEFINED is written, as 1. With every other slot left at 0, the
        // array separates UNDEFINED from all other DeviceModel constants and from nothing else.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$[DeviceModel.UNDEFINED.ordinal()] = 1;
        // Twelfth table, with 31 entries. It begins with CARE24 1, IOT365 2 and SCAMERA 3,
        // followed by the eight IPC constants at 4 to 11.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$ = new int[DeviceModel.values().length];
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.CARE24.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IOT365.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.SCAMERA.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC1200.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC1203.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC1205.ordinal()] = 6;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC1208.ordinal()] = 7;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC2201.ordinal()] = 8;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC2202.ordinal()] = 9;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC2203.ordinal()] = 10;
        // IPC2205 at 11 is listed only in this table and reads 0 in the other eleven.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.IPC2205.ordinal()] = 11;
        // The five OPU constants follow at 12 to 16 in numeric-name order, then PSC03 and PSC05 at
        // 17 and 18.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.OPU1120.ordinal()] = 12;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.OPU2120.ordinal()] = 13;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.OPU3120.ordinal()] = 14;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.OPU4120.ordinal()] = 15;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.OPU5120.ordinal()] = 16;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.PSC03.ordinal()] = 17;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.PSC05.ordinal()] = 18;
        // From 19 onward the listing uses base WIFI names only. WIFI_CONTACT_CC3200,
        // WIFI_PIR_CC3200, WIFI_PANIC_CC3200, WIFI_PANIC_NBIOT and WIFI_SIREN_CC3200 are not
        // written, so each reads 0 here. No 433-suffixed constant is listed either.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_CONTACT.ordinal()] = 19;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_PANIC.ordinal()] = 20;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_PILL_DISPENSER.ordinal()] = 21;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_PIR.ordinal()] = 22;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_SIREN.ordinal()] = 23;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_BRIDGE.ordinal()] = 24;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_REMOTE.ordinal()] = 25;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_SONIC_HEAT.ordinal()] = 26;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_SWITCH.ordinal()] = 27;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_SWITCH_2201_ESP.ordinal()] = 28;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_SWITCH_2202_ESP.ordinal()] = 29;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_TRIO.ordinal()] = 30;
        // WIFI_GARAGE_OPENER_ESP at 31 ends the table. WIFI_GARAGE_OPENER, WIFI_WATERLEAK and
        // WIFI_REPEATER are not listed and read 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceModel$$$$$$$$$$$[DeviceModel.WIFI_GARAGE_OPENER_ESP.ordinal()] = 31;
        // The DeviceCategory table is sized by DeviceCategory.values().length, like the
        // DeviceModel tables, so a category added to that enum reads 0 here until it is listed.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory = new int[DeviceCategory.values().length];
        // The six categories are numbered 1 to 6 in listing order, with OPU at 1. Any
        // DeviceCategory constant beyond these six reads 0.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.OPU.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.WIFI_REPEATER_OPU_ONLY_IPCAM.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.WIFI_IPCAM.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.WIFI_SENSOR_MIV.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.WIFI_SENSOR_3RD.ordinal()] = 5;
        // SMART_SENSOR at 6 is the last write in the block. Class initialization completes only
        // after every line above has run, so no table is visible half-filled to code that reads it
        // after initialization has finished.
        $SwitchMap$com$oplk$dragon$innovateCda$model$DeviceCategory[DeviceCategory.SMART_SENSOR.ordinal()] = 6;
    }
}
