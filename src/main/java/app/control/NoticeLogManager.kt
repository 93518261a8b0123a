/*
 * Forwards notice log packets to observers and sends requests for notice logs. handle passes a
 * packet on only when its group name parses as NOTICE_LOG. requestNoticeLog builds the
 * GET_NOTICE_LOG request and sends it. getInstance creates one shared instance lazily.
 */
package app.control

import app.listener.CommandHandler
import app.proto.command.CommandType
import app.proto.command.MessageName as KeyEnum
import app.proto.command.ServiceCategory
import app.proto.packet.Packet
import util.log.Logger
import java.util.Observable

class NoticeLogManager : Observable(), CommandHandler {

    companion object {
        private var instance: NoticeLogManager? = null

        fun getInstance(): NoticeLogManager {
            // Created on the first call and reused after that.
            if (instance == null) instance = NoticeLogManager()
            return instance!!
        }
    }

    fun broadcastHeader(header: Packet) {
        setChanged()
        notifyObservers(header)
    }


    override fun handle(packet: Packet) {
        try {
            val group = packet.getGroupName()
            if (group == null || group.isEmpty()) return
            Logger.log("onGroupCmdReceived() %s", group)
            val key = try {
                KeyEnum.parse(group)
            } catch (e: Exception) {
                KeyEnum.UNKNOWN
            }
            when (key) {
                // The packet goes to observers unchanged; nothing is parsed or stored here.
                KeyEnum.NOTICE_LOG -> broadcastHeader(packet)
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun requestNoticeLog(opuId: String, max: Int, timeStamp: String) {
        try {
            var header: Packet = AppSession.createConnection(
                1L,
                ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED
            ) ?: throw java.lang.NullPointerException()
            header.setGroupName("GET_NOTICE_LOG")
            header.addKeyValue("OPU_UID", opuId)
            header.addKeyValue("MAX", max.toString())
            // The request carries the OPU, the maximum count and the timestamp, all as strings.
            header.addKeyValue("STANDARD_TIMESTAMP", timeStamp)
            MessageSender.getInstance().sendMessage(header)
            Logger.log("send GET_NOTICE_LOG opuId:%s/logNax:%d/ts:%s", opuId, max, timeStamp)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }
}
