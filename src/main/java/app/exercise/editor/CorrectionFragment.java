/*
 * Shows the marked-up answer image for one page and section of a quiz session, with an optional
 * result banner above it. onCreateView stores the context and inflates the layout, and
 * onViewCreated looks up the result layout, empty layout and status text. It then calls
 * loadFromArguments; loadFromJson does the same job from a JSON object. Both find the session in
 * QuizSessionCache, fetch its correction JSON and user answer, and then either call showResult or
 * show the empty layout with a status message. showResult shifts step locations to
 * section-relative coordinates, has ResultProcessor draw marks on the answer, and hands the result
 * to renderImage, which decodes the base64 PNG into an ImageView.
 */
package app.exercise.editor;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.CommonData.Discipline;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.image.ResultProcessor;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import lib.base.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionFragment extends Fragment {
    /**
     * Set in onCreateView from getContext(); renderImage and ResultProcessor need it, so no
     * loading can happen before the view is created.
     */
    public Context context;
    public RelativeLayout resultLayout;
    public RelativeLayout emptyLayout;
    public TextView statusText;
    /**
     * Page and section currently on screen; null until a load records them, and compared with
     * incoming indices so the same item is not loaded twice.
     */
    public Integer pageIndex = null;
    public Integer sectionIndex = null;
    /**
     * Session of the item on screen; only loadFromJson sets and compares it, so a new session
     * forces a reload there.
     */
    public String sessionId = null;
    /**
     * Cleared at the start of each showResult call and set by buildResultMessage when the JSON has
     * a matchresult key; read through isMatchResultFound.
     */
    public boolean hasMatchResult = false;
    /**
     * True when the session note equals "Test"; only loadFromArguments updates it, and it changes
     * the no-answer message in buildResultMessage.
     */
    public boolean isTestMode = false;

    /**
     * Times in milliseconds of the last two taps on the image; the click handler in renderImage
     * treats a gap under 500 ms as a double tap.
     */
    public long previousClickTime;
    public long lastClickTime;
    /**
     * Chooses between stretching the image to the screen width and showing it at its own size,
     * centred; a double tap toggles it.
     */
    public boolean fullWidth = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getContext();
        return inflater.inflate(LayoutIds.fragmentCorrection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultLayout = view.findViewById(ViewIds.resultLayout);
        emptyLayout = view.findViewById(ViewIds.emptyLayout);
        statusText = view.findViewById(ViewIds.statusText);
        // Runs after the lookups above because loading writes to those three views, and it may
        // block for up to about 3 s while waiting for the answer.
        loadFromArguments();
    }

    /**
     * 去除base64数据前缀。
     * 如，data:image/png;base64,
     * @param base64data base64数据
     * @return base64数据
     */
    public final String stripImagePrefix(String base64data) {
        // Only the exact PNG data-URL prefix is handled; null, empty or other strings are returned
        // unchanged and reach Base64.decode as they are.
        if (base64data == null || base64data.equals("") || !base64data.startsWith("data:image/png;base64,")) {
            return base64data;
        }
        // replace removes every occurrence of the prefix, not only the leading one.
        return base64data.replace("data:image/png;base64,", "");
    }

    /**
     * 绘制批改图片。
     * @param answer 解答图片
     * @param jsonObject json对象
     * @return 是否渲染成功
     */
    public final boolean showResult(String answer, JSONObject jsonObject) {
        // Nothing to draw; returning false makes the caller show the empty layout and a status
        // message.
        if (answer == null || "".equals(answer)) {
            return false;
        }

        // Reset here so the flag reflects only this call's JSON once buildResultMessage runs.
        hasMatchResult = false;
        // loc and match are parallel lists: entry i of loc holds the coordinates marked with the
        // result string at entry i of match.
        List<JSONArray> loc = new ArrayList<>();
        List<String> match = new ArrayList<>();
        try {
            JSONObject stepresult;
            // Step results come from stepresult, else answerresult, else an empty object, so the
            // later has("userstepresult") checks simply fail.
            if (jsonObject == null) {
                stepresult = new JSONObject();
            } else if (jsonObject.has("stepresult")) {
                stepresult = jsonObject.getJSONObject("stepresult");
            } else if (jsonObject.has("answerresult")) {
                stepresult = jsonObject.getJSONObject("answerresult");
            } else {
                stepresult = new JSONObject();
            }
            String correct = buildResultMessage(jsonObject);
            if (!jsonObject.has("sectionloc") || (jsonObject.getJSONArray("sectionloc") == null) || (jsonObject.getJSONArray("sectionloc").length() <= 0)) {
                // 图片不能确定位置，直接绘制图片
                return renderImage(answer, resultLayout, correct);
            }

            JSONArray sectionloc = jsonObject.getJSONArray("sectionloc");
            // The first two values of sectionloc are the section's x and y origin, and every
            // location is shifted by them. Example: sectionloc [120, 300, 620, 480] gives offsets
            // 120 and 300, so a step loc [150, 320, 400, 360] becomes [30, 20, 280, 60].
            int offsetx = sectionloc.getInt(0);
            int offsety = sectionloc.getInt(1);
            if (stepresult != null && stepresult.has("userstepresult") && (stepresult.getJSONArray("userstepresult").length() > 0)) {
                JSONArray userstepresults = stepresult.getJSONArray("userstepresult");
                // Steps with their own usersteploc use it, steps with only a match use the whole
                // section box, and steps without userstepmatch are skipped, so loc and match stay
                // the same length.
                for (int i = 0, c = userstepresults.length(); i < c; i++) {
                    JSONObject userstepresult = userstepresults.getJSONObject(i);
                    if (userstepresult.has("usersteploc") && userstepresult.has("userstepmatch")) {
                        JSONArray vxys = new JSONArray();
                        JSONArray usersteploc = userstepresult.getJSONArray("usersteploc");
                        for (int j = 0, e = usersteploc.length(); j < e; j++) {
                            int vxy = usersteploc.getInt(j);

                            // Values alternate x, y, so even indices take the x offset and odd
                            // ones the y offset.
                            if (j % 2 == 0) {
                                // x
                                vxys.put(vxy - offsetx);
                            } else {
                                // y
                                vxys.put(vxy - offsety);
                            }
                        }

                        loc.add(vxys);
                        match.add(userstepresult.getString("userstepmatch"));
                    } else if (!userstepresult.has("usersteploc") && userstepresult.has("userstepmatch")) {
                        // Without its own location the step marks the whole section, which after
                        // shifting starts at 0, 0.
                        JSONArray vxys = new JSONArray();
                        JSONArray usersteploc = jsonObject.getJSONArray("sectionloc");
                        for (int j = 0, e = usersteploc.length(); j < e; j++) {
                            int vxy = usersteploc.getInt(j);

                            if (j % 2 == 0) {
                                // x
                                vxys.put(vxy - offsetx);
                            } else {
                                // y
                                vxys.put(vxy - offsety);
                            }
                        }

                        loc.add(vxys);
                        match.add(userstepresult.getString("userstepmatch"));
                    }
                }
            } else if (stepresult != null && !stepresult.has("userstepresult") && jsonObject.has("matchresult")) {
                // No per-step results but an overall matchresult: one mark covering the whole
                // section, labelled with that result string.
                JSONArray vxys = new JSONArray();
                JSONArray usersteploc = jsonObject.getJSONArray("sectionloc");
                for (int j = 0, e = usersteploc.length(); j < e; j++) {
                    int vxy = usersteploc.getInt(j);

                    if (j % 2 == 0) {
                        // x
                        vxys.put(vxy - offsetx);
                    } else {
                        // y
                        vxys.put(vxy - offsety);
                    }
                }

                loc.add(vxys);
                String result = jsonObject.getString("matchresult");
                match.add(result);
            } else {
                // Nothing can be placed, so the plain answer is drawn with only the banner text.
                return renderImage(answer, resultLayout, correct);
            }

            ResultProcessor resultProcessor = new ResultProcessor(context);
            // The string returned here goes to renderImage, which decodes it as base64.
            String markedImage = resultProcessor.matchSections(loc, match, answer, false, true);
            return renderImage(markedImage, resultLayout, correct);
        } catch (JSONException ex) {
            // A malformed field, such as a non-integer in sectionloc, ends here and returns false,
            // so the caller falls back to the empty layout.
            Log.e("StudyApp", "exception", ex);
        }

        return false;
    }

    /**
     * Maps matchresult to banner text: known codes get fixed messages, anything else keeps its
     * text before the first 。, and null means no banner is drawn.
     */
    public final String buildResultMessage(JSONObject jsonObject) {
        String correct = null;
        try {
            if (jsonObject.has("matchresult")) {
                hasMatchResult = true;
                String matchresult = jsonObject.getString("matchresult");
                switch (matchresult) {
                    case "ERROR_NOANSWER":
                        // The default message asks the user to compare answers; test mode, or any
                        // period value other than "primary", replaces it.
                        correct = "请自行对比答案";
                        if (isTestMode) {
                            correct = "无有效识别数据";
                        } else if (!"primary".equals(Discipline.getPeriod())){
                            correct = "未作答";
                        }
                        break;
                    case "DOUBT_VISION_RESULT_ERROR":
                        correct = "图片识别失败,请重试";
                        break;
                    case "DOUBT_CORRECT_STEP_ERROR":
                        correct = "批改失败，请自行查看过程或联系运营方";
                        break;
                    case "DOUBT_NOSUPPORT":
                        correct = "批改失败,题目暂不支持";
                        break;
                    default:
                        // A result such as "X。Y" keeps only "X"; a string without 。 is kept whole.
                        correct = matchresult.split("。")[0];
                        if (!containsChinese(correct)) {
                           // 不含中文的结果不显示
                           correct = null;
                        }
                        break;
                }

                // A code ending in _GPT never equals one of the fixed cases, so it goes through
                // the default branch; the note is appended to that text, or stands alone when a
                // non-Chinese code was dropped.
                if (matchresult.endsWith("_GPT")) {
                    correct = correct == null ? "此次批改为大数据模型批改" : correct + "\n此次批改为大数据模型批改";
                }
            }
        } catch (JSONException ex) {
            // On failure the message stays null and no banner is drawn.
            Log.e("StudyApp", "exception", ex);
        }
        return correct;
    }

    public boolean isMatchResultFound() {
        return hasMatchResult;
    }

    /**
     * 判断字符串是否包含中文
     */
    public final boolean containsChinese(String text) {
        // Matches one character in the range U+4E00 to U+9FA5; find() needs only a single hit, and
        // the pattern is compiled anew on each call.
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(text).find();
    }

    /**
     * Loads the item named in the fragment arguments and returns true on every path. Bundle.getInt
     * gives 0 for a missing page or section key.
     */
    public final boolean loadFromArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String userid = bundle.getString("userid");
            String sessionid = bundle.getString("sessionid");
            int pageindex = bundle.getInt("pageindex");
            int sectionindex = bundle.getInt("sectionindex");
            // Work is skipped when the same page and section are already shown; the session id is
            // not compared here.
            if (pageIndex == null || sectionIndex == null || pageIndex != pageindex || sectionIndex != sectionindex) {
                QuizSession qs = QuizSessionCache.find(userid, sessionid);
                if (qs != null) {
                    JSONObject jsonObject = qs.getCorrectJson(pageindex, sectionindex);
                    String answer = qs.getUserAnswer(pageindex, sectionindex);
                    isTestMode = qs.getNote().equals("Test");
                    if (jsonObject != null) {
                        // 等待用户答案就绪，最多约3秒
                        int retry = 0;
                        // This loop blocks the thread it runs on for up to 100 × 30 ms ≈ 3 s,
                        // which is the UI thread when called from onViewCreated. pageIndex and
                        // sectionIndex are set only once the answer has arrived, so a repeat
                        // call for the same page and section reloads if it never did.
                        while (answer == null && retry < 100) {
                            ++retry;
                            try {
                                Thread.sleep(30);
                            } catch (Exception ex) {
                                Log.e("StudyApp", "exception", ex);
                            }
                            answer = qs.getUserAnswer(pageindex, sectionindex);
                        }

                        if (answer != null) {
                            // Indices are recorded before rendering, so a rendering failure still
                            // counts as loaded and is not retried for the same item.
                            pageIndex = pageindex;
                            sectionIndex = sectionindex;
                            emptyLayout.setVisibility(View.GONE);
                            resultLayout.setVisibility(View.VISIBLE);
                            // When rendering fails, this page's history entry decides between the
                            // not-answered and no-valid-data messages.
                            if (!showResult(answer, jsonObject)) {
                                List<String> history = qs.getHistory();
                                String result = null;
                                try {
                                    // An out-of-range page throws and is caught, leaving result
                                    // null, so the not-answered message is shown.
                                    result = history.get(pageIndex);
                                } catch (Exception e) {
                                    Log.e("StudyApp", "exception", e);
                                }
                                if (result == null || "".equals(result)) {
                                    statusText.setText("此题未作答");
                                } else {
                                    statusText.setText("无有效识别数据");
                                }
                                emptyLayout.setVisibility(View.VISIBLE);
                                resultLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // The answer never arrived: the empty layout appears with whatever
                            // status text it already had, and the indices stay unchanged.
                            emptyLayout.setVisibility(View.VISIBLE);
                            resultLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // No correction data: a missing history list or an out-of-range page
                        // counts as unanswered, the same as an empty entry.
                        List<String> history = qs.getHistory();
                        String result = null;
                        if (history != null && pageindex >= 0 && pageindex < history.size()) {
                            result = history.get(pageindex);
                        }
                        if (result == null || "".equals(result)) {
                            statusText.setText("此题未作答");
                        } else {
                            statusText.setText("无有效识别数据");
                        }
                        emptyLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Takes the same keys from a JSON object; a missing key throws JSONException, which is logged
     * and leaves the display as it was. It returns true on every path.
     */
    public boolean loadFromJson(JSONObject bundle) {
        try {
            String userid = bundle.getString("userid");
            String sessionid = bundle.getString("sessionid");
            int pageindex = bundle.getInt("pageindex");
            int sectionindex = bundle.getInt("sectionindex");
            // Unlike loadFromArguments, this does not wait for the answer, does not update
            // isTestMode, records the indices only after rendering, and reloads when the session
            // changes (a re-correction moves to a new one).
            if (pageIndex == null || sectionIndex == null || pageIndex != pageindex || sectionIndex != sectionindex
                    || !sessionid.equals(sessionId)) {
                QuizSession qs = QuizSessionCache.find(userid, sessionid);
                if (qs != null) {
                    JSONObject jsonObject = qs.getCorrectJson(pageindex, sectionindex);
                    String answer = qs.getUserAnswer(pageindex, sectionindex);
                    if (jsonObject != null) {
                        if (answer != null) {
                            emptyLayout.setVisibility(View.GONE);
                            resultLayout.setVisibility(View.VISIBLE);
                            if (!showResult(answer, jsonObject)) {
                                String result = qs.getHistory().get(pageindex);
                                if (result == null || "".equals(result)) {
                                    statusText.setText("此题未作答");
                                } else {
                                    statusText.setText("无有效识别数据");
                                }
                                emptyLayout.setVisibility(View.VISIBLE);
                                resultLayout.setVisibility(View.GONE);
                            }
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            resultLayout.setVisibility(View.GONE);
                        }
                        // Recorded even when the answer was missing, so a repeat call for the same
                        // item in the same session does nothing.
                        pageIndex = pageindex;
                        sectionIndex = sectionindex;
                        sessionId = sessionid;
                    } else {
                        List<String> history = qs.getHistory();
                        if (history != null && pageindex >= 0 && pageindex < history.size()) {
                            // With no correction data, the requested page's history entry decides
                            // the message.
                            String result = history.get(pageindex);
                            if (result == null || "".equals(result)) {
                                statusText.setText("此题未作答");
                            } else {
                                statusText.setText("无有效识别数据");
                            }
                        }
                        // Cleared so the next call for this item loads again; sessionId keeps its
                        // previous value.
                        pageIndex = null;
                        sectionIndex = null;
                        emptyLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e("StudyApp", "exception", ex);
        }
        return true;
    }

    /**
     * Rebuilds resultLayout on each call: it clears the layout, decodes the base64 PNG into a
     * bitmap and adds the ImageView, plus a banner holding resultStr when that is non-null.
     */
    public boolean renderImage(String base64data, RelativeLayout resultLayout, String resultStr) {
        try {
            resultLayout.removeAllViews();
            ImageView imageView = new ImageView(context);
            RelativeLayout introView = new RelativeLayout(context);
            // The banner container gets a fixed id so the image can be placed BELOW it; the id is
            // set even when no banner is added.
            introView.setId(9890);
            byte[] decodedString = Base64.decode(stripImagePrefix(base64data), Base64.DEFAULT);
            Bitmap decodeByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodeByte);
            RelativeLayout.LayoutParams  layoutParams;

            if (fullWidth) {
                // Full width makes the view as wide as the screen, and FIT_XY below stretches the
                // bitmap to fill it; otherwise the view wraps the bitmap and is centred in the
                // parent.
                layoutParams = new RelativeLayout.LayoutParams(CommonUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.topMargin = 100;
            layoutParams.rightMargin = 28;
            layoutParams.leftMargin = 28;
            layoutParams.addRule(RelativeLayout.BELOW, 9890);

            if (fullWidth) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setId(9889);
            imageView.setLayoutParams(layoutParams);

            // Each tap moves lastClickTime into previousClickTime; two taps within 500 ms flip
            // fullWidth and redraw from the same data. The first tap compares against 0 and never
            // counts, but a third quick tap pairs with the second and toggles again.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 双击切换图片铺满宽度与原始大小
                    previousClickTime = lastClickTime;
                    lastClickTime = System.currentTimeMillis();
                    if (lastClickTime - previousClickTime < 500){
                        fullWidth = !fullWidth;
                        renderImage(base64data, resultLayout, resultStr);
                    }
                }
            });

            if (resultStr != null) {
                // The banner is 70% of the screen width, e.g. 756 px on a 1080 px screen, and is
                // centred horizontally.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (CommonUtils.getScreenWidth(context) * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(16, 12, 16, 12);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                TextView textView = new TextView(context);
                introView.setBackgroundResource(DrawableIds.resultTipBackground);
                introView.setLayoutParams(params);

                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewParams.bottomMargin = 10;
                textViewParams.topMargin = 10;
                textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                // An exclamation mark is appended to every banner message.
                textView.setText(resultStr + "!");
                textView.setTextColor(Color.rgb(214, 74, 57));
                textView.setTextSize(13);
                textView.setLayoutParams(textViewParams);
                resultLayout.addView(imageView);
                introView.addView(textView);
                resultLayout.addView(introView);
            } else {
                resultLayout.addView(imageView);
            }

            Log.e("Constraints", "loadData: 绘制完成");
            return true;
        } catch (Exception ex) {
            // Any failure, such as invalid base64, is logged and reported as false, so callers
            // show the empty layout.
            Log.e("StudyApp", "exception", ex);
        }

        return false;
    }

}
