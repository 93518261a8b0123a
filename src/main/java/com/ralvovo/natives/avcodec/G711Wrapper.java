/*
 * Wraps the native g711Wrapper library in Java calls that return -1 on any failure. The static
 * block loads the library once for the class. Each constructor then calls jnireset, and whether
 * that call succeeds sets the static s_libLoaded flag, which every public method checks before it
 * touches native code. Because the flag is static, the most recently constructed instance decides
 * it for all instances.
 */
package com.ralvovo.natives.avcodec;

public class G711Wrapper {
	
	private static boolean s_libLoaded = false;
	
	static{
		try{
			// A load failure is only printed here. It shows up later, when the constructor's
			// jnireset throws and leaves s_libLoaded false.
			System.loadLibrary("g711Wrapper");
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public G711Wrapper(){
		try{
			jnireset();
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void clear() {
		if (!s_libLoaded) return;
		try {
			jnireset();
		} catch (Throwable e) {
		}
	}

	private native void jnireset();
	
	public int decode(byte[] data, int offset, int length, byte[] outData){

		if(!s_libLoaded) return -1;
		try{
			int len = this.jnidecode(data, offset, length, outData);
			// A native result of zero or below becomes -1, so callers cannot tell an empty output
			// from an error.
			if(len <= 0){
				return -1;
			}
			return len;
		}catch(Throwable t){
			return -1;
		}
	}

	private native int jnidecode(byte[] data, int offset, int length,byte[] outData);

	public int decodeOld(byte[] data, int offset, int length, byte[] outData){

		if(!s_libLoaded) return -1;
		try{
			int len = this.jnidecodeOld(data, offset, length, outData);
			if(len <= 0){
				return -1;
			}
			return len;
		}catch(Throwable t){
			return -1;
		}
	}

	private native int jnidecodeOld(byte[] data, int offset, int length,byte[] outData);

	public int decodeThread(byte[] data, int offset, int length, byte[] outData){

		if(!s_libLoaded) return -1;
		try{
			int len = this.jnidecodeThread(data, offset, length, outData);
			if(len <= 0){
				return -1;
			}
			return len;
		}catch(Throwable t){
			return -1;
		}
	}

	private native int jnidecodeThread(byte[] data, int offset, int length,byte[] outData);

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
