/*
 * Ties AiEngine to the lifecycle: init once the activity exists, the camera started after each
 * super.onResume and stopped before super.onPause, the two mirroring each other.
 */
package com.soldelio.play;

import android.app.NativeActivity;
import android.os.Bundle;

/**
 * The app's activity: its native half renders, its Java half runs the detector on the camera.
 */
public class MainActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AiEngine.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AiEngine.startCamera();
    }

    @Override
    protected void onPause() {
        AiEngine.stopCamera();
        super.onPause();
    }
}
