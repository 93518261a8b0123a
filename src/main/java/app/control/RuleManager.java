/*
 * Sends rule requests (list, save, delete) as CONTROL/PUSH_TO_ONE packets and passes rule-related
 * replies to Observable observers. One lazily created instance does both jobs. handle() parses the
 * group name into a MessageName and forwards only the six rule groups; other groups are dropped,
 * including names that fail to parse. Each send method builds its packet through AppSession and
 * hands it to MessageSender. The save and delete methods return early on null or unusable input,
 * and all three print failures instead of throwing.
 */
package app.control;

import android.text.TextUtils;

import com.ralvovo.dragon.rules.model.RuleItem;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.MessageName;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.Observable;

public class RuleManager extends Observable implements CommandHandler {
    private static RuleManager instance = null;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }


    @Override
    public void handle(Packet message) {
        try {
            String groupName = message.getGroupName();
            if (groupName == null || groupName.length() == 0) {
                return;
            }
            Logger.log(" onGroupCommandReceived()  group:" + groupName);
            MessageName messageName;
            // A group name that MessageName cannot parse becomes UNKNOWN, so it reaches the
            // default branch and is dropped instead of failing the whole handler.
            try {
                messageName = MessageName.parse(groupName);
            } catch (Exception e) {
                messageName = MessageName.UNKNOWN;
            }
            switch (messageName) {
                // Both request names and reply names are forwarded, so observers have to check the
                // group name themselves.
                case SAVE_RULE:
                case SAVE_RULE_ACK:
                case GET_RULES:
                case RULES:
                case DELETE_RULE:
                case DELETE_RULE_ACK:
                    notifyRuleCommand(message);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void notifyRuleCommand(Packet message) {
        // Observable skips notification unless setChanged is called first.
        setChanged();
        notifyObservers(message);
    }

    //====================================================================
    //               RULE ENGINE
    //====================================================================

    public void requestRules() {
        try {
            Packet packet = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE);
            if( packet == null ) {
                throw new NullPointerException();
            }
            packet.setGroupName("GET_RULES");
            MessageSender.getInstance().sendMessage(packet);
            Logger.log("send GET_RULES --->");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the rule into key/value pairs. Enabled is sent as "1" or "0", trigger and action as
     * enum names, device types through getValue(), and START_AFTER as text. If the trigger, action
     * or a device type is null, the resulting exception is caught below and nothing is sent.
     */
    public void saveRule(RuleItem item) {
        if (item == null) {
            Logger.log("send SAVE_RULE but data is null, skipped.");
            return;
        }
        try {
            Packet packet = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE);
            if( packet == null ) {
                throw new NullPointerException();
            }
            packet.setGroupName("SAVE_RULE");
            packet.addKeyValue("RULE_ID", item.getRuleId());
            packet.addKeyValue("STATUS", item.isEnabled() ? "1" : "0");
            packet.addKeyValue("TRIGGER", item.getTrigger().name());
            packet.addKeyValue("TRIGGER_DEVICE_TYPE", item.getTriggerDeviceType().getValue());
            packet.addKeyValue("TRIGGER_DEVICE_UID", item.getTriggerDeviceId());
            packet.addKeyValue("TRIGGER_OPTIONS", item.getTriggerOptions());
            packet.addKeyValue("ACTION", item.getAction().name());
            packet.addKeyValue("START_AFTER", String.valueOf(item.getStartAfter()));
            packet.addKeyValue("ACTION_DEVICE_TYPE", item.getActionDeviceType().getValue());
            packet.addKeyValue("ACTION_DEVICE_UID", item.getActionDeviceId());

            // optional
            String channelIndex = item.getActionIndex();
            // INDEX is left out when the action index is empty or "0". For example, index "2" adds
            // INDEX=2, while "0" adds no key.
            if (!TextUtils.isEmpty(channelIndex) && !"0".equals(channelIndex)) {
                packet.addKeyValue("INDEX", String.valueOf(channelIndex));
            }

            MessageSender.getInstance().sendMessage(packet);
            Logger.log("send SAVE_RULE ---> %s", packet.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void deleteRule(String ruleId) {
        // Null, empty and "0" rule IDs return before any packet is created, so no DELETE_RULE is
        // sent for them.
        if (ruleId == null || ruleId.isEmpty() || "0".equals(ruleId)) {
            return;
        }
        try {
            Packet packet = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE);
            if( packet == null ) {
                throw new NullPointerException();
            }
            packet.setGroupName("DELETE_RULE");
            packet.addKeyValue("RULE_ID", ruleId);
            MessageSender.getInstance().sendMessage(packet);
            Logger.log("send DELETE_RULE ---> %s", packet.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

}
