/*
 * Stand-in for the device vendor's serial port library (com.linknext.SerialPortLibrary), which
 * can't be had: one open serial port, a device file read and written as it is.
 */
package com.linknext.SerialPortLibrary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SerialPort {
    // One channel each way: a channel's read and write share a lock, so a waiting read would hold up writes
    private final FileChannel in;
    private final FileChannel out;

    SerialPort(String name, int baud) throws IOException {
        in = FileChannel.open(Paths.get(name), StandardOpenOption.READ);
        out = FileChannel.open(Paths.get(name), StandardOpenOption.WRITE);
        // Raw 8-bit line with no echo or line editing; fails quietly on a file that is no tty
        try {
            new ProcessBuilder("stty", "-F", name, "raw", "-echo", Integer.toString(baud))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for data and puts what came, up to the buffer's remaining room, from its position on.
     * The position stays where it was. Returns the number of bytes; the end of the file throws.
     */
    public int read(ByteBuffer buffer) throws IOException {
        int n = in.read(buffer.duplicate());
        if (n < 0)
            throw new IOException("serial port closed");
        return n;
    }

    /**
     * Writes length bytes from the buffer's position on. The position stays where it was.
     */
    public void write(ByteBuffer buffer, int length) throws IOException {
        ByteBuffer data = buffer.duplicate();
        data.limit(data.position() + length);
        while (data.hasRemaining())
            out.write(data);
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }
}
