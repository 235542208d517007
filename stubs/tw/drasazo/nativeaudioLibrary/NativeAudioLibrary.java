/*
 * Stand-in for the device's native audio library (a JNI library of the device's media engine,
 * not available here). It only lets CommLinkPrs start and stop: there is no audio device to set up.
 */
package tw.drasazo.nativeaudioLibrary;

public class NativeAudioLibrary {
    public NativeAudioLibrary() {
    }

    public void nativeaudio_init() {
    }

    public void nativethread_nativeThreadInit() {
    }

    public void nativeaudio_shutdown() {
    }
}
