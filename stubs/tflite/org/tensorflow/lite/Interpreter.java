// Stand-in for the TFLite Java API (its Android native library can't load here): loads and runs a
// .tflite model through org.bytedeco:tensorflow-lite.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteTensor;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteOk;

/** Runs a model on the CPU. */
public class Interpreter implements AutoCloseable {
    // The model keeps pointing into these bytes, so they live as long as the interpreter.
    private final BytePointer mModelBytes;
    private final FlatBufferModel mModel;
    // The builder fills in its address.
    private final org.bytedeco.tensorflowlite.Interpreter mInterpreter =
        new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        byte[] bytes = new byte[modelBuffer.capacity()];
        modelBuffer.duplicate().rewind().get(bytes);
        mModelBytes = new BytePointer(bytes);
        mModel = FlatBufferModel.BuildFromBuffer(mModelBytes, bytes.length);
        if (mModel == null) throw new IllegalArgumentException("not a TFLite model");
        InterpreterBuilder builder = new InterpreterBuilder(mModel, new BuiltinOpResolver());
        builder.SetNumThreads(options.mNumThreads);
        if (builder.apply(mInterpreter) != kTfLiteOk || mInterpreter.AllocateTensors() != kTfLiteOk) {
            throw new IllegalArgumentException("the model can't be run");
        }
    }

    public Tensor getInputTensor(int index) { return new Tensor(mInterpreter.input_tensor(index)); }
    public Tensor getOutputTensor(int index) { return new Tensor(mInterpreter.output_tensor(index)); }

    /** Inputs are ByteBuffers in the tensors' layout; outputs are filled as nested float or byte arrays. */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        for (int i = 0; i < inputs.length; i++) {
            // Only ByteBuffer inputs work here, and a buffer smaller than the tensor is copied
            // without complaint, leaving the tensor's other bytes as they were; the real
            // Interpreter also takes arrays and throws IllegalArgumentException on any size
            // mismatch.
            data(mInterpreter.input_tensor(i)).put(((ByteBuffer) inputs[i]).duplicate().rewind());
        }
        if (mInterpreter.Invoke() != kTfLiteOk) throw new IllegalStateException("inference failed");
        for (Map.Entry<Integer, Object> out : outputs.entrySet()) {
            fill(out.getValue(), data(mInterpreter.output_tensor(out.getKey())));
        }
    }

    @Override
    public void close() {
        mInterpreter.close();
        mModel.close();
        mModelBytes.close();
    }

    private static ByteBuffer data(TfLiteTensor tensor) {
        return tensor.data().raw().capacity(tensor.bytes()).asByteBuffer().order(ByteOrder.nativeOrder());
    }

    private static void fill(Object array, ByteBuffer data) {
        if (array instanceof float[]) {
            float[] floats = (float[]) array;
            data.asFloatBuffer().get(floats);
            data.position(data.position() + 4 * floats.length);
        } else if (array instanceof byte[]) {
            data.get((byte[]) array);
        } else {
            // A ByteBuffer output, which the real Interpreter accepts, fails this cast.
            for (Object inner : (Object[]) array) fill(inner, data);
        }
    }

    public static class Options {
        int mNumThreads = -1;

        public Options setNumThreads(int numThreads) {
            mNumThreads = numThreads;
            return this;
        }

        /** No delegate can be made on this machine, so none reaches an interpreter. */
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
