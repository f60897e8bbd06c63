// Stand-in for the TFLite NNAPI delegate: this machine has no NNAPI, so it refuses and callers
// fall back to another backend.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/** The NNAPI backend. */
public class NnApiDelegate implements Delegate {
    public NnApiDelegate() {
        // Always throws, where the real constructor builds an NNAPI delegate.
        throw new UnsupportedOperationException("no NNAPI on this machine");
    }
}
