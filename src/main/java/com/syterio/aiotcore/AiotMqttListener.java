/*
 * Receives each message that arrives on a subscribed topic, with its QoS and payload.
 */
package com.syterio.aiotcore;

public interface AiotMqttListener{

    /**
     * 收到订阅消息回调
     */
    void publishArrived(String topic, int qos, byte[] payload);
}
