/*
 * Robolectric tests of AiEngine, driven through MainActivity's lifecycle. Each test builds a fresh
 * activity with create(), which can put a model in the files folder, clears AiEngine's readiness
 * flag and waits for loading to end. Pictures are packed RGB arrays of black with coloured squares
 * sized to the model's 8 x 8 grid. Detections come back as flat float arrays, six per detection.
 * Camera tests register fake cameras, resume the activity and drain the camera handler with
 * idleCamera() before asserting; ShadowCameraFrames delivers the frames, and the @After step
 * pauses and drains again.
 */
package com.soldelio.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.tensorflow.lite.schema.TensorType;

@RunWith(RobolectricTestRunner.class)
public class AiEngineTest {
    /**
     * W and H match the shadow camera's 640 x 480 frames, so one frame() array can go to
     * detectFrame and to ShadowCameraFrames.show alike.
     */
    private static final int W = ShadowCameraFrames.WIDTH, H = ShadowCameraFrames.HEIGHT;
    private ActivityController<MainActivity> mController;

    /** Starts the app afresh (AiEngine's statics outlive a test) with the model in the files folder, if any. */
    private ActivityController<MainActivity> create(byte[] model) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (model != null) Files.write(new File(app.getFilesDir(), "rfdetr_nano_fp16.tflite").toPath(), model);
        // Cleared so init loads again instead of keeping an engine that an earlier test left
        // ready.
        ReflectionHelpers.setStaticField(AiEngine.class, "sReady", false);
        // Only created, not resumed, so the camera stays off unless a test resumes the controller
        // itself.
        mController = Robolectric.buildActivity(MainActivity.class).create();
        long end = System.currentTimeMillis() + 60000;
        while (AiEngine.status().equals("loading model") && System.currentTimeMillis() < end) Thread.sleep(10);
        return mController;
    }

    @After
    public void pause() {
        if (mController != null) mController.pause();
        // Draining the camera handler lets the close queued by pause run before the next test
        // rebuilds the activity.
        idleCamera();
    }

    private static void idleCamera() {
        Object handler = ReflectionHelpers.getStaticField(AiEngine.class, "sCamHandler");
        // The handler may still be null, and then there is nothing to run; otherwise idle()
        // returns once the tasks queued on its looper have run, so the asserts that follow see
        // their effect.
        if (handler != null) shadowOf(((Handler) handler).getLooper()).idle();
    }

    /** Packed RGB W x H, black, with filled squares {x0, y0, x1, y1, channel} in pixels. */
    private static byte[] frame(int[]... squares) {
        byte[] rgb = new byte[W * H * 3];
        for (int[] s : squares)
            for (int y = s[1]; y < s[3]; y++)
                for (int x = s[0]; x < s[2]; x++) rgb[(y * W + x) * 3 + s[4]] = (byte) 255;
        return rgb;
    }

    // A red square over grid cell (1,1) and a blue one over cell (5,4) of the model's 8 x 8 grid.
    private static final byte[] TWO_SQUARES = frame(new int[]{80, 60, 160, 120, 0}, new int[]{400, 240, 480, 300, 2});

    private static void assertTwoSquares(float[] dets) {
        // Two detections of six floats each: box corners x0, y0, x1, y1 as fractions of the frame,
        // then confidence, then class; the 62 black cells give none.
        assertEquals(12, dets.length);
        // Blue's normalized channel is higher, so it is the stronger.
        assertArrayEquals(new float[]{0.625f, 0.5f, 0.75f, 0.625f}, Arrays.copyOfRange(dets, 0, 4), 1e-6f);
        assertEquals(2f, dets[5], 0f);
        // Red: 80 / 640, 60 / 480, 160 / 640, 120 / 480 give 0.125, 0.125, 0.25, 0.25; the blue
        // square's corners scale the same way to 0.625, 0.5, 0.75, 0.625.
        assertArrayEquals(new float[]{0.125f, 0.125f, 0.25f, 0.25f}, Arrays.copyOfRange(dets, 6, 10), 1e-6f);
        assertEquals(0f, dets[11], 0f);
        // Sorted by confidence, and both squares score well above 0.9.
        assertTrue(dets[4] > dets[10] && dets[10] > 0.9f);
    }

    @Test
    public void startupLoadsTheModelOnCpu() throws Exception {
        // No model is written, and under Robolectric both delegates refuse, so the engine reports
        // the CPU.
        create(null);
        assertEquals("ready (cpu)", AiEngine.status());
        assertTrue(AiEngine.isReady());
    }

    @Test
    public void brokenModelLeavesEngineUnavailable() throws Exception {
        // 4096 zero bytes are not a TFLite model, so loading fails; afterwards detectFrame must
        // give null instead of throwing.
        create(new byte[4096]);
        assertEquals("unavailable (RuntimeException)", AiEngine.status());
        assertFalse(AiEngine.isReady());
        assertNull(AiEngine.detectFrame(TWO_SQUARES, W, H));
    }

    @Test
    public void detectsSquaresStrongestFirst() throws Exception {
        create(null);
        assertTwoSquares(AiEngine.detectFrame(TWO_SQUARES, W, H));
        // A black frame gives an empty array, not null: null means failure, empty means nothing
        // found.
        assertEquals(0, AiEngine.detectFrame(frame(), W, H).length);
    }

    @Test
    public void badArgumentsGiveNull() throws Exception {
        create(null);
        assertNull(AiEngine.detectFrame(null, W, H));
        assertNull(AiEngine.detectFrame(TWO_SQUARES, 0, H));
        assertNull(AiEngine.detectFrame(TWO_SQUARES, W, -1));
        // Too few bytes for w x h: inference throws and is caught.
        assertNull(AiEngine.detectFrame(new byte[30], W, H));
    }

    @Test
    public void keepsTwelveStrongestDetections() throws Exception {
        create(null);
        // Every cell passes: yellow (green, the stronger) on the left half, red on the right.
        float[] dets = AiEngine.detectFrame(frame(new int[]{0, 0, W, H, 0}, new int[]{0, 0, W / 2, H, 1}), W, H);
        // The left half, 320 px, is four of the eight grid columns, so 32 cells are yellow, more
        // than the 12 kept; with StandInModel's weights green's logit 2 * (1 - 0.456) / 0.224 - 1,
        // about 3.86, beats red's 2 * (1 - 0.485) / 0.229 - 1, about 3.50, so all twelve are class
        // 1.
        assertEquals(12 * 6, dets.length);
        for (int i = 0; i < 12; i++) assertEquals(1f, dets[i * 6 + 5], 0f);
    }

    @Test
    public void quantizedModelsGiveTheSameDetections() throws Exception {
        for (byte type : new byte[]{TensorType.UINT8, TensorType.INT8}) {
            // Each pass writes a new model over the file and restarts the engine through create().
            create(StandInModel.build(type));
            assertEquals("ready (cpu)", AiEngine.status());
            // The quantized graphs fold the mean and std normalization into their weights, so the
            // same boxes, classes and order must come out.
            assertTwoSquares(AiEngine.detectFrame(TWO_SQUARES, W, H));
        }
    }

    /** Adds cameras by id; an id ending in + reports the camera-source key. */
    private static void cameras(String... ids) {
        CameraManager mgr = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
            // The key gets the value 1; the + stays part of the id, which is why the open camera
            // is later checked as 1+.
            if (id.endsWith("+")) shadowOf(cc).set(new CameraCharacteristics.Key<>(
                "com.meta.extra_metadata.camera_source", Integer.class), 1);
            shadowOf(mgr).addCamera(id, cc);
        }
    }

    @Test
    public void resumeOpensTheSourceCameraAndPauseClosesIt() throws Exception {
        // Camera 0 is listed first but lacks the key, so seeing 1+ open shows that the key decides
        // the choice.
        cameras("0", "1+");
        create(null).resume();
        idleCamera();
        assertTrue(AiEngine.cameraActive());
        assertEquals("1+", ((CameraDevice) ReflectionHelpers.getStaticField(AiEngine.class, "sCamera")).getId());
        mController.pause();
        idleCamera();
        assertFalse(AiEngine.cameraActive());
    }

    @Test
    public void pauseWhileTheCameraOpensLeavesItClosed() throws Exception {
        cameras("0");
        // A first resume and pause leaves the camera handler in place for the next lines to grab.
        create(null).resume().pause();
        idleCamera();
        ShadowLooper cam = shadowOf(((Handler) ReflectionHelpers.getStaticField(AiEngine.class, "sCamHandler")).getLooper());
        // Holding the camera looper keeps the open from completing while resume and pause queue
        // their work.
        cam.pause();
        // The close is queued before the camera reports it has opened.
        mController.resume().pause();
        // Running the held tasks now delivers the open after the stop was requested; cameraActive
        // must still end false.
        cam.idle();
        // Unpaused so the @After pause can drain this looper normally.
        cam.unPause();
        assertFalse(AiEngine.cameraActive());
    }

    @Test
    public void noCameraIsReported() throws Exception {
        // No camera was registered in this test, so startCamera has nothing to open.
        create(null).resume();
        idleCamera();
        assertEquals("no camera found", AiEngine.status());
        assertFalse(AiEngine.cameraActive());
    }

    @Test
    public void cameraFramesAreDetectedAtMostEvery400ms() throws Exception {
        cameras("0");
        create(null).resume();
        idleCamera();
        long seen = AiEngine.framesSeen();
        // show() returns true only while a session's repeating request is set, so this also proves
        // the capture session was started.
        assertTrue(ShadowCameraFrames.show(frame(new int[]{80, 60, 160, 120, 0})));
        idleCamera();
        float[] dets = AiEngine.pollDetections();
        assertEquals(seen + 1, AiEngine.framesSeen());
        // Only the red cell is found: a single detection of class 0 with that cell's box.
        assertArrayEquals(new float[]{0.125f, 0.125f, 0.25f, 0.25f}, Arrays.copyOfRange(dets, 0, 4), 1e-6f);
        assertEquals(6, dets.length);
        assertEquals(0f, dets[5], 0f);
        long ms = AiEngine.lastDetectionsMs();
        // A second frame within 400 ms is counted, not run.
        ShadowCameraFrames.show(frame());
        idleCamera();
        assertEquals(seen + 2, AiEngine.framesSeen());
        // Had the black frame been run it would have given an empty array, so getting the very
        // same array back shows it was skipped.
        assertSame(dets, AiEngine.pollDetections());
        assertEquals(ms, AiEngine.lastDetectionsMs());
    }
}
