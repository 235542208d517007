/*
 * Queues log lines and sends each one as a UDP datagram to a syslog server on port 514. Each
 * public sys_log builds a SysLogPacket on the caller's thread, which also writes the line to the
 * Android log, then posts it to a handler on the looper passed to the constructor. That handler
 * resolves server_ip and sends the bytes; on any I/O error it closes the socket, and the next
 * message reopens it. The tag, model type, ID and sub ID given at construction head every line.
 */
package tw.drasazo.peter.Comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SysLog {
	private static final String LOG_TAG = SysLog.class.getSimpleName();
	private MsgHandler main_handler=null;
	
	/**
	 * num is the syslog severity written into each line's priority.
	 */
	public static enum LogLevel {
		Emergency(0),Alert(1),Critical(2),
		Error(3),Warning(4),Notice(5),
		Informational(6),Debug(7);
		final int num;
		private LogLevel(int num) { this.num = num; }
	};

	public SysLog(Looper looper, String server_ip, String tag, String model_type, String id,
			int subid) {
		this.server_ip = server_ip;
		this.log_tag=tag;
		this.model_type=model_type;
		this.id=id;
		this.subid=subid;

		try {
			// If this fails the socket stays null and the handler creates one on the first
			// message.
			socket_sys_log = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// Sends run on the given looper's thread, which must not be the main thread.
		main_handler = new MsgHandler(looper);
	}

	/**
	 * The timestamp is taken here at call time, not when the datagram leaves.
	 */
	public void sys_log(LogLevel level, String tag, String log) {
		Message m = Message.obtain(this.main_handler,
				LocalMsg.SYS_LOG.ordinal());
		m.obj = new SysLogPacket(level, tag, log);
		this.main_handler.sendMessage(m);
	}

	public void sys_log(LogLevel level, String tag, String log, int v) {
		Message m = Message.obtain(this.main_handler,
				LocalMsg.SYS_LOG.ordinal());
		m.obj = new SysLogPacket(level, tag, log, v);
		this.main_handler.sendMessage(m);
	}

	public void sys_log(LogLevel level, String tag, String log, String v) {
		Message m = Message.obtain(this.main_handler,
				LocalMsg.SYS_LOG.ordinal());
		m.obj = new SysLogPacket(level, tag, log, v);
		this.main_handler.sendMessage(m);
	}

	public void sys_log(LogLevel level, String tag, String log, boolean v) {
		Message m = Message.obtain(this.main_handler,
				LocalMsg.SYS_LOG.ordinal());
		m.obj = new SysLogPacket(level, tag, log, v);
		this.main_handler.sendMessage(m);
	}

	public void sys_log(LogLevel level, String tag, String log, int[] v) {

		Message m = Message.obtain(this.main_handler,
				LocalMsg.SYS_LOG.ordinal());
		m.obj = new SysLogPacket(level, tag, log, v);
		this.main_handler.sendMessage(m);
	}

	class MsgHandler extends Handler {
		public MsgHandler(Looper loope) {
			super(loope);
		}

		public MsgHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int cmd_value = msg.what;
			if (cmd_value < 0 && cmd_value >= LocalMsg.MAX_VALUE.ordinal())
				return;
			LocalMsg cmd = LocalMsg.values()[cmd_value];
			switch (cmd) {
			case SYS_LOG: {
				try {
					// Every SYS_LOG message carries a SysLogPacket built by one of the sys_log
					// overloads.
					SysLogPacket d = (SysLogPacket) msg.obj;
					// server_ip is resolved again for each message. A failed lookup throws
					// UnknownHostException, an IOException, and so also closes the socket; the
					// next message opens a new one.
					if (socket_sys_log == null || socket_sys_log.isClosed())
						socket_sys_log = new DatagramSocket();
					InetAddress serverAddr = InetAddress
							.getByName(server_ip);

					// UDP
					DatagramPacket dp_tx = new DatagramPacket(d.data,
							d.data.length, serverAddr, 514);
					// One datagram per line; UDP gives no delivery report, so a lost packet raises
					// nothing here.
					socket_sys_log.send(dp_tx);

				} catch (SocketException e) {
					// The socket is closed; the next message opens a new one.
					if (socket_sys_log != null)
						socket_sys_log.close();
					Log.d(LOG_TAG, "SocketException:" + e);

				} catch (IOException e) {
					// SocketException is caught first because it is a subclass of IOException;
					// both paths close the socket.
					if (socket_sys_log != null)
						socket_sys_log.close();
					e.printStackTrace();

				}

				break;
			}
			default:
				break;
			}
		}
	}

	enum LocalMsg {
		SYS_LOG, MAX_VALUE
	};

	private String server_ip;

	/**
	 * Written by the constructor and by the handler thread, and closed by destroy.
	 */
	DatagramSocket socket_sys_log = null;

	private String log_tag;

	private String model_type;

	private String id;

	private int subid;

	private class SysLogPacket {
		SysLogPacket(LogLevel level, String tag, String log) {
			init(level.num, tag, log);

			data = buffer.toString().getBytes();
			Log.i(tag, buffer.toString());
		}

		SysLogPacket(LogLevel level, String tag, String log, int v) {
			init(level.num, tag, log);
			buffer.append("\n");
			buffer.append(v);
			data = buffer.toString().getBytes();
			Log.i(tag, buffer.toString());
		}

		SysLogPacket(LogLevel level, String tag, String log, String v) {
			init(level.num, tag, log);
			buffer.append("\n");
			buffer.append(v);
			data = buffer.toString().getBytes();
			Log.i(tag, buffer.toString());
		}

		SysLogPacket(LogLevel level, String tag, String log, boolean v) {
			init(level.num, tag, log);
			buffer.append("\n");
			buffer.append(v);
			data = buffer.toString().getBytes();
			Log.i(tag, buffer.toString());
		}

		/**
		 * Example: {1,2} is appended on a new line as "[1,2,]", with a comma after each element.
		 */
		SysLogPacket(LogLevel level, String tag, String log, int[] v) {
			init(level.num, tag, log);
			buffer.append("\n[");
			for (int d : v) {
				buffer.append(d);
				buffer.append(",");
			}
			buffer.append("]");
			// getBytes uses the platform's default charset.
			data = buffer.toString().getBytes();
			Log.i(tag, buffer.toString());
		}

		/**
		 * Priority is severity plus 144, that is facility 18 times 8, so Error (3) writes <147>.
		 * The time is hour, minute and second in the device time zone, with no date, and the
		 * caller's text follows " ]" with no space.
		 */
		void init(int level, String tag, String log) {
			Time now = new Time();
			now.setToNow();
			buffer.append(String.format("<%02d>[%02d:%02d:%02d]", level + 16 * 9,
					now.hour, now.minute, now.second));
			buffer.append("[ ");
			buffer.append(log_tag);
			buffer.append(" ACME: ");
			buffer.append(model_type);
			buffer.append(" id: ");
			buffer.append(id);
			buffer.append(" sub:");
			buffer.append(subid);
			buffer.append(" ");
			buffer.append(tag);
			buffer.append(" ]");
			buffer.append(log);
		}

		StringBuilder buffer = new StringBuilder();
		byte data[];
	}

	/**
	 * Messages still queued after this call find the socket closed and open a new one, which is
	 * why ExtCommPrs posts this call behind the last send.
	 */
	public void destroy() {
		if (socket_sys_log != null)
			socket_sys_log.close();
	}
}
