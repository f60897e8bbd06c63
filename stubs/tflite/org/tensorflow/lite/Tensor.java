// Stand-in for the TFLite Java API (its Android native library can't load here): a tensor's layout,
// read from org.bytedeco:tensorflow-lite.
package org.tensorflow.lite;

import org.bytedeco.tensorflowlite.TfLiteIntArray;
import org.bytedeco.tensorflowlite.TfLiteTensor;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteFloat32;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteInt8;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteUInt8;

/** An input or output tensor of an Interpreter. */
public class Tensor {
    private final TfLiteTensor mTensor;

    Tensor(TfLiteTensor tensor) { mTensor = tensor; }

    public int[] shape() {
        TfLiteIntArray dims = mTensor.dims();
        int[] shape = new int[dims.size()];
        for (int i = 0; i < shape.length; i++) shape[i] = dims.data(i);
        return shape;
    }

    public DataType dataType() {
        int type = mTensor.type();
        if (type == kTfLiteFloat32) return DataType.FLOAT32;
        if (type == kTfLiteUInt8) return DataType.UINT8;
        if (type == kTfLiteInt8) return DataType.INT8;
        // The real Tensor also maps INT32, INT64, BOOL and the other TFLite types; here they
        // throw.
        throw new IllegalArgumentException("unsupported tensor type " + type);
    }

    public QuantizationParams quantizationParams() {
        return new QuantizationParams(mTensor.params().scale(), mTensor.params().zero_point());
    }

    /** Scale and zero point of a quantized tensor: real = (quantized - zeroPoint) * scale. */
    public static class QuantizationParams {
        private final float mScale;
        private final int mZeroPoint;

        public QuantizationParams(float scale, int zeroPoint) { mScale = scale; mZeroPoint = zeroPoint; }

        public float getScale() { return mScale; }
        public int getZeroPoint() { return mZeroPoint; }
    }
}
