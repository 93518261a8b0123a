/*
 * Gives each RecordingMode constant a distinct int from 1 to 4, indexed by its ordinal, for use as
 * a switch case label. The array has one slot per enum constant, so any constant not assigned in
 * the static block reads as 0.
 */
package com.ralvovo.dragon.device;

public final class RecordingModeSwitchMap {
    public static final int[] $SwitchMap$com$oplk$dragon$device$OGContinuousRecordingModifyActivity$RecordingMode = new int[OGContinuousRecordingModifyActivity.RecordingMode.values().length];

    static {
        $SwitchMap$com$oplk$dragon$device$OGContinuousRecordingModifyActivity$RecordingMode[OGContinuousRecordingModifyActivity.RecordingMode.CLOUD_RECORDING.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$device$OGContinuousRecordingModifyActivity$RecordingMode[OGContinuousRecordingModifyActivity.RecordingMode.INTELLIGENT.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$device$OGContinuousRecordingModifyActivity$RecordingMode[OGContinuousRecordingModifyActivity.RecordingMode.CONSTANT.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$device$OGContinuousRecordingModifyActivity$RecordingMode[OGContinuousRecordingModifyActivity.RecordingMode.DISABLED.ordinal()] = 4;
    }
}
