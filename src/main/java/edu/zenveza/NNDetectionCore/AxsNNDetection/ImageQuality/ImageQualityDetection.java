package edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Sharpness of an image as the variance of its Laplacian: sharp edges give large values, a
 * blurred image small ones. Images are RGB (or RGBA / gray) Mats as the detection code uses them.
 */
public class ImageQualityDetection {

    /** Scores below this count as blurry. */
    public static final double BLURRY_THRESHOLD = 100.0;

    /** getImageBlurryValue scales the image to this width first, so scores of photos compare. */
    private static final int NORMAL_WIDTH = 800;

    private static final int SAMPLE_SIZE = 100;
    private static final int SAMPLE_COUNT = 24;

    private static Mat toGray(Mat image) {
        Mat gray = new Mat();
        if (image.channels() == 3) {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGB2GRAY);
        } else if (image.channels() == 4) {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY);
        } else {
            gray = image;
        }
        return gray;
    }

    /**
     * Variance of the Laplacian of the image as it is.
     */
    public static double getImageBlurryValueNoResize(Mat image) {
        Mat laplacian = new Mat();
        Imgproc.Laplacian(toGray(image), laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stddev);
        double sd = stddev.get(0, 0)[0];
        return sd * sd;
    }

    /**
     * Score of the whole image after scaling it to a width of 800.
     */
    public static double getImageBlurryValue(Mat image) {
        if (image.width() == NORMAL_WIDTH) {
            return getImageBlurryValueNoResize(image);
        }
        Mat resized = new Mat();
        double scale = (double) NORMAL_WIDTH / image.width();
        Imgproc.resize(image, resized, new Size(NORMAL_WIDTH, Math.max(1, Math.round(image.height() * scale))), 0, 0, Imgproc.INTER_AREA);
        return getImageBlurryValueNoResize(resized);
    }

    /**
     * Score of the whole image from sample windows.
     */
    public static double getImageBlurryValueRandomSample(Mat image) {
        return sampleScore(image, new Rect(0, 0, image.width(), image.height()));
    }

    /**
     * Score of one region of the image (a question: point 0 top-left, point 2 bottom-right) from
     * sample windows.
     */
    public static double getOriImageBlurryValueRandomSample(Mat image, List<Point> region) {
        int x = (int) Math.max(0, region.get(0).x);
        int y = (int) Math.max(0, region.get(0).y);
        int r = (int) Math.min(image.width(), region.get(2).x);
        int b = (int) Math.min(image.height(), region.get(2).y);
        if (r <= x || b <= y) {
            return 0;
        }
        return sampleScore(image, new Rect(x, y, r - x, b - y));
    }

    /**
     * @param type 0: the whole image scaled to the normal width; otherwise sample windows of the
     *             original image
     */
    public static boolean isImageBlurry(Mat image, int type) {
        double score = type == 0 ? getImageBlurryValue(image) : getImageBlurryValueRandomSample(image);
        return score < BLURRY_THRESHOLD;
    }

    /**
     * Mean score of the sharper half of SAMPLE_COUNT windows of SAMPLE_SIZE pixels taken inside
     * area: blank paper in some windows does not count against a page whose writing is sharp.
     * The windows' places depend only on the area, so one image always gets the same score.
     */
    private static double sampleScore(Mat image, Rect area) {
        int size = Math.min(SAMPLE_SIZE, Math.min(area.width, area.height));
        if (size < 3) {
            return 0;
        }
        Random random = new Random(31L * area.width + area.height);
        List<Double> scores = new ArrayList<>();
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            int x = area.x + random.nextInt(area.width - size + 1);
            int y = area.y + random.nextInt(area.height - size + 1);
            scores.add(getImageBlurryValueNoResize(new Mat(image, new Rect(x, y, size, size))));
        }
        Collections.sort(scores, Collections.reverseOrder());
        int kept = Math.max(1, scores.size() / 2);
        double sum = 0;
        for (int i = 0; i < kept; i++) {
            sum += scores.get(i);
        }
        return sum / kept;
    }
}
