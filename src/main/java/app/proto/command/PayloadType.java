/*
 * Maps payload kinds to their numeric codes, with a lookup by code built once at load; fromValue
 * returns null for any code not listed, and 0x59, for example, gives P2P.
 */
package app.proto.command;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PayloadType {
    DEVICE(0x78),
    P2P(0x59),
    JSON(0x7b);

    private static final Map<Integer, PayloadType> typesByValue = new HashMap<Integer, PayloadType>();
    static {
        for (PayloadType type : EnumSet.allOf(PayloadType.class))
            typesByValue.put(type.getValue(), type);
    }

    private final int value;

    PayloadType(int value) {
        this.value = value;
    }

    public static PayloadType fromValue(int value) {
        return typesByValue.get(value);
    }

    public int getValue() {
        return value;
    }
}
