/*
 * Lets callers ask an object to refresh itself through one call.
 */
package com.ralvovo.dragon.chart;

public interface Refreshable 
{
	public void refresh();
}
