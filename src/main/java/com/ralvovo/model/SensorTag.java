/*
 * Marker interface with no members; SensorInfo implements it.
 */
package com.ralvovo.model;

public interface SensorTag {
}
