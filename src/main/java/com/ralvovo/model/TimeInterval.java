/*
 * Start and end millisecond stamps that are written only while still zero, so the first value wins
 * until reset clears both.
 */
package com.ralvovo.model;

public class TimeInterval {
	public long startTime = 0;
	public long endTime = 0;
	
	public long getDuration(){
		// Negative while only the start is set, since the end is still 0.
		return endTime - startTime;
	}
	
	public void reset(){
		startTime = 0;
		endTime = 0;
	}
	
	public void markEnd(){
		if(endTime == 0){	
			endTime = System.currentTimeMillis();
		}
	}
	
	public void markStart(){
		if(startTime == 0){
			startTime = System.currentTimeMillis();		
		}	
	}
	
	
	public void setEnd(long e){
		if(endTime == 0){
			endTime = e;
		}
	}
	public void setStart(long s){
		if(startTime == 0){
			startTime = s;
		}
	}
}
