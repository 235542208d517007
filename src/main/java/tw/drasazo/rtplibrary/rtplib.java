/*
 * Wraps a native RTP/RTSP media engine for Android: it loads the native libraries, keeps one RTSP
 * client and one RTSP server, and moves camera surfaces, codec start and stop, and RTP send and
 * receive calls into native code. The RTSP objects are not built in the constructor; a
 * connectivity broadcast posts message 700 to Handler1, and that first creates the client and
 * server through maping_ip. After that, RTSP server requests (setup, play, pause, teardown) arrive
 * on Handler1 and become native transmit calls. Client session events start or stop native receive
 * and are passed on to the static OnInfoListener. Native code reports codec state through
 * Rtpcallback.
 */
package tw.drasazo.rtplibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

import tw.drasazo.peter.Entry.EntryData;
import tw.drasazo.rtsp.RTSPClient;
import tw.drasazo.rtsp.RTSPServer;

public class rtplib {
	private RTSPServer rtspserver    =  null;
	private RTSPClient rtspclient    =  null;
	/**
	 * Mode flag, 0 or 1: 1 while a remote session started by StartRemoteVideoTxRtp is active, so
	 * Handler1 reports client events as REMOTE_* codes and leaves local receive alone; teardown or
	 * no-connect resets it to 0.
	 */
	private int   remotertsp   = 0;
	/**
	 * Six-byte buffer that getLocalIpAddress fills with the hardware address of the first address
	 * it records; it is only allocated by maping_ip.
	 */
	private byte[] mymac;
	/**
	 * Null until maping_ip first runs; a non-null value makes later connectivity messages skip
	 * building the RTSP objects again.
	 */
	private String myip;
	private int    rtspport;
	private String rtplibVer   = "v1.4.07(170315)[32ms]";
	private rtpMicGain gainControl = rtpMicGain.getInstance();
	/**
	 * Mic gain reapplied after every audio transmit setup, so a value set by setMicGain also holds
	 * for sessions set up later.
	 */
	private int rtpmicgainvalue = 20;
	private byte[] spsppstable;
	private Context rtplibcontext;
	
	/**
	 * Debug bit masks; Handler1 logs only when bit 0x04 is set, so level 4 or 6 logs and level 3
	 * does not.
	 */
	private int rtspServerDebug;
	private int rtspClientDebug;
	
	static { 
		// Loaded in this order when the class is first initialised, before any native method below
		// can be called; a missing library throws UnsatisfiedLinkError then.
		System.loadLibrary("on2decoder"); 
		System.loadLibrary("on2encoder"); 
		System.loadLibrary("ffmpeg"); 
		System.loadLibrary("livemedia");
		System.loadLibrary("optiga");
		System.loadLibrary("linknext_media_api");
		System.loadLibrary("drasazo_rtp_lib");
	} 

	/**
	 * Built only by the two-argument constructor and reused by setPlaySurfaceView and
	 * setLiveSurfaceView so that the del methods can remove the same callback objects.
	 */
	private SurfaceHolder.Callback Playcallback;
	private SurfaceHolder.Callback Livecallback;
	
	
	/**
	 * Static, so one listener serves every instance and each setOnInfoListener call replaces it
	 * for all of them.
	 */
	private static OnInfoListener mListener = null;
	
	/**
	 * Static receiver shared by all instances; every constructor registers it and stop()
	 * unregisters it. It reports 701 when no mobile, Wi-Fi or Ethernet network is connected and
	 * 700 when any one is.
	 */
	public static BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){    		
			ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService ( Context.CONNECTIVITY_SERVICE );
			NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo lanNetInfo =connectMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			
			// A null NetworkInfo counts as disconnected, because a device may have no network of
			// that type at all.
			if((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())
					&& (lanNetInfo == null || !lanNetInfo.isConnected())){
				rHandler.obtainMessage(701).sendToTarget();
			} else {
				rHandler.obtainMessage(700).sendToTarget();
			}
		}
	};
	
	/**
	 * Points to the Handler1 of the most recently constructed instance, so the static receiver's
	 * messages reach only that instance.
	 */
	public static Handler rHandler;
	
	/**
	 * Runs on the thread whose looper was current when the instance was created. Every RTSP client
	 * and server event and each connectivity change passes through here, and the transmit and
	 * receive native calls made here run in the order the messages arrive.
	 */
	public Handler Handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case 	RTSPServer.MESSAGE_LOG: 
						if ((rtspServerDebug & 0x04) != 0) Log.i("RTSPServer", "Message_LOG:" + (String)msg.obj);
				break;
				case 	RTSPServer.MESSAGE_ERROR:
						if ((rtspServerDebug & 0x04) != 0) Log.i("RTSPServer","Error_LOG:" + (String)msg.obj);
				break;
				// The bundle carries the peer IP, port and session id; native transmit is set up
				// first, and the server's video parameters are set after it.
				case    RTSPServer.SETUP_VIDEO: { 
								Bundle b = (Bundle ) msg.obj;
								setupVideoTxRtp(b.getString("IP"), b.getInt("Port"), b.getLong("Session"));
								rtspserver.setVideoParam(0, 0);
								if ((rtspServerDebug & 0x04) != 0) {
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									Log.i("RTSPServer",b.getString("Type") +" , "+b.getString("IP") +" , "+ b.getInt("Port") +" , "+ b.getLong("Session"));
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
							}
						break;
				case    RTSPServer.SETUP_AUDIO: {
								Bundle b = (Bundle ) msg.obj;
								// Gain is applied right after native audio setup, so each new
								// audio session starts at the stored rtpmicgainvalue.
								setupAudioTxRtp(b.getString("IP"), b.getInt("Port"), b.getLong("Session"));
								gainControl.setMicInputGain(rtpmicgainvalue);			
								rtspserver.setAudioParam(0, 0);
								if ((rtspServerDebug & 0x04) != 0) {
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									Log.i("RTSPServer",b.getString("Type") +" , "+b.getString("IP") +" , "+ b.getInt("Port") +" , "+ b.getLong("Session"));
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
						}
						break;
				case    RTSPServer.RTSP_PLAY: {
								Bundle b = (Bundle ) msg.obj;
								// One play request starts both video and audio for that session;
								// pause and teardown below likewise act on both.
								playVideoTxRtp(b.getLong("Session"));
								playAudioTxRtp(b.getLong("Session"));
								if ((rtspServerDebug & 0x04) != 0) {
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									Log.i("RTSPServer","RTSP_PLAY  "+b.getLong("Session"));
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
							}
						break;
				case    RTSPServer.RTSP_PAUSE: {
								Bundle b = (Bundle ) msg.obj;
								pauseVideoTxRtp(b.getLong("Session"));
								pauseAudioTxRtp(b.getLong("Session"));
								if ((rtspServerDebug & 0x04) != 0) {
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									Log.i("RTSPServer","RTSP_PAUSE  "+b.getLong("Session"));
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
							}
						break;
				case 	RTSPServer.RTSP_TEARDOWN: {
								Bundle b = (Bundle ) msg.obj;
								stopVideoTxRtp(b.getLong("Session"));
								stopAudioTxRtp(b.getLong("Session"));
								if ((rtspServerDebug & 0x04) != 0) {
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									Log.i("RTSPServer","RTSP_TEARDOWN  "+b.getLong("Session"));
									Log.i("RTSPServer", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
							}
						break;
				// Only 700 is handled: 701 (no network) falls to default and changes nothing, and
				// maping_ip acts only the first time.
				case 	700: 
							maping_ip();
						break;
				case    rtplibevent.CLIENT_RTSP_PLAY: { 
								Bundle b = (Bundle ) msg.obj;
								// Local mode starts native receive on the ports from the bundle;
								// remote mode only notifies, since the media is sent elsewhere.
								if(remotertsp == 0) {
									startVideoRxRtp(b.getInt("VideoPort"));
									startAudioRxRtp(b.getInt("AudioPort"));
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.CLIENT_RTSP_PLAY, 0);
									}
								} else {
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.REMOTE_CLIENT_RTSP_PLAY, 0);
									}
								}
								if ((rtspClientDebug & 0x04) != 0) {
									Log.i("RTSPClient","****************************************");
									Log.i("RTSPClient","CLIENT_RTSP_PLAY  " + b.getInt("VideoPort") + " , " + b.getInt("AudioPort") + " , Session:" + b.getLong("Session"));
									Log.i("RTSPClient","****************************************");
								}
								
								// SPS/PPS parameter sets from the RTSP session go to the native
								// decoder when the client has them; a null result skips this step.
								byte[] spspps = rtspclient.getspspps();
								if(spspps  != null) {
									setSpsPps(spspps, spspps.length);
								}
						}
						break;
				case 	rtplibevent.CLIENT_RTSP_PAUSE: {
								Bundle obj = (Bundle ) msg.obj;
								if(remotertsp == 0) {
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.CLIENT_RTSP_PAUSE, 0);
									}
								} else {
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.REMOTE_CLIENT_RTSP_PAUSE, 0);
									}
								}
								if ((rtspClientDebug & 0x04) != 0) {
									Log.i("RTSPClient","****************************************");
									Log.i("RTSPClient","****************************************");
								}
						}
						break;
				case 	rtplibevent.CLIENT_RTSP_TEARDOWN: {
								Bundle b = (Bundle ) msg.obj;
								if(remotertsp == 0) {
									stopVideoRxRtp();
									stopAudioRxRtp();
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.CLIENT_RTSP_TEARDOWN, 0);
									}
								} else {
									// Clearing the flag here makes the next client session local
									// again unless StartRemoteVideoTxRtp sets it once more.
									remotertsp = 0;
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.REMOTE_CLIENT_RTSP_TEARDOWN, 0);
									}
								}
								if ((rtspClientDebug & 0x04) != 0) {
									Log.i("RTSPClient","****************************************");
									Log.i("RTSPClient","CLIENT_RTSP_TEARDOWN , Session:" + b.getLong("Session"));
									Log.i("RTSPClient","****************************************");
								}
							}
						break;
				// Reported with the REMOTE code whatever remotertsp holds, and the flag is left
				// unchanged.
				case 	rtplibevent.CLIENT_RTSP_CLOSE:
						if (mListener != null) {
							mListener.onStateChange(rtplibevent.REMOTE_CLIENT_RTSP_CLOSE, 0);
						}
						break;
				// Handled like teardown: local receive is stopped or the remote flag cleared, then
				// the matching code is reported.
				case 	rtplibevent.CLIENT_RTSP_NO_CONNECT: { 
								if(remotertsp == 0) {
									stopVideoRxRtp();
									stopAudioRxRtp();
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.CLIENT_RTSP_NO_CONNECT, 0);
									}
								} else {
									remotertsp = 0;
									if (mListener != null) {
										mListener.onStateChange(rtplibevent.REMOTE_CLIENT_RTSP_NO_CONNECT, 0);
									}
								}
								if ((rtspClientDebug & 0x04) != 0) {
									Log.i("RTSPClient","****************************************");
									Log.i("RTSPClient","CLIENT_RTSP_NO_CONNECT");
									Log.i("RTSPClient","****************************************");
								}
							}
						break;
				default:
						break;
			}
		}
	};
	
	// Called from native code; forwards codec/device state to the listener.
	private void Rtpcallback(int cmd, int port) {
		// Native codes are shifted by 300 before they reach the listener: cmd 5 arrives as 305,
		// cmd 120 as 420. Codes of 100 and above are also logged as audio device errors, but only
		// when a listener is set.
		if (mListener != null) {
			mListener.onStateChange(cmd + 300, port);
			if (cmd >= 100) {
				Log.i("audiocodec", "Audio device error code : " + cmd);
			}
		}
	}
	
	private void maping_ip() {
		// Runs once per instance. It takes the IP from EntryData.LocalIP, otherwise from the
		// interface scan, binds the client to that IP on an ephemeral port 0, and starts the
		// server on the constructor's port. A failed server start is only printed, and rtspserver
		// stays assigned.
		if(myip == null) {
			mymac = new byte[6];
			myip = (EntryData.LocalIP != null) ? EntryData.LocalIP : getLocalIpAddress(mymac);
			if(myip == null)
				myip = "0.0.0.0";	// no address found: the client binds to any
			
			rtspclient = new RTSPClient(new InetSocketAddress(myip,0),Handler1);
			
			rtspserver = new RTSPServer(rtspport, Handler1);
			try {
				rtspserver.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the surface callbacks stored for setPlaySurfaceView and setLiveSurfaceView. The
	 * WeakReference given to initAudioCodec lets native code reach this object without keeping it
	 * from being collected.
	 */
	public rtplib(Context context, int port) {
		rtplibcontext = context;
		rHandler = Handler1;
		myip = null;
		rtspport = port;
		
		initAudioCodec(new WeakReference<rtplib>(this)); 
		
		Playcallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				attachPlayCameraSurface(holder.getSurface());
			}		
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}		
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Waits 200 ms before releasing the native play surface; this blocks the thread
				// that delivers the callback, normally the UI thread.
				try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
				destroyPlayCameraSurface();
			}
		};
		
		Livecallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				attachLiveCameraSurface(holder.getSurface());
			}		
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}		
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				destroyLiveCameraSurface();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   
		rtplibcontext.registerReceiver(connectionReceiver, intentFilter);
		
		Log.i("RtpLib","Ver:" + rtplibVer);
	}
	
	/**
	 * Attaches the loopback view to the play surface directly instead of keeping a reusable
	 * callback, so setPlaySurfaceView and setLiveSurfaceView need the two-argument constructor.
	 */
	public rtplib( Context context, SurfaceView mLoopbackCameraSurfaceView, int port) {
		
		mLoopbackCameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				attachPlayCameraSurface(holder.getSurface());
			}
	
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
	
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				destroyPlayCameraSurface();
			}
		});
		
		rtplibcontext = context;
		rHandler = Handler1;
		myip = null;
		rtspport = port;
		initAudioCodec(new WeakReference<rtplib>(this));
		rtspServerDebug = 0;
		rtspClientDebug = 0;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   
		rtplibcontext.registerReceiver(connectionReceiver, intentFilter);
		
		Log.i("RtpLib","Ver:" + rtplibVer);
	}
	
	public rtplib( Context context, SurfaceView mLoopbackCameraSurfaceView, SurfaceView mLiveCameraSurfaceView, int port) {
		
		mLoopbackCameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				attachPlayCameraSurface(holder.getSurface());
			}
	
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
	
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				destroyPlayCameraSurface();
			}
		});
		
		mLiveCameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				attachLiveCameraSurface(holder.getSurface());
			}
	
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
	
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				destroyLiveCameraSurface();
			}
		});
		
		// Puts the live view's surface above its window, so it draws over the loopback view when
		// the two overlap.
		mLiveCameraSurfaceView.setZOrderOnTop(true);
		
		rtplibcontext = context;
		rHandler = Handler1;
		myip = null;
		rtspport = port;
		initAudioCodec(new WeakReference<rtplib>(this));
		rtspServerDebug = 0;
		rtspClientDebug = 0;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   
		rtplibcontext.registerReceiver(connectionReceiver, intentFilter);
		
		Log.i("RtpLib","Ver:" + rtplibVer);
	}
	
	public void setOnInfoListener(OnInfoListener Listener) {
		mListener = Listener;
	}
	
	public void setPlaySurfaceView(SurfaceView mPlaySurfaceView) {
		// Registering the callback does not attach anything by itself; the native play surface is
		// attached when the holder reports surfaceCreated.
		mPlaySurfaceView.getHolder().addCallback(Playcallback);
	}
	
	public void delPlaySurfaceView(SurfaceView mPlaySurfaceView) {
		Log.i("RtpLib","del Surface");
		mPlaySurfaceView.getHolder().removeCallback(Playcallback);
	}
	
	public void setLiveSurfaceView(SurfaceView mLiveSurfaceView) {
		mLiveSurfaceView.getHolder().addCallback(Livecallback);
		mLiveSurfaceView.setZOrderOnTop(true);
	}
	
	public void delLiveSurfaceView(SurfaceView mLiveSurfaceView) {
		mLiveSurfaceView.getHolder().removeCallback(Livecallback);
	}
	

	/**
	 * Picks a random port from 50782 to 64781 and passes it and the port two above it to the
	 * client, so nextInt returning 0 gives 50782 and 50784. The highest pair, 64781 and 64783,
	 * still fits in the 16-bit port range. It needs rtspclient from maping_ip and always returns
	 * 1.
	 */
	public int setVideoPath(String path) {
		Random mrandom = new Random();
		int rtpPort = mrandom.nextInt(14000)+50782;
		rtspclient.startRTSP(path, rtpPort, rtpPort + 2);
		return 1;
	}
	
	public int stopPlayback() {
		stopVideoRxRtp();
		stopAudioRxRtp();
		rtspclient.stopRTSP();
		return 1;
	}
	
	public int stopRtpDisplay() {
		stopDisplayPlayCameraSurface();
		return 1;
	}
	
	public int stopLiveDisplay() {
		stopDisplayLiveCameraSurface();
		return 1;
	}

	/**
	 * init runs before either codec starts; start passes 1 as currentCamera, while start_noncam
	 * passes 0.
	 */
	public int start() {
		init();
		startVideoCodec(1);
		startAudioCodec();
		return 1;
	}
	
	public int start_noncam() {
		init();
		startVideoCodec(0);
		startAudioCodec();
		return 1;
	}
	
	/**
	 * Unregisters the shared static receiver, so no instance gets connectivity messages after this
	 * call.
	 */
	public void stop() { 	        
		stopVideoCodec();
		stopAudioCodec();
		if (connectionReceiver != null)
			rtplibcontext.unregisterReceiver(connectionReceiver); 
	}
	private void setrtspvideopaytype(int type) {
		rtspserver.setVideoPayloadtype(type);
	}
	private void setrtspvideolevel(String level) {
		rtspserver.setVideoLevel(level);
	}
	
	public void setrtppayloadtype(int type) {
		setPayloadtype(type);
	}
	
	/**
	 * Shutdown order: the client stops its session, waits 200 ms, then exits. Next come the audio
	 * codec and all native receive and transmit with session 0, and after a second 200 ms wait the
	 * server stops.
	 */
	public int exit() {
		if(rtspclient != null)
			rtspclient.stopRTSP();
		try {Thread.sleep(200);} catch (InterruptedException e1) { e1.printStackTrace();}
		if(rtspclient != null)
			rtspclient.exitRTSP();
		
		freeAudioCodec();
		
		stopVideoRxRtp();
		stopAudioRxRtp();
		stopBroadcastAudioRxRtp();
		stopVideoTxRtp(0);
		stopAudioTxRtp(0);
		try {Thread.sleep(200);} catch (InterruptedException e1) { e1.printStackTrace();}
		if(rtspserver != null)
			rtspserver.stop();
		return 1;
	}
	
	public String getVer() {
		return rtplibVer;
	}
	
	/**
	 * The level is stored here as well, so the 0x04 logging gate in Handler1 follows it; the
	 * getter reads the level back from the server, not from this field.
	 */
	public void SetRtspServerDebugLevel(int level) {
		rtspserver.setDebugLevel(level);
		rtspServerDebug = level;
	}
	
	public void SetRtspClientDebugLevel(int level) {
		rtspclient.setDebugLevel(level);
		rtspClientDebug = level;
	}


	public int GetRtspServerDebugLevel() {
		return rtspserver.getDebugLevel();
	}
	
	public int GetRtspClientDebugLevel() {
		return rtspclient.getDebugLevel();
	}
	
	/**
	 * The public wrappers below forward to the native transmit and receive calls and need init and
	 * the codecs already started through start or start_noncam.
	 */
	public void SetupVideoTxRtp(String ip, int port, long session) { setupVideoTxRtp(ip, port, session);}
	public void SetupVideoTxRtp(String dst_ip, int dst_port, int src_port, long session) {setupVideoTxRtp(dst_ip, dst_port, session);}
	public void PlayVideoTxRtp(long session) { playVideoTxRtp(session); }
	public void PauseVideoTxRtp(long session) { pauseVideoTxRtp(session); }
	public void StopVideoTxRtp(long session) { stopVideoTxRtp(session); }
	public void StartVideoTxRtp(String ip, int port, long session) {
										setupVideoTxRtp(ip, port, session);
										playVideoTxRtp(session);
									}
	
	public void StartRemoteVideoTxRtp(String remotePath, String ip, int port) {
		// The flag is set before the session starts, so the first client event of this session is
		// already reported with REMOTE codes; the second port passed is port + 2.
		remotertsp = 1;
		rtspclient.startRTSP(remotePath, ip, port, port +2);
	}
	
	public void StopRemoteVideoTxRtp() {
		rtspclient.stopRTSP();
	}
	
	public void SetupAudioTxRtp(String ip, int port, long session) { 
										setupAudioTxRtp(ip, port, session); 
										gainControl.setMicInputGain(rtpmicgainvalue);
									}
	public void SetupAudioTxRtp(String dst_ip, int dst_port, int src_port, long session) {
										setupAudioTxRtp(dst_ip, dst_port, session); 
										gainControl.setMicInputGain(rtpmicgainvalue);
									}
	public void PlayAudioTxRtp(long session) { 	playAudioTxRtp(session); }
	public void PauseAudioTxRtp(long session) {	pauseAudioTxRtp(session); }
	public void StopAudioTxRtp(long session) {	stopAudioTxRtp(session); }
	public void StartAudioTxRtp(String ip, int port, long session) { 
										setupAudioTxRtp(ip, port, session);
										gainControl.setMicInputGain(rtpmicgainvalue);
										playAudioTxRtp(session); 
									}

	public void StartVideoRxRtp(int port) { startVideoRxRtp(port); }
	public void StopVideoRxRtp() {stopVideoRxRtp(); }
	
	public void StartBroadcastAudioRxRtp(String ip, int port) {
		startBroadcastAudioRxRtp(ip,  port);
	} 
	
	public void StopBroadcastAudioRxRtp() {
		stopBroadcastAudioRxRtp();
	}
	
	public void StartAudioRxRtp(int port) { 
										startAudioRxRtp(port);
									  }
	public void StopAudioRxRtp() {  stopAudioRxRtp(); }

	public int h264openRecordFile(String file) {
		// Native results are normalised: any nonzero value becomes 1 and 0 stays 0. This variant
		// passes 0 as the frame rate.
		return openRecordFile(file,0) != 0 ? 1 : 0;
	}
	public int h264openRecordFile(String file, int framerate) {
		return openRecordFile(file,framerate) != 0 ? 1 : 0;
	}

	public void h264closeRecordFile() {
		closeRecordFile();
	}
	
	/**
	 * Stores the gain and applies it right away; always returns 0.
	 */
	public int setMicGain(int gain) {
		rtpmicgainvalue = gain;
		gainControl.setMicInputGain(rtpmicgainvalue);
		return 0;
	}
	
	/**
	 * Collects, for each interface, its second non-loopback address in enumeration order, and
	 * copies the hardware address of only the first one collected into mac, which must hold at
	 * least six bytes. With interfaces giving addresses A, B and C, D, it returns B and mac holds
	 * the MAC of B's interface. It returns null when no interface has two non-loopback addresses
	 * or when enumeration throws.
	 */
	public String getLocalIpAddress(byte[] mac) {  
        String sAddr[] = new String[10];
        int i_ip = 0;
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
                    .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                int nInterface = 0;
                for (Enumeration<InetAddress> enumIpAddr = intf  
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    if (!inetAddress.isLoopbackAddress()) {	
	                    // take the second non-loopback address of each interface
	                    if(nInterface==1) {
		                	sAddr[i_ip++] = inetAddress.getHostAddress().toString();
		                    if(i_ip==1) {
		                    	NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);
		                    	byte[] hwaddr = iface.getHardwareAddress();
		                    	if(hwaddr != null)
		                    		System.arraycopy(hwaddr, 0, mac, 0, 6);
		                    }
	                    }
	                    nInterface++;
                    }
                }  
            }  
        } catch (SocketException ex) {  
            ex.printStackTrace();  
        } 
        return sAddr[0];
    }

	/**
	 * Implemented by the native libraries loaded in the static block; their int results are
	 * dropped by every caller shown except openRecordFile.
	 */
	private native int  freeAudioCodec(); 
	private native int  initAudioCodec(Object peiceProxy);
	private native int  startAudioCodec();
	private native int  stopAudioCodec();
	
	private native int  init();
	private native int  startVideoCodec(int currentCamera);
	private native int  stopVideoCodec();
	
	private native int  startAudioRxRtp(int src_port);
	private native int  stopAudioRxRtp();
	private native int  startVideoRxRtp(int src_port);
	private native int  stopVideoRxRtp();
	
	private native int  startBroadcastAudioRxRtp(String ip , int port);
	private native int  stopBroadcastAudioRxRtp();
	
	private native int  pauseAudioTxRtp(long session);
	private native int  playAudioTxRtp(long session);
	private native int  setupAudioTxRtp(String dst_ip, int dst_port, long session);
	private native int  stopAudioTxRtp(long session);
	
	private native int  pauseVideoTxRtp(long session);
	private native int  playVideoTxRtp(long session);
	private native int  setupVideoTxRtp(String dst_ip, int dst_port, long session);
	private native int  stopVideoTxRtp(long session);
	
	private native int  openRecordFile(String file, int framerate);
	private native void closeRecordFile(); 
	
	private native int   destroyLiveCameraSurface();
	private native int   destroyPlayCameraSurface();
	private native int   attachLiveCameraSurface(Surface surface);
	private native int   attachPlayCameraSurface(Surface surface);
	private native int   stopDisplayLiveCameraSurface();
	private native int   stopDisplayPlayCameraSurface();
	private native int   setSpsPps(byte[] spsPps , int length);
	private native int	setPayloadtype(int	type);

	/**
	 * Receives the Handler1 client event codes and the native codec codes shifted by 300; extra is
	 * 0 for the former and the native port value for the latter.
	 */
	public interface OnInfoListener {
	    void onStateChange(int what, int extra);
	}
	
}
