/*
 * WebViewClient that fetches HTML pages itself and injects the stem_show CSS and JS assets into
 * them; every other request and all navigation go to the default behaviour.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MyWebViewClient extends WebViewClient {

  @Override
  public void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
    Log.d("KnowledgeApp", "shouldInterceptRequest url=" + request.getUrl());
    String urlStr = request.getUrl().toString();
    String encoding = "utf-8";
    String mimeType = "text/html";
    // The match is a plain substring test, so any URL with .html anywhere, including in its query,
    // is fetched here, with no cookie.
    if (urlStr.contains(".html")) {

      String data = CssUtil.getUrlData(request, "", "css/stem_show.css", "js/stem_show.js");
      // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
      // encoding declared in the response.
      InputStream inputStream = new ByteArrayInputStream( data.getBytes() );
      return new WebResourceResponse(mimeType, encoding, inputStream);
    } else {
      return super.shouldInterceptRequest(webView, request);
    }

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    return super.shouldOverrideUrlLoading(webView, request);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
   return super.shouldOverrideUrlLoading(webView, url);
  }

}
