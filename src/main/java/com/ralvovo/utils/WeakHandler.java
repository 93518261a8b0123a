package com.ralvovo.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner (an activity) weakly, so a pending message does not
 * keep a finished owner alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakHandler<T> extends Handler {

	private final WeakReference<T> owner;

	protected WeakHandler(T owner) {
		super(Looper.getMainLooper());
		this.owner = new WeakReference<>(owner);
	}

	@Override
	public final void handleMessage(Message msg) {
		T target = owner.get();
		if (target != null) {
			onMessage(msg, target);
		}
	}

	protected abstract void onMessage(Message msg, T owner);
}
