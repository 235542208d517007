/*
 * Sets up the home bus: one Uart at 9600 baud, shared by raw writes and meter reads, plus the
 * gateway process built on the given looper. Every transfer goes through the Uart's queue, so
 * sendUart and meter requests take turns on the line, and destroy closes the Uart before the
 * gateway.
 */
package tw.drasazo.peter.Ehome;

import android.os.Looper;
import android.util.Log;

import tw.drasazo.peter.EhomeFeibit.EhomeFeibitPrs;
import tw.drasazo.peter.Entry.EntryData;

/**
 * Home bus component: the UART/RS485 line (Uart), the EM1000 meter on it, and the Feibit ZigBee
 * gateways (EhomeFeibitPrs).
 */
public class EhomePrs extends EntryData {
    private static final String LOG_TAG = EhomePrs.class.getSimpleName();
    // The EM1000 meter's Modbus RTU rate (see MeterEM1000)
    private static final int UART_BAUD_RATE = 9600;

    public Uart uart;
    EhomeFeibitPrs ehome_feibit_prs;

    public EhomePrs(Looper looper) {
        register_prs(this);
        uart = new Uart(UART_BAUD_RATE);
        ehome_feibit_prs = new EhomeFeibitPrs(looper);
    }

    // Write-only transfer, queued behind any transfer on the line
    public void sendUart(byte[] data) {
        uart.put(new UartData(data));
    }

    public MeterEM1000 startEm1000() {
        // Each call builds a new reader on the shared Uart; the callback must be registered on the
        // returned object.
        return new MeterEM1000(uart);
    }

    public void destroy() {
        Log.d(LOG_TAG, "destroy");
        uart.close();
        ehome_feibit_prs.Destroy();
    }
}
