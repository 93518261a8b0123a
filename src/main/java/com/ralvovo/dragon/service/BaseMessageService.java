package com.ralvovo.dragon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * A Service that talks to its clients through Messengers. A client registers its reply Messenger
 * with message 0 and leaves with message 1; every other message goes to onMessage. sendMessage
 * answers all registered clients. onStartService runs when the first client registers and
 * onStopService when the last one leaves.
 */
public abstract class BaseMessageService extends Service {

    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_UNREGISTER_CLIENT = 1;

    private final ArrayList<Messenger> clients = new ArrayList<Messenger>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
                        clients.add(msg.replyTo);
                        if (clients.size() == 1) {
                            onStartService();
                        }
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    if (clients.remove(msg.replyTo) && clients.isEmpty()) {
                        onStopService();
                    }
                    break;
                default:
                    onMessage(msg);
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        clients.clear();
        super.onDestroy();
    }

    /**
     * Sends a message to every registered client; clients that are gone are dropped.
     */
    protected void sendMessage(Message msg) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    public abstract void onMessage(Message msg);

    public abstract void onStartService();

    public abstract void onStopService();
}
