/*
 * Sends scene requests to SceneManager and matches its asynchronous replies back to the callers.
 * Each request method stores a callback and the scene id, then sends the request. update receives
 * observed Packets and dispatches them on group name. Each ack handler reads the SCENE_ID and
 * STATUS pairs, delivers a mapped result when the id matches, and then clears its slot, so a
 * callback fires once. There is one slot per request kind, so a second request of the same kind
 * before its ack replaces the earlier callback.
 */
package com.ralvovo.dragon.scene.gateway

import app.control.SceneManager
import app.proto.packet.Packet
import com.ralvovo.dragon.scene.model.Scene
import java.util.Observable
import java.util.Observer
import util.log.Logger

class SceneRequestHandler : SceneGateway, Observer {
    private var sceneListCallback: SceneGateway.ResultCallback<ArrayList<Scene>>? = null
    private var triggerCallback: SceneGateway.ResultCallback<String>? = null
    /**
     * Set when a save is for a scene with an empty id, which lets handleSaveAck accept the ack
     * whatever its SCENE_ID is.
     */
    private var isNewScene: Boolean = false
    private var saveCallback: SceneGateway.ResultCallback<String>? = null
    /**
     * Id of the scene most recently requested, shown in logs.
     */
    private var currentSceneId: String
    private var triggerSceneId: String = ""
    private var saveSceneId: String = ""
    private var removeSceneId: String = ""
    private var removeCallback: SceneGateway.ResultCallback<String>? = null

    init {
        // Registers on construction, so replies are received as soon as the handler exists, until
        // unregister is called.
        SceneManager.addObserver(this)
        currentSceneId = ""
    }

    /**
     * Notifications that are not Packets, and unknown group names, are ignored.
     */
    override fun update(observable: Observable?, data: Any?) {
        if (data is Packet) {
            when (data.groupName) {
                "SCENES" -> deliverSceneList()
                "TRIGGER_SCENE_ACK" -> handleTriggerAck(data)
                "SAVE_SCENE_ACK" -> handleSaveAck(data)
                "REMOVE_SCENE_ACK" -> handleRemoveAck(data)
            }
        }
    }

    /**
     * The list is read from SceneManager's own field, not from the packet. Clearing the callback
     * means a later SCENES packet with no pending fetch delivers nothing.
     */
    private fun deliverSceneList() {
        sceneListCallback?.onResult(SceneManager.scenes)
        sceneListCallback = null
    }

    private fun handleTriggerAck(header: Packet) {
        var sceneId = ""
        var status = ""
        // If a key repeats, the last value wins, and a missing key leaves its variable empty.
        for (pair in header.keyValues.pairs) {
            Logger.log("responseTrigger: currentSceneId = $currentSceneId, KEY = ${pair.key}, VALUE = ${pair.value}")
            when (pair.key) {
                "SCENE_ID" -> sceneId = pair.value
                "STATUS" -> status = pair.value
            }
        }
        // An ack for any other scene leaves the pending trigger in place.
        if (sceneId == triggerSceneId) {
            triggerCallback?.onResult(toResultStatus(status))
            triggerCallback = null
            triggerSceneId = ""
        }
    }

    private fun handleSaveAck(header: Packet) {
        var sceneId = ""
        var status = ""
        for (pair in header.keyValues.pairs) {
            Logger.log("responseSave: currentSceneId = $currentSceneId, KEY = ${pair.key}, VALUE = ${pair.value}")
            when (pair.key) {
                "SCENE_ID" -> sceneId = pair.value
                "STATUS" -> status = pair.value
            }
        }
        // A new scene has no id yet, so any save ack completes the pending save.
        if (sceneId == saveSceneId || isNewScene) {
            saveCallback?.onResult(toResultStatus(status))
            saveCallback = null
            saveSceneId = ""
            isNewScene = false
        }
    }

    private fun handleRemoveAck(header: Packet) {
        var sceneId = ""
        var status = ""
        for (pair in header.keyValues.pairs) {
            Logger.log(": currentSceneId = $currentSceneId, responseRemove KEY = ${pair.key}, VALUE = ${pair.value}")
            when (pair.key) {
                "SCENE_ID" -> sceneId = pair.value
                "STATUS" -> status = pair.value
            }
        }
        // A mismatched id keeps the pending remove callback waiting for its own ack.
        if (sceneId == removeSceneId) {
            removeCallback?.onResult(toResultStatus(status))
            removeCallback = null
            removeSceneId = ""
        }

    }

    /**
     * Only status "200" maps to SUCCESS. Anything else, including an empty status from a missing
     * STATUS pair, maps to FAIL.
     */
    private fun toResultStatus(status: String): String {
        return if (status == "200") {
            "SUCCESS"
        } else {
            "FAIL"
        }
    }

    fun fetchSceneList(response: SceneGateway.ResultCallback<ArrayList<Scene>>) {
        // The callback is stored before the request is sent, so a fast reply still finds it.
        sceneListCallback = response
        SceneManager.requestScenes()
    }

    fun triggerScene(sceneId: String, response: SceneGateway.ResultCallback<String>) {
        currentSceneId = sceneId
        triggerSceneId = sceneId
        triggerCallback = response
        SceneManager.triggerScene(sceneId)
    }

    fun saveScene(scene: Scene, response: SceneGateway.ResultCallback<String>) {
        // An empty id marks a new scene. For example, sceneId "" sets isNewScene to true and
        // saveSceneId to "".
        isNewScene = scene.sceneId.isEmpty()
        currentSceneId = scene.sceneId
        saveSceneId = scene.sceneId
        saveCallback = response
        SceneManager.saveScene(scene)
    }

    fun removeScene(sceneId: String, response: SceneGateway.ResultCallback<String>) {
        currentSceneId = sceneId
        removeSceneId = sceneId
        // The remove ack is answered through its own callback slot (see handleRemoveAck).
        removeCallback = response
        SceneManager.removeScene(sceneId)
    }

    fun unregister() {
        // After this, update is no longer called, so any stored callbacks are never invoked.
        SceneManager.deleteObserver(this)
    }
}
