/*
 * Holds a byte-array blocking queue and a separate size, which starts at 0 with no queue until
 * setters run; the two are never kept in step.
 */
package com.ralvovo.dragon.conference;

import java.util.concurrent.ArrayBlockingQueue;

class PacketQueueHolder {
  private ArrayBlockingQueue<byte[]> queue;
  private int size = 0;
  
  public ArrayBlockingQueue<byte[]> getQueue() {
	return queue;
  }
  
  public int getSize() {
	return size;
  }
  
  public void setQueue(ArrayBlockingQueue<byte[]> queue) {
	this.queue = queue;
  }
  
  public void setSize(int size) {
	this.size = size;
  }

}
