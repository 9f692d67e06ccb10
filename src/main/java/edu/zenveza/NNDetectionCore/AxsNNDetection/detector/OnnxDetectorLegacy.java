/*
 * Runs an ONNX Runtime session on one image, first passed through a LetterboxResizer built with
 * 480 and 480. The first output is decoded with a TableBoxDecoder built with three 0.5 thresholds.
 * The two methods differ only in how pixels become the input tensor: detectLegacy scales values to
 * 0..1 in channel-first order, while detectWithMatLayout keeps 0..255 values in OpenCV's
 * interleaved row order. Both bind the tensor to the session's first input name. Both also pass
 * the unresized image to the decoder along with the letterbox size and offsets.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.LetterboxResizer;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.TableBoxDecoder;

import java.nio.FloatBuffer;
import java.util.HashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class OnnxDetectorLegacy {

	public DetectionResultModel detectLegacy(Mat image, OrtSession session, OrtEnvironment env) throws OrtException {
		//Init lr and resize
		LetterboxResizer lr = new LetterboxResizer(480, 480);
		ImageValueModel imgValueModel = lr.letterbox(image, true);
		Mat mat = imgValueModel.getImage();
		int imageHeight = lr.getHeight();
		int imageWidth = lr.getWidth();
		int numChannel = mat.channels();
		// The order is new height, new width, top padding, left padding, and the decoder receives
		// them in this order.
		int[] orginalDetails = new int[] { imgValueModel.getNewh(), imgValueModel.getNeww(), imgValueModel.getTop() ,imgValueModel.getLeft()};
		// 从 Mat 中提取所有像素数据
		float[] matData = new float[numChannel * imageHeight * imageWidth];

		long inferStartTime = System.currentTimeMillis();
		for (int y = 0; y < imageHeight; y++) {
			for (int x = 0; x < imageWidth; x++) {
				// Mat.get takes the row first and then the column, so x is used as the row and y
				// as the column here.
				double[] pixel = mat.get(x, y);
				for (int z = 0; z < numChannel; z++) {
					// Each channel z fills its own plane of H*W floats; with 480 by 480, z=1, x=2,
					// y=3 gives 230400 + 960 + 3 = 231363.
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

		float[][] resultClassArray;
		// The tensor and the result are both closed when the block ends, even if run throws, so
		// the output has to be read inside the block.
		try (OnnxTensor inputTensor = tensor; OrtSession.Result results = session.run(inputs)) {
    // The cast expects a two-dimensional float output and throws ClassCastException for any other
    // shape.
    resultClassArray = (float[][]) results.get(0).getValue();
		}

    // Box detection layout
    TableBoxDecoder decoder = new TableBoxDecoder(0.5, 0.5, 0.5);
    return decoder.decode(image, resultClassArray, orginalDetails);
  }

	public DetectionResultModel detectWithMatLayout(Mat image, OrtSession session, OrtEnvironment env) throws OrtException {
		//Init lr and resize
		LetterboxResizer lr = new LetterboxResizer(480, 480);
		ImageValueModel imgValueModel = lr.letterbox(image, true);
		Mat mat = imgValueModel.getImage();
		int imageHeight = lr.getHeight();
		int imageWidth = lr.getWidth();
		int numChannel = mat.channels();

		int[] orginalDetails = new int[] { imgValueModel.getNewh(), imgValueModel.getNeww(), imgValueModel.getTop() ,imgValueModel.getLeft()};

		long inferStartTime = System.currentTimeMillis();

		// convert pixel data to 32-bit float (type 5)
		Mat floatMat = new Mat();
		// No scaling is applied here, so values keep their 0..255 range, unlike in detectLegacy.
		mat.convertTo(floatMat, CvType.CV_32F);

		// 创建形状为 [N, H, W, C] 的张量
		long[] shape = {1, imageHeight, imageWidth, numChannel};

		// For a three-channel 480 by 480 image this is 691200 floats, read row by row with
		// channels interleaved, which matches the H, W, C shape.
		int bufferSize = (int) mat.total() * mat.channels();
		float[] pixelData = new float[bufferSize];
		floatMat.get(0, 0, pixelData);
		// 使用 shape 创建 OnnxTensor
		OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(pixelData), shape);
		HashMap<String, OnnxTensor> inputs = new HashMap<>();
		inputs.put(session.getInputInfo().keySet().iterator().next(), tensor);
		long inferEndTime = System.currentTimeMillis();

		float[][] resultClassArray;
		try (OnnxTensor inputTensor = tensor; OrtSession.Result results = session.run(inputs)) {
    resultClassArray = (float[][]) results.get(0).getValue();
		}

		// Box detection layout
		TableBoxDecoder decoder = new TableBoxDecoder(0.5, 0.5, 0.5);
		return decoder.decode(image, resultClassArray, orginalDetails);
	}
}
