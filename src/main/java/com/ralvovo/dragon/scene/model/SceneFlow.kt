/*
 * Defines the contract for loading, selecting, creating, removing and running scenes, and
 * SceneFlowStep names the screen steps from list to finish.
 */
package com.ralvovo.dragon.scene.model

interface SceneFlow {
    fun loadScenes()
    fun refresh()
    fun selectScene(scene: Scene?)
    fun createScene(sceneId: String, sceneName: String, list: List<SceneDeviceViewData>)
    fun removeScene(sceneId: String)
    fun actionScene(sceneId: String)
    fun cancelEdit()

    enum class SceneFlowStep {
        LIST,
        DETAIL,
        DETAIL_NEW,
        FINISH,
    }
}
