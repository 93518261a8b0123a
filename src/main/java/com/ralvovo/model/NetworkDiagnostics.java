/*
 * Process-wide stopwatch for connection phases. Each phase is a TimeInterval marked at start and
 * end, and a ring of ten slots keeps recent round timings. getSummary and formatHistory turn the
 * stored durations into tab-separated text. resetTimers clears every phase and slot and rewinds
 * the ring to slot 0.
 */
package com.ralvovo.model;

import java.util.ArrayList;
import java.util.List;

public class NetworkDiagnostics {
	private static NetworkDiagnostics instance;
	/**
	 * Field initializers run before this body, so the intervals and the empty rounds list already
	 * exist when resetTimers fills in the ten slots.
	 */
	private NetworkDiagnostics() {
		this.resetTimers();
	}
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static NetworkDiagnostics getInstance(){
		if(instance == null){
			instance = new NetworkDiagnostics();
		}
		return instance;
	}
	
	private TimeInterval dnsResolve = new TimeInterval();
	private TimeInterval googleDns = new TimeInterval();
	private TimeInterval socket = new TimeInterval();
	private TimeInterval ping = new TimeInterval();
	private TimeInterval connect = new TimeInterval();
	private TimeInterval ipdList = new TimeInterval();
	private TimeInterval sp = new TimeInterval();
	// ring of 10 round timings
	private List<TimeInterval> rounds = new ArrayList<TimeInterval>();  

	private int roundIndex = 0;
	
	/**
	 * TimeInterval only writes a field that is still zero, so a second call before resetTimers
	 * leaves the first times in place.
	 */
	public void recordSocketTime(long start, long end){
		socket.setStart(start);
		socket.setEnd(end);
	}
	
	public long getConnectTime(){
		return connect.getDuration();
	}
	
	public long getDnsResolveTime(){
		return dnsResolve.getDuration();
	}
	
	public long getGoogleDnsTime(){
		return googleDns.getDuration();
	}
	
	public long getIpdListTime(){
		return ipdList.getDuration();
	}
	
	public long getPingTime(){
		return ping.getDuration();
	}
	
	public long getSpTime(){
		return sp.getDuration();
	}
	
	public long getSocketTime(){
		return socket.getDuration();
	}
	
	public String formatHistory(){
		StringBuilder sb = new StringBuilder();
		// Prints oldest first: with roundIndex 3, slots 3 to 9 come out, then 0, 1 and 2, each
		// after a tab.
		for(int i = roundIndex; i < 10; ++i){
			sb.append("\t");
			sb.append(rounds.get(i).getDuration());
		}
		for(int i = 0; i < roundIndex; ++i){
			sb.append("\t");
			sb.append(rounds.get(i).getDuration());
		}
		return sb.toString();
	}
	
	public void resetTimers(){
		dnsResolve.reset();
		googleDns.reset();
		socket.reset();
		ping.reset();
		connect.reset();
		ipdList.reset();
		sp.reset();

		if(rounds.size() == 0){
			for(int i = 0; i < 10; ++i){
				TimeInterval ti = new TimeInterval();
				rounds.add(ti);
			}
		}else{
			for(int i = 0; i < 10; ++i){
				rounds.get(i).reset();
			}		
		}
		roundIndex = 0;
	}
	
	public void startConnect(){
		connect.markStart();
	}
	
	public void endConnect(){
		connect.markEnd();
	}
	
	public void startIpdList(){
		ipdList.markStart();
	}
	
	public void endIpdList(){
		ipdList.markEnd();
	}
	
	public void beginRound(){
		rounds.get(roundIndex).markStart();
	}
	
	/**
	 * Reads the slot's duration, then advances the index, wrapping from 9 back to 0. A slot reused
	 * after wrapping keeps its first times until resetTimers, because marks only write zero
	 * fields.
	 */
	public long finishRound(){
		rounds.get(roundIndex).markEnd();
		long t = rounds.get(roundIndex).getDuration();
		
		++roundIndex;
		if(roundIndex == 10){
			roundIndex = 0;
		}
		return t;
	}
	
	public void endPing(){
		ping.markEnd();
	}
	
	public void startSp(){
		sp.markStart();
	}
	
	public void endSp(){
		sp.markEnd();
	}
	
	public String getSummary(){
		StringBuilder sb = new StringBuilder();
		sb.append("\ndnsresolve\t\t");
		sb.append(this.getDnsResolveTime());
		sb.append("\ngooglednsresolve\t\t");
		sb.append(this.getGoogleDnsTime());
		sb.append("\nsocket\t\t");
		sb.append(this.getSocketTime());
		sb.append("\nping\t\t");
		sb.append(this.getPingTime());
		sb.append("\nconnect\t\t");
		sb.append(this.getConnectTime());
		sb.append("\nipdlist\t\t");
		sb.append(this.getIpdListTime());
		sb.append("\nsp\t\t");
		sb.append(this.getSpTime());
		return sb.toString();
	}
}
