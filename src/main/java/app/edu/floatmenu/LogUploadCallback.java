/*
 * Handles the result of a log zip upload. On success it logs the response's result field and
 * deletes both the log directory and the zip file. On failure it logs the error and deletes only
 * the zip, so the log files remain.
 */
package app.edu.floatmenu;

import lib.base.common.data.FileUtils;
import lib.base.net.http.ApiClient;
import lib.log.core.AppLog;

import java.io.File;

import org.json.JSONObject;

public class LogUploadCallback implements ApiClient.ApiCallback {

    public final FloatMenu floatMenu;
    public final String logDirectory;
    public final String zipFilePath;

    public LogUploadCallback(FloatMenu floatMenu, String logDirectory, String zipFilePath) {
        this.floatMenu = floatMenu;
        this.logDirectory = logDirectory;
        this.zipFilePath = zipFilePath;
    }

    @Override
    public void onSuccess(Object data) {
        // A response that is not a JSONObject is logged as an empty string.
        String responseContent = data instanceof JSONObject ? ((JSONObject) data).optString("result") : "";
        AppLog.info( "uploadZipLogFIleSuccess: " +  responseContent);
        FileUtils.delete(new File(logDirectory));
        FileUtils.delete(new File(zipFilePath));
    }

    @Override
    public void onFailure(int code, String errorMessage) {
        AppLog.error( "uploadZipLogFIleError: " +  errorMessage);
        FileUtils.delete(new File(zipFilePath));
    }
}
