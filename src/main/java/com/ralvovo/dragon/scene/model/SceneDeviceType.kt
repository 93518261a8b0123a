/*
 * Lists the device kinds used for sceneGroupType, and parcels store the constant name, so renaming
 * a constant breaks unparcelling.
 */
package com.ralvovo.dragon.scene.model

/**
 * 產品項目
 * SWITCH_SINGLE: 單鍵開關
 * SWITCH_DUAL: 雙鍵開關
 */
enum class SceneDeviceType {
    OPU_SHUTTLE,
    CAMERA,
    SWITCH_SINGLE,
    SWITCH_DUAL,
    GARAGE_DOOR,
    GARAGE_DOOR_FAMILY,
    DOOR_LOCK,
    ROLLER,
    HUE_LAMP,
    UNKNOWN,
}
