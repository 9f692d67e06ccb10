/*
 * Shows one image in a fragment and can outline rectangular regions on it. The image comes from
 * the "imagePath" argument. A value starting with "http" is loaded with Glide, a path under
 * /sdcard/ or /storage/ is decoded from file, and anything else is decoded as base64. onAttach
 * stores the clipboard service and the host first; then onCreateView binds the views and shows the
 * image. Later, loadProfile stores a JSON topic array, and loadClickArea decodes the image again
 * from initial_imagePath and draws each topic's "sectionloc" box onto a mutable copy shown in the
 * same ImageView.
 */
package edu.zenveza.knowledgegraph.Components.Practice;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.common.exampleListView.HorizontalListView;

import edu.zenveza.knowledgegraph.R;

import lib.base.common.util.CommonUtils;
import common.lib.ui.base.SolveHost;
import app.image.ImageCodec;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OriginalImgFragment extends Fragment {

    // 粘贴板
    public ClipboardManager cm = null;
    /**
     * Container into which move_image is added; it is emptied before each add.
     */
    public RelativeLayout img;
    /**
     * One ImageView created in initview and reused by showImg and loadClickArea.
     */
    public ImageView move_image;
    private View view;
    private TextView uriText;
    // 父布局view
    private RelativeLayout whole;
    private RelativeLayout whole_all;
    // 上下文
    private Context context;
    private  SolveHost sendMessage;
    private Activity activity;
    private Bundle bundle;
    private JSONArray topics;
    // 日志标识
    private String TAG = "WholePage";
    private List<Integer> profile_id = new ArrayList<>();
    // 滑动栏
    private HorizontalListView hlist;
    // 图片显示相关
    private Bitmap bitmap;
    /**
     * Mutable intermediate copy made in loadClickArea; it is recycled there as soon as the
     * drawable bitmap exists.
     */
    private Bitmap bitmapcopy;
    /**
     * Source for loadClickArea redraws; set from the arguments and replaced by showImg only in its
     * base64 branch.
     */
    private String initial_imagePath;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.whole_page, container, false);
        context = getContext();
        activity = getActivity();
        bundle = getArguments();
        // Views are bound only when arguments are present and non-empty; otherwise whole, img and
        // move_image stay null.
        if (getArguments() != null && getArguments().size() != 0) {
            initview();
            bundle = getArguments();
            initial_imagePath = bundle.getString("imagePath");
            if (initial_imagePath != null) {
                showImg(initial_imagePath);
                // onCreateView runs on the UI thread, so runOnUiThread in showImg executes
                // immediately; a data URI is then decoded into bitmap once more here.
                if(initial_imagePath.startsWith("data:image")){
                    bitmap = ImageCodec.base64ToBitmap(initial_imagePath);
                }
            }
        }

        // A clickable root consumes touches so they do not reach views beneath the fragment.
        view.setClickable(true);
        return view;
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keeps the cached bundle in step when arguments are set after construction.
        this.bundle = args;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getArguments() != null) {
            // Emptying the bundle makes the size check in onCreateView fail if this instance's
            // view is created again.
            getArguments().clear();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // cm must exist before uriText can be tapped; the cast throws ClassCastException if the
        // activity does not implement SolveHost.
        cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 保存宿主activity的实例
        sendMessage = (SolveHost) activity;
    }
    /**
     * Requires initview to have run, or uriText is null.
     */
    public void setUriText(String uri) {
        uriText.setVisibility(View.VISIBLE);
        uriText.setText(uri);
    }
    private void initview() {
        whole = view.findViewById(R.id.whole);
        uriText = view.findViewById(R.id.uriText);
        uriText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cm.setText(uriText.getText());
                CommonUtils.showToast(activity, "复制成功");
            }
        });

        img = view.findViewById(R.id.img);
        move_image = new ImageView(context);
        whole_all = view.findViewById(R.id.whole_all);
    }


    public void showImg(final String m_imaPath) {
        if (activity!= null) {
        activity.runOnUiThread(() -> {
            if (whole != null) {
                whole.removeAllViews();
            }
            try {
                if (m_imaPath.startsWith("http")) {
                    Glide.with(context).load(m_imaPath).centerInside().into(move_image);
                } else if (m_imaPath.startsWith("/sdcard/") || m_imaPath.startsWith("/storage/")) {
                    bitmap = BitmapFactory.decodeFile(m_imaPath);
                    move_image.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCodec.base64ToBitmap(m_imaPath);
                    move_image.setImageBitmap(bitmap);
                    initial_imagePath = m_imaPath;
                }
            } catch (Exception e) {
                // A decode failure is only logged; move_image is still added with whatever image
                // it held.
                Log.e("DaldeRa", "exception", e);
            }
            // Removing img's children first detaches move_image, because addView throws
            // IllegalStateException for a view that already has a parent.
            img.removeAllViews();
            // Full width with wrapped height; adjustViewBounds makes the height follow the
            // bitmap's aspect ratio, so FIT_XY does not stretch it.
            move_image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            move_image.setScaleType(ImageView.ScaleType.FIT_XY);
            move_image.setAdjustViewBounds(true);
            img.addView(move_image);
        });
        }

    }
    /**
     * topics must be set before loadClickArea runs, since the drawing loop reads it.
     */
    public void loadProfile(JSONArray topics){
        this.topics = topics;
        loadClickArea();
    }
    /**
     * Redraws from scratch on every call by decoding initial_imagePath again, so outlines from an
     * earlier call never accumulate. Non-file paths are decoded as base64 here.
     */
    public void loadClickArea() {
        if(activity!=null) {
            // 画点击板块的分隔标识
            final Paint paint = new Paint();// 建立画笔
            paint.setStrokeWidth(3);      //设置画笔粗细
            paint.setColor(getResources().getColor(R.color.textblue));     //设置画笔颜色
            activity.runOnUiThread(() -> {
                try {
                    if (initial_imagePath.startsWith("/sdcard/") || initial_imagePath.startsWith("/storage/")) {
                        bitmap = BitmapFactory.decodeFile(initial_imagePath);
                    } else {
                        bitmap = ImageCodec.base64ToBitmap(initial_imagePath);
                    }
                    if (bitmap != null) {
                        // A decoded bitmap can be immutable, and Canvas needs a mutable ARGB_8888
                        // bitmap; the original is recycled once copied.
                        bitmapcopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        int width = bitmapcopy.getWidth();
                        int height = bitmapcopy.getHeight();
                        Matrix matrix = new Matrix();
                        // 生成可绘制的新位图
                        Bitmap bitmab = Bitmap.createBitmap(bitmapcopy, 0, 0, width, height, matrix, false);
                        if (bitmapcopy != null && !bitmapcopy.isRecycled()) {
                            bitmapcopy.recycle();
                            bitmapcopy = null;
                        }
                        // Topics without a non-empty "sectionloc" array are skipped.
                        for (int j = 0; j < topics.length(); j++) {
                            JSONObject topic = topics.getJSONObject(j);
                            if (topic.has("sectionloc") && topic.getJSONArray("sectionloc") != null && topic.getJSONArray("sectionloc").length() > 0) {
                                JSONArray data = topic.getJSONArray("sectionloc");
                                // Builds the four edges of the box [x0, y0, x1, y1] as four
                                // start/end point pairs for drawLines. For example, [10,20,110,70]
                                // gives (10,20)-(110,20), (110,20)-(110,70), (110,70)-(10,70) and
                                // (10,70)-(10,20).
                                float[] linePoint = new float[]{data.getInt(0), data.getInt(1),
                                        data.getInt(2), data.getInt(1),
                                        data.getInt(2), data.getInt(1),
                                        data.getInt(2), data.getInt(3),
                                        data.getInt(2), data.getInt(3),
                                        data.getInt(0), data.getInt(3),
                                        data.getInt(0), data.getInt(3),
                                        data.getInt(0), data.getInt(1)};
                                // Coordinates are bitmap pixels, so the boxes scale with the image
                                // when it is fitted to the view.
                                Canvas canvas = new Canvas(bitmab);
                                canvas.drawLines(linePoint, paint);
                            }
                        }
                        // Same re-parenting and layout as showImg, now showing the annotated
                        // bitmap.
                        img.removeAllViews();
                        move_image.setImageBitmap(bitmab);
                        move_image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        move_image.setScaleType(ImageView.ScaleType.FIT_XY);
                        move_image.setAdjustViewBounds(true);
                        img.addView(move_image);
                    }
                }catch (JSONException e) {
                    // A JSONException, for example from a sectionloc shorter than four entries,
                    // abandons the redraw and leaves the previous image in place.
                    Log.e("DaldeRa", "exception",e);
                }
            });
        }
    }
}
