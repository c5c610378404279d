/*
 * Server-role CoAP endpoint: passes role 0 to the shared base and exposes native calls to set the
 * port, register a resource path with a listener, and send a response.
 */
package com.syterio.aiotcore;

import android.util.Log;

public class AiotCoapServer extends AiotCoapActivity {

    private static final String TAG = "aiot_coap";

    private static final byte COAP_ROLE_TYPE_SERVER = 0;

    static {
        try {
            //加载库时使用的名字去掉lib之后的名字
            System.loadLibrary("aiot-lib");

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public AiotCoapServer() {
        super(COAP_ROLE_TYPE_SERVER);
    }

    public native void setServerPort(int port) throws AiotException;
    public native void createResource(String path, AiotCoapListener listener) throws AiotException;
    /**
     * Unlike the other two natives, this one declares no checked exception.
     */
    public native void sendResponse(long client, byte[] payload ,
                                        byte op, String path,
                                        int mid) ;
}
