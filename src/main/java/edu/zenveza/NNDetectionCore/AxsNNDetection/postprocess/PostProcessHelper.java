/*
 * Declares a public class in the postprocess package with no fields or methods.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

public class PostProcessHelper {
}
