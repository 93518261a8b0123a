/*
 * Holds one screen rectangle's position, size and encoding type together with its
 * deflate-compressed bytes. uncompress inflates them into uncompData and sets uncompLen to the
 * inflated byte count, or 0 with null data when inflating fails or stalls.
 */
package com.ralvovo.nettouch;

import java.util.zip.Inflater;

public class NettouchImage {

	public int x;
	public int y;
	public int w;
	public int h;
	public int encType;
	public int compLen;
	public int uncompLen;
	public byte[] uncompData;
	public byte[] compData;
		
	public NettouchImage(){
		// Only objects built here get a compData buffer. The other constructor leaves the field
		// null.
		compData= new byte[11059200];
	}	
	
	private void checkUncompDataBigEnough(int imageLen){
		//make sure uncompData's len > imageLen+2000
		if((this.uncompData.length)-imageLen<2000){
			byte[] temp=new byte[imageLen+2000];
			System.arraycopy(this.uncompData, 0, temp, 0, imageLen);
			this.uncompData=null;
			this.uncompData=temp;
		}
	}

	@Override	
	protected void finalize(){
		uncompData=null;
		compData=null;
		try {
			super.finalize();
		} catch (Throwable e) {
			;
		}
	}

	public int getH() {
		return h;
	}

	public  byte[] getUncompresedData(){
		return uncompData;
	}
	public int getUncompressedLen() {
		return uncompLen;
	}

	public int getW() {
		return w;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	public void uncompress(){
		// Objects from the second constructor keep compLen 0, so this returns without doing
		// anything.
		if(compData!=null&&compLen!=0){
			uncompress(compData,compLen);
		}
	}
	public NettouchImage(byte[] compData, int size, int x, int y, int w, int h,
			int encType) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.encType = encType;

		uncompress(compData,size);
	}
	private void uncompress(byte[] compData,int size){
		Inflater inf = new Inflater();
		try {
			boolean eof = false;
			// initial buffer size; grown as needed while inflating
			int maxUncompressLength = w * h + 768 + 2;
			//init variable
			inf.setInput(compData, 0, size);
			// Starts at w*h+770 bytes, so 100 by 50 gives 5770. This needs w and h set first,
			// which the constructor does before inflating.
			uncompData=new byte[maxUncompressLength];
			int totInfLen=0;
			//uncompress, uncompress to uncompData
			do {
				//check the uncompData is big enough
				checkUncompDataBigEnough(totInfLen);
				//put data to uncompData
				int infLen = inf.inflate(this.uncompData, totInfLen, uncompData.length-totInfLen);
				//wether eof?
				if(infLen==0){
					// An inflate call that makes no progress, such as when input runs out before
					// the stream ends, discards all output and reports length 0.
					this.uncompData=null;
					this.uncompLen=0;
					eof = true;
				}else{
					totInfLen+=infLen;
					// uncompLen is recorded only once the stream is finished.
					if (inf.finished()) {
						eof = true;
						this.uncompLen=totInfLen;
					}					
				}
			} while (!eof);
		} catch (Exception e) {
			e.printStackTrace();
			// Any inflate error leaves no output and a length of 0.
			this.uncompData=null;
			this.uncompLen=0;
		} finally {
			// Releases the Inflater's native memory on every path.
			inf.end();
		}
	}
}
