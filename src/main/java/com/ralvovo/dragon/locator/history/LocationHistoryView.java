/*
 * Empty interface for the location history view, declaring no methods.
 */
package com.ralvovo.dragon.locator.history;

public interface LocationHistoryView {
}
