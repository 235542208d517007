/*
 * Plays sounds on two independent channels, melody and notice, each holding at most one
 * MediaPlayer. Play and stop requests are posted to the looper's handler, so they run in call
 * order, and a new sound on a channel first releases the old player. Repeats are counted in cycles
 * and driven by the completion listener, which ignores players already replaced. Volume is set on
 * the music stream directly, on the caller's thread.
 */
package tw.drasazo.peter.Entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

import tw.drasazo.pk_lib.R;

/**
 * Plays the melodies, ring tones and alarm sounds through MediaPlayer, one player per Channel, and
 * sets the speaker volume through AudioManager. All playing runs on the given looper.
 */
public class SoundPrs extends EntryData {
    private static final String LOG_TAG = SoundPrs.class.getSimpleName();
    /**
     * adjSpkVol takes an index of 0..SPK_VOL_LEVEL, as the volume settings hold it.
     */
    static final int SPK_VOL_LEVEL = 10;

    public enum Channel {
        SOUND_MELODY, SOUND_NOTICE
    }

    /**
     * Each sound is a raw resource, or the file that filename names when it is set (the custom
     * MP3 paths of the bell settings).
     */
    public enum Music {
        MELODY_001(R.raw.ring1), MELODY_002(R.raw.ring2), MELODY_003(R.raw.phonering),
        MELODY_004(R.raw.sheep), MELODY_005(R.raw.gun), MELODY_006(R.raw.giga_effect_0001),
        MELODY_007(R.raw.giga_effect_0002), MELODY_008(R.raw.giga_effect_0003),
        MELODY_009(R.raw.giga_effect_0004), MELODY_010(R.raw.giga_effect_0005),
        /**
         * The custom entries play ring1 until setFilename gives them a file.
         */
        Custom1(R.raw.ring1), Custom2(R.raw.ring1), Custom3(R.raw.ring1), Custom4(R.raw.ring1), Custom5(R.raw.ring1),
        RINGBACK(R.raw.ringback),
        ALARM_ZONE_01(R.raw.alarm), ALARM_ZONE_02(R.raw.alarm), ALARM_ZONE_03(R.raw.alarm),
        ALARM_ZONE_04(R.raw.alarm), ALARM_ZONE_05(R.raw.alarm), ALARM_ZONE_06(R.raw.alarm),
        ALARM_ZONE_07(R.raw.alarm), ALARM_ZONE_08(R.raw.alarm), ALARM_ZONE_09(R.raw.alarm),
        ALARM_TAMPER(R.raw.beep1), ALARM_EMERGENCY(R.raw.female);

        public final int res_id;
        /**
         * Enum constants are shared, so a filename set here holds for every later play of that
         * sound in the process.
         */
        public String filename = null;

        Music(int res_id) {
            this.res_id = res_id;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }
    }

    Context context;
    Handler prs_handler;
    AudioManager audio_manager;
    /**
     * Indexed by Channel ordinal; a null slot means the channel is silent.
     */
    MediaPlayer[] players = new MediaPlayer[Channel.values().length];
    /**
     * Plays left on each channel, counted down on each completion.
     */
    int[] cycles = new int[Channel.values().length];

    public SoundPrs(Context context, Looper looper) {
        this.context = context;
        prs_handler = new Handler(looper);
        audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        register_prs(this);
    }

    /**
     * id is the index of the sound in Music.
     */
    public void play_music(int id, int cyc, float vol) {
        // id must lie within Music's range, or values()[id] throws; id 0 plays MELODY_001.
        play_music(Channel.SOUND_MELODY, Music.values()[id], cyc, vol);
    }

    public void play_music(String filename, int cyc, float vol) {
        play(Channel.SOUND_MELODY, 0, filename, cyc, vol);
    }

    /**
     * Plays the sound cyc times over at vol (0.0 to 1.0), in place of what the channel played.
     */
    public void play_music(Channel chn, Music music, int cyc, float vol) {
        play(chn, music.res_id, music.filename, cyc, vol);
    }

    void play(final Channel chn, final int res_id, final String filename, final int cyc, final float vol) {
        prs_handler.post(new Runnable() {
            @Override
            public void run() {
                // Stopping first means that a new sound which fails to load still silences the old
                // one.
                _stop(chn);
                MediaPlayer mp = null;
                // A file takes precedence over the raw resource; if the file cannot be opened, the
                // channel stays silent and there is no fallback.
                if (filename != null) {
                    try {
                        mp = new MediaPlayer();
                        mp.setDataSource(filename);
                        mp.prepare();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "play " + filename + " err:" + e);
                        mp.release();
                        mp = null;
                    }
                } else {
                    // MediaPlayer.create returns a prepared player, or null on failure, which the
                    // check below handles.
                    mp = MediaPlayer.create(context, res_id);
                }
                if (mp == null) {
                    Log.e(LOG_TAG, "no sound for " + chn + ":" + res_id);
                    return;
                }
                final int idx = chn.ordinal();
                // Stored before start, so stop_music and is_playing can see it.
                players[idx] = mp;
                cycles[idx] = cyc;
                mp.setVolume(vol, vol);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer p) {
                        // A player that was replaced or stopped since is ignored, so a stale
                        // completion cannot restart or stop the newer sound.
                        if (players[idx] == p) {
                            // With cyc 3 the sound plays three times: 3 to 2 restarts, 2 to 1
                            // restarts, 1 to 0 stops. A cyc of 0 or 1 plays it once.
                            if (--cycles[idx] > 0)
                                p.start();
                            else
                                _stop(chn);
                        }
                    }
                });
                mp.start();
                Log.d(LOG_TAG, "play " + chn + ":" + ((filename != null) ? filename : res_id) + ",cyc:" + cyc + ",vol:" + vol);
            }
        });
    }

    /**
     * Synchronized with is_playing, so that method never checks a player being released; the slot
     * is cleared before the release.
     */
    synchronized void _stop(Channel chn) {
        MediaPlayer mp = players[chn.ordinal()];
        players[chn.ordinal()] = null;
        if (mp != null) {
            mp.stop();
            mp.release();
        }
    }

    public void stop_music() {
        for (Channel chn : Channel.values())
            stop_music(chn);
    }

    public void stop_music(final Channel chn) {
        prs_handler.post(new Runnable() {
            @Override
            public void run() {
                _stop(chn);
            }
        });
    }

    /**
     * Runs on the caller's thread, so a play still queued on the handler is not seen yet.
     */
    public synchronized boolean is_playing() {
        for (MediaPlayer mp : players) {
            if (mp != null && mp.isPlaying())
                return true;
        }
        return false;
    }

    /**
     * The language of the voice sounds: 0 Chinese, 1 English.
     */
    public int get_lang() {
        // Any language other than Chinese counts as English.
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? 0 : 1;
    }

    /**
     * Sets the speaker to level idx of SPK_VOL_LEVEL.
     */
    public void adjSpkVol(int idx) {
        int max = audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer scaling: with max 15, idx 5 gives 7 and idx 10 gives 15; min caps any idx above
        // 10 at max.
        int vol = Math.min(max, idx * max / SPK_VOL_LEVEL);
        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        Log.d(LOG_TAG, "adjSpkVol:" + idx + ",vol:" + vol + "/" + max);
    }

    public void adjSpkVolMax() {
        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    public void Destroy() {
        // Queued plays and stops are dropped first, then both channels are released on the
        // caller's thread.
        prs_handler.removeCallbacksAndMessages(null);
        for (Channel chn : Channel.values())
            _stop(chn);
    }
}
