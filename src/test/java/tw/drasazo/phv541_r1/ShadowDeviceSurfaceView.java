/*
 * Replaces Robolectric's SurfaceView holder with one whose getSurface returns a real Surface over
 * a SurfaceTexture, so code that draws into a view's surface has one to draw into during tests.
 */
package tw.drasazo.phv541_r1;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's SurfaceView holds a Surface, as the device's does (Robolectric's holder has none). */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        // Created once per shadowed view, so every getHolder call on that view hands back the same
        // Surface.
        final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
