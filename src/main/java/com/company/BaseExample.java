/*
 * Abstract jSerialComm listener that subscribes only to data-available events, which its empty
 * serialEvent ignores unless a subclass overrides it.
 */
package com.company;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public abstract class BaseExample implements SerialPortDataListener{

    @Override
    public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }

    @Override
    public void serialEvent(SerialPortEvent event) {

    }
}
