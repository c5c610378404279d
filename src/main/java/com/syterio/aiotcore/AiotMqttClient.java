/*
 * Drives a native MQTT device session from Java. The constructor creates the native context, and
 * connect opens the session, then starts a worker that calls mqtt_receive every 200 ms while the
 * client stays reachable and threadExit is clear. disconnect raises threadExit, waits for the
 * worker, then disconnects natively so connect can run again. finalize raises threadExit and
 * closes the context without waiting. startOta repeats the native firmware download on its own
 * thread until that call throws.
 */
package com.syterio.aiotcore;

import android.util.Log;

import java.lang.ref.WeakReference;

public class AiotMqttClient{

    //线程阻塞周期
    private static final int MQTT_THREAD_SLEEP_MS = 200;
    //ota描述: OTA 处理中
    public static final int OTA_STATE_DOWNLOADING    = 0    ;  
    //ota描述: OTA 已完成
    public static final int OTA_STATE_END            = 1    ;  
    //ota描述: OTA 遇到错误，未开始或被停止
    public static final int OTA_STATE_ERRROR         = -1   ;  

    private long ctxHandle;
    private AiotOtaListener otaListener;
    private volatile boolean isConnected;
    /**
     * Written by connect, disconnect and finalize and read by the worker thread; volatile makes
     * each write visible to it.
     */
    private volatile boolean threadExit;
    private Thread mqttThread;

    private static final String TAG = "aiot_mqtt";
    static {
        try {
            //加载库时使用的名字去掉lib之后的名字
            System.loadLibrary("aiot-lib");
            
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * 构造
     */
    public AiotMqttClient() throws AiotMqttException {
        this.ctxHandle = 0;
        this.otaListener = null;
        this.isConnected = false;
        this.threadExit = false;
        
        // Native init runs after the fields are reset, and its exception propagates, so a failed
        // init leaves no object for the caller.
        this.mqtt_init();
    }


    /**
     * 构造
     */
    public AiotMqttClient(String productKey , String deviceName , String deviceSecret) throws AiotMqttException {
        // this() creates the native context before the three native setters run; a failure in any
        // of them aborts construction.
        this();
        this.setProductKey(productKey);
        this.setDeviceName(deviceName);
        this.setDeviceSecret(deviceSecret);
    }

    /**
     * 建立MQTT连接
     */
    public void connect() throws AiotMqttException{
        // A repeat call while connected returns without touching the native session; disconnect
        // clears the flag so connect can run again.
        if(this.isConnected)
            return;

        try{    
            this.mqtt_connect();
        }catch (AiotMqttException e){
            Log.e(TAG, e.toString());
            throw e;
        }

        // A local record holds no outer instance, so the thread keeps this object only weakly:
        // once the caller drops it, finalize runs and the loop ends.
        record ConnectThread(WeakReference<AiotMqttClient> owner) implements Runnable {
            public void run() {
                try {
                    AiotMqttClient client;
                    while((client = owner.get()) != null && !client.threadExit){
                        try {
                            // The catch sits inside the loop, so a failed receive prints its trace
                            // and the next pass starts at once, skipping the null-out and the
                            // sleep.
                            client.mqtt_receive();
                            // Dropping the strong reference before sleeping leaves the client only
                            // weakly held for most of each pass.
                            client = null;
                            Thread.sleep(MQTT_THREAD_SLEEP_MS);
                        }catch (AiotMqttException e){
                            e.printStackTrace();
                        }   
                    }
                } catch (java.lang.InterruptedException e) {
                    Log.d(TAG, "Thread interrupted");
                }   
            }   
        } 

        // disconnect leaves threadExit set, so it must be cleared before a new worker starts, or
        // that worker would exit on its first check.
        this.threadExit = false;
        this.mqttThread = new Thread(new ConnectThread(new WeakReference<>(this)));
        this.mqttThread.start();

        this.isConnected = true;

        return ;
    }


    /**
     * 断开MQTT连接
     */
    public void disconnect() throws AiotMqttException{

        this.threadExit = true;
        try {
            // Waits up to 10 s (10 * 1000 ms) for the loop to finish a pass, if connect ever
            // started one, then disconnects natively whether or not it has.
            if (this.mqttThread != null)
                this.mqttThread.join(10 * 1000);
	
        } catch (java.lang.InterruptedException e){

            e.printStackTrace();
        }

        this.mqtt_disconnect();
        // Cleared only after the native disconnect returns; if that call throws, isConnected stays
        // true and connect stays a no-op.
        this.isConnected = false;
    }


    /**
     * 析构
     */
    @Override
    public void finalize() throws AiotMqttException{

        // Unlike disconnect, this does not join the worker; the flag only stops it at its next
        // check, while mqtt_close runs straight away.
        this.threadExit = true;
        this.mqtt_close();
        this.ctxHandle = 0;
    }

    
    /**
     * 设置ota事件回调函数
     */
    public native void setOtaListener(AiotOtaListener listener);

    
    /**
     * 设置默认事件回调函数
     */
    public native void setDefaultListener(AiotMqttListener listener);


    /**
     * 开始要求ota任务，并在新线程中下载固件。在回调函数中处理事件
     */
    public void startOta(){
        //OTA下载使用新线程
        //通过回调函数在主线程进行处理
        class OtaThread implements Runnable {
            /**
             * OtaThread is a local class in an instance method, so it holds the client strongly
             * and keeps it reachable until the download loop ends.
             */
            public void run() {   
                while(true)
                {
                    try {
                        download_firmware();
                    } catch (AiotMqttException e){
                        // Any exception ends the loop; error code 0 ends it silently, and any
                        // other code is logged first.
                        if (e.getErrCode() != 0)
                            Log.e(TAG, "ota event: " +e.toString());
                        return ;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (java.lang.InterruptedException e){
                        // An interrupt during the 100 ms pause is logged, and the loop goes on to
                        // the next download call.
                        Log.d(TAG, "Thread interrupted");
                    }   
                }   
            }   
        }
        new Thread(new OtaThread()).start();
    }
        
    
    /**
     * 上报固件的版本号
     */
    public native void report_version(String version) throws AiotMqttException;

    
    /**
     * MQTT发布
     */
    public native void publish(String topic, byte[] message, int qos) throws  AiotMqttException;
    
    /**
     * MQTT订阅
     */
    public native void subscribe(String topic, int qos, AiotMqttListener listener) throws  AiotMqttException;


    
    /**  
     * MQTT取消订阅
     */  
    public native void unsubscribe(String topic) throws  AiotMqttException;


    /**
     * 设置 MQTT ota 连接信息
     */
    public native void setConnInfo(String productKey, String deviceName, String deviceSecret) throws  AiotMqttException;


    /**
     * 设置 MQTT HOST
     */
    public native void setHost(String host) throws  AiotMqttException;


    /**
     * 设置 MQTT PORT
     */
    public native void setPort(int port) throws  AiotMqttException;


    /**
     * 设置 MQTT productKey
     */
    public native void setProductKey(String productKey) throws  AiotMqttException;
    /**
     * 设置 MQTT productSecret
     */
    public native void setProductSecret(String productSecret) throws  AiotMqttException;

    /**
     * 设置 MQTT deviceName
     */
    public native void setDeviceName(String deviceName) throws  AiotMqttException;
    /**
     * 设置 MQTT deviceSecret
     */
    public native void setDeviceSecret(String deviceSecret) throws  AiotMqttException;



    private native void mqtt_init()throws AiotMqttException;
    private native void mqtt_connect() throws AiotMqttException;
    private native void mqtt_disconnect() throws AiotMqttException;
    private native void mqtt_receive() throws  AiotMqttException;
    private native void download_firmware()throws AiotMqttException;
    private native void mqtt_close()throws AiotMqttException;
}
