/*
 * Fetches a page over HTTP on behalf of a WebView request, then splices a CSS file and a JS file
 * from the app assets into it. getUrlData gets the body from getHtml and wraps each asset with
 * buildCss or buildJS. It then hands all three to inject, which puts the style before the first
 * </head> and the script before the first </body>. All state is static, and mContext must be set
 * before any asset is read. Failures are logged and yield partial or empty text rather than an
 * exception.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class CssUtil {

  /**
   * buildCss and buildJS use this to open assets, so it must be assigned before getUrlData is
   * called with a CSS or JS file name.
   */
  public static Context mContext;
  /**
   * Charset for asset files, and the fallback for pages whose Content-Type names none.
   */
  private static String mDefaultEncoding = "UTF-8";



  private static String buildJS(String url) {
    BufferedReader buf = null;
    InputStreamReader read = null;
    StringBuilder htmlBuilder = new StringBuilder();
    try {
      read = new InputStreamReader(mContext.getAssets().open(url), mDefaultEncoding);
      buf = new BufferedReader(read);
      String line;
      // readLine strips line terminators, so the lines are joined with nothing between them.
      while ((line = buf.readLine()) != null) {
        htmlBuilder.append(line);
      }
    } catch (UnsupportedEncodingException e) {
      Log.e("KnowledgeApp", "exception", e);
    } catch (IOException e) {
      Log.e("KnowledgeApp", "exception", e);
    } finally {
      if (read != null) {
        try {
          read.close();
        } catch (IOException ignored) {
        }
      }
    }
    String JS = htmlBuilder.toString().trim().replace("\n", "");
    return  "<script type=\"text/javascript\">" + JS + "</script>";
  }

  private static String buildCss(String url) {
    BufferedReader buf = null;
    InputStreamReader read = null;
    StringBuilder htmlBuilder = new StringBuilder();
    try {
      read = new InputStreamReader(mContext.getAssets().open(url), mDefaultEncoding);
      buf = new BufferedReader(read);
      String line;
      while ((line = buf.readLine()) != null) {
        htmlBuilder.append(line);
      }
    } catch (UnsupportedEncodingException e) {
      Log.e("KnowledgeApp", "exception", e);
    } catch (IOException e) {
      Log.e("KnowledgeApp", "exception", e);
    } finally {
      if (read != null) {
        try {
          read.close();
        } catch (IOException ignored) {
        }
      }
    }
    String css = htmlBuilder.toString().trim().replace("\n", "");
    return  "<style type=\"text/css\">" + css + "</style>";
  }

  private static String inject(String html, String css, String JS) {
    String newStr;
    int end = html.indexOf("</head>");
    // The test is end > 0, so a page that starts with </head> is handled like one with none. For
    // example, "<p>x</p>" becomes "<head><style>…</style></head><p>x</p>".
    if (end > 0) {
      newStr = html.substring(0, end) + css + html.substring(end, html.length());
    } else {
      newStr = "<head>" + css + "</head>" + html;
    }

    end = newStr.indexOf("</body>");
    // Without a </body> the script is dropped, not appended.
    if (end > 0) {
      newStr = newStr.substring(0, end) + JS + newStr.substring(end, newStr.length());
    }
    return newStr;
  }

  private static String getHtml(WebResourceRequest request, String cookie) {
    InputStream inputStream = null;
    HttpURLConnection con = null;
    BufferedReader buf = null;
    StringBuilder htmlBuilder = new StringBuilder();
    try {
      URL url = new URL(request.getUrl().toString());
      Map<String, String> requestHeaders = request.getRequestHeaders();
      con = (HttpURLConnection) url.openConnection();
      // The WebView's own headers are replayed here. The cookie argument is set afterwards, so
      // when it is non-empty it replaces any Cookie header among them.
      for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
        // header values may carry credentials, so only the key is logged
        Log.d("KnowledgeApp", "Key = " + entry.getKey());
        con.setRequestProperty(entry.getKey(), entry.getValue());
      }
      if (cookie != null && !cookie.isEmpty()) {
        con.setRequestProperty("Cookie", cookie);
      }
      con.setRequestMethod(request.getMethod());

      con.connect();
      inputStream = con.getInputStream();
      // A compressed body (the WebView's own Accept-Encoding is passed on) is inflated here.
      InputStream body = inputStream;
      if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
        body = new GZIPInputStream(inputStream);
      } else if ("deflate".equalsIgnoreCase(con.getContentEncoding())) {
        body = new InflaterInputStream(inputStream);
      }
      String encoding = charsetOf(con.getContentType());
      if (encoding == null) {
        encoding = mDefaultEncoding;
      }
      buf = new BufferedReader(new InputStreamReader(body, encoding));
      String line;
      while ((line = buf.readLine()) != null) {
        htmlBuilder.append(line);
      }
    } catch (Exception e) {
      Log.e("KnowledgeApp", "exception", e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }
      if (con != null) {
        con.disconnect();
      }
    }
    return htmlBuilder.toString();
  }

  /**
   * Example: "text/html; Charset=\"GBK\"" splits into two parameters, and the second matches
   * case-insensitively, giving GBK. A blank value after charset= returns null, so the caller falls
   * back to UTF-8.
   */
  private static String charsetOf(String contentType) {
    if (contentType == null) {
      return null;
    }
    for (String param : contentType.split(";")) {
      param = param.trim();
      if (param.regionMatches(true, 0, "charset=", 0, 8)) {
        String charset = param.substring(8).trim().replace("\"", "");
        return charset.isEmpty() ? null : charset;
      }
    }
    return null;
  }

  public static String getUrlData(WebResourceRequest request, String cookie, String css_filename,
      String js_filename) {
    String html;
    html = CssUtil.getHtml(request, cookie);
    String css= "";
    // A null or empty file name skips that asset and injects an empty string in its place.
    if (!TextUtils.isEmpty(css_filename)) {
      css = buildCss(css_filename);
    }
    String JS = "";
    if (!TextUtils.isEmpty(js_filename)) {
      JS = buildJS(js_filename);
    }
    return  inject(html, css, JS);
  }
}
