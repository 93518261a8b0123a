/*
 * Assigns each service category its numeric code, 1 through 8 plus 0x10 for CONFERENCE, and fills
 * a code-to-category table when the enum loads.
 */
package app.proto.command;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Defines each service category.
 */
public enum ServiceCategory {
    BASIC(1),
    INFO(2),
    CONTROL(3),
    CONFIG(4),
    MEDIA(5),
    DATA(6),
    MANAGEMENT(7),
    STORAGE(8),
    CONFERENCE(0x10);

    private final int value;
    private static SparseArray<ServiceCategory> categoriesByValue = new SparseArray<ServiceCategory>();
    static {
        for (ServiceCategory category : EnumSet.allOf(ServiceCategory.class))
            categoriesByValue.put(category.getValue(), category);
    }

    ServiceCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
