/*
 * Describes where an activated device goes: a solid or virtual location, found by id or by name,
 * defaulting to a virtual one named VirtualLocation.
 */
package com.ralvovo.dragon.innovateCda.model

data class CdaTargetLocation(
    val type: LocationType = LocationType.VIRTUAL,
    val dataType: LocationDataType = LocationDataType.NAME,
    val data: String = "VirtualLocation",
) {
    enum class LocationDataType {
        ID,
        NAME,
    }

    enum class LocationType {
        SOLID,
        VIRTUAL,
    }
}
