/*
 * Lists protocol commands with their numeric codes and looks a command up by its code through a
 * table that is filled once when the enum loads.
 */
package app.proto.command;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Contains predefined commands
 */
public enum CommandType {
    RESERVED(0),
    PING(1),
    PING_ACK(2),
    KEY_EXCHANGE(3),
    KEY_EXCHANGE_ACK(4),
    CONNECT(5),
    CONNECT_ACK(6),
    DISCONNECT(7),
    KEEP_ALIVE(8),
    KEEP_ALIVE_ACK(9),

    PUSH_TO_ALL_IMMED(0x30),
    PUSH_TO_ALL_IMMED_ACK(0x31),
    PUSH_TO_ALL_IMMED_AND_QUEUE(0x32),
    PUSH_TO_ALL_IMMED_AND_QUEUE_ACK(0x33),
    PUSH_TO_ONE_IMMED(0x34),
    PUSH_TO_ONE_IMMED_ACK(0x35),
    PUSH_TO_QUEUE(0x36),
    PUSH_TO_QUEUE_ACK(0x38),
    GET_FROM_QUEUE(0x39),
    GET_FROM_QUEUE_ACK(0x3a),
    GET_PROFILE_DATA(0x3b),
    GET_PROFILE_DATA_ACK(0x3c),
    GET_SUBSCRIBERS(0x3d),
    GET_SUBSCRIBERS_ACK(0x3e),
    GET_PUBLISHERS(0x3f),
    GET_PUBLISHERS_ACK(0x40),

    /**
     * Shares 0x34 and 0x35 with the PUSH_TO_ONE_IMMED pair; the table is filled in declaration
     * order and later entries overwrite earlier ones, so fromValue returns PUSH_TO_ONE and
     * PUSH_TO_ONE_ACK for these codes.
     */
    PUSH_TO_ONE(0x34),
    PUSH_TO_ONE_ACK(0x35),
    SUBSCRIBE(0x41),
    SUBSCRIBE_ACK(0x42),
    GET_TRIGGER(0x43),
    GET_TRIGGER_ACK(0x44),
    SET_TRIGGER(0x45),
    SET_TRIGGER_ACK(0x46),
    GET_NOTIFICATION(0x47),
    GET_NOTIFICATION_ACK(0x48),
    SET_NOTIFICATION(0x49),
    SET_NOTIFICATION_ACK(0x50),
    PHONE_VERIFICATION(0x4d),
    ACTIVATION(0x4c),

    /**
     * Shares 0x50 with SET_NOTIFICATION_ACK, so fromValue(0x50) returns ICM_RELAY.
     */
    ICM_RELAY(0x50),
    SPEED_TEST(0x70),
    SPEED_TEST_ACK(0x71);

    private final int value;
    private static final SparseArray<CommandType> commandsByValue = new SparseArray<CommandType>();

    static {
        for (CommandType command : EnumSet.allOf(CommandType.class))
            commandsByValue.put(command.getValue(), command);
    }

    CommandType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code that has no command.
     */
    public static CommandType fromValue(int value) {
        return commandsByValue.get(value);
    }

    public int getValue() {
        return value;
    }
}
