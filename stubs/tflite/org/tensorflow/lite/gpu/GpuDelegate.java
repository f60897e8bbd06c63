// Stand-in for the TFLite GPU delegate: this machine has no GPU, so it refuses and callers fall
// back to another backend.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/** The GPU backend. */
public class GpuDelegate implements Delegate {
    public GpuDelegate(GpuDelegateFactory.Options options) {
        // Always throws, where the real constructor builds a GPU delegate.
        throw new UnsupportedOperationException("no GPU delegate on this machine");
    }

    public static class Options extends GpuDelegateFactory.Options {
    }
}
