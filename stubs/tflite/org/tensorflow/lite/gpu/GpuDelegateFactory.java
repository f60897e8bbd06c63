// Stand-in for the TFLite GPU delegate (no GPU here): its options.
package org.tensorflow.lite.gpu;

/** Options of the GPU delegate. */
public class GpuDelegateFactory {
    public static class Options {
        boolean mPrecisionLossAllowed;

        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) {
            mPrecisionLossAllowed = precisionLossAllowed;
            return this;
        }
    }
}
