// Stand-in for the model rfdetr_nano_fp16.tflite, which can't be had: writes a small real .tflite
// with its layout, input [1,384,384,3] (NHWC), output 0 boxes [1,Q,4] (normalized cx, cy, w, h),
// output 1 class logits [1,Q,C]. Each query is one cell of a G x G grid with the cell as its box;
// class c's logit rises with the cell's mean of colour channel c (0 red, 1 green, 2 blue).
// Run main(path) to write the float model again; build() also makes UINT8 and INT8 variants.
package com.soldelio.play;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.BuiltinOptions;
import org.tensorflow.lite.schema.BuiltinOptionsUnion;
import org.tensorflow.lite.schema.FullyConnectedOptionsT;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.Padding;
import org.tensorflow.lite.schema.Pool2DOptionsT;
import org.tensorflow.lite.schema.QuantizationParametersT;
import org.tensorflow.lite.schema.ReshapeOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

public class StandInModel {
    public static final int SIZE = 384, G = 8, Q = G * G, C = 3;
    // The float model's input is normalized with these by AiEngine; quantized inputs are 0..1.
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD = {0.229f, 0.224f, 0.225f};

    private final List<TensorT> mTensors = new ArrayList<>();
    private final List<BufferT> mBuffers = new ArrayList<>();
    private final List<OperatorT> mOps = new ArrayList<>();
    private final List<OperatorCodeT> mCodes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Files.write(Paths.get(args[0]), build(TensorType.FLOAT32));
    }

    /** The model with inputs and outputs of type ioType: TensorType.FLOAT32, UINT8 or INT8. */
    public static byte[] build(byte ioType) {
        return new StandInModel().write(ioType);
    }

    private byte[] write(byte ioType) {
        boolean quant = ioType != TensorType.FLOAT32;
        int zero = ioType == TensorType.INT8 ? -128 : 0;
        mBuffers.add(new BufferT());
        int input = tensor(ioType, null, quant ? 1 / 255f : 0, zero, 1, SIZE, SIZE, 3);
        int image = input;
        if (quant) op(BuiltinOperator.DEQUANTIZE, null, new int[]{input}, image = tensor(1, SIZE, SIZE, 3));

        Pool2DOptionsT pool = new Pool2DOptionsT();
        pool.setPadding(Padding.VALID);
        pool.setFilterWidth(SIZE / G); pool.setFilterHeight(SIZE / G);
        pool.setStrideW(SIZE / G); pool.setStrideH(SIZE / G);
        int cells = tensor(1, G, G, 3);
        op(BuiltinOperator.AVERAGE_POOL_2D, options(BuiltinOptions.Pool2DOptions, pool), new int[]{image}, cells);
        ReshapeOptionsT reshape = new ReshapeOptionsT();
        reshape.setNewShape(new int[]{1, Q, 3});
        int means = tensor(1, Q, 3);
        op(BuiltinOperator.RESHAPE, options(BuiltinOptions.ReshapeOptions, reshape), new int[]{cells}, means);

        // logit_c = 2 * normalized mean of channel c - 1: about -5 for black cells, 3.5 to 4.3 for full ones.
        float[] weights = new float[C * 3], bias = new float[C];
        // Unlike a trained detector, nothing here looks at shapes: a cell's class score is a
        // linear function of one colour mean.
        for (int c = 0; c < C; c++) {
            weights[c * 3 + c] = quant ? 2 / STD[c] : 2;
            bias[c] = quant ? -1 - 2 * MEAN[c] / STD[c] : -1;
        }
        FullyConnectedOptionsT fc = new FullyConnectedOptionsT();
        fc.setKeepNumDims(true);
        int logits = tensor(1, Q, C);
        op(BuiltinOperator.FULLY_CONNECTED, options(BuiltinOptions.FullyConnectedOptions, fc),
            new int[]{means, tensor(TensorType.FLOAT32, weights, 0, 0, C, 3), tensor(TensorType.FLOAT32, bias, 0, 0, C)},
            logits);

        float[] cellBoxes = new float[Q * 4];
        for (int q = 0; q < Q; q++) {
            cellBoxes[q * 4] = (q % G + 0.5f) / G;
            cellBoxes[q * 4 + 1] = (q / G + 0.5f) / G;
            cellBoxes[q * 4 + 2] = cellBoxes[q * 4 + 3] = 1f / G;
        }
        int boxes = tensor(1, Q, 4);
        // Adding a constant zero makes the boxes a computed output, but they are the same fixed
        // cell boxes for any picture, unlike a real detector, whose boxes follow the objects.
        op(BuiltinOperator.ADD, null, new int[]{tensor(TensorType.FLOAT32, cellBoxes, 0, 0, 1, Q, 4),
            tensor(TensorType.FLOAT32, new float[1], 0, 0, 1)}, boxes);
        if (quant) {
            op(BuiltinOperator.QUANTIZE, null, new int[]{boxes}, boxes = tensor(ioType, null, 1 / 256f, zero, 1, Q, 4));
            op(BuiltinOperator.QUANTIZE, null, new int[]{logits},
                logits = tensor(ioType, null, 1 / 16f, zero + 128, 1, Q, C));
        }

        SubGraphT graph = new SubGraphT();
        graph.setTensors(mTensors.toArray(new TensorT[0]));
        graph.setOperators(mOps.toArray(new OperatorT[0]));
        graph.setInputs(new int[]{input});
        graph.setOutputs(new int[]{boxes, logits});
        ModelT model = new ModelT();
        model.setVersion(3);
        model.setOperatorCodes(mCodes.toArray(new OperatorCodeT[0]));
        model.setSubgraphs(new SubGraphT[]{graph});
        model.setBuffers(mBuffers.toArray(new BufferT[0]));
        FlatBufferBuilder fbb = new FlatBufferBuilder();
        Model.finishModelBuffer(fbb, Model.pack(fbb, model));
        return fbb.sizedByteArray();
    }

    private int tensor(int... shape) {
        return tensor(TensorType.FLOAT32, null, 0, 0, shape);
    }

    /** A tensor; constant when data is given, quantized when scale is not 0. */
    private int tensor(byte type, float[] data, float scale, int zero, int... shape) {
        TensorT t = new TensorT();
        t.setType(type);
        t.setShape(shape);
        if (scale != 0) {
            QuantizationParametersT qp = new QuantizationParametersT();
            qp.setScale(new float[]{scale});
            qp.setZeroPoint(new long[]{zero});
            t.setQuantization(qp);
        }
        if (data != null) {
            ByteBuffer bytes = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float f : data) bytes.putFloat(f);
            int[] ubytes = new int[bytes.capacity()];
            for (int i = 0; i < ubytes.length; i++) ubytes[i] = bytes.get(i) & 0xFF;
            BufferT buffer = new BufferT();
            buffer.setData(ubytes);
            t.setBuffer(mBuffers.size());
            mBuffers.add(buffer);
        }
        mTensors.add(t);
        return mTensors.size() - 1;
    }

    private void op(int builtin, BuiltinOptionsUnion options, int[] inputs, int output) {
        OperatorCodeT code = new OperatorCodeT();
        code.setBuiltinCode(builtin);
        code.setDeprecatedBuiltinCode((byte) builtin);
        mCodes.add(code);
        OperatorT op = new OperatorT();
        op.setOpcodeIndex(mCodes.size() - 1);
        op.setInputs(inputs);
        op.setOutputs(new int[]{output});
        if (options != null) op.setBuiltinOptions(options);
        mOps.add(op);
    }

    private static BuiltinOptionsUnion options(byte type, Object value) {
        BuiltinOptionsUnion union = new BuiltinOptionsUnion();
        union.setType(type);
        union.setValue(value);
        return union;
    }
}
