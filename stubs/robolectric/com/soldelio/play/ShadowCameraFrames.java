// Stand-in for the camera's frames under Robolectric, whose camera session makes none: it keeps the
// surface of the session's repeating request, and show() puts a packed RGB picture there as one
// 640x480 YUV_420_888 frame, so that the ImageReader hands it to the reader's listener with planes.
package com.soldelio.play;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraFrames extends ShadowCameraCaptureSessionImpl {
    public static final int WIDTH = 640, HEIGHT = 480;
    private static volatile Surface sTarget;
    private static volatile Image.Plane[] sPlanes;

    @Implementation(minSdk = 28)
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        // Only the first target surface is kept, and it is fed only when show() is called; a real
        // session streams frames to every target of the request by itself.
        sTarget = request.getTargets().iterator().next();
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation(minSdk = 28)
    @Override
    protected void close() {
        sTarget = null;
        super.close();
    }

    /** Shows rgb (packed, WIDTH x HEIGHT) to the open camera; false when no session repeats. */
    public static boolean show(byte[] rgb) {
        Surface target = sTarget;
        if (target == null) return false;
        byte[] y = new byte[WIDTH * HEIGHT], u = new byte[WIDTH * HEIGHT / 4], v = new byte[WIDTH * HEIGHT / 4];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            int r = rgb[i * 3] & 0xFF, g = rgb[i * 3 + 1] & 0xFF, b = rgb[i * 3 + 2] & 0xFF;
            // BT.601 limited range; each 2x2 block takes the chroma of its top left pixel.
            y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            int px = i % WIDTH, py = i / WIDTH;
            if (px % 2 == 0 && py % 2 == 0) {
                int c = (py / 2) * (WIDTH / 2) + px / 2;
                u[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        sPlanes = new Image.Plane[]{plane(y, WIDTH), plane(u, WIDTH / 2), plane(v, WIDTH / 2)};
        target.unlockCanvasAndPost(target.lockCanvas(null));
        return true;
    }

    private static Image.Plane plane(byte[] data, int rowStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    /** The reader's image: gives the planes of the frame last shown. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() { return sPlanes; }
    }
}
