/*
 * Tells header rows from data rows, and SceneDeviceViewData uses DATA by default.
 */
package com.ralvovo.dragon.scene.model

enum class SceneItemViewType {
    HEADER,
    DATA,
}
