package com.ralvovo.dragon.widget;

/**
 * The screens (layers) of the watch app: home, the OPU chooser and the three sections with the
 * videogram detail.
 */
public enum LayerId {
    HOME, OPU, ARM, AUTO, VIDEOGRAM, VIDEOGRAM_DETAIL;

    /**
     * Matches the constant name ignoring case; null for a null or unknown name.
     */
    public static LayerId fromName(String name) {
        if (name != null) {
            for (LayerId id : values()) {
                if (id.name().equalsIgnoreCase(name)) {
                    return id;
                }
            }
        }
        return null;
    }
}
