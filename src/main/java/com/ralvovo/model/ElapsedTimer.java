/*
 * Stores two caller-supplied timestamps and returns end minus start, which is negative if end is
 * earlier.
 */
package com.ralvovo.model;

public class ElapsedTimer {
	private long start;
	private long end;
	
	public void setEnd(long end) {
		this.end = end;
	}
	
	public void setStart(long start) {
		this.start = start;
	}
	
	public long getElapsed(){
		return this.end - this.start;
	}

	public void ignoreTick(int tick) {
		
	}
}
