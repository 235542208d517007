/*
 * Reads and writes the microphone PGA gain through a single sysfs file, exchanging the value as
 * hexadecimal text. The lazily created singleton holds no state, so every call goes straight to
 * the file and the read reflects whatever was last written there.
 */
package tw.drasazo.rtplibrary;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class rtpMicGain {
	private static rtpMicGain sInstance = null;

	/**
	 * Private constructor to enforce Singleton pattern
	 */
	private rtpMicGain() {
	}

	/**
	 * rtpMicGain singleton getter
	 * 
	 * @return {@link rtpMicGain} instance
	 */
	public static synchronized rtpMicGain getInstance() {
		if (sInstance == null) {
			sInstance = new rtpMicGain();
		}
		return sInstance;
	}

	/**
	 * Both methods open this one path on every call; it must exist and be writable by the process
	 * for a set to take effect.
	 */
	private static final String ACODEC_MIC_PGA_GAIN_PATH = "/sys/devices/platform/rk3026-codec/mic_pga_gain";
    public static final int MIN_GAIN_VALUE = 0;
    public static final int MAX_GAIN_VALUE = 31;
    
	/**
     * Set the ALSA codec recording gain level.
     * 
     * @param InputGain
     *            The level of gain (0-31) to set the PGA.
     * @return 0 when the gain is in range, -1 when it is out of range.
     * @see #getMicInuptGain()
     */
    public  int setMicInputGain(int InputGain) {
    	   int ret = -1;
           OutputStreamWriter out;

           // Values outside 0-31 are rejected before the file is opened.
           if ((InputGain > MAX_GAIN_VALUE) || (InputGain < MIN_GAIN_VALUE)) {
               // ERROR - Code calling this should verify that the PGA gain value
               // needs an update.
               return -1;
           }

           try {
               out = new OutputStreamWriter(new FileOutputStream(ACODEC_MIC_PGA_GAIN_PATH),
                       Charset.forName("US-ASCII"));
               // Written as hex with no newline, e.g. gain 20 becomes "14".
               out.write(Integer.toHexString(InputGain));
               out.close();
           } catch (java.io.FileNotFoundException e) {
        	   e.printStackTrace();
           } catch (java.io.IOException e) {
               e.printStackTrace();
           }
           // The result depends only on the range check; a failed open or write is printed and
           // still returns 0.
           ret = 0;

           return ret;
       }

    /**
     * Get the ALSA codec recording level.
     * 
     * @return int: codec PGA gain level (0-31), or -1 on error.
     * @see #setMicInputGain(int)
     */
    public  int getMicInuptGain() {
           InputStreamReader        in;
           char                    buff[] = new char[16];
           int                        reslen, ret;

           // Stays -1 when the file cannot be opened or read or yields nothing.
           ret = -1;
           try {
               in = new InputStreamReader(new FileInputStream(ACODEC_MIC_PGA_GAIN_PATH),
                       Charset.forName("US-ASCII"));
               // A single read of up to 16 chars is taken as the whole value.
               reslen = in.read(buff, 0, buff.length);
               if (reslen > 0) {
            	   String tmp_str = new String(buff, 0, reslen);
                   // Line endings are stripped before parsing as base 16, e.g. "14\n" gives 20,
                   // matching the format setMicInputGain writes.
                   String result = tmp_str.replace("\n", "").replace("\r", "");
                   ret = Integer.parseInt(result, 16);
               }
               in.close();
           } catch (java.io.FileNotFoundException e) {
        	   e.printStackTrace();
           } catch (java.io.IOException e) {
               e.printStackTrace();
           }

           return ret;
    }


}
