/*
 * Keeps the list of scenes read from device packets and sends scene requests. handle parses a
 * SCENES packet into scenes, replacing the whole list, and passes every packet whose group name is
 * known on to observers. saveScene, removeScene, requestScenes and triggerScene each build a
 * management packet with a group name and key-value pairs and hand it to MessageSender. saveScene
 * writes device pairs in the same order that parseScenes reads them, with ACTION last for each
 * device.
 */
package app.control

import app.listener.CommandHandler
import app.proto.command.CommandType
import app.proto.command.MessageName as KeyEnum
import app.proto.command.ServiceCategory
import app.proto.packet.Packet
import com.ralvovo.dragon.rules.model.RuleItem
import com.ralvovo.dragon.scene.model.Scene
import com.ralvovo.dragon.scene.model.SceneDevice
import util.log.Logger
import java.util.Observable

object SceneManager : Observable(), CommandHandler {

    /**
     * Shared mutable list, refilled in place by each SCENES packet, so callers that hold it see
     * the change.
     */
    val scenes: ArrayList<Scene> = ArrayList()

    /**
     * Parse scenes from received packet
     * @param packet Packet
     */
    private fun parseScenes(packet: Packet) {
        scenes.clear() // always clear scenes, then fill them from the received packet

        val keyValues = packet.keyValueCollection.pairs

        var tmpscene: Scene = Scene()
        var tmpSceneItem = SceneDevice()

        // The pairs form a flat stream: SCENE_ID starts a scene and NAME names it. DEVICE_TYPE,
        // DEVICE_UID and INDEX fill a device, and ACTION closes it. For SCENE_ID=1, NAME=a, four
        // device pairs, SCENE_ID=2, NAME=b, four device pairs, the second SCENE_ID adds scene 1
        // and the final ACTION adds scene 2.
        for ((index,keyValue) in keyValues.withIndex()) {

            Logger.log("responseScenes KEY = ${keyValue.key}, VALUE = ${keyValue.value}")

            when( keyValue.key ) {
                "ACTION" -> {
                    tmpSceneItem.action = RuleItem.ActionType.fromName(keyValue.value)
                    tmpscene.sceneDeviceList.add(tmpSceneItem)

                    // The last scene is added only here, so a packet whose final pair is not
                    // ACTION leaves its last scene out.
                    if (index == keyValues.lastIndex)
                        scenes.add(tmpscene)
                    else
                        tmpSceneItem = SceneDevice()
                }

                "DEVICE_TYPE" -> {
                    tmpSceneItem.deviceType = RuleItem.DeviceType.fromValue(keyValue.value)
                }

                "DEVICE_UID" -> {
                    tmpSceneItem.deviceUid = keyValue.value
                }

                "INDEX" -> {
                    tmpSceneItem.index = keyValue.value
                }

                "NAME" -> {
                    tmpscene.sceneName = keyValue.value
                }

                "SCENE_ID" -> {
                    // The scene built so far is added only once it has an id, so the first
                    // SCENE_ID starts a scene without adding an empty one.
                    if(tmpscene.sceneId.isNotEmpty()){
                        scenes.add(tmpscene)
                        tmpscene = Scene()
                    }

                    tmpscene.sceneId = keyValue.value
                }

            }
        }

    }

    /**
     * Broadcast the packet
     * @param header Packet
     */
    private fun broadcastHeader(header: Packet) {
        setChanged()
        notifyObservers(header)
    }

    override fun handle(header: Packet) {
        try {

            val group = header.getGroupName()
            if (group == null || group.isEmpty()) return
            Logger.log(" onGroupCommandReceived() " + " group: " + group)

            val key = try {
                KeyEnum.parse(group)
            } catch (e: Exception) {
                KeyEnum.UNKNOWN
            }

            when (key) {
                KeyEnum.SCENES -> parseScenes(header)
                else -> {}
            }

            // Any recognized group, not only SCENES, is passed to observers.
            if (key != KeyEnum.UNKNOWN) {
                SceneManager.broadcastHeader(header)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun saveScene(scene: Scene) {
        // Exceptions from building or sending are only printed, so callers get no sign of failure.
        try {
            val header: Packet = AppSession.createConnection(
                1L,
                ServiceCategory.MANAGEMENT, CommandType.ACTIVATION
            )
            header.setGroupName("SAVE_SCENE")
            header.addKeyValue("SCENE_ID", scene.sceneId)
            header.addKeyValue("NAME", scene.sceneName)

            // Each device is written as four pairs ending with ACTION, the pair that parseScenes
            // uses to close a device.
            scene.sceneDeviceList.forEach {
                header.addKeyValue("DEVICE_TYPE", it.deviceType.value)
                header.addKeyValue("DEVICE_UID", it.deviceUid)
                header.addKeyValue("INDEX", it.index)
                header.addKeyValue("ACTION", it.action.name)
            }

            MessageSender.getInstance().sendMessage(header)

            Logger.log("send SAVE_SCENE ---> " + header.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun removeScene(sceneId: String) {
        // An empty id returns without sending anything.
        if (sceneId.isEmpty()) return
        try {
            val header: Packet = AppSession.createConnection(
                1L,
                ServiceCategory.MANAGEMENT, CommandType.ACTIVATION
            )
            header.setGroupName("REMOVE_SCENE")
            header.addKeyValue("SCENE_ID", sceneId)

            MessageSender.getInstance().sendMessage(header)

            Logger.log("send REMOVE_SCENE ---> %s", header.toString())

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun requestScenes() {
        try {
            val header: Packet = AppSession.createConnection(
                1L,
                ServiceCategory.MANAGEMENT, CommandType.ACTIVATION
            )
            header.setGroupName("GET_SCENE")

            MessageSender.getInstance().sendMessage(header)

            Logger.log("send GET_SCENE --->")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun triggerScene(sceneId: String) {
        try {
            val header: Packet = AppSession.createConnection(
                1L,
                ServiceCategory.MANAGEMENT, CommandType.ACTIVATION
            )
            header.setGroupName("TRIGGER_SCENE")
            // Only the scene id is sent, and no local scene state changes here.
            header.addKeyValue("SCENE_ID", sceneId)
            MessageSender.getInstance().sendMessage(header)

            Logger.log("send TRIGGER_SCENE ---> " + header.toString())

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
