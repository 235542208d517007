/*
 * Stand-in for the device vendor's serial port library (com.linknext.SerialPortLibrary), which
 * can't be had. The ports are the device files named in ports; Uart opens the first one. A run or
 * a test points it at a pty whose other end a peer holds; /dev/null is a port with nothing on it.
 */
package com.linknext.SerialPortLibrary;

import android.content.Context;

import java.io.IOException;

public class SerialManager {
    // The serial port device files, in order
    public static String[] ports = {"/dev/null"};

    public SerialManager(Context context) {
    }

    public String[] getSerialPorts() {
        return ports.clone();
    }

    /**
     * Opens the device file for reading and writing and puts the line in raw mode at baud, as the
     * library does for a tty; a file that is no tty is used as it is.
     */
    public SerialPort openSerialPort(String name, int baud) throws IOException {
        return new SerialPort(name, baud);
    }
}
