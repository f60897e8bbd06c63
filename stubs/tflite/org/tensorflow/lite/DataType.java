// Stand-in for the TFLite Java API (its Android native library can't load here): the tensor types
// that AiEngine reads.
package org.tensorflow.lite;

/** Element type of a tensor. */
public enum DataType {
    /**
     * The real enum has more types, such as INT32 and INT64.
     */
    FLOAT32, UINT8, INT8
}
