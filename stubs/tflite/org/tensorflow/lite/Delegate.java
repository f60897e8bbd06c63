// Stand-in for the TFLite Java API (its Android native library can't load here): the type that
// Interpreter.Options.addDelegate takes.
package org.tensorflow.lite;

/** A hardware backend that runs a model in place of the CPU. */
public interface Delegate {
    /** Frees the backend; these stand-ins hold nothing. */
    default void close() {}
}
