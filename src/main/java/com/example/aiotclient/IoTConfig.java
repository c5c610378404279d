/*
 * Defines constant string keys for a topic name, its payload and a device's three identity values.
 */
package com.example.aiotclient;

/**
 * The values are key names such as "ProductKey", not the credentials themselves.
 */
public class IoTConfig {
    //主题名称
    public static final String TOPIC_NAME = "topic";
    //主题内容
    public static final String TOPIC_PAYLOAD = "content";
    // 三元组信息
    // ProductKey
    public static final String PRODUCT_KEY = "ProductKey";
    // DeviceName
    public static final String DEVICE_NAME = "DeviceName";
    // DeviceSecret
    public static final String DEVICE_SECRET = "DeviceSecret";
}
