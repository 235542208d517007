/*
 * Reads the meter's count over the shared Uart. getMeter queues a request with its CRC, and the
 * Uart hands the reply, or null, to MainHandler. MainHandler checks the address, function, byte
 * count and CRC before decoding. The callback registered by regCbRdMeter gets the result on the
 * looper of the thread that built the object, since MainHandler uses the default Handler
 * constructor.
 */
package tw.drasazo.peter.Ehome;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tw.drasazo.peter.Var.ItemCB;

/**
 * EM1000 energy meter on the RS485 bus, read with Modbus RTU (9600 8N1), the standard
 * request/reply of RS485 meters: slave 1, function 0x03 "read holding registers" from register
 * 0x0000, 2 registers, with the CRC-16 (polynomial 0xA001, start 0xFFFF, low byte first).
 * Request:  01 03 00 00 00 02 crcL crcH
 * Reply:    01 03 04 r0H r0L r1H r1L crcL crcH
 * The reading is the two registers as one unsigned 32-bit count, first register high.
 * The callback gets it as a Long, or null when the meter is silent or answers wrong.
 */
public class MeterEM1000 {

    static final int RD_METER = 1;
    static final int METER_ADDR = 0x01;
    static final int READ_HOLDING_REGISTERS = 0x03;
    static final int REPLY_LEN = 9;
    static final int REPLY_TIMEOUT = 500; //ms, within the Uart sender's 700 ms pace

    Uart uartObj;
    ItemCB cbRdMeter = null;

    MainHandler mainHandler = new MainHandler(this);

    public MeterEM1000(Uart uart){
        uartObj = uart;
    }

    public void getMeter(){
        byte[] req = {(byte)METER_ADDR, (byte)READ_HOLDING_REGISTERS, 0x00, 0x00, 0x00, 0x02, 0, 0};
        // The CRC covers the six bytes before it and is stored low byte first, in bytes 6 and 7.
        int crc = crc16(req, 6);
        req[6] = (byte)crc;
        req[7] = (byte)(crc >> 8);
        // Asks for exactly 9 reply bytes within 500 ms, delivered to mainHandler as RD_METER.
        uartObj.put(new UartData(req, REPLY_LEN, mainHandler, RD_METER, REPLY_TIMEOUT));
    }

    public void regCbRdMeter(ItemCB cb){
        cbRdMeter = cb;
    }

    public void removeCbRdMeter(){
        cbRdMeter = null;
        // Also drops replies already posted, so no callback runs after removal.
        mainHandler.removeCallbacksAndMessages(null);
    }

    static int crc16(byte[] b, int len){
        int crc = 0xFFFF;
        for(int i = 0; i < len; i++){
            crc ^= (b[i] & 0xff);
            for(int j = 0; j < 8; j++){
                // Shifts right one bit at a time, and xors with 0xA001 when the bit shifted out
                // was 1.
                crc = ((crc & 1) != 0) ? ((crc >> 1) ^ 0xA001) : (crc >> 1);
            }
        }
        return crc;
    }

    class MainHandler extends Handler {
        WeakReference<MeterEM1000> mTarget;

        MainHandler(MeterEM1000 target) {
            mTarget = new WeakReference<MeterEM1000>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MeterEM1000 target = mTarget.get();
            if(target == null)
                return;

            switch (msg.what){
                case RD_METER:
                    // Uart hands the reply only when exactly REPLY_LEN bytes came, else null
                    byte[] b = (byte[])msg.obj;
                    Long meter = null;
                    // b[2] must be 4, the byte count of two registers, and the CRC over the first
                    // 7 bytes must equal b[7] plus b[8] shifted left by 8.
                    if((b != null) && (b[0] == METER_ADDR) && (b[1] == READ_HOLDING_REGISTERS) && (b[2] == 4)
                            && (crc16(b, 7) == ((b[7] & 0xff) | ((b[8] & 0xff) << 8)))){
                        // Registers 0x0001 and 0x86A0 give 0x000186A0, which is 100000; the long
                        // masks keep counts of 2^31 and above positive.
                        meter = ((b[3] & 0xffL) << 24) | ((b[4] & 0xffL) << 16) | ((b[5] & 0xffL) << 8) | (b[6] & 0xffL);
                    }
                    if(cbRdMeter != null){
                        // The callback also gets null, so it must handle a missing reading.
                        cbRdMeter.exec(meter);
                    }
                    break;
            }
        }
    }
}
