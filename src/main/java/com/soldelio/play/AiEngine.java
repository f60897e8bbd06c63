/*
 * Runs an object detector on camera frames on the device. init loads the model on a background
 * thread, picks a GPU, NNAPI or CPU backend, reads the tensor shapes and quantization, and marks
 * the engine ready after one test inference. startCamera opens a 640x480 YUV stream on a dedicated
 * handler thread, and the frame listener turns a throttled subset of frames into RGB and runs
 * detectFrame on them. The results go into sLastDets for pollDetections to read. All interpreter
 * use is serialized on sInterpreterLock, and the camera objects are opened and closed from the
 * camera handler thread.
 */
package com.soldelio.play;

import android.app.NativeActivity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/**
 * On-device object detection (TFLite, GPU then NNAPI then CPU) fed by camera
 * frames converted from YUV to RGB.
 */
public class AiEngine {
    private static final String TAG = "AiEngine";
    private static final String MODEL_ASSET = "rfdetr_nano_fp16.tflite";
    private static final int CAM_W = 640, CAM_H = 480;
    /**
     * The frame listener runs at most one inference per 400 ms, which is about 2.5 per second,
     * whatever the camera frame rate is.
     */
    private static final long INFER_MIN_MS = 400;
    private static final int MAX_DETS = 12;
    private static final float SCORE_THRESH = 0.35f;

    /**
     * Per-channel normalization applied only to FLOAT32 input, after pixels are scaled to 0..1;
     * index 0 is R, 1 is G and 2 is B.
     */
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD = {0.229f, 0.224f, 0.225f};
    private static final String KEY_CAMERA_SOURCE = "com.meta.extra_metadata.camera_source";

    private static volatile boolean sReady = false;
    private static volatile String sStatus = "idle";
    private static NativeActivity sActivity = null;
    private static Interpreter sInterpreter = null;
    private static final Object sInterpreterLock = new Object();

    /**
     * These are filled by readIOInfo from the loaded model. The scale and zero-point defaults stay
     * in effect only for tensors that are FLOAT32, where they are never used.
     */
    private static int sInW, sInH, sInC;
    private static DataType sInType;
    private static float sInScale = 1f;
    private static int sInZero = 0;
    private static int sNumQueries = 300;
    private static int sNumClasses = 80;
    private static DataType sBoxType, sLogitType;
    private static float sBoxScale = 1f, sLogitScale = 1f;
    private static int sBoxZero = 0, sLogitZero = 0;
    private static String sDelegateUsed = "none";

    private static HandlerThread sCamThread = null;
    private static Handler sCamHandler = null;
    private static CameraDevice sCamera = null;
    private static CameraCaptureSession sSession = null;
    private static ImageReader sReader = null;
    private static volatile boolean sCamWanted = false;
    /**
     * A flat array of 6 floats per detection, written by the frame listener and read from any
     * thread through pollDetections; it is null until the first successful detection.
     */
    private static volatile float[] sLastDets = null;
    private static volatile long sLastDetsMs = 0;
    private static volatile long sLastInferMs = 0;
    private static volatile long sFramesSeen = 0;

    public static void init(NativeActivity activity) {
        if (sReady) return;
        sActivity = activity;
        sStatus = "loading model";
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Any exception from loading, building, reading shapes or the 64x64 test
                    // inference lands in the catch below. So sReady becomes true only after one
                    // full inference has run through preprocess and postprocess.
                    MappedByteBuffer model = loadModel(sActivity);
                    synchronized (sInterpreterLock) {
                        sInterpreter = buildInterpreter(model);
                        readIOInfo();
                        detectLocked(new byte[64 * 64 * 3], 64, 64);
                    }
                    // Set outside the lock. detectFrame rechecks through isReady, which also
                    // requires sInterpreter to be non-null.
                    sReady = true;
                    sStatus = "ready (" + sDelegateUsed + ")";
                    Log.i(TAG, "ready, delegate=" + sDelegateUsed);
                } catch (Throwable e) {
                    Log.w(TAG, "init failed: " + e);
                    sStatus = "unavailable (" + e.getClass().getSimpleName() + ")";
                    // The interpreter may already be built when readIOInfo or the test inference
                    // fails, so it is closed and cleared here and isReady stays false.
                    synchronized (sInterpreterLock) {
                        if (sInterpreter != null) { try { sInterpreter.close(); } catch (Throwable t) {} sInterpreter = null; }
                    }
                }
            }
        }, "AiEngine-init").start();
    }

    public static boolean isReady() { return sReady && sInterpreter != null; }
    public static String status() { return sStatus; }

    /**
     * Returns null when not ready, on bad arguments or when inference throws. On success it
     * returns an array of length 6*n with n up to MAX_DETS, which is empty rather than null when
     * nothing passes the threshold. rgb must hold w*h*3 packed bytes.
     */
    public static float[] detectFrame(byte[] rgb, int w, int h) {
        if (!isReady() || rgb == null || w <= 0 || h <= 0) return null;
        synchronized (sInterpreterLock) {
            try { return detectLocked(rgb, w, h); }
            catch (Throwable e) { Log.w(TAG, "detect failed: " + e); return null; }
        }
    }
    public static float[] pollDetections() { return sLastDets; }
    public static long lastDetectionsMs() { return sLastDetsMs; }

    /**
     * The camera may start before the model is ready. Frames are then counted but not run through
     * the model until isReady turns true.
     */
    public static void startCamera() {
        if (sCamWanted) return;
        sCamWanted = true;
        if (!isReady()) sStatus = "camera waiting for model";
        ensureCamThread();
        // openCamera runs on the camera thread, so it is ordered with the callbacks and with
        // closeCamera posted by stopCamera.
        sCamHandler.post(new Runnable() { public void run() { openCamera(); } });
    }
    public static void stopCamera() {
        sCamWanted = false;
        if (sCamHandler != null) sCamHandler.post(new Runnable() { public void run() { closeCamera(); } });
    }
    public static boolean cameraActive() { return sCamera != null; }
    public static long framesSeen() { return sFramesSeen; }

    /**
     * The asset is copied to the files directory only when the copy is absent or shorter than 1024
     * bytes, and is then memory-mapped read-only.
     */
    private static MappedByteBuffer loadModel(NativeActivity a) throws Exception {
        File out = new File(a.getFilesDir(), MODEL_ASSET);
        if (!out.exists() || out.length() < 1024) {
            // A failed copy is deleted, so that the next start copies it again.
            try (InputStream in = a.getAssets().open(MODEL_ASSET);
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            } catch (Exception e) { out.delete(); throw e; }
        }
        FileInputStream fis = new FileInputStream(out);
        MappedByteBuffer mb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());
        // Closing the stream does not drop the mapping, because a mapped buffer stays valid
        // independently of the channel that created it.
        fis.close();
        return mb;
    }

    // Tries GPU first, then NNAPI, then plain CPU.
    private static Interpreter buildInterpreter(MappedByteBuffer m) {
        // 1) GPU delegate
        GpuDelegate gd = null;
        try {
            // Each backend attempt closes its own delegate when construction throws, so only the
            // delegate attached to the returned interpreter stays open. sDelegateUsed records
            // which attempt succeeded, for the status text.
            GpuDelegateFactory.Options go = new GpuDelegate.Options().setPrecisionLossAllowed(true);
            gd = new GpuDelegate(go);
            Interpreter.Options o = new Interpreter.Options().addDelegate(gd).setNumThreads(4);
            Interpreter it = new Interpreter(m, o);
            sDelegateUsed = "gpu";
            return it;
        } catch (Throwable ge) { Log.w(TAG, "gpu delegate failed: " + ge); if (gd != null) gd.close(); }
        // 2) NNAPI delegate
        NnApiDelegate nd = null;
        try {
            nd = new NnApiDelegate();
            Interpreter.Options o = new Interpreter.Options().addDelegate(nd).setNumThreads(4);
            Interpreter it = new Interpreter(m, o);
            sDelegateUsed = "nnapi";
            return it;
        } catch (Throwable ne) { Log.w(TAG, "nnapi failed: " + ne); if (nd != null) nd.close(); }
        // 3) CPU fallback
        try {
            Interpreter.Options o = new Interpreter.Options().setNumThreads(4);
            sDelegateUsed = "cpu";
            return new Interpreter(m, o);
        } catch (Throwable ce) { throw new RuntimeException("no interpreter backend", ce); }
    }


    private static void readIOInfo() {
        // Expects NHWC input, with dimension 1 the height, 2 the width and 3 the channels. Output
        // 0 is read as boxes [1,Q,4] and output 1 as class logits [1,Q,C].
        Tensor in = sInterpreter.getInputTensor(0);
        int[] s = in.shape();
        sInH = s[1]; sInW = s[2]; sInC = s[3];
        sInType = in.dataType();
        if (sInType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = in.quantizationParams();
            sInScale = qp.getScale(); sInZero = qp.getZeroPoint();
        }
        Tensor o0 = sInterpreter.getOutputTensor(0);
        Tensor o1 = sInterpreter.getOutputTensor(1);
        sNumQueries = o0.shape()[1];
        sNumClasses = o1.shape()[2];
        sBoxType = o0.dataType();
        sLogitType = o1.dataType();
        if (sBoxType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = o0.quantizationParams();
            sBoxScale = qp.getScale(); sBoxZero = qp.getZeroPoint();
        }
        if (sLogitType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = o1.quantizationParams();
            sLogitScale = qp.getScale(); sLogitZero = qp.getZeroPoint();
        }
        Log.i(TAG, "model in=" + sInW + "x" + sInH + "x" + sInC + " " + sInType
            + " queries=" + sNumQueries + " classes=" + sNumClasses);
    }

    /**
     * Must be called with sInterpreterLock held, as both init and detectFrame do. Non-float
     * outputs are received as byte arrays and dequantized before postprocess sees them.
     */
    private static float[] detectLocked(byte[] rgb, int w, int h) {
        ByteBuffer inBuf = preprocess(rgb, w, h);
        final int Q = sNumQueries, C = sNumClasses;
        boolean boxFloat = sBoxType == DataType.FLOAT32;
        boolean logitFloat = sLogitType == DataType.FLOAT32;
        Object boxOut = boxFloat ? new float[1][Q][4] : new byte[1][Q][4];
        Object logitOut = logitFloat ? new float[1][Q][C] : new byte[1][Q][C];
        Map<Integer, Object> outputs = new HashMap<Integer, Object>();
        outputs.put(0, boxOut);
        outputs.put(1, logitOut);
        sInterpreter.runForMultipleInputsOutputs(new Object[]{inBuf}, outputs);

        // Dequantize quantized outputs; float outputs are used as-is.
        float[][] boxes = new float[Q][4];
        float[][] logits = new float[Q][C];
        for (int q = 0; q < Q; q++)
            for (int i = 0; i < 4; i++) {
                if (boxFloat) {
                    boxes[q][i] = ((float[][][]) boxOut)[0][q][i];
                    continue;
                }
                // UINT8 is masked to 0..255, and any other non-float type is taken as signed
                // -128..127. For example, raw byte 200 with zero point 128 and scale 0.01
                // dequantizes to (200-128)*0.01 = 0.72.
                int v = (sBoxType == DataType.UINT8)
                    ? (((byte[][][]) boxOut)[0][q][i] & 0xFF) : ((byte[][][]) boxOut)[0][q][i];
                boxes[q][i] = (v - sBoxZero) * sBoxScale;
            }
        for (int q = 0; q < Q; q++)
            for (int ci = 0; ci < C; ci++) {
                logits[q][ci] = logitFloat
                    ? (((float[][][]) logitOut)[0][q][ci])
                    : (((sLogitType == DataType.UINT8)
                        ? (((byte[][][]) logitOut)[0][q][ci] & 0xFF)
                        : ((byte[][][]) logitOut)[0][q][ci]) - sLogitZero) * sLogitScale;
            }
        return postprocess(boxes, logits, Q, C);
    }

    /**
     * Bilinear resize from the w x h frame to the model size, using pixel-center alignment, with
     * each channel written in R, G, B order.
     */
    private static ByteBuffer preprocess(byte[] rgb, int w, int h) {
        boolean floatIn = sInType == DataType.FLOAT32;
        boolean uint8In = sInType == DataType.UINT8;
        int bytesPer = floatIn ? 4 : 1;
        ByteBuffer buf = ByteBuffer.allocateDirect(sInH * sInW * sInC * bytesPer);
        buf.order(ByteOrder.nativeOrder());
        for (int y = 0; y < sInH; y++) {
            // Source coordinates can fall outside the frame at the edges. For the 64-wide test
            // frame resized to 384 wide, x=0 gives sx = 0.5*64/384-0.5, about -0.42; the cast
            // gives 0 and clamp01 makes the weight 0, so the edge pixel is used.
            float sy = ((y + 0.5f) * h / sInH) - 0.5f;
            int y0 = clampi((int) sy, 0, h - 1), y1 = Math.min(y0 + 1, h - 1);
            float wy = clamp01(sy - y0);
            for (int x = 0; x < sInW; x++) {
                // When downscaling 640 to 320, x=0 gives sx = 0.5*640/320-0.5 = 0.5, so pixels 0
                // and 1 are blended half and half.
                float sx = ((x + 0.5f) * w / sInW) - 0.5f;
                int x0 = clampi((int) sx, 0, w - 1), x1 = Math.min(x0 + 1, w - 1);
                float wx = clamp01(sx - x0);
                for (int ch = 0; ch < 3; ch++) {
                    float v00 = rgb[(y0 * w + x0) * 3 + ch] & 0xFF;
                    float v01 = rgb[(y0 * w + x1) * 3 + ch] & 0xFF;
                    float v10 = rgb[(y1 * w + x0) * 3 + ch] & 0xFF;
                    float v11 = rgb[(y1 * w + x1) * 3 + ch] & 0xFF;
                    float v = (v00 * (1 - wx) + v01 * wx) * (1 - wy)
                            + (v10 * (1 - wx) + v11 * wx) * wy;
                    if (floatIn) {
                        buf.putFloat(((v / 255f) - MEAN[ch]) / STD[ch]);
                    } else {
                        // For quantized input, the 0..1 value is divided by the input scale and
                        // shifted by the zero point. With scale 1/255 and zero 0, a value of 255
                        // maps to 255, and results are clamped to the type's range before the byte
                        // is written.
                        int q = Math.round((v / 255f) / sInScale + sInZero);
                        int lo = uint8In ? 0 : -128, hi = uint8In ? 255 : 127;
                        buf.put((byte) clampi(q, lo, hi));
                    }
                }
            }
        }
        // Moves the position back to 0 so the interpreter reads the buffer from its start instead
        // of from the end where putFloat left it.
        buf.rewind();
        return buf;
    }

    // DETR sigmoid over classes (no background class). One query = one object.
    private static float[] postprocess(float[][] boxes, float[][] logits, int Q, int C) {
        List<float[]> dets = new ArrayList<float[]>();
        for (int q = 0; q < Q; q++) {
            // Each query keeps only its highest-sigmoid class. Queries scoring below SCORE_THRESH
            // are dropped.
            float best = -1e9f; int bestClass = -1;
            for (int c = 0; c < C; c++) {
                float s = 1f / (1f + (float) Math.exp(-logits[q][c]));
                if (s > best) { best = s; bestClass = c; }
            }
            if (best < SCORE_THRESH || bestClass < 0) continue;
            // Boxes are taken as normalized center and size, and turned into corners clamped to
            // 0..1. For example, cx=0.5 with bw=0.2 gives x0=0.4 and x1=0.6. Boxes thinner than
            // 0.01 on either axis after clamping are discarded.
            float cx = boxes[q][0], cy = boxes[q][1], bw = boxes[q][2], bh = boxes[q][3];
            float x0 = clamp01(cx - bw / 2), y0 = clamp01(cy - bh / 2);
            float x1 = clamp01(cx + bw / 2), y1 = clamp01(cy + bh / 2);
            if (x1 - x0 < 0.01f || y1 - y0 < 0.01f) continue;
            // Fixed layout: [x0,y0,x1,y1,conf,classId].
            dets.add(new float[]{x0, y0, x1, y1, best, bestClass});
        }
        // Sorts by confidence, highest first, so that truncation to MAX_DETS keeps the strongest
        // detections.
        Collections.sort(dets, new Comparator<float[]>() {
            public int compare(float[] a, float[] b) { return Float.compare(b[4], a[4]); }
        });
        int n = Math.min(dets.size(), MAX_DETS);
        float[] flat = new float[n * 6];
        for (int i = 0; i < n; i++) System.arraycopy(dets.get(i), 0, flat, i * 6, 6);
        return flat;
    }

    /**
     * Creates the handler thread once and reuses it for later starts; nothing in this class quits
     * it.
     */
    private static void ensureCamThread() {
        if (sCamThread != null) return;
        sCamThread = new HandlerThread("AiEngine-cam");
        sCamThread.start();
        sCamHandler = new Handler(sCamThread.getLooper());
    }


    /**
     * The request is posted to the UI thread and its result is not awaited. openCamera continues
     * straight away, so the first open can still meet a SecurityException before the user answers.
     */
    private static void requestCameraPermission() {
        try {
            final NativeActivity act = sActivity;
            if (act == null) return;
            act.runOnUiThread(new Runnable() { public void run() {
                try {
                    java.lang.reflect.Method m = android.app.Activity.class.getMethod(
                        "requestPermissions", String[].class, int.class);
                    m.invoke(act, new String[]{android.Manifest.permission.CAMERA}, 4242);
                } catch (Throwable t) { Log.w(TAG, "perm request failed: " + t); }
            }});
        } catch (Throwable t) { Log.w(TAG, "perm: " + t); }
    }

    /**
     * Prefers the first camera whose characteristics return a value for the custom camera-source
     * key. Otherwise it returns the first listed id, or null when the list is empty. A camera
     * whose characteristics cannot be read is skipped.
     */
    private static String pickCamera(CameraManager mgr) throws CameraAccessException {
        String[] ids = mgr.getCameraIdList();
        String first = null;
        for (String id : ids) {
            if (first == null) first = id;
            try {
                CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
                Object src = cc.get(new CameraCharacteristics.Key<Integer>(KEY_CAMERA_SOURCE, Integer.class));
                if (src != null) return id;
            } catch (Throwable t) {}
        }
        return first;
    }

    private static void openCamera() {
        if (sCamera != null || sActivity == null) return;
        requestCameraPermission();
        try {
            CameraManager mgr = (CameraManager) sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (mgr == null) { sStatus = "no camera service"; return; }
            String chosen = pickCamera(mgr);
            if (chosen == null) { sStatus = "no camera found"; return; }
            // Only 2 buffers are allowed, so each acquired Image has to be closed quickly, which
            // the frame listener does in its finally block.
            sReader = ImageReader.newInstance(CAM_W, CAM_H, ImageFormat.YUV_420_888, 2);
            sReader.setOnImageAvailableListener(sFrameListener, sCamHandler);
            try { mgr.openCamera(chosen, sStateCb, sCamHandler); }
            catch (SecurityException se) {
                sStatus = "camera permission denied";
                // Not wanted any more, so that a startCamera after the grant opens it.
                sCamWanted = false;
                // closeCamera also releases the reader created just above, leaving no half-open
                // state for the next startCamera.
                Log.w(TAG, "camera denied"); closeCamera();
            }
        } catch (Throwable t) { sStatus = "camera error"; Log.w(TAG, "openCamera: " + t); }
    }

    /**
     * Callbacks arrive on sCamHandler, on the same thread as openCamera and closeCamera, so the
     * static camera fields are not touched concurrently by this class's own camera code.
     */
    private static final CameraDevice.StateCallback sStateCb = new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice cam) {
            // stopCamera may have run while the camera was opening.
            if (!sCamWanted) { cam.close(); return; }
            sCamera = cam;
            try {
                // The reader's surface is the only output, so every frame of the repeating request
                // goes to sFrameListener.
                cam.createCaptureSession(Collections.singletonList(sReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        public void onConfigured(CameraCaptureSession s) {
                            sSession = s;
                            // When buildReq returns null, the session stays configured but no
                            // frames are requested.
                            try { CaptureRequest r = buildReq(); if (r != null) s.setRepeatingRequest(r, null, sCamHandler); }
                            catch (Throwable e) { Log.w(TAG, "repeating: " + e); }
                        }
                        public void onConfigureFailed(CameraCaptureSession s) { sStatus = "camera session failed"; }
                    }, sCamHandler);
            } catch (Throwable t) { Log.w(TAG, "session: " + t); }
        }
        // Both disconnect and error release the session, device and reader. sCamWanted is left as
        // it was.
        public void onDisconnected(CameraDevice cam) { closeCamera(); }
        public void onError(CameraDevice cam, int err) { sStatus = "camera error " + err; closeCamera(); }
    };

    /**
     * Builds a preview-template request aimed at the reader with automatic 3A control, and returns
     * null on any failure.
     */
    private static CaptureRequest buildReq() {
        try {
            CaptureRequest.Builder b = sCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(sReader.getSurface());
            b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            return b.build();
        } catch (Throwable t) { return null; }
    }

    /**
     * Closes the session, then the device, then the reader. Each close ignores its own failure so
     * the later ones still run, and all three fields are then nulled so cameraActive reports
     * false.
     */
    private static void closeCamera() {
        try { if (sSession != null) sSession.close(); } catch (Throwable t) {}
        try { if (sCamera != null) sCamera.close(); } catch (Throwable t) {}
        try { if (sReader != null) sReader.close(); } catch (Throwable t) {}
        sSession = null; sCamera = null; sReader = null;
    }

    private static final ImageReader.OnImageAvailableListener sFrameListener = new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader r) {
            Image img = null;
            try {
                // acquireLatestImage drops any older queued frame, so a slow inference makes the
                // listener skip frames instead of falling behind.
                img = r.acquireLatestImage();
                if (img == null) return;
                sFramesSeen++;
                long now = System.currentTimeMillis();
                if (isReady() && now - sLastInferMs >= INFER_MIN_MS) {
                    // The timestamp is updated before inference, so a frame that fails still waits
                    // the full interval before the next try. Inference runs on the camera thread
                    // and holds up frame delivery while it runs.
                    sLastInferMs = now;
                    byte[] rgb = yuvToRgb(img, img.getWidth(), img.getHeight());
                    float[] dets = detectFrame(rgb, img.getWidth(), img.getHeight());
                    if (dets != null) { sLastDets = dets; sLastDetsMs = now; }
                }
            } catch (Throwable t) { Log.w(TAG, "frame: " + t); }
            finally { if (img != null) img.close(); }
        }
    };

    // YUV_420_888 -> packed RGB888 (BT.601 limited-range coefficients).
    private static byte[] yuvToRgb(Image img, int w, int h) {
        // Reads chroma at (y/2, x/2) as 4:2:0 sampling dictates, using the U plane's row and pixel
        // stride for both U and V. Luma is read with its row stride and a pixel step of 1.
        Image.Plane[] p = img.getPlanes();
        ByteBuffer yb = p[0].getBuffer(), ub = p[1].getBuffer(), vb = p[2].getBuffer();
        int yRow = p[0].getRowStride(), uvRow = p[1].getRowStride(), uvPix = p[1].getPixelStride();
        byte[] out = new byte[w * h * 3];
        for (int y = 0; y < h; y++) {
            int yOff = y * yRow, uvOff = (y >> 1) * uvRow;
            for (int x = 0; x < w; x++) {
                int Y = yb.get(yOff + x) & 0xFF;
                int cOff = uvOff + (x >> 1) * uvPix;
                int U = (ub.get(cOff) & 0xFF) - 128, V = (vb.get(cOff) & 0xFF) - 128;
                // Fixed-point conversion scaled by 256, such as 298 ≈ 1.164*256. Y=16 with neutral
                // chroma gives (0+128)>>8 = 0, which is black. Y=235 gives (219*298+128)>>8 = 255,
                // which is white. Results outside 0..255 are clamped.
                int c = (Y - 16) * 298;
                int r = (c + 409 * V + 128) >> 8;
                int g = (c - 100 * U - 208 * V + 128) >> 8;
                int b = (c + 516 * U + 128) >> 8;
                int idx = (y * w + x) * 3;
                out[idx] = (byte) clampi(r, 0, 255);
                out[idx + 1] = (byte) clampi(g, 0, 255);
                out[idx + 2] = (byte) clampi(b, 0, 255);
            }
        }
        return out;
    }

    /**
     * Clamps to a range; clampi is for indices and pixel values, and clamp01 is for interpolation
     * weights and normalized box coordinates.
     */
    private static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
