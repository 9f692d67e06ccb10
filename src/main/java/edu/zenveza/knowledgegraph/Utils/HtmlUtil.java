/*
 * Downloads an HTML page by its URL, strips its style blocks, and turns the rest into a Spanned
 * whose images are fetched over the network and sized for inline display. makeHttpToString drives
 * the flow: jsoup fetches and re-serializes the page, findStyle removes the styles, and
 * Html.fromHtml calls an ImageGetter once per image. The getter builds each image URL from the
 * page URL and uses findWAndH to read pixel sizes declared in the same HTML. All network I/O runs
 * synchronously on the calling thread.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * 这个工具类用来将html页面解析成Spanned
 */
public class HtmlUtil {

    /**
     * 找出html中图片标签的width和height
     *
     * @param html 要查找的字符串
     * @param i    开始查找位置
     * @return 宽和高，找不到时为空列表
     */
    private List<Integer> findWAndH(String html, int i) {

        // Both attributes count only if they occur before the first '>' at or after i, so they
        // must sit inside the same tag; a negative i, as when the caller's indexOf finds nothing,
        // makes String.indexOf search from 0.
        int i_width = html.indexOf("width=", i);
        int i_height = html.indexOf("height=", i);
        int i_bracket = html.indexOf(">", i);

        if (i_width > i_bracket || i_height > i_bracket || i_width == -1 || i_height == -1) {
            return new ArrayList<>();
        } else {

            // The offsets assume quoted values with a px unit: for width="120px", i_width+5 lands
            // on '=', skipping two characters drops '="', and cutting at the first "px" leaves
            // "120". Height uses +6 for its longer key in the same way. A value without px makes
            // substring throw, which the image getter's catch turns into no image.
            String width = html.substring(i_width + 5);
            width = width.substring(2, width.indexOf("px"));

            String height = html.substring(i_height + 6);
            height = height.substring(2, height.indexOf("px"));

            List<Integer> integers = new ArrayList<>();
            integers.add(Integer.parseInt(width));
            integers.add(Integer.parseInt(height));
            return integers;
        }
    }

    /**
     * 将html中连续的下划线替换为带编号的____(n)_____
     *
     * @param s 原字符串
     * @return 替换后的字符串
     */
    private String makeHtmlNumber(String s) {

        // Runs of three or more underscores first become a placeholder token, then each
        // placeholder is replaced left to right with an increasing number, so "a___b____c" yields
        // "a____(1)_____b____(2)_____c"; a placeholder already present in the input is numbered
        // too.
        String regEx = "\\_\\_\\_+";
        String ts = "{龟}";
        String s1 = s.replaceAll(regEx, ts);
        int i = 1;

        while (true) {
            int index = s1.indexOf(ts);
            if (index == -1) {
                break;
            }
            String s2 = s1.substring(0, index);
            String s3 = s1.substring(index + ts.length());
            s1 = s2 + "____(" + i + ")_____" + s3;
            i++;
        }
        return s1;
    }

    /**
     * The non-greedy body with [\s\S] lets a match span newlines but stop at the nearest closing
     * tag, so text between two style blocks is kept.
     */
    private static final String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";

    /**
     * 去掉html格式文档中的style标签及其内容
     *
     * @param strHtml 要处理的字符串
     */
    public String findStyle(String strHtml) {
        Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
        Matcher m_style = p_style.matcher(strHtml);
        // 过滤style标签
        return m_style.replaceAll("");
    }

    /**
     * 将含有http图片地址的html页面转化为自己指定大小的Spanned
     *
     * @param context
     * @param mHtml     html页面的地址
     * @param textSize  指定文本的大小(Android中不是px是sp)
     * @param senIcon   未使用
     * @return 解析失败时为null
     */
    public Spanned makeHttpToString(final Context context, String mHtml, final float textSize, boolean senIcon) {
        long start = System.currentTimeMillis();

        Element element;

        final String finalHttp;

        // The host prefix is rewritten before parsing, and finalHttp keeps the rewritten address
        // because the image getter builds every image URL from it. Jsoup fetches with a 5000 ms
        // timeout; a malformed address or any I/O failure is logged and null is returned instead
        // of a Spanned.
        try {
            Log.e("html", mHtml);
            mHtml = mHtml.replace("http://192.168.3.72:8080/", "https://www.study.example/");
            finalHttp = mHtml;
            // 用jsoup解析html
            element = Jsoup.parse(new URL(mHtml), 5000);
        } catch (MalformedURLException e) {
            Log.e("StudyApp", "exception", e);
            return null;
        } catch (IOException e) {
            Log.e("StudyApp", "exception", e);
            return null;
        }

        //删除css的style标签
        final String htmlStr = findStyle(element.html());

        // This reading covers fetch, parse and style stripping; the second reading further down
        // also includes every image download.
        long total = System.currentTimeMillis() - start;

        Log.e("请求http获取html的时间：", total + "");

        // Each getter call splits the src on backslashes and takes the second piece, then replaces
        // ".html" in the page URL with a backslash plus that piece. Any exception, including a src
        // with no backslash, returns null for that image.
        Spanned spannedHtml = Html.fromHtml(htmlStr, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                try {
                    //取出图片路径中反斜杠后面的部分
                    String part_url_str = source.split("\\\\")[1];
                    //用页面地址拼出图片地址，下面也用它在html中找宽高
                    String finalStr = finalHttp.replace(".html", "\\" + part_url_str);

                    URL url = new URL(finalStr);
                    // 使用InputStream从URL获取数据
                    InputStream inputStream = (InputStream) url.getContent();
                    // 将InputStream转换为Drawable
                    Drawable d;
                    // The downloaded stream is closed in finally, even if decoding throws.
                    try {
                        d = Drawable.createFromStream(inputStream, "src");
                    } finally {
                        inputStream.close();
                    }
                    // Intrinsic size is the default. It is overridden by the width and height
                    // declared after the first occurrence of the image URL in the HTML; when that
                    // URL is absent, index is -1 and the search starts at 0.
                    int width = d.getIntrinsicWidth();
                    int height = d.getIntrinsicHeight();

                    int index = htmlStr.indexOf(finalStr);

                    List<Integer> list = findWAndH(htmlStr, index);
                    if (list.size() > 1) {
                        width = list.get(0);
                        height = list.get(1);
                    }

                    // 最小高度为文字大小的一半
                    int wantedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
                    // textSize is converted from sp to pixels and halved to give the minimum
                    // height; for example, 16 sp at density 2 gives 32 px, so the minimum is 16
                    // px.
                    wantedHeight = wantedHeight / 2;

                    // 图片过矮时按比例放大到最小高度
                    if (height < wantedHeight) {
                        // Width scales by the same factor to keep the aspect ratio: a 60x8 image
                        // with a 16 px minimum becomes 120x16. Images at or above the minimum keep
                        // their size.
                        width = (int) (width * wantedHeight / (height * 1.0));
                        height = wantedHeight;
                    }

                    // A Drawable's bounds start empty, so without this the span would draw
                    // nothing.
                    d.setBounds(0, 0, width, height);
                    return d;
                } catch (Exception e) {
                    return null;
                }
            }
        }, null);

        total = System.currentTimeMillis() - start;

        Log.e("加载http图片的时间：", total + "");

        return spannedHtml;
    }

}
