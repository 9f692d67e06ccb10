/*
 * Shows one question image for a quiz session. onCreateView inflates the layout and starts a
 * loading GIF. It then finds the session from the "userid" and "sessionid" arguments and picks an
 * image path at the session's score index. showImage hides the placeholder and loads that path
 * from a URL with Glide, from a local file, or from a base64 string. Two helpers turn recognition
 * results into text through ResultProcessor.
 */
package app.question;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.image.ImageCodec;
import app.image.ResultProcessor;
import app.resources.R;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionFragment extends Fragment {
    public ImageView imageView, placeholderView;
    public View rootView;
    public Context context;
    public ClipboardManager clipboard = null;
    public Bitmap currentBitmap;
    public String currentPath;


    /**
     * The array is a temporary input for processResult only, and it holds the same text twice.
     */
    public String buildFormulaText(String text, JSONObject image_json) {
        ResultProcessor resultProcessor = new ResultProcessor(context);
        // 生成一个临时Json
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(text);
        jsonArray.put(text);
        return resultProcessor.processResult(jsonArray, image_json);
    }


    public final void initViews() {
        imageView = rootView.findViewById(R.id.image);
        placeholderView = rootView.findViewById(R.id.loading);

        // The GIF is decoded at 300x300 and centre-cropped into the placeholder. This must run
        // before loadFromArguments, because showImage uses both views.
        RequestBuilder<GifDrawable> loadGif = Glide
                .with(getContext())
                .asGif()
                .override(300, 300);
        loadGif
                .load(R.drawable.loading)
                .centerCrop()
                .into((placeholderView));
    }


    // 刷新内容
    public final boolean loadFromArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String userId = bundle.getString("userid");
            String sessionId = bundle.getString("sessionid");
            QuizSession quiz_session = QuizSessionCache.find(userId, sessionId);
            // 显示当前的进度index
            if (quiz_session != null) {
                // The session's score is the index. History is used whenever it is non-empty, and
                // labels only otherwise.
                int index = quiz_session.getScore();
                List<String> labels = quiz_session.getLabels();
                List<String> history = quiz_session.getHistory();
                String labeled_path = null;
                if (history != null && history.size() > 0)
                    labeled_path = history.get(index);
                else if (labels != null && labels.size() > 0)
                    labeled_path = labels.get(index);
                if (labeled_path != null) {
                    showImage(labeled_path);
                    // True means a path was found and passed to showImage. showImage swallows its
                    // own errors, so true does not prove the image appeared.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only entries that have both "sectionindex" and a non-empty "sectionloc". The two lists
     * stay aligned by position. Any failure, such as a missing "matchresult", returns the path
     * unchanged.
     */
    public String buildResultText(JSONArray array, String path) {
        // 拿到位置信息和图片名称
        try {
            List<JSONArray> sectionlocs = new ArrayList<>();
            List<String> matchresults = new ArrayList<>();
            this.currentPath = path;
            for (int i = 0; i < array.length(); ++i) {
                JSONObject value = array.getJSONObject(i);
                if (value.has("sectionindex") && value.has("sectionloc")) {
                    if (value.getJSONArray("sectionloc") != null && value.getJSONArray("sectionloc").length() > 0) {
                        sectionlocs.add(value.getJSONArray("sectionloc"));
                        matchresults.add(value.getString("matchresult"));
                    }
                }
            }
            return new ResultProcessor(context).matchSections(sectionlocs, matchresults, this.currentPath, true, true);
        } catch (Exception e) {
            Log.e("LumaStudy", "exception", e);
            return this.currentPath;
        }
    }

    public void showImage(String path) {
        try {
            placeholderView.setVisibility(View.GONE);
            // Any path starting with "http" counts as a URL, and http is upgraded to https. Disk
            // caching is off, so the image is fetched again on every load.
            if (path.startsWith("http")) {
                if (path.startsWith("http://")) {
                    path = path.replace("http://", "https://");
                }
                Glide.with(context)
                        .load(path)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            } else {
                // Paths under /sdcard/ or /storage/ are decoded from disk. Anything else is
                // treated as base64 image data and also kept as currentPath. For URLs,
                // currentBitmap keeps its previous value.
                if (path.startsWith("/sdcard/") || path.startsWith("/storage/")) {
                    currentBitmap = BitmapFactory.decodeFile(path);
                    imageView.setImageBitmap(currentBitmap);
                } else {
                    currentBitmap = ImageCodec.base64ToBitmap(path);
                    imageView.setImageBitmap(currentBitmap);
                    this.currentPath = path;
                }

            }
        } catch (Exception e) {
            Log.e("LumaStudy", "exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question, container, false);
        // Stored before initViews and loadFromArguments, because showImage and ResultProcessor use
        // this field.
        context = getContext();
        initViews();
        rootView.setClickable(true);
        loadFromArguments();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getArguments() != null) {
            // Clears the shared argument bundle, so it no longer holds the session ids after the
            // fragment is destroyed.
            getArguments().clear();
        }
    }


}
