// The start, standing in for the headset that runs the app: under Robolectric, on a device with two
// cameras (the first without the camera-source key, the second with it), it creates and resumes
// MainActivity, shows the PNG picture given as -Dpicture=<path> (scaled to 640x480) to the camera as
// frames for a second, prints what AiEngine reports, then pauses the activity.
package com.soldelio.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int W = ShadowCameraFrames.WIDTH, H = ShadowCameraFrames.HEIGHT;

    @Test
    public void run() throws Exception {
        BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.drawImage(ImageIO.read(new File(System.getProperty("picture"))), 0, 0, W, H, null);
        g.dispose();
        byte[] rgb = new byte[W * H * 3];
        for (int i = 0; i < W * H; i++) {
            int p = picture.getRGB(i % W, i / W);
            rgb[i * 3] = (byte) (p >> 16); rgb[i * 3 + 1] = (byte) (p >> 8); rgb[i * 3 + 2] = (byte) p;
        }

        CameraManager mgr = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(mgr).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics source = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(source).set(new CameraCharacteristics.Key<>("com.meta.extra_metadata.camera_source", Integer.class), 1);
        shadowOf(mgr).addCamera("1", source);

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().resume();
        long end = System.currentTimeMillis() + 60000;
        while (!AiEngine.isReady() && !AiEngine.status().startsWith("unavailable") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // A real repeating request keeps streaming frames; here only these ten arrive, about 100
        // ms apart, and nothing after them.
        for (int i = 0; i < 10; i++) {
            ShadowCameraFrames.show(rgb);
            Thread.sleep(100);
        }
        Thread.sleep(200);

        System.out.println("status: " + AiEngine.status());
        System.out.println("cameraActive: " + AiEngine.cameraActive());
        System.out.println("framesSeen: " + AiEngine.framesSeen());
        float[] dets = AiEngine.pollDetections();
        for (int i = 0; dets != null && i < dets.length; i += 6) {
            System.out.printf("detection: box %.3f %.3f %.3f %.3f conf %.3f class %d%n",
                dets[i], dets[i + 1], dets[i + 2], dets[i + 3], dets[i + 4], (int) dets[i + 5]);
        }
        System.out.println("lastDetectionsMs: " + AiEngine.lastDetectionsMs());
        app.pause();
        Thread.sleep(200);
        System.out.println("after pause, cameraActive: " + AiEngine.cameraActive());
    }
}
