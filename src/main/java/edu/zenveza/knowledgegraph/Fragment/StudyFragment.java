/*
 * Plays a list of study videos in an ExoPlayer and reports the viewing back to the server.
 * initData reads the fragment arguments and decides between textbook mode and special-topic mode,
 * then asks the server for the saved list position. The reply goes through the main-thread handler
 * to analysisData, which builds videoList either from the arguments (textbook) or from a second
 * request (special topic). Picking a row goes through selectVideoIndex and doSelectVideoIndex,
 * which fetch the saved playback offset and then load the player. The lifecycle callbacks share
 * videoList, videoListIndex, url, startTime and the pending records: onResume/onPause send start
 * and end events, onStop posts progress records, and onDestroy posts the distinct URLs that were
 * played.
 */
package edu.zenveza.knowledgegraph.Fragment;

import edu.zenveza.knowledgegraph.StudyPracticeActivity;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.google.gson.Gson;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import lib.base.common.AppDialog;
import lib.base.common.user.AppInfo;
import app.common.core.file.FileNameUtils;
import app.network.ping.PingTester;
import lib.base.common.util.CommonUtils;
import app.ui.TipDialog;
import lib.base.net.http.ApiClient;
import biz.learning.record.upload.UploadNotifier;
import biz.learning.record.upload.UploadType;
import biz.learning.record.upload.Uploader;

import edu.zenveza.knowledgegraph.Bean.SpecialVideoBean;
import edu.zenveza.knowledgegraph.Bean.VideoBean;
import edu.zenveza.knowledgegraph.Components.video.VideoPlayerView;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.VideoActivity;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with the video player, a clickable list of categories and videos, an overlay with back
 * and practice buttons, and a WebView for HTML text when a courseware has no videos.
 */
public class StudyFragment extends Fragment {

    private static final String TAG = StudyFragment.class.getSimpleName();

    /**
     * Flat list shown by the adapter: header rows carry a category in type and an empty url, and
     * video rows carry an empty type. The adapter holds this same list object, so clearing or
     * appending here changes what it shows.
     */
    private final List<VideoData> videoList = new ArrayList<>();

    /**
     * Knowledge-graph URI and chapter string from the arguments, sent with progress queries and
     * passed on to the practice screen.
     */
    private String kguri, chapters;
    /**
     * Caller tag from the arguments; the values "QualityExpandActivity" and "qualityClassSubject"
     * keep the practice button hidden.
     */
    private String type;

    /**
     * url is the video most recently chosen for playback, set in doSelectVideoIndex before its
     * offset request; study events and the practice screen use it.
     */
    private String description, url;
    /**
     * Network-error dialog kept so that repeated player errors do not stack a second dialog over a
     * visible one.
     */
    private Dialog dialog;

    /**
     * Start of the current reading period, reset on resume and on each video switch;
     * RecordSyncData subtracts it from the current time.
     */
    private long startTime;

    /**
     * True in textbook mode, false in special-topic mode, which initData chooses when the
     * arguments hold both "id" and "subject".
     */
    private boolean isSync;

    private long specialId;
    private String specialName;
    private TextView tvKnowledgeGraphName;
    private TextView tvVideoInfo;
    private final String VIDEO_TEXT = "视频讲解";
    private final String PLATFORM_TEXT = "国家中小学智慧平台视频";
    private final String SYNC_VIDEO = "syncVideo";
    private final String SPECIAL_VIDEO = "specialVideo";
    private RecyclerView videoNameListView;
    private VideoAdapter videoAdapter;
    private String subject;
    private ImageView mIvWait;
    private Context mContext;
    private TextView gotoTest;
    private ConstraintLayout clSelectCollect;
    private ImageView videoBack;
    private ExoPlayer player;
    private VideoPlayerView playerView;
    /**
     * Handler message codes. Codes 0 and 1 are used as plain numbers in handleMessage, so these
     * must not reuse them.
     */
    private final int HANDLER_COLLECT_GONE = 2;
    private final int HANDLER_LOAD_VIDEO = 3;
    private final int HANDLER_SELECT_POSITION = 4;
    private final int HANDLER_WAIT = 5;
    private WebView webviewKgContent;
    private MyHandler handler;
    /**
     * Sends the "start study" event. onResume posts it with a 10 s delay and onPause removes it,
     * so it fires only after the screen has stayed resumed that long.
     */
    private final Runnable startStudyTask = () -> uploadStudyState(1);
    /**
     * URLs handed to the player, added again on each load; duplicates are dropped before onDestroy
     * posts them.
     */
    private List<String> selectList = new ArrayList<>();

    //当前选中的视频位置
    private int videoListIndex = 1;
    /**
     * Count of video rows (empty type), recounted by setVideoList and shown in the duration label.
     */
    private int urlNum = 0;

    //记录适配器点击记录集合
    private List<Pair<Integer, VideoBean>> VideoArrayMap = new ArrayList<>();

    /**
     * 专题视频数据
     */
    private List<SpecialVideoBean> list;


    public StudyFragment() {
        subject = "";
        type = "";
    }

    /**
     * Runs UI work on the main thread for network callbacks and delayed timers. It holds the
     * fragment only weakly and drops a message once the fragment is gone.
     */
    public class MyHandler extends Handler {
        private final WeakReference<StudyFragment> content;

        /**
         * Uses the activity's main looper so that handleMessage always runs on the UI thread,
         * whatever thread sends the message; requireActivity() means it can only be built while
         * attached.
         */
        private MyHandler (StudyFragment content) {
            super(requireActivity().getMainLooper());
            this.content = new WeakReference<>(content);
        }

        /**
         * Handles the message codes: 1 shows courseware content, HANDLER_COLLECT_GONE hides the
         * overlay, HANDLER_LOAD_VIDEO starts playback, HANDLER_SELECT_POSITION builds the list,
         * and HANDLER_WAIT hides the loading image.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            StudyFragment content = this.content.get();
            if (content == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    new TipDialog(requireActivity());
                    break;
                // Courseware JSON from the arguments. The player and list are hidden first and
                // shown again only by the two video branches. The order of preference is "videos"
                // groups, then "machineVideoUrl", then HTML "kgContent", then a "no video data"
                // toast.
                case 1:
                    JSONObject object = (JSONObject) msg.obj;
                    playerView.setVisibility(View.GONE);
                    videoNameListView.setVisibility(View.GONE);
                    //新版一对多视频加载
                    if (object.optJSONArray("videos") != null && object.optJSONArray("videos").length() > 0) {
                        videosBeanHandler(object);
                    } else if (object.optJSONArray("machineVideoUrl") != null && object.optJSONArray("machineVideoUrl").length() > 0) {
                        machineVideoHandler(object);
                    } else if (object.has("kgContent") && !TextUtils.isEmpty(object.optString("kgContent").trim())) {
                        /*
                         * 显示电子教科书内容
                         */
                        clSelectCollect.setVisibility(View.GONE);
                        // Fallback for courseware without videos: the HTML text goes into the
                        // WebView with no base URL.
                        webviewKgContent.setVisibility(View.VISIBLE);
                        //降级没有视频就显示教科书内容
                        webviewKgContent.loadDataWithBaseURL(null, object.optString("kgContent"), "text/html", "UTF-8", null);
                        videoBack.setVisibility(View.VISIBLE);
                        if (!TextUtils.equals(type, "QualityExpandActivity") && !TextUtils.equals(type, "qualityClassSubject")) {
                            gotoTest.setVisibility(View.VISIBLE);
                        }
                        // Cancels the pending auto-hide so the back and practice buttons stay
                        // visible over the HTML content.
                        handler.removeMessages(HANDLER_COLLECT_GONE);
                    } else {
                        Toast.makeText(mContext, "暂无视频数据", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case HANDLER_COLLECT_GONE:
                    clSelectCollect.setVisibility(View.GONE);
                    videoBack.setVisibility(View.GONE);
                    gotoTest.setVisibility(View.GONE);
                    break;
                // msg.obj must be a boxed Long, the start offset in milliseconds; senders pass 0L
                // or a long, and the cast unboxes it. The url field was set by doSelectVideoIndex
                // before this message was queued.
                case HANDLER_LOAD_VIDEO:
                    selectList.add(url);
                    player.setMediaItem(MediaItem.fromUri(url), (long) msg.obj);
                    player.prepare();
                    player.setPlayWhenReady(true);
                    content.mIvWait.setVisibility(View.GONE);
                    break;
                case HANDLER_SELECT_POSITION:
                    analysisData();
                    break;
                case HANDLER_WAIT:
                    content.mIvWait.setVisibility(View.GONE);
                    break;
            }
        }

    }


    /**
     * Sets up the context and handler before the layout is inflated, because initView in
     * onViewCreated already posts to the handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = requireActivity();
        handler = new MyHandler(this);
        return inflater.inflate(R.layout.child_activity_study, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first: initData reaches for views and the adapter that it creates.
        initView(view);
        initData();
    }

    /**
     * Builds the video list once the saved position is known (selectVideo triggers it through
     * HANDLER_SELECT_POSITION). Textbook mode reads "vipVideoUrl" (a JSON array of name/url
     * objects) or "courseware" from the arguments; special-topic mode asks the server using
     * "period".
     */
    private void analysisData() {
        try {
            Bundle bundle = getArguments();
            if (bundle == null) {
                return;
            }
            if (isSync) {// 教材
                if (bundle.containsKey("vipVideoUrl")) {
                    final JSONArray array = new JSONArray(bundle.getString("vipVideoUrl"));
                    // Header first, so videos start at index 1, which matches the default
                    // videoListIndex.
                    videoList.add(new VideoData("", "", VIDEO_TEXT)); //插入分类标题
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject object = array.getJSONObject(i);
                        videoList.add(new VideoData(object.getString("name"), object.getString("url"), "")); //插入类型为空
                    }
                    // The saved index must point inside the list. For example, a header plus 2
                    // videos gives size 3, so index 3 or more shows the toast and hides the player
                    // instead of playing.
                    if (!videoList.isEmpty() && videoList.size() > videoListIndex) {
                        videoAdapter.setVideoList(videoList);
                        selectVideoIndex(videoList.get(videoListIndex).url);
                    } else {
                        Toast.makeText(mContext, "暂无视频数据", Toast.LENGTH_SHORT).show();
                        playerView.setVisibility(View.GONE);
                    }
                } else if (bundle.containsKey("courseware")) {
                    // Sent through message 1 instead of handled directly, so that courseware and
                    // the other paths share the same UI-thread handling.
                    handler.sendMessage(handler.obtainMessage(1, new JSONObject(bundle.getString("courseware", ""))));
                }
            } else { // 专题
                getSpecialCourseVideosByFromId(bundle.getString("period"));
            }
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Takes a snapshot of the video at the given index: the position in ms, whether it finished,
     * the time spent since startTime, and the whole seconds of length. For example, a 125400 ms
     * video gives totalSeconds 125. The snapshot is queued in VideoArrayMap for onStop instead of
     * being sent at once.
     */
    private void RecordSyncData(int videoListIndex) {
        long curProgress = player.getCurrentPosition();
        long duration = playerView.getTotalTime();
        VideoBean videoBean = new VideoBean();
        // The URL is left unset when the index is outside the list, as happens before the list is
        // loaded.
        if (videoList.size() > videoListIndex) { // 注意判断数组越界
            videoBean.videoUrl = videoList.get(videoListIndex).url;
        }
        videoBean.lastSchedule = (int) curProgress;
        // The video counts as finished once the position has reached getTotalTime(); while the
        // length is not known yet (0) it does not.
        videoBean.finishReading = duration > 0 && duration <= curProgress;
        videoBean.curReadingTime = System.currentTimeMillis() - startTime;
        //补充总时长参数
        videoBean.totalSeconds = (duration > 0) ? (int) (duration / 1000) : 0;
        // Special-topic records also carry the topic id and name that initData read.
        if (!isSync) { // 专题资源
            videoBean.specialSourceId = specialId;
            videoBean.specialSourceName = specialName;
        }
        VideoArrayMap.add(new Pair<>(videoListIndex, videoBean));
    }

    /**
     * 获取专题资源视频
     */
    private void getSpecialCourseVideosByFromId(String period) {
        Glide.with(mContext).asGif().load(R.drawable.wait).fitCenter().into(mIvWait);
        mIvWait.setVisibility(View.VISIBLE);
        try {
            // Both query values are URL-encoded; an exception here, such as an encoding failure,
            // is only logged, and no request is made.
            String url = "/uni/v3/edu/special-resources/" + specialId + "/videos" +
                    "?subject=" + URLEncoder.encode(subject, "UTF-8") +
                    "&period=" + URLEncoder.encode(period, "UTF-8");
            ApiClient.get(getContext(), url, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String err) {
                    Log.e("MathFragment", "网络请求失败");
                    CommonUtils.showToast(requireActivity(), "暂无视频数据");
                    handler.sendEmptyMessage(HANDLER_WAIT);
                }

                @Override
                public void onSuccess(Object data) {
                    // A reply that is not a JSON object is ignored, so nothing is added to the
                    // list.
                    if (!(data instanceof JSONObject)) {
                        return;
                    }
                    Log.d("getSpecialCourseData: ", data.toString());
                    loadSpecialCourseVideos((JSONObject) data);
                }
            });
        } catch (Exception e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Opens the practice screen with the knowledge-graph context. businesstype is fixed at 2, and
     * description gets the current file name added when a video is chosen.
     */
    private void go2PracticeActivity() {
        Bundle bundle = getArguments();
        Intent intent = new Intent(mContext, StudyPracticeActivity.class);
        intent.putExtra("kguri", kguri);
        intent.putExtra("chapters", chapters);
        if (bundle != null && bundle.containsKey("kgname")) {
            intent.putExtra("kgname", bundle.getString("kgname"));
        }
        if (bundle != null && bundle.containsKey("courseware")) {
            intent.putExtra("courseware", bundle.getString("courseware"));
        }

        intent.putExtra("businesstype", 2);
        if (url == null || TextUtils.isEmpty(url)) {
            intent.putExtra("description", description);
        } else {
            intent.putExtra("description", description + fileStem(url));
        }
        startActivity(intent);
    }

    /**
     * Returns the last path part with its extension removed, slash included. For example,
     * ".../a/clip.mp4" gives "/clip", and ".../a/clip" (no dot after the last slash) gives
     * "/clip". url must contain a '/'.
     */
    private String fileStem(String url) {
        int start = url.lastIndexOf("/");
        int end = url.lastIndexOf(".");
        return url.substring(start, end > start ? end : url.length());
    }

    /**
     * Binds the views, creates the player and wires every listener. It schedules the first overlay
     * auto-hide 5 s after the view is built.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initView(View view) {
        tvKnowledgeGraphName = view.findViewById(R.id.tv_knowledge_graph_name);
        playerView = view.findViewById(R.id.player_view);
        // The player is created here and released in onDestroy; the lifecycle callbacks check it
        // for null in case they run before this.
        player = new ExoPlayer.Builder(requireActivity()).build();
        playerView.setPlayer(player);

        ImageView gotoQuestion = view.findViewById(R.id.goto_question);
        tvVideoInfo = view.findViewById(R.id.tv_video_info);
        clSelectCollect = view.findViewById(R.id.cl_select_collect);
        handler.sendEmptyMessageDelayed(HANDLER_COLLECT_GONE, 5000);
        gotoQuestion.setOnClickListener(v -> requireActivity().finish());

        videoAdapter = new VideoAdapter();
        videoNameListView = view.findViewById(R.id.rv_video_list);
        gotoTest = view.findViewById(R.id.gotoTest);
        gotoTest.setOnClickListener(v -> {
            go2PracticeActivity();
        });
        videoNameListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        videoNameListView.setAdapter(videoAdapter);
        videoBack = view.findViewById(R.id.video_back);
        videoBack.setOnClickListener(v -> requireActivity().finish());

        // The player view shows or hides the overlay through updateSelectCollect.
        playerView.setSelectCollectClickListener(this::updateSelectCollect);

        // Shows the back and practice buttons with the player controls and toggles the host's
        // floating menu. The host must be a VideoActivity, and isAdded guards against calls after
        // the fragment is detached.
        playerView.setControllerVisibilityListener((VideoPlayerView.ControllerVisibilityListener) visibility -> {
            if (!isAdded()) {
                return;
            }
            if (visibility == View.VISIBLE) {
                videoBack.setVisibility(View.VISIBLE);
                if (!TextUtils.equals(type, "QualityExpandActivity") && !TextUtils.equals(type, "qualityClassSubject")) {
                    gotoTest.setVisibility(View.VISIBLE);
                }
                ((VideoActivity) requireActivity()).hideFloatMenu(false);
            } else if (visibility == View.GONE) {
                videoBack.setVisibility(View.GONE);
                gotoTest.setVisibility(View.GONE);
                ((VideoActivity) requireActivity()).hideFloatMenu(true);
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Keeps the screen awake while buffering or playing and lets it sleep once
                // playback ends.
                if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                    // 视频缓冲或开始播放时
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (playbackState == Player.STATE_ENDED) {
                    // 视频播放结束时
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // The dialog appears only when the device has no connection and no such dialog is
                // already showing.
                if (!PingTester.isNetworkConnected(requireActivity()) && (dialog == null || !dialog.isShowing())) {
                    //报错了之后弹出联网的对话框
                    dialog = new AppDialog(requireActivity(), R.style.mydialog);
                    dialog.setContentView(R.layout.dialog_network);
                    TextView hint_Text = dialog.findViewById(R.id.hintText);
                    hint_Text.setText(mContext.getString(R.string.wifi_hint));
                    /*
                     * 关闭联网对话框
                     */
                    dialog.findViewById(R.id.guanbi).setOnClickListener(view -> dialog.dismiss());
                    dialog.show();
                }
            }

            // Refreshes the label with the current duration and the video count on each state
            // change.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playerView != null) {
                    long totalTime = playerView.getTotalTime();
                    tvVideoInfo.setText("时长: " + CommonUtils.formatDuration(totalTime) + "   视频:" + urlNum);
                }
            }
        });

        // Touching the overlay or the list restarts the 5 s auto-hide; returning false lets the
        // touch go on to the views.
        clSelectCollect.setOnTouchListener((v, event) -> {
            setHandlerCollectGone(5000);
            return false;
        });

        videoNameListView.setOnTouchListener((v, event) -> {
            setHandlerCollectGone(5000);
            return false;
        });
        mIvWait = view.findViewById(R.id.fragment_iv_wait);
        webviewKgContent = view.findViewById(R.id.webview_kg_content);
        // JavaScript and DOM storage are enabled for the courseware HTML loaded in message 1.
        webviewKgContent.getSettings().setJavaScriptEnabled(true);
        webviewKgContent.getSettings().setDomStorageEnabled(true);
        webviewKgContent.setWebViewClient(new WebViewClient());
    }

    /**
     * Removes any pending hide first, so only one HANDLER_COLLECT_GONE is queued and the delay
     * counts from the last touch.
     */
    private void setHandlerCollectGone(int delayMillis) {
        handler.removeMessages(HANDLER_COLLECT_GONE);
        handler.sendEmptyMessageDelayed(HANDLER_COLLECT_GONE, delayMillis);
    }

    /**
     * Shows only the overlay when asked to show, but hides the overlay together with the back and
     * practice buttons.
     */
    private void updateSelectCollect(boolean show) {
        if (show) {
            clSelectCollect.setVisibility(View.VISIBLE);
        } else {
            clSelectCollect.setVisibility(View.GONE);
            videoBack.setVisibility(View.GONE);
            gotoTest.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the arguments into fields and then calls selectVideo, which starts the async chain.
     * With no arguments or empty ones, nothing is loaded.
     */
    public void initData() {
        videoList.clear();
        Bundle bundle = getArguments();
        if (bundle == null || bundle.isEmpty()) return;
        // Special-topic mode needs both "id" and "subject"; any other set of arguments is textbook
        // mode.
        isSync = !(bundle.containsKey("id") && bundle.containsKey("subject"));
        if (bundle.containsKey("subject"))
            subject = bundle.getString("subject");
        else
            subject = Discipline.getSubject();
        if (bundle.containsKey("type")) {
            type = bundle.getString("type");
        }
        // The practice button stays hidden for the two quality-course callers.
        if (TextUtils.equals(type, "qualityClassSubject") || TextUtils.equals(type, "QualityExpandActivity")) {

        } else {
            gotoTest.setVisibility(View.VISIBLE);
        }

        if (bundle.containsKey("kgname")) {
            tvKnowledgeGraphName.setText(bundle.getString("kgname"));
        }
        if (bundle.containsKey("kguri")) {
            kguri = bundle.getString("kguri");
        }
        // In special-topic mode the topic name replaces any "kgname" title set just above.
        if (!isSync) {
            specialId = bundle.getLong("id");
            subject = bundle.getString("subject");
            specialName = bundle.getString("name");
            tvKnowledgeGraphName.setText(specialName);
        }
        if (bundle.containsKey("chapters")) {
            chapters = bundle.getString("chapters");
        }
        if (bundle.containsKey("description")) {
            description = bundle.getString("description");
        }
        selectVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            //播放器暂停
            player.pause();
        }
        // Cancels a start event that has not fired yet, then always sends the end event;
        // uploadStudyState skips both when no valid web URL has been chosen.
        handler.removeCallbacks(startStudyTask);
        // 2：结束学习
        uploadStudyState(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reading time for the current video restarts from each resume.
        startTime = System.currentTimeMillis();
        if (player != null) {
            player.play();
        }
        // 1：开始学习
        handler.postDelayed(startStudyTask, 10000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records the video still on screen and then posts every queued snapshot. Clearing the
        // queue afterwards keeps a later stop from posting them again.
        RecordSyncData(videoListIndex);
        for (int i = 0; i < VideoArrayMap.size(); i++) {
            Pair<Integer, VideoBean> pairs = VideoArrayMap.get(i);
            updateVideoStatus(isSync, pairs.first, pairs.second);
        }
        VideoArrayMap.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending messages and nulls the handler, so network callbacks that check
            // handler for null do nothing after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        player.release();
        // Removes duplicates (the same URL is added on each reload) and posts the list only if at
        // least one video was played.
        selectList = selectList.stream().distinct().collect(Collectors.toList());
        JSONArray selectVlist = new JSONArray();
        for (String selectUrl : selectList) {
            selectVlist.put(selectUrl);
        }
        Log.e("TAG", "selectVideo: 记录" + selectVlist);
        if (selectVlist.length() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("subject", subject);
                object.put("businessDiversion", "personal");
                object.put("videourl", selectVlist);
                ApiClient.post(getContext(), "/uni/v3/edu/learning-situation/record", object, new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String err) {
                        Log.e("请求发送失败", "");
                    }

                    @Override
                    public void onSuccess(Object data) {

                    }
                });
            } catch (JSONException e) {
                Log.e("LearnApp", "exception", e);
            }

        }
    }

    /**
     * 新版一对多视频返回数据处理
     */
    private void videosBeanHandler(JSONObject object) {
        try {
            final JSONArray videoArray = object.getJSONArray("videos");
            for (int i = 0; i < videoArray.length(); i++) {
                final JSONArray list = new JSONArray();
                final JSONObject videosObject = videoArray.getJSONObject(i);
                final JSONArray videoCaArray = videosObject.getJSONArray("data");
                for (int i1 = 0; i1 < videoCaArray.length(); i1++) {
                    JSONObject object1 = videoCaArray.getJSONObject(i1);
                    String string = object1.getString("url");
                    list.put(string);
                }
                String category = videosObject.getString("labelName");
                prepareVideoList(list, category);
            }
            if (!videoList.isEmpty()) {
                // A saved index past the end falls back to the last row. For example, one group of
                // 2 URLs gives size 3, so a saved index of 5 becomes 2.
                if (videoList.size() <= videoListIndex) {
                    videoListIndex = videoList.size() - 1;
                }
                selectVideoIndex(videoList.get(videoListIndex).url);
            } else {
                Toast.makeText(mContext, "暂无视频数据", Toast.LENGTH_SHORT).show();
            }
            videoAdapter.setVideoList(videoList);

            playerView.setVisibility(View.VISIBLE);
            videoNameListView.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Handles the older single-list format under one VIDEO_TEXT header. An out-of-range saved
     * index only shows a toast; it is not clamped.
     */
    private void machineVideoHandler(JSONObject object) {
        try {
            final JSONArray list = object.getJSONArray("machineVideoUrl");
            prepareVideoList(list, VIDEO_TEXT);
            videoAdapter.setVideoList(videoList);
            playerView.setVisibility(View.VISIBLE);
            videoNameListView.setVisibility(View.VISIBLE);
            if (!videoList.isEmpty() && videoList.size() > videoListIndex) {
                selectVideoIndex(videoList.get(videoListIndex).url);
            } else {
                Toast.makeText(mContext, "暂无视频数据", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * 将专题视频数据转为视频列表数据
     */
    private VideoData makeVideoData(SpecialVideoBean specialVideo) {
        return new VideoData(specialVideo.getName(), specialVideo.getFileUrl(), "");
    }

    //预备视频数组
    private void prepareVideoList(JSONArray list, String category) {
        try {
            videoList.add(new VideoData("", "", category)); //分类标题
            for (int i1 = 0; i1 < list.length(); i1++) {
                String string = list.getString(i1);
                videoList.add(new VideoData(FileNameUtils.getFileName(string), string, "")); //当前具体视频名称
            }
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * In textbook mode with an Uploader available, the choice is uploaded first and played only if
     * that succeeds; otherwise playback starts at once.
     */
    private void selectVideoIndex(String url) {
        Uploader uploader = Uploader.Provider.get();
        if (!isSync || uploader == null) {
            doSelectVideoIndex(url);
        } else {
            uploader.upload(mContext, UploadType.SYNC_LEARN, url,
                    new Uploader.Callback() {
                @Override
                public void onResult(boolean success, int failCode, String err) {
                    if (!success) {
                        // The tip is shown on the UI thread and skipped when the fragment is no
                        // longer attached.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fail code 4021 gets the permission tip; every other failure
                                    // shows the error text.
                                    if (failCode == 4021) {
                                        UploadNotifier.showPermissionTip(
                                                mContext, UploadType.SYNC_LEARN);
                                    } else {
                                        UploadNotifier.showErrorTip(
                                                mContext, UploadType.SYNC_LEARN, err);
                                    }
                                }
                            });
                        }
                        return;
                    }
                    doSelectVideoIndex(url);
                }
            });
        }
    }

    /**
     * Stores the URL and asks the server for its last offset, then sends HANDLER_LOAD_VIDEO with
     * that offset, or 0 if the request fails, so playback starts either way.
     */
    private void doSelectVideoIndex(String url) {

        // url is set before the request, so the study events and the practice screen already use
        // the new video.
        StudyFragment.this.url = url;
        try {
            StringBuilder reqUrl = new StringBuilder()
                    .append("/uni/v3/edu/study-report/video-read-press")
                    .append("?videoUrl=")
                    .append(URLEncoder.encode(url, "UTF-8"))
                    .append("&videoType=")
                    .append(URLEncoder.encode(isSync ? SYNC_VIDEO : SPECIAL_VIDEO, "UTF-8"))
                    .append("&businessDiversion=personal");
            // Textbook progress is keyed by the knowledge-graph URI when there is one;
            // special-topic progress is keyed by the topic id.
            if (isSync) {
                if (!TextUtils.isEmpty(kguri)) {
                    reqUrl.append("&kgUri=")
                            .append(URLEncoder.encode(kguri, "UTF-8"));
                }
            } else {
                reqUrl.append("&specialSourceId=")
                        .append(URLEncoder.encode(String.valueOf(specialId), "UTF-8"));
            }
            ApiClient.get(mContext, reqUrl.toString(), new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String err) {
                    if (handler != null) handler.sendMessage(handler.obtainMessage(HANDLER_LOAD_VIDEO, 0L));
                }

                @Override
                public void onSuccess(Object data) {
                    try {
                        // A reply without "lastPress" starts from 0. The int value is widened to
                        // long, so the message carries a Long as the handler's cast requires.
                        long time = 0;

                        if (data instanceof JSONObject && ((JSONObject) data).has("lastPress")) {
                            time = ((JSONObject) data).getInt("lastPress");
                        }
                        if (handler != null) handler.sendMessage(handler.obtainMessage(HANDLER_LOAD_VIDEO, time));
                    } catch (JSONException e) {
                        Log.e("LearnApp", "exception", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Builds the special-topic list: the JSON array is parsed with Gson, sorted by order number
     * and put under one VIDEO_TEXT header. An empty or missing array shows a toast and hides the
     * wait image.
     */
    private void loadSpecialCourseVideos(JSONObject data) {
        try {
            if (data.has("specialVideos")) {
                JSONArray jsonArray = data.getJSONArray("specialVideos");
                //加载视频
                if (jsonArray.length() > 0) {
                    list = Arrays.stream(new Gson().fromJson(jsonArray.toString(), SpecialVideoBean[].class))
                            .sorted(Comparator.comparing(SpecialVideoBean::getOrderNum))
                            .collect(Collectors.toList());
                    videoList.add(new VideoData("", "", VIDEO_TEXT));
                    for (SpecialVideoBean specialVideoBean : list) {
                        videoList.add(makeVideoData(specialVideoBean));
                    }

                    // Adapter updates and player work are posted to the UI thread.
                    requireActivity().runOnUiThread(() -> {
                        if (!videoList.isEmpty() && videoList.size() > videoListIndex) {
                            videoAdapter.setVideoList(videoList);
                            selectVideoIndex(videoList.get(videoListIndex).url);
                        } else {
                            CommonUtils.showToast(requireActivity(), "暂无视频数据");
                            playerView.setVisibility(View.GONE);
                            handler.sendEmptyMessage(HANDLER_WAIT);
                        }
                    });

                } else {
                    CommonUtils.showToast(requireActivity(), "暂无视频数据");
                    handler.sendEmptyMessage(HANDLER_WAIT);
                }

            } else {
                CommonUtils.showToast(requireActivity(), "暂无视频数据");
                handler.sendEmptyMessage(HANDLER_WAIT);
            }
        } catch (JSONException e) {
            CommonUtils.showToast(requireActivity(), "暂无视频数据");
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Asks the server for the saved list position and always continues to HANDLER_SELECT_POSITION,
     * on failure with the default index.
     */
    private void selectVideo() {
        try {
            StringBuilder url = new StringBuilder()
                    .append("/uni/v3/edu/study-report/video-read-position")
                    .append("?videoType=")
                    .append(URLEncoder.encode(isSync ? SYNC_VIDEO : SPECIAL_VIDEO, "UTF-8"))
                    .append("&businessDiversion=personal");
            if (isSync) {
                if (!TextUtils.isEmpty(kguri)) {
                    url.append("&kgUri=")
                            .append(URLEncoder.encode(kguri, "UTF-8"));
                }
            } else {
                url.append("&specialSourceId=")
                        .append(URLEncoder.encode(String.valueOf(specialId), "UTF-8"));
            }
            ApiClient.get(mContext, url.toString(), new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String err) {
                    if (handler != null) handler.sendEmptyMessage(HANDLER_SELECT_POSITION);
                }

                @Override
                public void onSuccess(Object data) {
                    try {
                        if (data instanceof JSONObject && ((JSONObject) data).has("position")) {
                            // The server position does not count the header row. For example,
                            // position 0 becomes index 1, the first video.
                            videoListIndex = ((JSONObject) data).getInt("position") + 1;
                        }
                        Log.e("TAG", "selectVideo: 查询" + videoListIndex);
                        if (handler != null) handler.sendEmptyMessage(HANDLER_SELECT_POSITION);
                    } catch (JSONException e) {
                        Log.e("LearnApp", "exception", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * Posts one progress record. position minus one undoes the header offset added in selectVideo,
     * so the server gets back the same scheme it returned.
     */
    private void updateVideoStatus(boolean isSyncBook, int position, VideoBean videoBean) {
        try {
            selectList = selectList.stream().distinct().collect(Collectors.toList());
            JSONObject object = new JSONObject();
            object.put("businessDiversion", "personal");
            object.put("period", Discipline.getPeriod());

            //素质发展科目不记录阅读时长
            if ("qualityDevelopment".equals(subject)) {
                object.put("curReadingTime", 0);
            } else {
                object.put("curReadingTime", videoBean.curReadingTime);
            }
            object.put("subject", subject);
            object.put("position", position - 1);
            object.put("textbookName", Discipline.getTextbookName());
            object.put("videoType", isSyncBook ? SYNC_VIDEO : SPECIAL_VIDEO);
            object.put("videoUrl", videoBean.videoUrl);
            object.put("lastSchedule", videoBean.lastSchedule);
            object.put("finishReading", videoBean.finishReading);
            //添加视频总时长
            if (videoBean.totalSeconds > 0) object.put("totalSeconds", videoBean.totalSeconds);

            if (isSyncBook) {
                if (!TextUtils.isEmpty(kguri)) {
                    object.put("kgUri", kguri);
                }
            } else {
                object.put("specialSourceId", videoBean.specialSourceId);
                object.put("specialSourceName", videoBean.specialSourceName);
            }
            ApiClient.post(mContext, "/uni/v3/edu/study-report/video-records",
                    object, new ApiClient.ApiCallback() {
                        @Override
                        public void onFailure(int code, String err) {
                            Log.e("请求发送失败", "");
                        }

                        @Override
                        public void onSuccess(Object data) {
                            Log.e("请求发送成功", "" + data);
                        }
                    });
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    // state: 1 开始学习，其他为结束学习
    private void uploadStudyState(int state) {
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            return;
        }
        try {
            final String userId = AppInfo.getUserId(mContext);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            // Dated 10 s earlier, which matches the delay before the start event is posted in
            // onResume.
            jsonObject.put("eventDate", System.currentTimeMillis() - 10000);
            // A random UUID gives each event its own instance id.
            jsonObject.put("eventInstanceId", UUID.randomUUID());
            jsonObject.put("eventName", "study");
            jsonObject.put("eventDescription", "视频");
            if (url == null || TextUtils.isEmpty(url)) {
                jsonObject.put("eventResource",
                        (state == 1 ? "开始" : "结束") + "学习[" + description + "]");
            } else {
                jsonObject.put("eventResource", (state == 1 ? "开始" : "结束") + "学习[" + description +
                        fileStem(url) + "]");
            }
            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);

            ApiClient.request(mContext, "POST", "/uni/v3/edu/events", jsonArray, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String err) {
                    Log.e(TAG, "uploadStudyState_onFailure: " + err);
                }

                @Override
                public void onSuccess(Object obj) {
                    Log.i(TAG, "uploadStudyState_onResponse: " + obj);
                }
            });
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * One list row. A non-empty type marks a header that shows that text; an empty type marks a
     * playable video with name and url.
     */
    public static class VideoData {
        public String name;
        public String url;
        public String type;

        public VideoData(String name, String url, String type) {
            this.name = name;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Adapter over the list that setVideoList passes in; the row at videoListIndex is drawn in
     * blue.
     */
    public class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
        private List<VideoData> data = new ArrayList<>();

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Keeps a reference to the given list instead of a copy, reports all rows as inserted, and
         * counts the video rows. For example, a header plus 3 videos gives urlNum 3.
         */
        public void setVideoList(List<VideoData> list) {
            this.data = list;
            notifyItemRangeInserted(0, list.size());
            urlNum = 0;
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.isEmpty(list.get(i).type)) {
                    urlNum++;
                }
            }
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(VideoHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.bind(data.get(position), position);
            if (position == videoListIndex) {
                holder.videoUri.setTextColor(mContext.getColor(R.color.textblue));
            } else {
                holder.videoUri.setTextColor(mContext.getColor(R.color.white));
            }
        }

        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_video, parent, false);
            return new VideoHolder(view);
        }
    }

    /**
     * Row view that remembers its data and position for the click handler.
     */
    public class VideoHolder extends RecyclerView.ViewHolder {
        public TextView videoUri;
        private VideoData data;
        private int position;

        public VideoHolder(View view) {
            super(view);
            videoUri = view.findViewById(R.id.videoUri);

            // Each tap restarts the overlay auto-hide. Headers (empty url) and the current row are
            // ignored. Otherwise the old video's progress is recorded, the timer restarts, both
            // rows are redrawn and the new video is chosen.
            view.setOnClickListener(v -> {
                setHandlerCollectGone(5000);
                if (TextUtils.isEmpty(data.url) || position == videoListIndex) return;
                RecordSyncData(videoListIndex);
                startTime = System.currentTimeMillis();
                videoAdapter.notifyItemChanged(videoListIndex);
                videoAdapter.notifyItemChanged(position);
                videoListIndex = position;
                selectVideoIndex(data.url);
            });
        }

        /**
         * Video rows show the name in normal type, and headers show the category in bold.
         */
        public void bind(VideoData data, int position) {
            this.data = data;
            this.position = position;

            if (TextUtils.isEmpty(data.type)) {
                String name = data.name;
                // Cuts the last four characters, so "lesson1.mp4" is shown as "lesson1".
                if (name.endsWith("mp4")) {
                    name = name.substring(0, name.length() - 4);
                }
                videoUri.setText(name);
                videoUri.setTypeface(null, Typeface.NORMAL);
            } else {
                videoUri.setText(data.type);
                videoUri.setTypeface(null, Typeface.BOLD);
            }
        }

    }

}
