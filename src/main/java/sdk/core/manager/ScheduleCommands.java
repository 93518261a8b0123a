package sdk.core.manager;

import android.util.Log;

import com.ralvovo.model.ScheduleElement;

import app.control.AppSession;
import app.control.MessageSender;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import java.util.List;

/**
 * Arm-schedule commands of one OPU. The OPU answers both with OPU_SCHEDULES (STATUS,
 * REPEAT_PATTERN, then a TIME and MODE pair per schedule), which EventManager passes on.
 */
public class ScheduleCommands {
    private static final String TAG = "ScheduleCommands";
    private static ScheduleCommands instance;

    public static synchronized ScheduleCommands getInstance() {
        if (instance == null) {
            instance = new ScheduleCommands();
        }
        return instance;
    }

    public void requestArmSchedule(String opuUid) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_OPU_SCHEDULES");
            packet.addKeyValue("OPU_UID", opuUid);
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the whole schedule: status ("1" on, "0" off), the seven-day repeat pattern and one
     * TIME (HHmm) and MODE pair per schedule, in list order, as OPU_SCHEDULES carries them.
     */
    public void setArmSchedule(String opuUid, String repeatPattern, String status, List<ScheduleElement> schedules) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("OPU_SCHEDULES");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("STATUS", status);
            packet.addKeyValue("REPEAT_PATTERN", repeatPattern);
            for (ScheduleElement schedule : schedules) {
                packet.addKeyValue("TIME", schedule.toHhmmString());
                packet.addKeyValue("MODE", String.valueOf(schedule.getType()));
            }
            MessageSender.getInstance().sendMessage(packet);
            Log.d(TAG, "set OPU_SCHEDULES " + opuUid + " repeat:" + repeatPattern + " status:" + status + " " + schedules);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
