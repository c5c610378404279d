/*
 * Wraps a native CoAP context whose role is fixed when it is built, and runs its receive side on a
 * background thread. establish connects once, then starts a loop that calls networkRecv every 200
 * ms until threadExit is set or this object is collected. finalize sets threadExit, waits up to
 * one second for that loop, then runs coap_deinit.
 */
package com.syterio.aiotcore;

import android.util.Log;

import java.lang.ref.WeakReference;

public class AiotCoapActivity {

    private static final int COAP_THREAD_SLEEP_MS = 200;
    private long ctxHandle;
    /**
     * Written by establish and finalize and read by the worker thread; volatile makes each write
     * visible to it without locking.
     */
    private volatile boolean isConnected;
    private volatile boolean threadExit;
    private Thread coapThread;
    private static final String TAG = "aiot_coap";

    static {
        try {
            //加载库时使用的名字去掉lib之后的名字
            System.loadLibrary("aiot-lib");

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public AiotCoapActivity(byte role) {
        this.ctxHandle = 0;
        this.isConnected = false;
        this.threadExit = false;
        // If coap_init throws, setRole is skipped; either failure is only logged and the
        // constructor still returns normally.
        try {
            this.coap_init();
            this.setRole(role);
        } catch(AiotException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void establish() throws AiotException {
        if(this.isConnected) {
            return;
        }

        try {
            this.coap_connect();
        } catch (AiotException e){
            Log.e(TAG, e.toString());
            throw e;
        }

        // A local record holds no outer instance, so the thread keeps this object only weakly:
        // once the caller drops it, finalize runs and the loop ends.
        record ConnectThread(WeakReference<AiotCoapActivity> owner) implements Runnable {
            public void run() {
                try {
                    AiotCoapActivity coap;
                    while((coap = owner.get()) != null && !coap.threadExit) {
                        try{
                            // Exceptions from networkRecv are dropped, so a receive failure costs
                            // one 200 ms pass and never ends the loop.
                            coap.networkRecv();
                        }catch (AiotException e){
                            ;
                        }
                        // Clearing the strong reference before sleeping leaves the owner only
                        // weakly held for most of each pass.
                        coap = null;
                        Thread.sleep(COAP_THREAD_SLEEP_MS);
                    }
                } catch (java.lang.InterruptedException e) {
                    Log.d(TAG, "Thread interrupted");
                }
            }
        }

        this.threadExit = false;
        this.coapThread = new Thread(new ConnectThread(new WeakReference<>(this)));
        this.coapThread.start();

        this.isConnected = true;

        return;
    }


    /**
     * 析构
     */
    @Override
    public void finalize(){

        // The worker sees the flag at its next check; join waits at most 1000 ms, and coap_deinit
        // runs whether or not the worker has ended.
        this.threadExit = true;
        try {
            if (this.coapThread != null) {
                this.coapThread.join(1000);
            }

        } catch (java.lang.InterruptedException e){

            e.printStackTrace();
        }

        coap_deinit();
        this.ctxHandle = 0;
    }


    private native void coap_init() throws AiotException;
    private native void setRole(byte role) throws AiotException;
    private native void coap_connect() throws AiotException;
    private native void coap_deinit();
    private native void networkRecv() throws AiotException;
}
