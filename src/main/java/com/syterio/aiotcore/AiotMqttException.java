/*
 * Exception type thrown by the MQTT client's methods; the code and message go to AiotException.
 */
package com.syterio.aiotcore;

public class AiotMqttException extends AiotException{

    public AiotMqttException(int errCode, String message) {
        super(errCode, message);
    }
}
