/*
 * Runs a minimal RTSP server: start binds a ServerSocket in a listener thread, which spawns one
 * WorkerThread per accepted client. Each worker loops parsing a request line and headers, building
 * a Response per method and writing it back. DESCRIBE returns an SDP body, while SETUP, PLAY,
 * PAUSE and TEARDOWN post Bundles to the caller's Handler so it can drive the media streams.
 * Stream settings and the session counter are static fields shared by every instance and worker.
 * DESCRIBE must precede SETUP, because it records destipport, which SETUP uses to tell video from
 * audio.
 */
package tw.drasazo.rtsp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTSPServer
{
	private final static String TAG = "RtspServer";

	/**
	 * Codes for the handler message: MESSAGE_LOG and MESSAGE_ERROR carry a String as obj.
	 */
	public static final int MESSAGE_LOG = 2;
	public static final int MESSAGE_ERROR = 6;

	/**
	 * These carry a Bundle as obj; SETUP_VIDEO and SETUP_AUDIO hold Type, IP, Port and Session,
	 * the others only Session.
	 */
	public static final int SETUP_VIDEO = 100;
	public static final int SETUP_AUDIO = 101;
	public static final int RTSP_PLAY = 102;
	public static final int RTSP_PAUSE = 103;
	public static final int RTSP_TEARDOWN = 104;

	private final Handler handler; // 用來傳遞狀態訊息至Service, caller's handler.

	private RequestListenerThread listenerThread = null;
	private final int port;

	/**
	 * Bit flags: 0x01 logs each request and header line in parseRequest, 0x02 logs each full
	 * response in send; being static, one setting applies to every worker.
	 */
	public static int debuglevel;

	/**
	 * Used as the RTP payload type in the SDP m=video, rtpmap, framesize and fmtp lines.
	 */
	public static int videopaytype = 98;
	/**
	 * Written unchanged as profile-level-id in the fmtp line.
	 */
	public static String video_level = "42001E";

	/**
	 * Set by each DESCRIBE from the request URI: destip is the host part, destipport the host:port
	 * part; SETUP and the SDP control URLs depend on them, and the latest DESCRIBE from any client
	 * wins.
	 */
	public static String destip;
	public static String destipport;
	/**
	 * Global session counter; getSessionDescriptor pre-increments it for every DESCRIBE, and
	 * workers copy it under the RTSPServer.class lock so each DESCRIBE gets its own id.
	 */
	public static long p_seesionid;

	/**
	 * Holds the last SDP text built.
	 */
	public static String ret;
	/**
	 * Sequence numbers and RTP timestamps reported in the PLAY reply's RTP-Info header, set
	 * through setVideoParam and setAudioParam.
	 */
	public static int videoseq;
	public static int audioseq;
	public static int videostamp;
	public static int audiostamp;
	/**
	 * Sample rates go into the SDP rtpmap lines and videoframerate into a=framerate.
	 */
	public static int videosamplerate;
	public static int audiosamplerate;
	public static int videoframerate;

	/**
	 * 建構RTSP Server
	 * 
	 * @param port
	 *            - 要監聽的port
	 * @param handler
	 *            - caller handler,用來傳遞狀態訊息至呼叫者
	 */
	public RTSPServer(int port, Handler handler)
	{
		this.handler = handler;
		this.port = port;
		// Resets all shared static settings, so constructing a second server overwrites values set
		// on the first and restarts the session counter.
		debuglevel = 0;
		p_seesionid = 720100200;
		videoseq= 0;
		audioseq= 0;
		videostamp = 0;
		audiostamp = 0;
		videoframerate = 30;
		videosamplerate = 90000;
		audiosamplerate = 8000;
	}

	/**
	 * 啟動 RTSP Server
	 */
	public void start() throws IOException
	{
		// The ServerSocket is bound in the RequestListenerThread constructor, so a port already in
		// use makes start throw IOException before any thread runs.
		this.listenerThread = new RequestListenerThread(port, handler);
		this.listenerThread.start();
	}

	/**
	 * 停止 RTSP Server
	 */
	public void stop()
	{
		// Closing the server socket makes the blocked accept throw SocketException, which ends the
		// listener loop; workers already running keep serving their clients, and calling stop
		// before start does nothing.
		if (listenerThread != null)
		{
			try
			{
				listenerThread.server.close();
			} catch (final IOException e)
			{
				Log.e(TAG, "Error when close was called on serversocket: " + e.getMessage());
			}
		}
	}

	/**
	 * 設定RTSPServer debug等級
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

	/**
	 * 設定video的Sequence number與timestamp標頭值
	 */
	public void setVideoParam(int seq, int timestamp)
	{
		videoseq = seq;
		videostamp = timestamp;
	}
	
	/**
	 * 設定audio的Sequence number與timestamp標頭值
	 */
	public void setAudioParam(int seq, int timestamp)
	{
		audioseq = seq;
		audiostamp = timestamp;
	}
	
	/**
	 * 設定video frame rate
	 */
	public void setVideoFrameRate(int framerate)
	{
		videoframerate = framerate;
	}
	
	/**
	 * 設定video sample rate
	 */
	public void setVideoSampleRate(int samplerate)
	{
		videosamplerate = samplerate;
	}
	
	/**
	 * 設定audio sample rate
	 */
	public void setAudioSampleRate(int samplerate)
	{
		audiosamplerate = samplerate;
	}
	
	/**
	 * 設定video payload type
	 */
	public void setVideoPayloadtype(int pt)
	{
		videopaytype = pt;
	}

	/**
	 * 設定video level
	 */
	public void setVideoLevel(String level)
	{
		video_level = level;
	}

	/**
	 * RTSP Request結構
	 */
	static class Request
	{
		public final static Pattern regexMethod = Pattern.compile("(\\w+) (\\S+) RTSP", Pattern.CASE_INSENSITIVE);
		public final static Pattern rexegHeader = Pattern.compile("(\\S+):(.+)", Pattern.CASE_INSENSITIVE);

		public String method;
		public String uri;
		/**
		 * Header names are stored exactly as sent, so lookups such as "CSeq" and "Transport" are
		 * case-sensitive; a repeated header keeps its last value.
		 */
		public HashMap<String, String> headers = new HashMap<String, String>();

		public Request() {}

		/** 解釋Request並填入成員變數 */
		public static Request parseRequest(BufferedReader input) throws IOException, IllegalStateException, SocketException
		{
			final Request request = new Request();
			String line;
			line = input.readLine();
			// A null first line means the stream ended, reported as SocketException so the worker
			// stops instead of reading again.
			if (line == null)
			{
				throw new SocketException("Client disconnected");
			}
			if ((debuglevel & 0x01) != 0)
			{
				Log.i(TAG, line);
			}

			Matcher matcher = regexMethod.matcher(line);
			if (!matcher.find())
			{
				throw new IllegalStateException("Malformed request line");
			}
			request.method = matcher.group(1);
			request.uri = matcher.group(2);

			// Reads headers until a line of 3 characters or fewer, which covers the empty line
			// ending the header block; that line ends the loop without being parsed.
			do
			{
				line = input.readLine();
				if (line != null && line.length() > 3)
				{
					if ((debuglevel & 0x01) != 0)
					{
						Log.i(TAG, line);
					}
					matcher = rexegHeader.matcher(line);
					if (!matcher.find())
					{
						throw new IllegalStateException("Malformed header line");
					}
					request.headers.put(matcher.group(1), matcher.group(2));
				}
			} while (line != null && line.length() > 3);

			// Reaching end of stream before the terminating line also counts as a disconnect.
			if (line == null)
			{
				throw new SocketException("Client disconnected");
			}

			Log.e(TAG, request.method + " " + request.uri);

			return request;
		}
	}

	/**
	 * Response結構
	 */
	static class Response
	{
		public static final String STATUS_OK = "200 OK";
		public static final String STATUS_BAD_REQUEST = "400 Bad Request";
		public static final String STATUS_UNAUTHORIZED_REQUEST = "401 Unauthorized";
		public static final String STATUS_NOT_FOUND = "404 Not Found";
		public static final String STATUS_INTERNAL_SERVER_ERROR = "500 Internal Server Error";

		/**
		 * Defaults to 200 OK with no body; processRequest fills attributes with complete header
		 * lines, each ending in CRLF.
		 */
		public String status = STATUS_OK;
		public String content = "";
		public String attributes = "";
		private final Request request;

		public Response(Request request)
		{
			this.request = request;
		}

		/** 回復到outputstream物件 */
		public void send(OutputStream output) throws IOException
		{
			// CSeq is echoed only when present and parseable as a non-negative number; e.g. " 3"
			// becomes 3 once spaces are removed, while a missing header throws inside the try and
			// leaves seqid at -1.
			int seqid = -1;

			try
			{
				seqid = Integer.parseInt(request.headers.get("CSeq").replace(" ", ""));
			} catch (Exception e)
			{
			}

			// The header block ends with attributes plus one extra CRLF, so attributes must end in
			// CRLF itself; Content-Length counts the chars of content.
			final String response = "RTSP/1.0 " + status + "\r\n" + "Server: Acme RTSP Server\r\n" + ((seqid >= 0) ? ("CSeq: " + seqid + "\r\n") : "")
					+ "Content-Length: " + content.length() + "\r\n" + attributes + "\r\n" + content;

			if ((debuglevel & 0x02) != 0)
			{
				Log.d(TAG, response);
			}

			output.write(response.getBytes());
		}
	}

	/**
	 * 負責監聽RTSP Request的執行緒
	 */
	public static class RequestListenerThread extends Thread implements Runnable
	{
		private final ServerSocket server;
		private final Handler handler;

		public RequestListenerThread(int port, Handler handler) throws IOException
		{
			// setReuseAddress is applied before bind, which it must be to take effect, so the port
			// can be bound again soon after an earlier server closed.
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			this.handler = handler;
		}

		@Override
		public void run()
		{
			Log.i(TAG, "RTSP Server Listening on port " + server.getLocalPort());
			// Nothing shown here interrupts the thread; the loop normally ends when stop closes
			// the socket and accept throws SocketException, while other IOExceptions are logged
			// and accepting continues.
			while (!Thread.interrupted())
			{
				try
				{
					/** 接受客戶端連線並啟動Worker執行緒處理Request */
					new WorkerThread(server.accept(), handler).start();
				} catch (SocketException e)
				{
					Log.e(TAG, e.getMessage());
					break;
				} catch (IOException e)
				{
					Log.e(TAG, e.getMessage());
				}
			}
			Log.i(TAG, "RTSP Server RequestListener stopped !");
		}
	}

	/**
	 * 負責回應RTSP Request的執行緒
	 */
	static class WorkerThread extends Thread implements Runnable
	{
		private final BufferedReader input;
		private final OutputStream output;
		private final Socket client;
		private final Handler handler;
		/**
		 * Per-connection session id copied from p_seesionid on DESCRIBE; it stays 0 if a client
		 * sends SETUP or PLAY without a prior DESCRIBE on this connection.
		 */
		private long seesionid;

		public WorkerThread(Socket client, Handler handler) throws IOException
		{
			this.input = new BufferedReader(new InputStreamReader(client.getInputStream()));
			this.output = client.getOutputStream();
			this.client = client;
			this.handler = handler;
		}

		@Override
		public void run()
		{
			log("Connection from " + client.getInetAddress().getHostAddress());

			// Each pass handles one request: SocketException (disconnect) leaves the loop, other
			// IOExceptions are ignored and reading continues, and a malformed request or URI is
			// reported to the handler and gets no reply while the connection stays open.
			while (!Thread.interrupted())
			{
				try
				{
					final Request request = Request.parseRequest(input);
					final Response response = processRequest(request);

					// 回應Request
					response.send(output);

				} catch (SocketException e)
				{
					break;
				} catch (IOException e)
				{}
				catch (IllegalStateException e)
				{
					loge("Client sent a bad request !");
				}
			}
			// Close errors are ignored because the connection is finished either way.
			try
			{
				client.close();
			} catch (IOException e)
			{}
			log("Client disconnected");
		}

		/**
		 * 針對不同的RTSP command做對應的動作
		 */
		public Response processRequest(Request request) throws IllegalStateException, IOException
		{
			// Method names are compared in upper case, so "describe" and "DESCRIBE" are handled
			// alike; only DESCRIBE sets a body.
			final Response response = new Response(request);

			// DESCRIBE - Response
			if (request.method.toUpperCase().equals("DESCRIBE"))
			{
				final String requestContent;
				// The lock serializes changes to the shared p_seesionid, destip and destipport, so
				// the id copied here is the one this DESCRIBE just generated and not another
				// worker's.
				synchronized (RTSPServer.class)
				{
					requestContent = getSessionDescriptor(request.uri);
					seesionid = RTSPServer.p_seesionid;
				}

				// Content-Base names this server's own address and port as seen on this
				// connection.
				String requestAttributes = "Content-Base: rtsp://" + client.getLocalAddress().getHostAddress() + ":" + client.getLocalPort() + "/\r\n" + "Content-Type: application/sdp\r\n";

				response.status = Response.STATUS_OK;
				response.attributes = requestAttributes;
				response.content = requestContent;

				// OPTIONS - Response
			} else if (request.method.toUpperCase().equals("OPTIONS"))
			{
				int error = 0;
				if( request.uri.indexOf("rtsp://") < 0 )
					error = 1;
				else
				{
					int urlpos = request.uri.indexOf("rtsp://")+7;
					if( request.uri.indexOf(":", urlpos) < 0 )
						error = 1;
					else
					{
						// With no slash after the scheme, indexOf gives -1, so urlpos is 0 and
						// dirname is the whole URI, which fails the name test.
						urlpos = request.uri.indexOf("/", request.uri.indexOf("rtsp://")+7)+1;
						if( urlpos < 0 )
							error = 1;
						else
						{
							String dirname = request.uri.substring(urlpos);
							if( (dirname.equals("av0")) || (dirname.equals("av0/")) ||
								  (dirname.equals("AV0")) || (dirname.equals("AV0/")) ) 
									error = 0;
							else
									error = 1;
						}
					}
				}	
				
				if( error == 1 )
					 response.status = Response.STATUS_NOT_FOUND;
				else
				{
					response.status = Response.STATUS_OK;
					response.attributes = "Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n";
				}

				// SETUP - Response
			} else if (request.method.toUpperCase().equals("SETUP"))
			{
				int p1 = 0;
				int p2 = 0;
				// Client ports come from the Transport header, e.g. client_port=5000-5001 gives
				// p1=5000 and p2=5001; without a match a fixed default pair is used, and digits
				// too long for an int become an IllegalStateException that run treats as a bad
				// request.
				Pattern p = Pattern.compile("client_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);
				String transport = request.headers.get("Transport");
				Matcher m = p.matcher(transport != null ? transport : "");

				if (!m.find())
				{
					int[] ports = { 53892, 53893 };
					p1 = ports[0];
					p2 = ports[1];
				} else
				{
					try
					{
						p1 = Integer.parseInt(m.group(1));
						p2 = Integer.parseInt(m.group(2));
					} catch (NumberFormatException e)
					{
						throw new IllegalStateException("Invalid client_port in Transport header");
					}
				}

				try
				{
					// Fixed server port pair echoed in the Transport header; nothing here binds
					// them.
					int src = 16928;
					int dest = 16929;

					// The SETUP URI is compared exactly with the video control URL from the last
					// DESCRIBE's SDP; any other URI, including the audio control URL, is treated
					// as audio, and without a prior DESCRIBE destipport is null and s1 contains
					// "null".
					String s1 = "rtsp://" + RTSPServer.destipport + "/video0";
				    
					if( s1.compareTo(request.uri) == 0 )
					{
						String requestAttributes = "Cache-Control: no-cache\r\n" + 
								"Transport: RTP/AVP/UDP;unicast;client_port=" + p1 + "-" + p2 +
								";server_port=" + src + "-"+ dest + "\r\n" +
								"Session: " + seesionid + "\r\n";
						
						// The handler gets the client's address, its first client port as the RTP
						// destination, and the session id; p2 is only echoed in the reply.
						Bundle hdata = new Bundle();
						hdata.putString("Type", "VIDEO");
						hdata.putString("IP", client.getInetAddress().getHostAddress());
						hdata.putInt("Port", p1);
						hdata.putLong("Session", seesionid);
						handler.obtainMessage(RTSPServer.SETUP_VIDEO, hdata).sendToTarget();
						response.attributes = requestAttributes;
					}
					else
					{
						String requestAttributes = "Cache-Control: no-cache\r\n" + 
								"Transport: RTP/AVP/UDP;unicast;client_port=" + p1 + "-" + p2 +
								";server_port=" + src + "-"+ dest + "\r\n" +
								"Session: " + seesionid + "\r\n";
						
						Bundle hdata = new Bundle();
						hdata.putString("Type", "AUDIO");
						hdata.putString("IP", client.getInetAddress().getHostAddress());
						hdata.putInt("Port", p1);
						hdata.putLong("Session", seesionid);
						handler.obtainMessage(RTSPServer.SETUP_AUDIO, hdata).sendToTarget();
						response.attributes = requestAttributes;
					}

					response.status = Response.STATUS_OK;
				} catch (RuntimeException e)
				{
					// Status 500 is set, but the rethrown RuntimeException is not one run catches,
					// so it propagates out of the worker thread and no reply is written.
					response.status = Response.STATUS_INTERNAL_SERVER_ERROR;
					throw new RuntimeException("Could not start stream, configuration probably not supported by phone");
				}

				// PLAY - Response
			} else if (request.method.toUpperCase().equals("PLAY"))
			{
				String requestAttributes;

				// RTP-Info lists video then audio, each with the seq and rtptime last set through
				// setVideoParam and setAudioParam, e.g. seq 0 and rtptime 0 right after
				// construction.
				requestAttributes = "RTP-Info: url=rtsp:/" + client.getLocalAddress() + ":" + client.getLocalPort() + "/video0;seq=" + videoseq + ";rtptime="
						+ videostamp + ",";
				
				requestAttributes += "url=rtsp:/" + client.getLocalAddress() + ":" + client.getLocalPort() + "/audio;seq=" + audioseq + ";rtptime="
						+ audiostamp;				
				
				String temp = requestAttributes.substring(0, requestAttributes.length());
				requestAttributes = temp + "\r\nSession: " + seesionid + "\r\n" ;
				
				response.status = Response.STATUS_OK;
				response.attributes = requestAttributes;
				
				// PLAY, PAUSE and TEARDOWN only notify the handler with this connection's session
				// id; the request's Session header is not checked.
				Bundle hdata = new Bundle();
				hdata.putLong("Session", seesionid);
				handler.obtainMessage(RTSPServer.RTSP_PLAY, hdata).sendToTarget();

				// PAUSE - Response
			} else if (request.method.toUpperCase().equals("PAUSE"))
			{
				// The PAUSE reply carries no Session header.
				response.status = Response.STATUS_OK;
				Bundle hdata = new Bundle();
				hdata.putLong("Session", seesionid);
				handler.obtainMessage(RTSPServer.RTSP_PAUSE, hdata).sendToTarget();

				// TEARDOWN - Response
			} else if (request.method.toUpperCase().equals("TEARDOWN"))
			{
				String requestAttributes = "Session: " + seesionid + "\r\n";
				
				response.status = Response.STATUS_OK;
				response.attributes = requestAttributes;
				Bundle hdata = new Bundle();
				hdata.putLong("Session", seesionid);
				handler.obtainMessage(RTSPServer.RTSP_TEARDOWN, hdata).sendToTarget();

				// UNKNOWN_COMMAND - Response
			} else
			{
				Log.e(TAG, "Command unknown: " + request);
				// Any other method, e.g. GET_PARAMETER, gets 400 Bad Request.
				response.status = Response.STATUS_BAD_REQUEST;
			}

			return response;
		}

		private void log(String message)
		{
			// The String goes as obj, so the handler must read MESSAGE_LOG and MESSAGE_ERROR
			// objects as Strings.
			handler.obtainMessage(RTSPServer.MESSAGE_LOG, message).sendToTarget();
			Log.v(TAG, message);
		}

		private void loge(String error)
		{
			handler.obtainMessage(RTSPServer.MESSAGE_ERROR, error).sendToTarget();
			Log.e(TAG, error);
		}

		/** 產生SDP message，並存入RTSPServer.ret */
		private static String getSessionDescriptor(String uri)
		{
			String GMFHeader = "v=0\r\n";

			String OriginatorDescription;

			int colonPos = uri.indexOf(":", 7);
			if( colonPos < 0 )
				throw new IllegalStateException("Malformed request URI");

			int slashPos = uri.indexOf( "/", 7 );
			if( slashPos >= 0 && slashPos < colonPos )
				throw new IllegalStateException("Malformed request URI");

			destip = uri.substring(7, colonPos);

			if( slashPos < 0 )
				destipport = uri.substring(7);
			else
				destipport = uri.substring(7, slashPos);

			// Pre-increments the shared counter, so the first DESCRIBE after construction uses
			// 720100201; the second number is the id plus 0x4E00 (19968), here 720120169.
			OriginatorDescription = "o=- " + ++p_seesionid + " " + (p_seesionid + 0x4E00) + " IN IP4 " + destip +"\r\n";

			String SDP_SessionName = "s=av0\r\n";

			String ConnectionData = "c=IN IP4 " + "0.0.0.0" + "\r\n";

			String SatrtandEndTimes = "t=0 0\r\n"; 	/* Continuous Stream */

			String SessionTitle =  "a=control:" + uri + "\r\n";

			// Advertises H264 with the configurable payload type, clock rate and frame rate, plus
			// a fixed bandwidth and a 1280-720 frame size.
			String MediaDescriptionVideo = "m=video 0 RTP/AVP " + videopaytype + "\r\n" + 
												 "b=AS:2058\r\n" +
				                                 "a=rtpmap:" + videopaytype + " H264/" + videosamplerate + "\r\n" +
	                                             "a=range:npt=0-\r\n" +
					                             "a=framesize:" + videopaytype + " 1280-720\r\n" +
					                             "a=framerate:" + videoframerate + "\r\n";
			String FMTPVideo = "a=fmtp:" + videopaytype + " profile-level-id=" + video_level + ";packetization-mode=1;sprop-parameter-sets=J2TgKawa0AoAt0IAAAMAAgAAAwA81wALcABHhe9wjxB6gA==,KO48sA==\r\n" + 
					                      "a=control:rtsp://" + destipport + "/video0\r\n"; 
			
			// Audio is fixed to payload type 0 with PCMU at audiosamplerate; its /audio control
			// URL differs from the video URL, so SETUP routes it to audio.
			String MediaDescriptionAudio = "m=audio 0 RTP/AVP 0\r\n" +
                                                 "b=AS:64\r\n" +
	                                             "a=rtpmap:0 PCMU/" + audiosamplerate + "\r\n" +
	                                             "a=range:npt=0-\r\n" +
	                                             "a=control:rtsp://" + destipport + "/audio\r\n";

			// Stores the SDP in the shared ret field as well as returning it; the only shown
			// caller holds the RTSPServer.class lock while this runs.
			ret = GMFHeader + OriginatorDescription + SDP_SessionName +	ConnectionData + SatrtandEndTimes +
					SessionTitle + MediaDescriptionVideo + FMTPVideo +	MediaDescriptionAudio;

			return ret;
		}
	}
}
