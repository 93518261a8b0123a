package app.control;

import android.util.Log;

import com.pellenor.p2p.NativeUPnPPool;

public class UpnpPoolManager {
    private final static String TAG = UpnpPoolManager.class.getSimpleName();
    private String description;
    private NativeUPnPPool pool = null;

    private final Object lock = new Object();
    private boolean initialized = false;
    private boolean initializing = false;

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


            try {
                if (description != null)
                {
                    log("InitRunnable() with desc");
                    pool = new NativeUPnPPool("tcp", 4, description);
                    log("InitRunnable() with desc-done");
                }
                else
                {
                    log("InitRunnable() wo desc");
                    pool = new NativeUPnPPool("tcp", 4);
                    log("InitRunnable() wo desc-done");
                }

                synchronized (lock) {
                    initialized = true;
                }

            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }

            synchronized (lock) {
                initializing = false;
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
        synchronized (lock) {
            if (!initialized)
            {
                log("terminate not hasInit");
                initializing = false;
                return;
            }

            initializing = false;
        }

        Thread thread = new Thread( () -> {
            synchronized (lock) {
                if (!initialized)
                {
                    log("terminateRunnable() not hasInit");
                    return;
                }

            }

            try {
                if (pool!= null) {
                    log("terminateRunnable() destroy");
                    pool.destory();
                }

                pool = null;
            }
            catch (Throwable ee) {
            }

            synchronized (lock) {
                initialized = false;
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
