/*
 * Holds one fixed-size little-endian record and converts it to and from an 80-byte buffer.
 * writedata packs the public fields in declaration order into a new array, and readdata unpacks a
 * received buffer into the same fields in the same order, so the two methods must always change
 * together. Integers take 4 bytes each and the byte arrays are copied at fixed lengths. A new
 * object starts with the tag and version constants filled in and every other field zero.
 */
package tw.drasazo.privatedoorcomm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class privatedr_dp
{
	public static final int PACKET_VERSION = (0x302E3156); //"V1.0" little-endian
	public static final int	PACKET_TAG	=(0x50505649);//"IVPP" little-endian


	public int tag		=PACKET_TAG;
	public int version	= PACKET_VERSION;
	public int ctrlcmd;
	public int SerialNum;
	public int devtype;
	public byte[] mac = new byte[8];
	public byte[] groupid= new byte[8];
	public int subid;
	public int dhcpEnable;//0(disable),1(enable)
	public byte ip[] = new byte[4];
	public byte netmask[] = new byte[4];
	public byte gateway[] = new byte[4];
	public byte[] cardid = new byte[8];
	public int locktime;
	public byte[] resere = new byte[12];
	
	public privatedr_dp()
	{
		return ;
	}
	
	/**
	 * Layout by byte offset: tag 0, version 4, ctrlcmd 8, SerialNum 12, devtype 16, mac 20,
	 * groupid 28, subid 36, dhcpEnable 40, ip 44, netmask 48, gateway 52, cardid 56, locktime 64,
	 * resere 68, ending exactly at 80.
	 */
	public byte[] writedata()
	{
		byte[] buf = new byte[80];
	
		ByteBuffer dos = ByteBuffer.wrap(buf);
	    dos.order(ByteOrder.LITTLE_ENDIAN);

	    dos.putInt(tag);
		dos.putInt(version);
		dos.putInt(ctrlcmd);
		dos.putInt(SerialNum);
		dos.putInt(devtype);
		// Each array must hold at least the copied length; a shorter array assigned to one of
		// these fields makes the put throw IndexOutOfBoundsException.
		dos.put(mac,0,8);
		dos.put(groupid,0,8);
		dos.putInt(subid);
		dos.putInt(dhcpEnable);
		dos.put(ip,0,4);
		dos.put(netmask,0,4);
		dos.put(gateway,0,4);
		dos.put(cardid, 0, 8);
		dos.putInt(locktime);
		dos.put(resere, 0, 12); 

	    return buf;
			
	}
	
	public void readdata(byte[] buf)
	{
		ByteBuffer dis;	 
		dis = ByteBuffer.wrap(buf);
	    dis.order(ByteOrder.LITTLE_ENDIAN);
	    
		// buf needs at least 80 bytes, or a BufferUnderflowException is thrown partway with the
		// earlier fields already overwritten; tag and version take whatever arrived and are not
		// compared with the constants.
		tag = dis.getInt();
		version  = dis.getInt();
		ctrlcmd = dis.getInt();

		SerialNum = dis.getInt();
 		devtype = dis.getInt();
		dis.get(mac,0,8);
		dis.get(groupid,0,8);
		subid= dis.getInt();
		dhcpEnable= dis.getInt();//0(disable),1(enable)
		dis.get(ip,0,4);
	    dis.get(netmask,0,4);
	    dis.get(gateway,0,4);
	    dis.get(cardid, 0, 8);
	    locktime = dis.getInt();
		dis.get(resere, 0, 12); 
	   return;
	}
	
   
	
}
