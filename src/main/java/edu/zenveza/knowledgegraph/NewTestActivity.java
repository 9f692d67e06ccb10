/*
 * Displays one web page in a WebView driven by a MyWebViewClient; the address is read from private
 * preferences when the activity is created, with a fixed page as the fallback.
 */
package edu.zenveza.knowledgegraph;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.knowledgegraph.Utils.CssUtil;
import edu.zenveza.knowledgegraph.Utils.MyWebViewClient;

public class NewTestActivity extends AppCompatActivity
{
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_test_temp);
        webView = (WebView)findViewById(R.id.testWebView);
        // CssUtil keeps the context in a static field, and it is filled before the client is
        // attached and the page starts loading.
        CssUtil.mContext = getBaseContext();
        webView.setWebViewClient(new MyWebViewClient());

        // The page address is a setting (app_server_config / new_test_url); the given page is its default.
        webView.loadUrl(getSharedPreferences("app_server_config", MODE_PRIVATE).getString("new_test_url",
                "http://203.0.113.72:8080/images/网页抓取/组卷网/小学数学/北师大版/六年级上册/五 数据处理/2 统计图的选择/统计图的选择/解答题/适中/quesdiv14137136.html"));
    }
}
