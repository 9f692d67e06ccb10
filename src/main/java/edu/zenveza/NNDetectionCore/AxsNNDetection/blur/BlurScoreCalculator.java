/*
 * Scores how sharp the text regions of a detection result are. blurScore crops each box labelled
 * printed or handwriting from the original image and resizes each crop to 200 by 60. It then
 * averages the per-crop blur values from ImageQualityDetection. A null result gives -1.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.blur;

import edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality.ImageQualityDetection;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurScoreCalculator {
  public double blurScore(DetectionResultModel detectionResult) {
    if (detectionResult == null) return -1;
    List<Mat> crops = this.cropTextRegions(detectionResult);
    return averageBlurValue(crops);
  }
  
  public List<Mat> cropTextRegions(DetectionResultModel detectionResult) {
    List<Mat> crops = new ArrayList<>();
    if (detectionResult == null) return crops;
    List<BoxInfoModel> boxes = detectionResult.getResults();
    for (int i = 0; i < boxes.size(); i++) {
      BoxInfoModel box = boxes.get(i);
      if (box.getLabelName().equals("printed") || box.getLabelName().equals("handwriting")) {
        List<Point> points = box.getPts();
        // Points 0 and 2 are taken as opposite corners; for example (10,20) and (110,50) give x
        // 10, y 20, width 100, height 30.
        Rect boxRect = new Rect((int)points.get(0).x, (int)points.get(0).y,
            (int)(points.get(2).x - points.get(0).x), (int)(points.get(2).y - points.get(0).y));
        // This Mat is a view that shares pixels with the original image; the resize below writes
        // into a separate Mat.
        Mat cropMat = new Mat(detectionResult.getOriImage(), boxRect);

        Mat resizeCropMat = new Mat();
        Imgproc.resize(cropMat, resizeCropMat,
            new Size(200.0, 60.0), 0.0, 0.0,
            Imgproc.INTER_AREA);
        // Because the size check follows the add, at most 21 crops are returned.
        crops.add(resizeCropMat);
      }
      // stop once more than 20 crops are collected
      if (crops.size() > 20) {
        break;
      }
    }
    return crops;
  }
  
 private double mean(List<Double> in) {
   double sum = 0;
    for (double num : in) {
        sum += num;
    }
    // With an empty list this is 0.0 divided by 0, which yields NaN, and blurScore then returns
    // that NaN.
    return sum / in.size();
}

  public double averageBlurValue(List<Mat> crops) {
    List<Double> values = new ArrayList<>();
    for (int i = 0; i < crops.size(); i++) {
      values.add(ImageQualityDetection.getImageBlurryValueNoResize(crops.get(i)));
    }
    double mean = mean(values);
    System.out.println(mean);
    return mean;
  }
  
  
}
