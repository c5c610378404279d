/*
 * Hooks application startup through AppHookProxy; its onCreate receives the Application and does
 * nothing.
 */
package com.example.aiotclient;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class AiotMqttClientProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
    }
}
