/*
 * Recycles objects through an array used as a stack. acquire pops and resets the top item, or asks
 * the factory for a new one when the stack is empty. release pushes an item unless it is null or
 * the stack already holds size items.
 */
package com.ralvovo.dragon.util;

import android.util.Log;

public class ObjectPool<T extends ObjectPool.Poolable> {

    public interface Poolable {
        void reset();
    }

    public interface PoolFactory {
        Poolable create();
    }

    private Poolable[] pool;
    private int count;
    private PoolFactory factory;

    public ObjectPool(int size, PoolFactory poolFactory) {
        factory = poolFactory;
        pool = new Poolable[size];
        // -1 marks an empty stack; otherwise count is the index of the top item.
        count = -1;
        BoxLogger.getInstance("ObjectPool", Log.DEBUG);
    }

    @SuppressWarnings("unchecked")
    public T acquire() {
        if (count < 0) {
            return (T) factory.create();
        } else {
            Poolable item = pool[count--];
            item.reset();
            return (T) item;
        }
    }

    public void release(Poolable item) {
        if (item == null || count >= pool.length - 1) {
            return;
        }
        pool[++count] = item;
    }
}
