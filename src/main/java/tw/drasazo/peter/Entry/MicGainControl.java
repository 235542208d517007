/*
 * Lazily created singleton that sets and reads the microphone gain through a sysfs codec file. The
 * gain is stored there as hexadecimal text and must lie in the range 0 to 31.
 */
package tw.drasazo.peter.Entry;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class MicGainControl {

	private final static String ACODEC_MIC_PGA_GAIN_PATH = "/sys/devices/platform/rk3026-codec/mic_pga_gain";
	public final static int MIN_GAIN_VALUE = 0;
	public final static int MAX_GAIN_VALUE = 31;

	private static MicGainControl sInstance = null;
	
	private MicGainControl()
	{
		
	}
	
	/**
	 * synchronized so concurrent first callers share a single instance.
	 */
	public static synchronized MicGainControl getInstance()
	{
		if(sInstance==null)
		{
			sInstance = new MicGainControl();
		}
		return sInstance;
	}
	
	
	public int setMicInputGain(int gain)
	{
		// Out-of-range values return -1 without touching the file; write failures only print a
		// stack trace and still return 0.
		if(gain>MAX_GAIN_VALUE)
			return -1;
		if(gain<MIN_GAIN_VALUE)
			return -1;
		
		try {
            // the codec expects the gain as a hex string
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(ACODEC_MIC_PGA_GAIN_PATH), Charset.forName("US-ASCII"));
            // For example, gain 20 is written as "14" and 31 as "1f".
            osw.write(Integer.toHexString(gain));
            osw.close();
        }catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();

        } catch (IOException ioe) {
            ioe.printStackTrace();

        }

		return 0;
	}
	
	public int getMicInuptGain()
	{
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(ACODEC_MIC_PGA_GAIN_PATH), Charset.forName("US-ASCII"));
			char [] buffer = new char[16];
			int read_cnt;
			// Reads up to 16 characters and strips line breaks, so "1f\n" parses to 31. A missing,
			// unreadable or empty file gives -1.
			read_cnt = isr.read(buffer,0,buffer.length);
			if(read_cnt>0){
				String str = new String(buffer,0,read_cnt);
				str = str.replace("\n", "");
				str = str.replace("\r", "");
				int ret = Integer.parseInt(str, 16);
				isr.close();
				return ret;
			}
			if(isr!=null)
				isr.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		return -1;
		
		
	}
}
