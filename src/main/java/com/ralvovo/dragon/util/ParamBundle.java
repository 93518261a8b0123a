/*
 * Wraps an Android Bundle of strings so ObjectPool can recycle it: reset clears it, so a pooled
 * instance comes back empty, and BundleFactory is the factory the pool calls when it has none to
 * hand out.
 */
package com.ralvovo.dragon.util;

import android.os.Bundle;

public class ParamBundle implements ObjectPool.Poolable {

    private Bundle bundle;

    public static class BundleFactory implements ObjectPool.PoolFactory {
        @Override
        public ObjectPool.Poolable create() {
            return new ParamBundle();
        }
    }

    public ParamBundle() {
        bundle = new Bundle();
    }

    // returns this so calls can be chained
    public ParamBundle put(String key, String string) {
        bundle.putString(key, string);
        return this;
    }

    public Bundle copy() {
        return (Bundle) bundle.clone();
    }

    public int size() {
        return bundle.size();
    }

    @Override
    public void reset() {
        clear();
    }

    public ParamBundle clear() {
        bundle.clear();
        return this;
    }

    public ParamBundle putAll(Bundle other) {
        // Replaces the contents: existing entries are dropped before other's are added.
        bundle.clear();
        bundle.putAll(other);
        return this;
    }
}
