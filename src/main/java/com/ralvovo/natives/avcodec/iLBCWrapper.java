/*
 * Wraps the native ilbcWrapper library, initialised with a mode value, behind encode and decode
 * calls. These write into a caller buffer of outLen bytes and return -1 on failure. Construction
 * runs init, and its success or failure sets the static s_libLoaded flag for every instance.
 * destroyCodec runs the native reset.
 */
package com.ralvovo.natives.avcodec;

public class iLBCWrapper {
	
	private static boolean s_libLoaded = false;
	
	static{
		try{
			System.loadLibrary("ilbcWrapper");
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public iLBCWrapper(int mode){
		try{
			this.init(mode);
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void destroyCodec(){
		if(!s_libLoaded) return ;
		try{
			this.reset();
		}catch(Throwable t){
			return ;
		}
	}
	
	private native void init(int mode);
	private native void reset();
	private native int ilbcDecode(byte[] data, int offset, int length, byte[] outData, int outLen);
	private native int ilbcEncode(byte[] data, int offset, int length, byte[] outData, int outLen);
	
	public int decode(byte[] data, int offset, int length, byte[] outData, int outLen){
		if(!s_libLoaded) return -1;
		try{
			int decLen = this.ilbcDecode(data, offset, length, outData, outLen);
			if(decLen <= 0){
				return -1;
			}
			return decLen;
		}catch(Throwable t){
			return -1;
		}
	}
	
	public int encode(byte[] data, int offset, int length, byte[] outData, int outLen){
		if(!s_libLoaded) return -1;
		try{
			// These prints go to standard output on every encode call, before and after the native
			// call.
			System.out.println("--------------- iLBCWrapper.java encode() -1");
			int encLen = this.ilbcEncode(data, offset, length, outData, outLen);
			System.out.println("--------------- iLBCWrapper.java encode() -2 encLen="+encLen);
			if(encLen <= 0){
				return -1;
			}
			return encLen;
		}catch(Throwable t){
			return -1;
		}
	}

}
