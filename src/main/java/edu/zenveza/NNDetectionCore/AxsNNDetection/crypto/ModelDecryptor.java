package edu.zenveza.NNDetectionCore.AxsNNDetection.crypto;

import java.io.File;
import java.nio.file.Files;

/**
 * Gives the ONNX model bytes for a model file. The maker's encrypted models are not part of this
 * project; the models shipped in assets are plain ONNX, so their bytes are handed on unchanged.
 * No decryption is done here.
 */
public class ModelDecryptor {

    /**
     * @param filePath path of the model file
     * @return the model file's bytes (a plain ONNX ModelProto)
     * @throws Exception when the file can't be read
     */
    public static byte[] decryptOnnxModel(String filePath) throws Exception {
        return Files.readAllBytes(new File(filePath).toPath());
    }
}
