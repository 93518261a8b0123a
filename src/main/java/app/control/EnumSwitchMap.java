/*
 * Lookup table from MessageName ordinal to switch case number; only NOTICE_LOG maps to 1, and
 * every other ordinal stays 0.
 */
package app.control;

import app.proto.command.MessageName;

public final class EnumSwitchMap {
    public static final int[] $SwitchMap$app$proto$command$MessageName = new int[MessageName.values().length];

    static {
        $SwitchMap$app$proto$command$MessageName[MessageName.NOTICE_LOG.ordinal()] = 1;
    }
}
