/*
 * Client-role CoAP endpoint: the constructor passes role 1 to the shared base, and sendRequest
 * hands a request to native code, with the response coming back through the given listener.
 */
package com.syterio.aiotcore;

import android.util.Log;

public class AiotCoapClient extends AiotCoapActivity {

    private static final String TAG = "aiot_coap";

    private static final byte COAP_ROLE_TYPE_CLIENT = 1;

    static {
        try {
            //加载库时使用的名字去掉lib之后的名字
            System.loadLibrary("aiot-lib");

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public AiotCoapClient() {
        super(COAP_ROLE_TYPE_CLIENT);
    }

    /**
     * 发送 CoAP 请求，响应通过回调返回
     */
    public native void sendRequest(String uri, byte[] payload ,
                                   byte op, String username,
                                   int mid, AiotCoapListener listener)  throws AiotException;
}
