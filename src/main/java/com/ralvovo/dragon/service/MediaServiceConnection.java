package com.ralvovo.dragon.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The client side of a BaseMessageService: binds it, registers a reply Messenger whose messages go
 * to the given Handler, and sends it messages. Messages sent before the binding completes can be
 * queued and are sent once it does.
 */
public class MediaServiceConnection {

    /**
     * Told when a camera's media did not start in time.
     */
    public interface TimeoutListener {
        void onStartMediaTimeout(String uid);
    }

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final Messenger replyMessenger;
    private final ArrayList<Message> pending = new ArrayList<Message>();
    private Messenger serviceMessenger;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            sendNow(Message.obtain(null, BaseMessageService.MSG_REGISTER_CLIENT));
            ArrayList<Message> queued = new ArrayList<Message>(pending);
            pending.clear();
            for (Message msg : queued) {
                sendNow(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    public MediaServiceConnection(Context context, Class<? extends Service> serviceClass, Handler incomingHandler) {
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
        this.replyMessenger = new Messenger(incomingHandler);
    }

    public void start() {
        if (!bound) {
            bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sends now when bound; otherwise the message is queued when queueIfNotBound is set and dropped
     * if not.
     */
    public void send(Message msg, boolean queueIfNotBound) throws RemoteException {
        if (serviceMessenger != null) {
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } else if (queueIfNotBound) {
            pending.add(msg);
        }
    }

    public void stop() {
        if (serviceMessenger != null) {
            sendNow(Message.obtain(null, BaseMessageService.MSG_UNREGISTER_CLIENT));
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        serviceMessenger = null;
    }

    public void release() {
        pending.clear();
    }

    private void sendNow(Message msg) {
        try {
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
