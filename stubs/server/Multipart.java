/*
 * Splits the body at the boundary bytes taken from the Content-Type, taking each part's headers up
 * to the blank line and its data up to the CRLF before the next delimiter; parsing stops at the
 * closing "--" or at a malformed part.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the backend stand-in: reads a multipart/form-data request body (file uploads) into
 * {"parts": [{"name", "filename", "contentType", "data": base64}]} so that the routes see it as JSON.
 */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {
    }

    static JsonObject parse(byte[] body, String contentType) {
        String boundary = contentType.replaceFirst(".*boundary=", "").replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        JsonArray parts = new JsonArray();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            JsonObject part = new JsonObject();
            Matcher name = NAME.matcher(headers);
            part.addProperty("name", name.find() ? name.group(1) : "");
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) part.addProperty("filename", filename.group(1));
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    part.addProperty("contentType", line.substring(13).trim());
                }
            }
            part.addProperty("data", Base64.getEncoder().encodeToString(data));
            parts.add(part);
            start = next;
        }
        JsonObject result = new JsonObject();
        result.add("parts", parts);
        return result;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
