/*
 * Serves a fixed question stem page from a local JDK HttpServer and stores that page's URL in the
 * app_server_config preferences under new_test_url. It then starts NewTestActivity and checks that
 * the WebView loaded exactly that URL. The test also calls the WebView's own client with a GET for
 * the same URL and reads the response body. That body must hold the served stem with a style block
 * inside the head and a script placed after the stem text.
 */
package edu.zenveza.knowledgegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test page loads the stem page its setting names, with the app's stem style and script. */
@RunWith(RobolectricTestRunner.class)
public class NewTestActivityTest {

    @Test
    public void loadsTheStemPageOfItsSettingStyled() throws Exception {
        // the page host: one question stem page
        byte[] stem = "<html><head></head><body><p>1+1=?</p></body></html>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; the real port is read back when the URL is
        // built.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context at "/" answers every path with the same bytes, so the page path in the URL
        // needs no file behind it.
        host.createContext("/", exchange -> {
            // The declared length must equal the bytes written next, or the client sees a
            // truncated or hanging body.
            exchange.sendResponseHeaders(200, stem.length);
            exchange.getResponseBody().write(stem);
            exchange.close();
        });
        host.start();
        try {
            String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/images/quesdiv1.html";
            // commit() writes synchronously, so the setting is stored before the activity reads it
            // during setup.
            RuntimeEnvironment.getApplication().getSharedPreferences("app_server_config", Context.MODE_PRIVATE)
                    .edit().putString("new_test_url", url).commit();
            NewTestActivity page = Robolectric.buildActivity(NewTestActivity.class).setup().get();
            WebView view = page.findViewById(R.id.testWebView);
            // The page URL must come from the preference unchanged.
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            // what the WebView gets for the page: the stem with the style and script put in
            String html = new String(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(url))
                    .getData().readAllBytes(), StandardCharsets.UTF_8);
            // The page is passed as the assert message, so a failure prints what was served. The
            // style has to sit before </head> to apply.
            assertTrue(html, html.contains("img { max-width: 100%;") && html.indexOf("<style") < html.indexOf("</head>"));
            // The script has to follow the stem text, that is, come after the body content.
            assertTrue(html, html.contains("viewport") && html.indexOf("<script") > html.indexOf("1+1=?"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails. A delay of 0 stops
            // at once.
            host.stop(0);
        }
    }

    /**
     * A minimal main-frame GET with no headers and no user gesture, enough for
     * shouldInterceptRequest to handle the page itself.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }
}
