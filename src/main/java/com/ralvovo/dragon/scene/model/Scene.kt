/*
 * A mutable scene record holding an id, a name and a growable device list, all empty by default.
 */
package com.ralvovo.dragon.scene.model

data class Scene(
    var sceneId: String = "",
    var sceneName: String = "",
    val sceneDeviceList: ArrayList<SceneDevice> = arrayListOf(),
)
