/*
 * Accumulates bytes and rate samples for one stream and reports them in kbps. Callers set the
 * start and end times in milliseconds and add bytes before reading the bitrate, while addSample
 * sums separate rate samples for an average. recordState sets two flags that isReady needs
 * together.
 */
package com.ralvovo.model;

public class BandwidthMonitor {
	private String host;
	private int port;
	private String codec;
	private String streamName;
	private long startTime = 0;
	private long endTime;
	private int bytes;
	private int lossCount;
	private boolean finished;
	private boolean connected;
	private boolean registered;
	private int totalKbps;
	private int sampleCount;
	
	public String getStreamName() {
		return streamName;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setCodec(String codec) {
		this.codec = codec;
	}
	
	/**
	 * Only 6 and 7 change anything, and a flag once set stays set.
	 */
	public void recordState(int state){
		if(state == 6){
			connected = true;
		}
		if(state == 7){
			registered = true;
		}
	}
	
	public int getBitrateKbps(){
		// Bits per second divided by 1024: 128000 bytes over 1000 ms gives 1024000 / 1 / 1024 =
		// 1000 kbps. Equal start and end times divide by zero in double arithmetic, which the int
		// cast turns into Integer.MAX_VALUE, or into 0 when no bytes were added.
		double secs = (endTime - startTime) / 1000.0;
		return (int)((((double)(bytes * 8) / secs)) / 1024.0);
	}
	
	public String getBitrateText(){
		double secs = (endTime - startTime) / 1000.0;
		double f = ((double)(bytes * 8) / secs) / 1024.0;
	
		// The cast truncates toward zero, so 999.9 becomes "999 kbps".
		int k = (int)f;

		return Integer.toString(k) + " kbps";
	}
	
	public String getHostPort(){
		return host + ":" + port;
	}
	
	public String getCodec(){
		return codec;
	}
	
	public boolean isReady(){
		return connected && registered;
	}
	
	public boolean isFinished(){
		return finished;
	}
	
	public void setFinished(boolean finished){
		this.finished = finished;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public void addBytes(int amount){
		this.bytes += amount;
	}
	
	public void ignoreLabel(String label) {
	}

	public int getLossCount() {
		return lossCount;
	}
	
	public void addSample(int sample){
		this.totalKbps += sample;
		++sampleCount;
	}
	
	public int getAverageKbps(){
		// With no samples the integer division throws ArithmeticException, which is caught here to
		// return 0.
		try{
			return totalKbps / sampleCount;
		}catch(Exception ex){
			return 0;
		}
	}
	
	public String getAverageText(){
		try{
			return String.valueOf(totalKbps / sampleCount) + " kbps";
		}catch(Exception ex){
			return "0 kbps";
		}
	}
}
