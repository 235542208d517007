/*
 * Event codes grouped by range: 200-204 and 210-214 are parallel sets named for RTSP play, pause,
 * teardown, no-connect and close, 300 and 310 for audio stop, 400 and 401 for audio errors; all
 * are distinct.
 */
package tw.drasazo.rtplibrary;

public class rtplibevent {

	public static final int RTP_BROADCAST_AUDIO_STOP = 300;
	public static final int RTP_AUDIO_STOP = 310;

    public static final int CLIENT_RTSP_PLAY=200;
	public static final int CLIENT_RTSP_PAUSE=201;
	public static final int CLIENT_RTSP_TEARDOWN=202;
	public static final int CLIENT_RTSP_NO_CONNECT=203;
	public static final int CLIENT_RTSP_CLOSE=204;
	
	public static final int REMOTE_CLIENT_RTSP_PLAY=210;
	public static final int REMOTE_CLIENT_RTSP_PAUSE=211;
	public static final int REMOTE_CLIENT_RTSP_TEARDOWN=212;
	public static final int REMOTE_CLIENT_RTSP_NO_CONNECT=213;
	public static final int REMOTE_CLIENT_RTSP_CLOSE=214;
	
	public static final int ERROR_AUDIO_RECORD=400;
	public static final int ERROR_AUDIO_PLAY=401;
}
