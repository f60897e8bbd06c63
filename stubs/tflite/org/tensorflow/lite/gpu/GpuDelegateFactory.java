// Stand-in for the TFLite GPU delegate (no GPU here): its options.
package org.tensorflow.lite.gpu;

/** Options of the GPU delegate. */
public class GpuDelegateFactory {
    public static class Options {
        /** The GPU delegate refuses on this machine, so no option reaches one. */
        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) {
            return this;
        }
    }
}
