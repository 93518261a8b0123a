/*
 * Gets and sets the lower and upper bounds of an integer range.
 */
package com.ralvovo.dragon.chart;

public interface RangeControl 
{
	public int getMinValue();
	public int getMaxValue();
	
	public void setMinValue(int value);
	public void setMaxValue(int value);	
}
