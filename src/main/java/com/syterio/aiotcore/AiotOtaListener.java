/*
 * Callbacks for a newly offered firmware version and for each chunk of firmware data.
 */
package com.syterio.aiotcore;

public interface AiotOtaListener{

	/**
     * 新固件版本通知回调
     */
    void onNewFirmware(String newVersion);


    void onFirmwareData(byte[] data, int dataLen);
}
