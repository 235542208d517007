/*
 * Runs one RTSP session at a time on a worker thread that the constructor starts. The thread's
 * selector loop connects a non-blocking socket. Each 200 reply moves a state machine from OPTIONS
 * through DESCRIBE, one SETUP per track and PLAY, to PLAYING. Caller threads only leave a request
 * in the next fields under the object lock and wake the selector; command() applies it on the
 * worker thread. Each request opens a 5 s reply window, and any failure closes the socket and
 * posts an rtplibevent code to the handler.
 */
package tw.drasazo.rtsp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.drasazo.rtplibrary.rtplibevent;

/**
 * RTSP Client: 向攝影機(或RTSP Server)要求串流, 依序送出 OPTIONS, DESCRIBE, SETUP(每個track), PLAY,
 * 停止時送出 TEARDOWN, 並以rtplibevent的代碼通知呼叫者的handler.
 * 一次一個session, 在自己的執行緒上以non-blocking socket執行, IEvent為其事件介面.
 */
public class RTSPClient implements IEvent, Runnable
{
	private final static String TAG = "RtspClient";

	private final static int STATE_IDLE = 0;
	private final static int STATE_OPTIONS = 1;
	private final static int STATE_DESCRIBE = 2;
	private final static int STATE_SETUP = 3;
	private final static int STATE_PLAY = 4;
	private final static int STATE_PLAYING = 5;
	private final static int STATE_TEARDOWN = 6;

	/** 等待連線或回應的時間(ms), 逾時視為無法連線 */
	private final static int TIMEOUT = 5000;

	private final static Pattern regexUrl = Pattern.compile("rtsp://(?:[^@/]*@)?([^:/]+)(?::(\\d+))?", Pattern.CASE_INSENSITIVE);

	private final Handler handler; // 用來傳遞狀態訊息至呼叫者
	private final InetSocketAddress localAddress;
	private Selector selector;
	private SocketChannel channel;
	private volatile boolean isRunning = true;
	private int debuglevel;

	// 下一個要求(由呼叫者的執行緒設定)
	private String nextUrl;
	/**
	 * The next fields are read and cleared only inside synchronized command() and open(). A second
	 * startRTSP made before the worker picks up the first replaces it, so only the latest request
	 * is opened.
	 */
	private String nextDestIp;
	private int nextPort1;
	private int nextPort2;
	private boolean stopRequest;

	// 目前的session
	private int state = STATE_IDLE;
	private String url;
	private String destIp;
	private int videoPort;
	private int audioPort;
	private String session;
	private int cseq;
	/**
	 * Time in ms by which the awaited reply must arrive. It is 0 while idle or playing, so no
	 * timeout applies then.
	 */
	private long deadline;
	private byte[] spspps;
	/**
	 * Control URLs still to SETUP, each paired with the client port at the same index. SETUP
	 * always uses entry 0 and removes it once the reply is accepted.
	 */
	private final ArrayList<String> tracks = new ArrayList<String>();
	private final ArrayList<Integer> trackPorts = new ArrayList<Integer>();
	private final StringBuilder recv = new StringBuilder();

	/**
	 * 建構RTSP Client
	 * 
	 * @param localAddress
	 *            - 本機位址(連線時綁定)
	 * @param handler
	 *            - caller handler,用來傳遞狀態訊息至呼叫者
	 */
	public RTSPClient(InetSocketAddress localAddress, Handler handler)
	{
		this.localAddress = localAddress;
		this.handler = handler;
		debuglevel = 0;
		try
		{
			selector = Selector.open();
		} catch (IOException e)
		{
			Log.e(TAG, "Selector open failed: " + e.getMessage());
		}
		new Thread(this, TAG).start();
	}

	/**
	 * 播放串流: 攝影機送到本機的 videoPort / audioPort
	 */
	public void startRTSP(String url, int videoPort, int audioPort)
	{
		startRTSP(url, null, videoPort, audioPort);
	}

	/**
	 * 轉送串流: 攝影機送到 destIp 的 port1(video) / port2(audio); destIp為null時送到本機
	 */
	public synchronized void startRTSP(String url, String destIp, int port1, int port2)
	{
		// Only stores the request. If a session is running, the worker first tears it down and
		// opens this URL once the state is idle.
		nextUrl = url;
		nextDestIp = destIp;
		nextPort1 = port1;
		nextPort2 = port2;
		selector.wakeup();
	}

	/**
	 * 停止串流(TEARDOWN)
	 */
	public synchronized void stopRTSP()
	{
		nextUrl = null;
		stopRequest = true;
		selector.wakeup();
	}

	/**
	 * 結束RTSP Client執行緒
	 */
	public void exitRTSP()
	{
		// The loop ends after its current pass and closes the socket and selector, without sending
		// TEARDOWN or notifying the handler.
		isRunning = false;
		selector.wakeup();
	}

	/**
	 * 取得SDP中的sprop-parameter-sets (SPS, PPS), 每個NAL unit前加上start code 00 00 00 01
	 */
	public byte[] getspspps()
	{
		return spspps;
	}

	/**
	 * 設定RTSPClient debug等級
	 */
	public int setDebugLevel(int param)
	{
		debuglevel = param;
		return debuglevel;
	}

	/**
	 * 取得debug等級
	 */
	public int getDebugLevel()
	{
		return debuglevel;
	}

	@Override
	public void run()
	{
		Log.i(TAG, "RTSP Client started");
		while (isRunning)
		{
			try
			{
				// The 200 ms limit makes command(), and with it the timeout check, run even when
				// no socket event or wakeup arrives.
				selector.select(200);
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext())
				{
					SelectionKey key = it.next();
					it.remove();
					if (key.isValid() && key.isConnectable())
						connect(key);
					else if (key.isValid() && key.isReadable())
						read(key);
				}
				command();
			} catch (Exception e)
			{
				// A failure in any step only ends the current session through error(); the loop
				// keeps serving later requests.
				error(e);
			}
		}
		if (channel != null)
		{
			try
			{
				channel.close();
			} catch (IOException e)
			{}
		}
		try
		{
			selector.close();
		} catch (IOException e)
		{}
		Log.i(TAG, "RTSP Client stopped !");
	}

	/**
	 * 執行呼叫者的要求, 並檢查回應是否逾時
	 */
	private synchronized void command() throws IOException
	{
		// A new URL or a stop during a session first tears it down. If teardown() sends nothing,
		// the state is already IDLE and the open below runs in this same pass. Otherwise the open
		// waits until the TEARDOWN reply closes the session.
		if ((stopRequest || nextUrl != null) && state != STATE_IDLE && state != STATE_TEARDOWN)
			teardown();
		stopRequest = false;
		if (nextUrl != null && state == STATE_IDLE)
			open();
		if (deadline != 0 && System.currentTimeMillis() > deadline)
			throw new SocketTimeoutException("No response from " + url);
	}

	private void open() throws IOException
	{
		url = nextUrl;
		destIp = nextDestIp;
		videoPort = nextPort1;
		audioPort = nextPort2;
		nextUrl = null;
		session = null;
		spspps = null;
		cseq = 0;
		tracks.clear();
		trackPorts.clear();
		recv.setLength(0);
		// The state is set before the URL is checked, so a malformed URL reaches error() as a
		// non-idle session and is reported as CLIENT_RTSP_NO_CONNECT.
		state = STATE_OPTIONS;
		deadline = System.currentTimeMillis() + TIMEOUT;

		Matcher m = regexUrl.matcher(url);
		if (!m.find())
			throw new IOException("Malformed url " + url);
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		channel.socket().bind(localAddress);
		SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
		// A connect that completes at once sends OPTIONS immediately; otherwise the OP_CONNECT
		// event later calls connect().
		if (channel.connect(new InetSocketAddress(m.group(1), m.group(2) != null ? Integer.parseInt(m.group(2)) : 554)))
			connect(key);
	}

	private void teardown() throws IOException
	{
		// With no session id or no live connection there is nothing to send, so the session closes
		// at once and still reports CLIENT_RTSP_TEARDOWN.
		if (session != null && channel.isConnected())
		{
			state = STATE_TEARDOWN;
			write();
		} else
			close(rtplibevent.CLIENT_RTSP_TEARDOWN);
	}

	/**
	 * 關閉連線並通知呼叫者
	 */
	private void close(int what)
	{
		try
		{
			if (channel != null)
				channel.close();
		} catch (IOException e)
		{}
		state = STATE_IDLE;
		deadline = 0;
		Bundle hdata = new Bundle();
		hdata.putLong("Session", sessionId());
		handler.obtainMessage(what, hdata).sendToTarget();
	}

	private long sessionId()
	{
		try
		{
			// A numeric session header gives its own value, other text gives its hashCode, and no
			// session gives 0.
			return Long.parseLong(session);
		} catch (NumberFormatException e)
		{
			return (session == null) ? 0 : session.hashCode();
		}
	}

	@Override
	public void connect(SelectionKey key) throws IOException
	{
		channel.finishConnect();
		key.interestOps(SelectionKey.OP_READ);
		write();
	}

	@Override
	public void error(Exception e)
	{
		Log.e(TAG, url + " : " + e);
		if (state == STATE_IDLE)
			return;
		if (state == STATE_TEARDOWN)
			close(rtplibevent.CLIENT_RTSP_TEARDOWN);
		else if (state == STATE_PLAYING)
			close(rtplibevent.CLIENT_RTSP_CLOSE);
		else
			close(rtplibevent.CLIENT_RTSP_NO_CONNECT);
	}

	@Override
	public void read(SelectionKey key) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(4096);
		int n = channel.read(buf);
		if (n < 0)
			throw new SocketException("Server closed the connection");
		// Reading goes on while playing, so a server close still throws above. The media-time data
		// itself is dropped unparsed.
		if (state == STATE_PLAYING)
			return;
		recv.append(new String(buf.array(), 0, n, "ISO-8859-1"));

		// Waits for a full reply: the headers up to the blank line, plus Content-Length more
		// chars. For example, headers ending at index 120 with Content-Length 300 need 424 chars,
		// and the body is chars 124 to 423.
		int end = recv.indexOf("\r\n\r\n");
		if (end < 0)
			return;
		String[] lines = recv.substring(0, end).split("\r\n");
		String contentLength = header(lines, "Content-Length");
		int length = (contentLength != null) ? Integer.parseInt(contentLength) : 0;
		if (recv.length() < end + 4 + length)
			return;
		String content = recv.substring(end + 4, end + 4 + length);
		if ((debuglevel & 0x02) != 0)
		{
			Log.d(TAG, recv.substring(0, end + 4 + length));
		}
		// Only this one reply is removed and handled; anything received after it stays in recv
		// until a later read.
		recv.delete(0, end + 4 + length);

		String[] status = lines[0].split(" ");
		// "RTSP/1.0 200 OK" gives the status 200. Any other code, or a status line with no code,
		// fails the session through error().
		if (status.length < 2 || !status[1].equals("200"))
			throw new IOException("Request refused: " + lines[0]);

		switch (state)
		{
			case STATE_OPTIONS:
				state = STATE_DESCRIBE;
				break;
			case STATE_DESCRIBE:
				parseSessionDescriptor(content);
				if (tracks.isEmpty())
					throw new IOException("No media in " + url);
				state = STATE_SETUP;
				break;
			case STATE_SETUP:
				String s = header(lines, "Session");
				if (s != null)
					session = s.split(";")[0].trim();
				tracks.remove(0);
				trackPorts.remove(0);
				if (tracks.isEmpty())
					state = STATE_PLAY;
				break;
			case STATE_PLAY:
				state = STATE_PLAYING;
				deadline = 0;
				Bundle hdata = new Bundle();
				hdata.putInt("VideoPort", videoPort);
				hdata.putInt("AudioPort", audioPort);
				hdata.putLong("Session", sessionId());
				handler.obtainMessage(rtplibevent.CLIENT_RTSP_PLAY, hdata).sendToTarget();
				return;
			case STATE_TEARDOWN:
				close(rtplibevent.CLIENT_RTSP_TEARDOWN);
				return;
		}
		// Sends the request for the state just entered. After a SETUP with tracks left, the state
		// is unchanged, so this is the SETUP for the next track.
		write();
	}

	/**
	 * 送出目前狀態的Request
	 */
	@Override
	public void write() throws IOException
	{
		String request;
		switch (state)
		{
			case STATE_OPTIONS:
				request = "OPTIONS " + url + " RTSP/1.0\r\n";
				break;
			case STATE_DESCRIBE:
				request = "DESCRIBE " + url + " RTSP/1.0\r\n" + "Accept: application/sdp\r\n";
				break;
			case STATE_SETUP:
				int port = trackPorts.get(0);
				// With port 5000 the request asks for client_port=5000-5001. The destination part
				// appears only when destIp is set.
				request = "SETUP " + tracks.get(0) + " RTSP/1.0\r\n" + "Transport: RTP/AVP;unicast;"
						+ ((destIp != null) ? "destination=" + destIp + ";" : "") + "client_port=" + port + "-" + (port + 1) + "\r\n";
				break;
			case STATE_PLAY:
				request = "PLAY " + url + " RTSP/1.0\r\n" + "Range: npt=0.000-\r\n";
				break;
			default:
				request = "TEARDOWN " + url + " RTSP/1.0\r\n";
				break;
		}
		// CSeq counts up from 1 within each session because open() resets it. The Session header
		// is added once a SETUP reply has supplied one.
		request += "CSeq: " + (++cseq) + "\r\n" + ((session != null) ? "Session: " + session + "\r\n" : "") + "\r\n";

		if ((debuglevel & 0x01) != 0)
		{
			Log.i(TAG, request);
		}
		channel.write(ByteBuffer.wrap(request.getBytes()));
		deadline = System.currentTimeMillis() + TIMEOUT;
	}

	private static String header(String[] lines, String name)
	{
		for (String line : lines)
		{
			int colon = line.indexOf(':');
			// Names match without regard to case, and the first match wins. "Session:
			// 1234;timeout=60" gives 1234;timeout=60, and lines without a colon, such as the
			// status line, are skipped.
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * 解析SDP: 每個video/audio track的control URL, 與video的sprop-parameter-sets
	 */
	private void parseSessionDescriptor(String sdp)
	{
		// port follows the current media section: video and audio take the caller's ports and
		// other media take 0. A control line before any m= line, or in a section with port 0, adds
		// no track.
		int port = 0;
		for (String line : sdp.split("\r?\n"))
		{
			if (line.startsWith("m="))
			{
				port = line.startsWith("m=video") ? videoPort : line.startsWith("m=audio") ? audioPort : 0;
			} else if (line.startsWith("a=control:") && port != 0)
			{
				String control = line.substring(10).trim();
				if (!control.toLowerCase().startsWith("rtsp://"))
					control = url + (url.endsWith("/") ? "" : "/") + control;
				tracks.add(control);
				trackPorts.add(port);
			} else if (line.startsWith("a=fmtp:") && line.indexOf("sprop-parameter-sets=") > 0)
			{
				String sets = line.substring(line.indexOf("sprop-parameter-sets=") + 21).split(";")[0].trim();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (String set : sets.split(","))
				{
					byte[] nal = Base64.decode(set, Base64.DEFAULT);
					// Every decoded unit is written after a 4-byte start code, so two sets give
					// two prefixed units back to back. A later fmtp line with sets replaces the
					// result.
					out.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
					out.write(nal, 0, nal.length);
				}
				spspps = out.toByteArray();
			}
		}
	}
}
