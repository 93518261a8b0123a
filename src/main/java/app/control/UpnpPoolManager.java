package app.control;

import android.util.Log;

import com.pellenor.p2p.NativeUPnPPool;

public class UpnpPoolManager {
    private final static String TAG = UpnpPoolManager.class.getSimpleName();
    private String description;
    private volatile NativeUPnPPool pool = null;

    private final Object lock = new Object();
    private boolean initialized = false;
    private boolean initializing = false;
    private int generation = 0;

    UpnpPoolManager(String description)
    {
        this.description = description;
        log("description " + description);
    }

    /**
     Creates the pool on a background thread and returns without waiting for it.
     */
    private void startInit()
    {
        log("init()");
       
        final int gen;
        synchronized (lock) {
            if (this.initialized)
            {
                log("Init() hasInit");
                return;
            }

            if (this.initializing)
            {
                log("Init() isIniting");
                return;
            }

            this.initializing = true;
            gen = generation;
        }

        Thread thread = new Thread(() -> {

            synchronized (lock) {
                if (initialized)
                {
                    log("InitRunnable() hasInit");
                    initializing = false;
                    return;
                }
            }


            NativeUPnPPool created = null;
            try {
                if (description != null)
                {
                    log("InitRunnable() with desc");
                    created = new NativeUPnPPool("tcp", 4, description);
                    log("InitRunnable() with desc-done");
                }
                else
                {
                    log("InitRunnable() wo desc");
                    created = new NativeUPnPPool("tcp", 4);
                    log("InitRunnable() wo desc-done");
                }

                synchronized (lock) {
                    if (gen == generation) {
                        pool = created;
                        initialized = true;
                        created = null;
                    }
                }
                if (created != null) {
                    created.destory();
                }

            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }

            synchronized (lock) {
                if (gen == generation) {
                    initializing = false;
                }
            }

        });

        thread.start();

        log("init()-done");
    }

    /**
     Destroys the pool on a background thread.
     */
    private void startTerminate()
    {
        final NativeUPnPPool oldPool;
        synchronized (lock) {
            generation++;
            if (!initialized)
            {
                log("terminate not hasInit");
                initializing = false;
                return;
            }

            initializing = false;
            initialized = false;
            oldPool = pool;
            pool = null;
        }

        Thread thread = new Thread( () -> {
            try {
                if (oldPool!= null) {
                    log("terminateRunnable() destroy");
                    oldPool.destory();
                }
            }
            catch (Throwable ee) {
            }

            log("terminateRunnable()-done");
        });

        thread.start();
    }

    public synchronized NativeUPnPPool getPool()
    {
        return pool;
    }

    public void cleanUpPool()
    {
        log("cleanUpnpPool()-1");
        this.startTerminate();
        log("cleanUpnpPool()-done");

    }

    public void initPool() {

        log("initUpnpPool()-1");
        this.startInit();
        log("initUpnpPool()-done");
    }

    private void log(String msg) {
        Log.e(TAG, msg);
    }
}
