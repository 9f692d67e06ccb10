package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.LetterboxResizer;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.TextBoxDecoder;

import java.nio.FloatBuffer;
import java.util.HashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Perform inference on image by using Onnx format model.
 */
public class OnnxDetector {

    /**
     * Detection function of input image
     *
     * @param image image to do inference on.
     * @param session session from onnx runtime.
     * @param env env of onnx runtime.
     * @return the detection result.
     * @throws OrtException exception of onnx runtime.
     */
    public DetectionResultModel detectRegions(Mat image, OrtSession session, OrtEnvironment env) throws OrtException {
        //Init lr and resize
        LetterboxResizer lr = new LetterboxResizer();
        // The no-argument resizer sets the target size, so H and W here come from lr rather than a
        // fixed 480.
        ImageValueModel imgValueModel = lr.letterbox(image, true);
        Mat mat = imgValueModel.getImage();
        int imageHeight = lr.getHeight();
        int imageWidth = lr.getWidth();
        int numChannel = mat.channels();

        int[] orginalDetails = new int[] { imgValueModel.getNewh(), imgValueModel.getNeww(), imgValueModel.getTop() ,imgValueModel.getLeft()};

        long inferStartTime = System.currentTimeMillis();

        // convert pixel data to 32-bit float (type 5)
        Mat floatMat = new Mat();
        mat.convertTo(floatMat, CvType.CV_32F);

        // 创建形状为 [N, H, W, C] 的张量
        long[] shape = {1, imageHeight, imageWidth, numChannel};

        // The buffer length must equal H*W*C so that it matches the [1, H, W, C] shape.
        int bufferSize = (int) mat.total() * mat.channels();
        float[] pixelData = new float[bufferSize];
        floatMat.get(0, 0, pixelData);
        // 使用 shape 创建 OnnxTensor
        OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(pixelData), shape);
        long inferEndTime = System.currentTimeMillis();

        HashMap<String, OnnxTensor> inputs = new HashMap<>();
        // The tensor is bound to the first input name the session reports.
        inputs.put(session.getInputInfo().keySet().iterator().next(), tensor);
        long secinferEndTime = System.currentTimeMillis();
        OrtSession.Result results = session.run(inputs);

        // This path expects a rank-3 output with a leading batch axis; a different rank throws
        // ClassCastException.
        float[][][] resultClassArray = (float[][][]) results.get(0).getValue();
        results.close();
        tensor.close();

        // The input batch is always 1, so only batch 0 holds results.
        float[][] floatBox = resultClassArray[0];

        // Box detection layout
        TextBoxDecoder decoder = new TextBoxDecoder(0.5, 0.5, 0.5);
        return decoder.decode(image, floatBox, orginalDetails);
    }

	/**
	 * Channel-planar [1, C, H, W] input scaled into 0..1 at a fixed 480x480, decoded by
	 * TextBoxDecoder from a rank-2 output, unlike detectRegions.
	 */
	public DetectionResultModel detectRegionsLoop(Mat image, OrtSession session,  OrtEnvironment env) throws OrtException {
		//Init lr and resize
		LetterboxResizer lr = new LetterboxResizer(480, 480);
		ImageValueModel imgValueModel = lr.letterbox(image, true);
		Mat mat = imgValueModel.getImage();
		int imageHeight = lr.getHeight();
		int imageWidth = lr.getWidth();
		int numChannel = mat.channels();

		int[] orginalDetails = new int[] { imgValueModel.getNewh(), imgValueModel.getNeww(), imgValueModel.getTop() ,imgValueModel.getLeft()};
		// 从 Mat 中提取所有像素数据
		float[] matData = new float[numChannel * imageHeight * imageWidth];

		long inferStartTime = System.currentTimeMillis();
		for (int y = 0; y < imageHeight; y++) {
			for (int x = 0; x < imageWidth; x++) {
				double[] pixel = mat.get(x, y);
				for (int z = 0; z < numChannel; z++) {
					// Planar index: channel z starts at z*H*W, so for 480x480 the second channel
					// begins at 230400.
					int index = z * (imageHeight * imageWidth) + x * (imageWidth) + y;
					matData[index] = (float) pixel[z] / 255.0f;
				}
			}
		}

		// 创建形状为 [N, C, H, W] 的张量
		long[] shape = {1 , numChannel, imageHeight, imageWidth}; // [batch_size, channels, height, width]

		// 使用 shape 创建 OnnxTensor

		OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(matData), shape);

		HashMap<String, OnnxTensor> inputs = new HashMap<>();
		inputs.put(session.getInputInfo().keySet().iterator().next(), tensor);
		long inferEndTime = System.currentTimeMillis();

		OrtSession.Result results = session.run(inputs);

		// Here the output must be rank 2; detectRegions expects rank 3 for the same decoder.
		float[][] resultClassArray = (float[][]) results.get(0).getValue();
		results.close();
		tensor.close();

        // Box detection layout
        TextBoxDecoder decoder = new TextBoxDecoder(0.5, 0.5, 0.5);
        return decoder.decode(image, resultClassArray, orginalDetails);
    }

}
