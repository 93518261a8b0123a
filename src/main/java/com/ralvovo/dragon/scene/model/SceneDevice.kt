/*
 * Holds one device entry in a scene, and by default it is a sensor with index "1" and the open
 * action.
 */
package com.ralvovo.dragon.scene.model

import com.ralvovo.dragon.rules.model.RuleItem

data class SceneDevice(
    var deviceType: RuleItem.DeviceType = RuleItem.DeviceType.SENSOR,
    var deviceUid: String = "",
    var index: String = "1",
    var action: RuleItem.ActionType = RuleItem.ActionType.OPEN,
)
