/*
 * Wraps the native g726Wrapper library, set up with a bit rate, behind encode and decode methods
 * that return -1 on any failure. The constructor stores the bit rate and resets the native side
 * with it. Success sets the static s_libLoaded flag, which all instances share and every method
 * checks first.
 */
package com.ralvovo.natives.avcodec;

public class G726Wrapper {
	
	/**
	 * Kept so that clear() resets the native state with the same rate the instance was built with.
	 */
	private int bitRate;
	
	private static boolean s_libLoaded = false;
	
	static{
		try{
			System.loadLibrary("g726Wrapper");
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public G726Wrapper(int bitRate){
		try{
			this.bitRate = bitRate;
			jnireset(bitRate);
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void clear() {
		if (!s_libLoaded) return;
		try {
			jnireset(bitRate);
		} catch (Throwable e) {
		}
	}

	private native void jnireset(int bps);
	
	public int decode(byte[] data, int offset, int length, byte[] outData){

		if(!s_libLoaded) return -1;
		try{
			int len = this.jnidecode(data, offset, length, outData);
			if(len <= 0){
				return -1;
			}
			return len;
		}catch(Throwable t){
			return -1;
		}
	}

	private native int jnidecode(byte[] data, int offset, int length,byte[] outData);

	public int encode(byte[] data, int offset, int length, byte[] outData){
		if(!s_libLoaded) return -1;
		try{
			int len = this.jniencode(data, offset, length, outData);
			if(len <= 0){
				return -1;
			}
			return len;
		}catch(Throwable t){
			t.printStackTrace();
			return -1;
		}
	}

	private native int jniencode(byte[] data, int offset, int length,byte[] outData);

}
