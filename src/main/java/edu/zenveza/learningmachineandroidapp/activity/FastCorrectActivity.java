package edu.zenveza.learningmachineandroidapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.learningmachineandroidapp.R;

import app.upload.ActivityLauncher;
import app.upload.ErrorBookListener;
import app.upload.InfoUpdateEvent;

import app.upload.UploadProgressDialog;
import app.edu.floatmenu.FloatMenu;
import app.exercise.editor.CorrectionFragment;
import app.exercise.editor.ExerciseEditFragment;
import app.exercise.editor.ReviewFragment;
import app.exercise.editor.SolutionFragment;
import app.course.model.ContentBean;
import app.course.model.NoteBean;
import base.app.util.ExecutorHolder;
import app.dialog.TwoButtonDialog;
import app.media.ResultCodeChecker;
import app.wrongbook.ui.ErrorLabelDialog;
import app.adapter.PhotoAdapter;
import lib.base.common.AppDialog;
import app.ui.TipDialog;
import app.image.BitmapCache;
import app.image.ImageCodec;
import lib.base.common.user.AppInfo;
import app.network.ping.PingTester;
import quiz.progress.QuizSession;
import quiz.progress.QuizSessionCache;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import common.lib.ui.base.SolveHost;
import lib.base.net.http.ApiClient;
import base.kit.net.api.ImageLoader;
import app.upload.ServerConfig;
import app.daldera.restore.SolutionRestorer;
import app.socket.MessageSender;
import app.socket.SocketManager;
import app.socket.SocketMessage;
import app.question.QuestionFragment;
import base.ui.widget.Constants;
import base.ui.widget.keyboard.KeyboardUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

public class FastCorrectActivity extends AppCompatActivity implements SolveHost, ReviewFragment.FragmentCallback, ErrorBookListener {

    public TextView correct_type_text;
    public MyHandler handler;
    /**
     * Volatile because onMessageEvent and executor tasks read it off the UI thread. It is set in
     * onCreate or initData, and the load methods fall back to MessageSender.currentSocket's
     * session id while it is still null. It is also the second key of the QuizSessionCache entry
     * that onDestroy removes.
     */
    public volatile String sessionid = null; // websocket会话ID
    /**
     * Shared data for every page of the current correction. The code sends getScore() as pageindex
     * and getTotal() as sectionindex in each display request, so changing one without the other
     * shows a section of the wrong page.
     */
    public QuizSession correctContext = null; // 校正数据上下文
    /**
     * Flipped between "correctAnswer" and "correctImportantStep" by again2CorrectClickedMethod;
     * any other value is left as it is there.
     */
    public String correctType = "correctAnswer"; //答案校正
    /**
     * Cleared by startTimer and set by loadWebSocketAcceptMessage when a usable result arrives;
     * the 120-second timer task reads it to decide whether to show the timeout message.
     */
    public boolean isReceiveMsg = false; // 标示是否收到服务器返回的数据
    /**
     * Interrupted and dropped by onMessageEvent on the first message that is not a local error.
     */
    public Thread mThread = null;
    /**
     * When true, every window focus change re-arms keyboardShow; again2CorrectClickedMethod sets
     * it back to false.
     */
    public boolean isfinish = false; // 批改是否完成
    /**
     * Set to true on the first result code 600, 601 or 602; from then on
     * loadWebSocketAcceptMessage skips the result-code check.
     */
    public volatile boolean accountStatusException = false; // 帐户信息异常标识
    public boolean reconnection = true; // 是否可以重连
    /**
     * Set to 0 when a server message arrives and when the user asks for another correction.
     */
    public int sign_connection = 1; // socket断开标识
    public String primaryBundle = null; // 小学文件夹开关标记
    /**
     * Holds the text built by makeAllAppJson, shown as it is by showJsonResultClickedMethod; null
     * until history data has been parsed.
     */
    public String warningText; // json字符串
    /**
     * Drives the progress ticks; replaced on every startProgressBar call and cancelled by
     * finishProgressBar and onDestroy.
     */
    private Timer timer;
    private UploadProgressDialog progressDialog; // 上传进度条
    /**
     * Progress percentage written on the timer thread and passed to the UI thread through message
     * code 13.
     */
    private int count = 0;
    /**
     * Page count from the stored record's originalimgpaths. Code 0 shows the page switcher only
     * when it is above 1, and the history page title divides by it.
     */
    private int historyPageNumber;
    private Context mContext;
    private QuestionFragment wholePageFragment; // 重绘全文部分
    public ReviewFragment contentShowFragment; // 重绘部分
    private FragmentManager fragmentManager; // FragmentManager
    private RelativeLayout xmlMainBody; // 布局最底部
    private LinearLayout morePageTitleLayout;
    private TextView morePageTitleTextView;
    private RecyclerView more_correct_page_recyclerview; // 多页切换
    private PhotoAdapter moreCorrectPageViewAdapter;
    private RelativeLayout jsonResultLayout; // json导出
    private RelativeLayout jsonResultDialog; // json导出内容展示对话框
    private RelativeLayout sheetContentFragment; // 二选
    private FrameLayout originalImgShowLayout; // 原图展示部分
    private View more_correct_page_dialog;
    private ImageView more_correct_back;
    // 再次批改、再次拍照布局
    private LinearLayout againCorrect;
    // 重新拍照布局
    private RelativeLayout againPhoto;
    // 加入错题本
    private LinearLayout addErrorButton;
    // 写校正记录和加入错题本
    private TextView error_record_text;
    // 写校正记录
    private View label_dialog;
    private ErrorLabelDialog dialogShow = new ErrorLabelDialog(); // 错题本 加入校正记录
    // 去除错题本要用到id
    private String deleteId = "";
    private RelativeLayout addErrorBookLayout; //加入错题本布局
    private AppDialog errordialog;
    // 历史记录
    private String fromSource; // 标志位
    /**
     * Guards the posted initData call so it runs at most once.
     */
    private boolean isHistoryFirstLoading = true; //历史记录第一次加载数据
    public MessageSender webSocketApi;
    /**
     * Latest ping quality; the network loop shows a toast on BAD or VERYBAD. It starts at
     * VERYGOOD, so no warning appears before the first ping.
     */
    private PingTester.PingQuality serverStatus = PingTester.PingQuality.VERYGOOD;

    private FloatMenu floatMenu;

    /**
     * Builds and sends correction requests and processes their results; created in onCreate before
     * any request is sent.
     */
    private CorrectDataHandle correctDataHandle;

    private TwoButtonDialog showCancelDialog;

    /**
     * initView must run first because it sets mContext and the view fields used below. With a
     * "mark" extra nothing is requested here; initData runs from the posted runnable once the
     * decor view has been laid out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.initWindow(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_correct);
        // Kept only to pass on to CameraActivity when the user goes back.
        primaryBundle = getIntent().getStringExtra("primaryBundle");
        correctDataHandle = new CorrectDataHandle(this);
        // Created before any request is sent, so replies and timers find a handler to post to.
        handler = new MyHandler(FastCorrectActivity.this);

        initView();
        // AndroidX result launchers must be registered before the activity reaches STARTED, which
        // is why this runs during onCreate.
        registerForActivityResult();

        // 界面布局完成后加载历史数据
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Runs after onCreate returns, so initData sees the views and the fragment manager
                // already set up; without a "mark" extra nothing happens.
                if (isHistoryFirstLoading) {
                    if (getIntent().hasExtra("mark")) {
                        initData();
                        isHistoryFirstLoading = false;
                    }
                }
            }
        });

        if (!getIntent().hasExtra("mark")) {
            // Live mode. The session id is generated before loadContenInfo and
            // loadWholePageFragment because both copy sessionid into their fragment arguments when
            // they create them. The ReviewFragment must exist before the request goes out, since
            // loadWebSocketAcceptMessage draws replies into contentShowFragment.
            webSocketApi = new MessageSender(mContext.getApplicationContext());
            // 订阅
            EventBus.getDefault().register(this);

            //web参数
            sessionid = String.valueOf(SocketManager.generateSessionId());
            //初始化批改上下文
            loadContenInfo(null);
            //发送请求
            if (TextUtils.equals(getIntent().getStringExtra("requestType"), "example")) {
                String disciplineClass = Discipline.getPeriod();
                // Example requests send the current period and the "position" extra, which is -1
                // when the extra is absent.
                int index = getIntent().getIntExtra("position", -1);
                correctDataHandle.sendCorrectMessage(disciplineClass, index);
            } else {
                //正常请求
                correctDataHandle.sendCorrectMessage();
            }
            //绘制原图
            loadWholePageFragment(fragmentManager);
            // 隐藏重新拍照
            againPhoto.setVisibility(View.INVISIBLE);
        }
        // addErrorButton stays hidden until message code 5 reveals it; againCorrect is also hidden
        // again by again2CorrectClickedMethod.
        addErrorButton.setVisibility(View.GONE);
        againCorrect.setVisibility(View.GONE);

        // On every keyboard hide, keyboardShow adds a layout listener that may switch the bottom
        // label to the re-correct text.
        KeyboardUtils.attach(this).setKeyboardVisibilityListener(new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShow() {

            }

            @Override
            public void onKeyboardHide() {
                keyboardShow();
            }
        });

        // Shown right away; onPause hides it and onRestart shows it again.
        floatMenu = new FloatMenu(FastCorrectActivity.this, correctContext);
        floatMenu.show();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // mContext is set here, so anything in onCreate that uses it has to come after initView.
        mContext = this;
        // LaTeX rendering is initialised before any fragment that draws formulas is added.
        AjLatexMath.init(this);

        xmlMainBody = (RelativeLayout) findViewById(R.id.xml_main_body);
        // Platform FragmentManager: QuestionFragment and ReviewFragment are added through it,
        // while the support manager is only handed to ReviewFragment.setPageListener.
        fragmentManager = getFragmentManager();
        // 批改一步时的更多批改切换小窗口展示
        morePageTitleLayout = (LinearLayout) findViewById(R.id.more_page_title_layout);
        morePageTitleTextView = (TextView) findViewById(R.id.more_page_title_text);
        // json导出
        jsonResultLayout = (RelativeLayout) findViewById(R.id.json_result_layout);
        jsonResultDialog = (RelativeLayout) findViewById(R.id.json_result_dialog);
        // 二选
        sheetContentFragment = (RelativeLayout) findViewById(R.id.sheet_content_fragment);
        // 原图展示
        originalImgShowLayout = (FrameLayout) findViewById(R.id.original_img_show_layout);
        // 再次批改、重新拍照
        againCorrect = (LinearLayout) findViewById(R.id.again_correct);
        againPhoto = (RelativeLayout) findViewById(R.id.again_photo);
        // 加入错题本
        addErrorButton = (LinearLayout) findViewById(R.id.add_error_button);
        // 写校正记录或者加入该题已经加入错题本
        error_record_text = (TextView) findViewById(R.id.error_record_text);
        // onClickListener is a field initialised at construction, before onCreate, so it is
        // already set when it is attached here.
        addErrorButton.setOnClickListener(onClickListener);
        // 多页切换
        more_correct_page_dialog = findViewById(R.id.more_correct_page_dialog);
        more_correct_page_recyclerview = (RecyclerView) findViewById(R.id.more_correct_page_recyclerview);
        more_correct_back = (ImageView) findViewById(R.id.more_correct_back);
        more_correct_back.setOnClickListener(onClickListener);
        correct_type_text = (TextView) findViewById(R.id.correct_type_text);
        // Starting label. keyboardShow may replace it with the re-correct text, which then stops
        // again2CorrectClickedMethod from switching correctType.
        correct_type_text.setText("详细批改");
        //加入错题本
        addErrorBookLayout = (RelativeLayout) findViewById(R.id.add_error_book_layout);
        addErrorBookLayout.setOnClickListener(onClickListener);
    }

    /**
     * Static and holding only a weak reference, so queued or delayed messages do not keep a
     * destroyed activity alive, and a message whose activity is gone is dropped. Every case runs
     * on the main looper, so background code uses this handler to reach the views.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<FastCorrectActivity> content;

        private MyHandler(FastCorrectActivity correctUI) {
            super(correctUI.getMainLooper());
            content = new WeakReference<FastCorrectActivity>(correctUI);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FastCorrectActivity activity = content.get();
            if (activity == null) {
                return;
            }

            // Message codes: 0 history drawn, 1, 2 and 16 error JSON, 3 error text, 4 wrong-book
            // label refresh, 5 show retake and wrong-book controls, 6 redraw the whole page, 7
            // connection tip, 8 saved to wrong book, 9 and 10 network loop, 11 hide wrong-book
            // shortcut, 12 re-upload prompt, 13 progress, 14 timeout, 15 close error dialog.
            switch (msg.what) {
                case 0:

                    // Sent by initHistoryData after the image task finishes, so the history list
                    // is already filled. It always draws page 0, using the answer marks from
                    // drawOKERROR.
                    if (activity.historyPageNumber > 1) {
                        activity.loadMoreCorrectPageView();
                    }
                    // 绘制原图
                    List<String> displayHistory = activity.correctContext.getHistory();
                    if (displayHistory != null && displayHistory.size() > 0) {
                        // 确保图片不为null
                        if (!TextUtils.isEmpty(displayHistory.get(0))) {
                            activity.wholePageFragment.showImage(activity.wholePageFragment.buildResultText(activity.correctContext.getAnswerArray(), displayHistory.get(0)));
                        }
                    }
                    break;
                // msg.obj must be a JSONObject with "msg" and "quit"; if either is missing the
                // JSONException is logged and no dialog appears. Unlike code 2, the sheet area is
                // hidden first.
                case 1:
                    activity.sheetContentFragment.setVisibility(View.GONE);
                    try {
                        JSONObject json = (JSONObject) msg.obj;
                        String errorMsg = json.getString("msg");
                        boolean quit = json.getBoolean("quit");
                        activity.errorDialogShow(errorMsg, quit);
                    } catch (JSONException e) {
                        Log.e("MathTutor", "exception", e);
                    }
                    break;
                case 2:
                    try {
                        JSONObject json = (JSONObject) msg.obj;
                        String errorMsg = json.getString("msg");
                        boolean quit = json.getBoolean("quit");
                        activity.errorDialogShow(errorMsg, quit);
                    } catch (JSONException e) {
                        Log.e("MathTutor", "exception", e);
                    }
                    break;
                case 3:
                    String errorMsg = (String) msg.obj;
                    // With no course in the session, the given text is replaced by the generic
                    // retake message. This one-argument dialog closes the activity whichever
                    // button is pressed.
                    if (activity.correctContext.getCourse() == null) {
                        errorMsg = "检测出现异常,请更换纸张或重新尝试!";
                        activity.errorDialogShow(errorMsg);
                    } else {
                        activity.errorDialogShow(errorMsg);
                    }

                    break;
                // 加入错题本
                case 4:
                    // 该题是否添加过错题本
                    Map<Integer, Map<Integer, String>> drafts = activity.correctContext.getDrafts();
                    // The drafts map goes page → section → id. An id for both the current page
                    // and the current section means the question is already in the wrong book; a
                    // deleted one is left as null.
                    if (drafts.containsKey(activity.correctContext.getScore()) && drafts.get(activity.correctContext.getScore()).get(activity.correctContext.getTotal()) != null) {
                        activity.error_record_text.setText("已加入错题本");
                        activity.error_record_text.setTextColor(activity.mContext.getColor(R.color.error_book_added));
                    } else {
                        activity.error_record_text.setText("加入错题本");
                        activity.error_record_text.setTextColor(activity.mContext.getColor(R.color.error_book_normal));
                    }
                    break;
                case 5:
                    // Reveals the retake and add-to-wrong-book controls that onCreate hid.
                    activity.againPhoto.setVisibility(View.VISIBLE);
                    activity.addErrorButton.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    // 批改数据返回后重绘全文
                    if (activity.wholePageFragment != null) {
                        // msg.obj is the page content string built by loadWholePageMessage; it is
                        // ignored until the QuestionFragment exists.
                        String pageContent = (String) msg.obj;
                        activity.wholePageFragment.showImage(pageContent);
                    }
                    break;
                case 7://连接失败
                    new TipDialog(activity);
                    break;
                case 8:
                    // After a successful save the shortcut to the wrong book shows for 5000 ms,
                    // then code 11 hides it again.
                    activity.dialogShow.dismiss();
                    activity.error_record_text.setText("已加入错题本");
                    activity.error_record_text.setTextColor(activity.mContext.getColor(R.color.error_book_added));
                    activity.addErrorBookLayout.setVisibility(View.VISIBLE);
                    if (null != activity.handler) {
                        activity.handler.sendEmptyMessageDelayed(11, 5000);
                    }
                    break;
                case 9:
                    // Codes 9 and 10 form a loop: 9 warns on a poor ping and schedules 10 after
                    // 3000 ms, and 10 pings on the executor and posts 9 after 30 ms, so a ping
                    // runs about every three seconds plus the ping time. The loop ends when
                    // onDestroy removes pending messages and nulls handler.
                    if (activity.serverStatus == PingTester.PingQuality.BAD || activity.serverStatus == PingTester.PingQuality.VERYBAD) {
                        Toast.makeText(activity, "当前网络不稳定", Toast.LENGTH_SHORT).show();
                    }
                    activity.handler.sendEmptyMessageDelayed(10, 3000);
                    break;
                case 10:
                    activity.monitoringNetwork();
                    break;
                case 11:
                    activity.addErrorBookLayout.setVisibility(View.GONE);
                    break;
                case 12:
                    activity.showAlertDialog();
                    break;
                case 13:
                    // msg.obj is a boxed Integer from the progress timer; the cast unboxes it.
                    int state = (int) msg.obj;
                    activity.invalidateProgressBar(state);
                    break;
                case 14:
                    Bundle data = msg.getData();
                    // LinkIsNormal defaults to true, so a bundle without the key reports slow
                    // processing rather than a network fault. The dialog does not quit the screen.
                    boolean isNormal = data.getBoolean("LinkIsNormal", true);
                    activity.finishProgressBar();
                    String message = isNormal ? "当前批改正在处理中，请耐心等候。。。" : "当前网络不稳定，请检查网络!";
                    activity.errorDialogShow(message, false);
                    break;
                case 15:
                    if (activity.errordialog != null && activity.errordialog.isShowing()) {
                        activity.errordialog.dismiss();
                    }
                    break;
                case 16:
                    try {
                        JSONObject json = (JSONObject) msg.obj;
                        int errorCode = json.getInt("errorCode");
                        // In the primary period, error code 100405 opens the choice dialog in
                        // hint() instead of the error dialog; any other code shows the server
                        // message.
                        if ("primary".equals(Discipline.getPeriod()) && errorCode == 100405) {
                            activity.hint();
                        } else {
                            String text = json.getString("msg");
                            boolean quit = json.getBoolean("quit");
                            activity.errorDialogShow(text, quit);
                        }
                    } catch (JSONException e) {
                        Log.e("MathTutor", "exception", e);
                    }
                    break;
            }
        }
    }

    /**
     * 错题本dialog点击事件
     */
    private View.OnClickListener onClickListener = v -> {
        // Serves three views: the add-error button, the wrong-book shortcut layout and the page
        // dialog's close button.
        int id = v.getId();
        if (id == R.id.add_error_button) {
            // The label text is the only record of whether the question is in the wrong book, so
            // this comparison must match the exact string set by code 4, code 8 and initData.
            if ("已加入错题本".contentEquals(error_record_text.getText())) {
                showConfirmDialog();
            } else {
                // Opens the labelling dialog for the current session, subject and session data,
                // with "correct" passed as the source.
                dialogShow.showFromSuite(mContext, FastCorrectActivity.this, sessionid, Discipline.getSubject(), correctContext, "correct");
            }
        } else if (id == R.id.add_error_book_layout) {
            try {
                // Started by class name, so a missing class only logs a warning and nothing opens.
                Class<?> cls = Class.forName("edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity");
                Intent errorBookIntent = new Intent(mContext, cls);
                // 获取当前页当前题对应的id
                String deleteId = correctContext.getDrafts().get(correctContext.getScore()).get(correctContext.getTotal());
                // The id sent here is a local read from drafts for the current page and section,
                // not the deleteId field. Request code 1 brings the result back to
                // onActivityResult.
                errorBookIntent.putExtra("type", "error");
                errorBookIntent.putExtra("deleteId", deleteId);
                startActivityForResult(errorBookIntent, 1);
            } catch (ClassNotFoundException e) {
                Log.w("MathTutor", "swallowed ClassNotFoundException", e);
            }
        } else if (id == R.id.more_correct_back) {
            // the multi-page dialog's close button (the listener is set on more_correct_back)
            more_correct_page_dialog.setVisibility(View.GONE);
        }
    };

    /**
     * dialog 校正和二选数据
     */
    private boolean loadContenInfo(JSONObject contentData) {
        // 重绘部分
        contentShowFragment = new ReviewFragment();
        // Each call adds a new ReviewFragment into sheet_content_fragment and replaces the
        // contentShowFragment reference.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //设置监听
        contentShowFragment.setPageListener(getSupportFragmentManager());
        Bundle bundle = new Bundle();
        bundle.putString("userid", AppInfo.getUserId(mContext));
        bundle.putString("sessionid", sessionid);
        // fromSource is still null in the live path of onCreate, so neither flag is added there.
        // initData sets it before calling this, which is how the fragment learns it is showing
        // history or a wrong-book entry.
        if ("history".equals(fromSource)) {
            bundle.putString("history", "history");
        } else if ("errorbook".equals(fromSource)) {
            bundle.putString("errorbook", "errorbook");
        }
        contentShowFragment.setArguments(bundle);
        transaction.add(R.id.sheet_content_fragment, contentShowFragment);
        // commitNow attaches the fragment synchronously, so contentShowFragment is attached before
        // the caller goes on.
        transaction.commitNow();
        return true;
    }

    /**
     * 退出界面 清空对象
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (correctContext != null) {
            // The cached session is keyed by user id and sessionid; it is removed only while this
            // screen still holds it.
            QuizSessionCache.remove(AppInfo.getUserId(mContext), sessionid);
            correctContext = null;
        }
        //关闭socket连接
        if (webSocketApi != null) {
            webSocketApi.close();
        }

        if (errordialog != null) {
            errordialog.dismiss();
        }

        if (handler != null) {
            // Pending messages are dropped and handler is nulled; background tasks check for null
            // before posting, so late callbacks do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (timer != null) {
            timer.cancel();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Resets the global running flag on every destroy.
        AppConfig.isRunning = false;
    }

    /**
     * 页面重新可见时显示悬浮菜单
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (floatMenu != null) {
            floatMenu.show();
        }
    }

    @Override
    public void onPause() {
        if (floatMenu != null) {
            floatMenu.hide();
        }
        // Dismissed on a plain pause; when the activity is finishing, onDestroy dismisses it
        // instead.
        if (progressDialog != null && !FastCorrectActivity.this.isFinishing()) {
            progressDialog.dismiss();
        }
        super.onPause();
        // Cached bitmaps are recycled on every pause, after the superclass call.
        BitmapCache.recycleAll();
    }

    /**
     * 点击事件：软键盘收回
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches that no child view consumed, so tapping empty space closes the
        // soft keyboard.
        if (getCurrentFocus() != null) {
            InputMethodManager ims = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            ims.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 键盘收展动作
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once a correction has finished, every focus change re-arms the keyboard check.
        if (isfinish) {
            keyboardShow();
        }
    }

    /**
     * 键盘是否展开 并且更改底部button字样
     */
    private void keyboardShow() {
        // Each call registers another global layout listener. The keyboard counts as open when the
        // decor height minus the visible frame bottom exceeds 100 px: with a 1920 px decor and a
        // visible bottom of 1100, the gap is 820, so the label becomes the re-correct text.
        // Nothing here sets it back.
        xmlMainBody.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int screenHeight = getWindow().getDecorView()
                    .getHeight();
            int heightDifference = screenHeight - rect.bottom;
            if (heightDifference > 100) {
                correct_type_text.setText("再次批改");
            }
        });
    }

    /**
     * 处理websocket返回的批改数据
     *
     * @param json json数据
     */
    private boolean loadWebSocketAcceptMessage(JSONObject json) {
        try {
            // The account check runs only until the flag is set. An exception here is logged and
            // processing goes on to the result check.
            if (!accountStatusException && json.has("resultcode")) {
                int resultcode = json.getInt("resultcode");
                if (resultcode == 600 || resultcode == 601 || resultcode == 602) {
                    accountStatusException = true;
                    // Codes 600, 601 and 602 end the socket session and stop all further handling
                    // of this message.
                    webSocketApi.finishSession();
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
        try {
            // 校正失败
            if (!correctDataHandle.checkCorrectionSuccessd(json)) {
                // 设置接收标识
                isReceiveMsg = true;
                // 关闭错误提示框
                if (handler != null) {
                    // Failure path: marking the message as received keeps the 120-second timeout
                    // from firing, and code 15 closes any error dialog still open before the
                    // failure is handled.
                    handler.sendEmptyMessage(15);
                }
                correctDataHandle.manageCorrectFailed(json);
                return false;
            } else {
                // 校正成功
                int errorCode = correctDataHandle.manageCorrectSucceed(json);
                // 判断资源可用
                if (errorCode == 100206) {
                    // 设置接收标识
                    isReceiveMsg = true;
                    // 绘制
                    contentShowFragment.applyShowTypeData(json);
                    // 关闭错误提示框
                    if (handler != null) {
                        handler.sendEmptyMessage(15);
                    }
                }
                // Only code 100206 marks the message received and draws it. Any other success code
                // still returns true but leaves isReceiveMsg unchanged, so the timeout can still
                // fire.
                return true;
            }
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
        return false;
    }

    /**
     * 请求展示类型数据
     *
     * @param typeData   请求数据
     * @param isMoreData 判断是否加载更多数据
     */
    public boolean loadSocketMessage(String typeData, boolean isMoreData) {
        // Builds a display request and hands it to ReviewFragment.requestShow; nothing is sent
        // from here directly. Example: page 1, section 0, showTypeStemList with getExtraScore(1)
        // of 3 gives userid, sessionid, pageindex 1, sectionindex 0, sectionnum 3 and showtype.
        // loadnewdata is present only when true. It always returns true; an exception is only
        // logged.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", AppInfo.getUserId(mContext));
            if (sessionid == null) {
                //如果为空，获取会话id
                sessionid = MessageSender.currentSocket.getSessionId();
            }
            json.put("sessionid", sessionid);
            json.put("pageindex", correctContext.getScore());
            json.put("sectionindex", correctContext.getTotal());
            // 如果是为题列表展示,加入题数
            if ("showTypeStemList".equals(typeData)) {
                int extraScore = correctContext.getExtraScore(correctContext.getScore());
                json.put("sectionnum", extraScore);
            }
            json.put("showtype", typeData);
            // 判断是否加载更多数据
            if (isMoreData) {
                json.put("loadnewdata", isMoreData);
            }
            contentShowFragment.requestShow(json);
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
        return true;
    }

    /**
     * 请求展示类型数据，并附带批改是否完成
     *
     * @param typeData   请求数据
     * @param isMoreData 判断是否加载更多数据
     * @param isFinish   批改是否完成
     */
    public boolean loadSocketMessage(String typeData, boolean isMoreData, boolean isFinish) {
        // Same request as the two-argument form plus an isfinish field, which this overload always
        // includes.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", AppInfo.getUserId(mContext));
            if (sessionid == null) {
                sessionid = MessageSender.currentSocket.getSessionId();
            }
            json.put("sessionid", sessionid);
            json.put("pageindex", correctContext.getScore());
            json.put("isfinish", isFinish);
            json.put("sectionindex", correctContext.getTotal());
            if ("showTypeStemList".equals(typeData)) {
                int extraScore = correctContext.getExtraScore(correctContext.getScore());
                json.put("sectionnum", extraScore);
            }
            json.put("showtype", typeData);
            if (isMoreData) {
                json.put("loadnewdata", isMoreData);
            }
            contentShowFragment.requestShow(json);
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
        return true;
    }

    /**
     * 请求全文和图谱数据
     */
    public boolean loadWholePageMessage() {
        // Needs the page image list; with none it returns false and nothing is drawn. The current
        // page's image, taken by index and so required to be within the list, is passed through
        // buildFormulaText once per entry of that page's correction JSON, in the map's key order.
        // The result is drawn on the UI thread through code 6.
        if (sessionid == null) {
            sessionid = MessageSender.currentSocket.getSessionId();
        }
        List<String> images = correctContext.getHistory();
        int currentPage = correctContext.getScore();
        if (images == null || images.size() == 0) {
            return false;
        }
        // 拿数据
        String imgUrl = images.get(currentPage);
        Map<Integer, JSONObject> data = correctContext.getCorrectJsonRow(currentPage);
        //如果数据不为空,拼接字符串
        if (data != null && data.size() > 0) {
            for (Integer pi : data.keySet()) {
                JSONObject pageJson = data.get(pi);
                imgUrl = wholePageFragment.buildFormulaText(imgUrl, pageJson);
            }
        }
        // 绘制全文
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(6, imgUrl));
        }
        return true;
    }

    /**
     * 启动线程执行进度条
     */
    public void startProgressBar() {
        // Progress ticks start after 30 ms and then come every 100 ms, each adding 3 and posting
        // the count as code 13. The count reaches 99 after 33 ticks, about 3.3 s, and stays there;
        // this timer never posts the 100 that closes the dialog.
        if (timer != null) {
            timer.cancel();
        }
        // A fresh Timer and dialog are made on every call, and count restarts from 0, after any
        // previous timer has been cancelled.
        timer = new Timer();
        count = 0;
        progressDialog = new UploadProgressDialog(this);
        progressDialog.show();
        progressDialog.setProgress(1);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                count = count + 3;
                if (count >= 99) {
                    count = 99;
                }
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(13, count));
                }
            }
        }, 30, 100);
        // 执行异常显示
        abnormalClose();
    }

    /**
     * 校正请求执行异常
     */
    private void abnormalClose() {
        // A separate one-shot Timer that is not stored, so finishProgressBar and onDestroy do not
        // cancel it. After 8000 ms it shows the uploading hint on the dialog, on the UI thread, if
        // handler is still set.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.showUploadingHint();
                        }
                    });
                }
            }
        }, 8000);
    }

    /**
     * 更新进度条
     */
    private void invalidateProgressBar(int state) {
        // 更新进度
        if (progressDialog.getProgress() < 100) {
            // Progress is applied only while the dialog is below 100; a state of 100 or more then
            // closes the dialog after 200 ms.
            progressDialog.setProgress(state);
        }
        // 进度满后延时关闭
        if (state >= 100) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishProgressBar();
                }
            }, 200);
        }
    }

    /**
     * 终止进度展示
     */
    public void finishProgressBar() {
        // 关闭计时器
        if (timer != null) {
            // Requires startProgressBar to have created the dialog. When the dialog is not
            // showing, only the timer is cancelled.
            timer.cancel();
        }
        // 如果不是展示状态,不执行任何操作
        if (!progressDialog.isShowing()) return;
        // 在ui线程上关闭
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissal is posted with runOnUiThread, so this method can be called from a
                // non-UI thread. The timer is cancelled before the showing check.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 超时未收到批改结果时提示
     */
    public void startTimer() {
        // One-shot check after 120000 ms, two minutes. If no result has arrived by then, code 14
        // is posted, with LinkIsNormal saying whether the socket is still connected. A second call
        // does not cancel the earlier check.
        isReceiveMsg = false;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null && !isReceiveMsg) {
                    Message message = handler.obtainMessage(14);
                    Bundle bundle = new Bundle();
                    if (webSocketApi.isConnected()) {
                        bundle.putBoolean("LinkIsNormal", true);
                    } else {
                        bundle.putBoolean("LinkIsNormal", false);
                    }
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }, 120000);
    }

    /**
     * Fragment回调：历史记录或错题本准备完成后加载数据
     *
     * @param key 回调标识
     */
    @Override
    public void sendValue(FragmentManager fragmentManager, String key) {
        // History and wrong-book loading starts here once the ReviewFragment reports "OK"; other
        // keys, or live mode, do nothing.
        if ("OK".equals(key)) {
            if ("history".equals(fromSource) || "errorbook".equals(fromSource)) {
                //加载历史数据
                loadHistoryData();
            }
        }
    }

    /**
     * 多页切换更多标签
     */
    public boolean loadMoreCorrectPageView() {
        // The title shows the 1-based current page over the page count, so page index 1 of 3 gives
        // 2/3. History mode uses historyPageNumber, other modes the size of the session's history
        // list. It returns true even when an exception is logged.
        try {
            // 更多批改切换
            morePageTitleTextView.setVisibility(View.VISIBLE);
            if ("history".equals(fromSource)) {
                morePageTitleTextView.setText("多页切换：" + (correctContext.getScore() + 1) + "/" + historyPageNumber);
            } else {
                morePageTitleTextView.setText("多页切换：" + (correctContext.getScore() + 1) + "/" + correctContext.getHistory().size());
            }

            morePageTitleLayout.setOnClickListener((view) -> {
                loadMoreCorrectPageDialog();
            });
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
        return true;
    }

    /**
     * 多页校正选择弹窗列表
     *
     * @return 布尔值
     */
    private boolean loadMoreCorrectPageDialog() {
        // A new adapter over the session's history list is built each time the dialog opens, in a
        // two-column grid with the current page selected.
        more_correct_page_dialog.setVisibility(View.VISIBLE);
        // 多页切换
        moreCorrectPageViewAdapter = new PhotoAdapter(mContext, correctContext.getHistory());
        GridLayoutManager gridLayoutManager1 = new GridLayoutManager(mContext, 2);
        more_correct_page_recyclerview.setLayoutManager(gridLayoutManager1);
        moreCorrectPageViewAdapter.setSelectedIndex(correctContext.getScore());
        more_correct_page_recyclerview.setAdapter(moreCorrectPageViewAdapter);
        moreCorrectPageViewAdapter.setItemClickListener(new PhotoAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 判断是否点击同一页图片
                if (correctContext.getScore() != position) {
                    // Switching pages resets the section to 0. In history mode that section's data
                    // is fetched unless it is already cached. Then the four display types are
                    // requested again with loadnewdata, and code 4 refreshes the wrong-book label
                    // for the new page and section.
                    correctContext.setScore(position);
                    correctContext.setTotal(0);
                    // 判断是否为历史记录
                    if ("history".equals(fromSource)) {
                        getHistoryData(correctContext.getTotal(), false);
                    }
                    // 多页切换
                    if ("history".equals(fromSource)) {
                        morePageTitleTextView.setText("多页切换：" + (correctContext.getScore() + 1) + "/" + historyPageNumber);
                        // History pages are drawn directly with the answer marks; live pages go
                        // through loadWholePageMessage.
                        wholePageFragment.showImage(wholePageFragment.buildResultText(correctContext.getAnswerArray(), correctContext.getHistory().get(position)));
                    } else {
                        morePageTitleTextView.setText("多页切换：" + (correctContext.getScore() + 1) + "/" + correctContext.getHistory().size());
                        loadWholePageMessage();
                    }
                    loadSocketMessage("showTypeStemList", true);
                    loadSocketMessage("showTypeVision", true);
                    loadSocketMessage("showTypeProcedure", true);
                    loadSocketMessage("showTypeCorretResult", true);

                    if (handler != null) {
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    // Picking the page already shown only shows a toast; the dialog closes in both
                    // cases.
                    CommonUtils.showToast(FastCorrectActivity.this, "已展示的就是当前选中图片");
                }
                more_correct_page_dialog.setVisibility(View.GONE);
            }
        });
        return true;
    }

    /**
     * 显示json全文
     *
     * @param data json数据
     */
    public String makeAllAppJson(JSONObject data) {
        // Orders the section parts by numeric key. Keys are counted first, then "0" up to count
        // minus 1 are looked up: with keys "0", "1" and "meta", i runs 0 to 2, "0" and "1" are
        // taken, "2" is absent and "meta" is never read. A part with sectionjson is cut down to
        // sessionid, sectionindex and matchresult; other parts are copied whole.
        try {
            JSONArray jsonArray = new JSONArray();
            List<String> keyList = new ArrayList<>();
            Iterator<String> iterable = data.keys();
            while (iterable.hasNext()) {
                String key = iterable.next();
                keyList.add(key);
            }
            int listSize = keyList.size();
            JSONObject finalSheet;
            for (int i = 0; i < listSize; i++) {
                if (keyList.contains("" + i)) {
                    JSONObject partJson = data.getJSONObject("" + i);
                    if (partJson.has("sectionjson")) {
                        JSONObject json = partJson.getJSONObject("sectionjson");
                        finalSheet = new JSONObject();
                        finalSheet.put("sessionid", json.getString("sessionid"));
                        finalSheet.put("sectionindex", json.getInt("sectionindex"));
                        finalSheet.put("matchresult", json.getString("matchresult"));
                        jsonArray.put(finalSheet);
                    } else {
                        jsonArray.put(partJson);
                    }
                }
            }
            return jsonArray.toString();

        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
            // Any exception, such as a missing field inside sectionjson, yields an empty string.
            return "";
        }
    }

    /**
     * webscoket 返回
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onMessageEvent(SocketMessage message) {
        // ASYNC mode delivers on a background thread, so everything below reaches the views only
        // through the handler. It may deliver the next message on another thread at once (the
        // layout 100202 and the final 100206 come together): one message at a time, or both
        // apply the layout to the session's maps together and the marks are lost.
        String result = message.getMessage();
        Log.e("onMessageEvent: ", result);
        try {
            // When the checker rejects the raw text, nothing else is done with it.
            if (!ResultCodeChecker.checkResult(result, FastCorrectActivity.this, webSocketApi)) {
                return;
            }
            // 判断是否是本地错误json
            JSONObject json = new JSONObject(result);
            // Local error JSON carries LocalCode and message and goes to
            // CorrectDataHandle.errorMessage. It returns before sign_connection and mThread are
            // touched, so it does not count as a server reply.
            if (json.has("LocalCode")) {
                // 错误代码
                int local = json.getInt("LocalCode");
                // 错误原因
                String msg = json.getString("message");
                correctDataHandle.errorMessage(local, msg);
                return;
            }
            // 收到服务器消息
            sign_connection = 0;
            // 中断时检测规定时间是是否有收到数据
            if (null != mThread) {
                // The first real server message interrupts the waiting thread and clears the
                // reference.
                try {
                    mThread.interrupt();
                    mThread = null;
                } catch (Exception e) {
                    Log.e("MathTutor", "exception", e);
                }
            }
            loadWebSocketAcceptMessage(json);
        } catch (Exception e) {
            Log.e("MathTutor", "exception", e);
        }
    }

    /**
     * 点击返回
     */
    public void goBackClickedMethod(View view) {
        // History and wrong-book screens just close; live mode goes back to the camera and passes
        // primaryBundle along when it is non-empty.
        if ("history".equals(fromSource) || "errorbook".equals(fromSource)) {
            finish();
        } else {
            Intent intent = new Intent(mContext, CameraActivity.class);
            if (!TextUtils.isEmpty(primaryBundle)) {
                intent.putExtra("primaryBundle", primaryBundle);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * 重新拍照按钮点击事件
     */
    public void again2PhotoClickedMethod(View view) {
        // Unlike goBackClickedMethod, this does not pass primaryBundle and sets the normal-photo
        // flag.
        Intent intent = new Intent(mContext, CameraActivity.class);
        intent.putExtra("flag", CameraActivity.TYPE_NORMAL_PHOTO);
        startActivity(intent);
        finish();
    }

    /**
     * 再次批改
     */
    public void again2CorrectClickedMethod(View view) {
        sign_connection = 0;

        // 标记才能重置二选状态为false
        // 点击再次校正时全局置为未批改
        Collection<Fragment> currentFragment = fragmentManager.getFragments();
        // Walks the ReviewFragment instances among the platform fragments and asks
        // contentShowFragment to request again the display type for each child:
        // ExerciseEditFragment gives showTypeVision, SolutionFragment gives showTypeProcedure and
        // CorrectionFragment gives showTypeCorretResult.
        for (Fragment fragment : currentFragment) {
            if (fragment instanceof ReviewFragment) {
                FragmentManager recurFragmentManager = fragment.getChildFragmentManager();
                Collection<Fragment> innerFragments = recurFragmentManager.getFragments();
                for (Fragment innerFragment : innerFragments) {
                    String tag = "";
                    if (innerFragment instanceof ExerciseEditFragment) {
                        tag = "showTypeVision";
                        contentShowFragment.requestShowType(tag);
                        continue;
                    }
                    if (innerFragment instanceof SolutionFragment) {
                        tag = "showTypeProcedure";
                        contentShowFragment.requestShowType(tag);

                        continue;
                    }
                    if (innerFragment instanceof CorrectionFragment) {
                        tag = "showTypeCorretResult";
                        contentShowFragment.requestShowType(tag);
                    }
                }
            }
        }

        // Reset before the new request, so the focus-change keyboard check stops until the next
        // correction finishes.
        isfinish = false;

        // 恢复布局
        againPhoto.setVisibility(View.INVISIBLE);
        againCorrect.setVisibility(View.GONE);
        addErrorButton.setVisibility(View.GONE);
        contentShowFragment.showDefaultResult();

        // 未处于再次批改状态时切换批改类型
        if (!"再次批改".equals(correct_type_text.getText())) {
            // 交换
            switch (correctType) {
                // correctType flips only while the bottom label is not the re-correct text: from
                // "correctAnswer" with the starting label it becomes "correctImportantStep" before
                // correctSendReq sends the request.
                case "correctImportantStep":
                    correctType = "correctAnswer";
                    break;
                case "correctAnswer":
                    correctType = "correctImportantStep";
                    break;
                default:
                    break;
            }
        }

        correctDataHandle.correctSendReq();
    }

    /**
     * 本地调试返回json全文
     */
    public void showJsonResultClickedMethod(View view) {
        // The open button stays disabled while the panel is shown and is enabled again by the
        // close button, so only one panel is open at a time.
        findViewById(R.id.show_json_result).setEnabled(false);
        jsonResultDialog.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.json_result_text);
        textView.setText(warningText);
        View buttonClose = findViewById(R.id.json_result_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.show_json_result).setEnabled(true);
                jsonResultDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 历史记录相关
     */
    private void initData() {
        // fromSource is set only here; until this runs it is null, which loadContenInfo and
        // goBackClickedMethod read as live mode.
        fromSource = getIntent().getStringExtra("mark");
        if ("history".equals(fromSource)) {

            // History mode: reuses or creates the cached session for the stored session id, then
            // adds the page fragment and the review fragment. Data loading starts later, from
            // sendValue.
            sessionid = getIntent().getStringExtra("suitesessionid");
            //如果为空，创建
            if (correctContext == null) {
                correctContext = QuizSessionCache.create(AppInfo.getUserId(mContext), sessionid);
            }
            // 绘制原图
            loadWholePageFragment(fragmentManager);
            // 获取批改相关文字
            loadContenInfo(null);
        } else if ("errorbook".equals(fromSource)) {

            // Wrong-book mode also keeps the entry id for deletion and starts with the label in
            // the added state.
            sessionid = getIntent().getStringExtra("suitesessionid");
            // 存起来，以便更新
            deleteId = getIntent().getStringExtra("id");
            //如果为空，创建
            if (correctContext == null) {
                correctContext = QuizSessionCache.create(AppInfo.getUserId(mContext), sessionid);
            }
            error_record_text.setText("已加入错题本");
            error_record_text.setTextColor(mContext.getColor(R.color.error_book_added));
            // 绘制原图
            loadWholePageFragment(fragmentManager);
            // 获取批改相关文字
            loadContenInfo(null);
            againPhoto.setVisibility(View.INVISIBLE);
        } else {
            // Any other mark value runs a live correction like onCreate does, but without the
            // example branch.
            webSocketApi = new MessageSender(mContext.getApplicationContext());
            // 订阅
            EventBus.getDefault().register(this);
            sessionid = String.valueOf(SocketManager.generateSessionId());
            loadContenInfo(null);
            //发送请求
            correctDataHandle.sendCorrectMessage();
            // 绘制原图
            loadWholePageFragment(fragmentManager);
        }

    }

    /**
     * 历史记录
     */
    private boolean loadHistoryData() {
        int sectionIndex = -1;
        if ("errorbook".equals(fromSource)) {
            // Wrong-book entries carry their section index as a string extra and are always
            // refreshed; history loads section -1 and goes through the cache. Example: "2" leads
            // to getHistoryData(2, true).
            sectionIndex = Integer.parseInt(getIntent().getStringExtra("sectionindex"));
        }
        int index = sectionIndex;
        // Runs on the shared executor, not on the UI thread.
        ExecutorHolder.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (index == -1) {
                    getHistoryData(index, false);
                } else {
                    getHistoryData(index, true);
                }
            }
        });
        return true;
    }

    /**
     * 获取历史数据
     */
    private void getHistoryData(int index, boolean refresh) {
        // A page and section already present in getCompleted end the call here unless refresh is
        // set.
        int currentPage = correctContext.getScore();
        //非强制刷新，数据缓存中存在，直接返回
        if (!refresh && correctContext.getCompleted().containsKey(currentPage) && correctContext.getCompleted().get(currentPage).containsKey(index)) {
            return;
        }

        final boolean isErrorBook = "errorbook".equals(fromSource);

        // Wrong-book entries are fetched by id; history is fetched by session id and section
        // index, for example sectionindex=-1 on the first load.
        String url = isErrorBook
                ? "/uni/v3/edu/wrong-books/" + getIntent().getStringExtra("id")
                : "/uni/v3/edu/study-history/" + sessionid + "?sectionindex=" + index;

        ApiClient.get(mContext, url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                if (handler != null) {
                    String errorText = isErrorBook ? "获取错题数据失败" : "获取历史记录数据失败";
                    handler.sendMessage(handler.obtainMessage(3, errorText));
                }
            }

            @Override
            public void onSuccess(Object response) {
                if (!(response instanceof JSONObject)) return;

                JSONObject result = (JSONObject) response;

                // A body with cause or msg shows the error through code 3, and the body is still
                // passed on to initHistoryData.
                if (result.has("cause") || result.has("msg")) {
                    if (handler != null) {
                        String errorText = isErrorBook ? "获取错题数据失败" : "获取历史记录数据失败";
                        handler.sendMessage(handler.obtainMessage(3, errorText));
                    }
                }

                initHistoryData(result, index);
            }
        });

    }

    /**
     * 请求新json数据
     */
    private void initHistoryData(JSONObject jsonObject, int sectionIndex) {

        try {
            if (jsonObject.has("layoutjson")) {
                // The layout is applied with -1 as the index. The stem list is requested only when
                // the current page has more than one section; vision is always requested.
                SolutionRestorer.applyLayout(correctContext, jsonObject, -1);
                // 处理题目列表部分数据
                if (correctContext.getExtraScore(correctContext.getScore()) > 1) {
                    loadSocketMessage("showTypeStemList", false);
                }
                // 关注点部分
                loadSocketMessage("showTypeVision", false);
            }

            // 图片和图谱部分
            FutureTask fetchTask = new FutureTask(() -> {
                // Images download on the executor while the section JSON is parsed here. A
                // wrong-book entry with an imagePath extra loads just that one image.
                if ("errorbook".equals(fromSource) && getIntent().hasExtra("imagePath")) {
                    loadImg(jsonObject, getIntent().getStringExtra("imagePath"));
                } else {
                    loadImg(jsonObject);
                }
                return true;
            });
            ExecutorHolder.getExecutor().submit(fetchTask);

            JSONObject sectionjson = jsonObject.getJSONObject("sectionjson");
            // 错题数据采用另一种方式
            if ("errorbook".equals(fromSource)) {
                // Wrong-book data is a single section, stored as page 0, section 0.
                correctContext.setScore(0);
                correctContext.setTotal(0);
                // 展示的是解题步骤
                if (!correctContext.isPassed()) {
                    if (sectionjson.has("solveprocedure")) {
                        JSONObject solveprocedure = sectionjson.getJSONObject("solveprocedure");
                        // The stored procedure is cached as completed for page 0, section 0 and
                        // then shown.
                        correctContext.addCompleted(0, 0, solveprocedure);
                        loadSocketMessage("showTypeProcedure",false);
                    } else {
                        if (sectionjson.has("similaryprocedures")) {
                            JSONArray jsonArray = sectionjson.getJSONArray("similaryprocedures");
                            JSONArray pro = new JSONArray();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject simpro = jsonArray.getJSONObject(i);
                                if (simpro.has("procedures")) {
                                    JSONArray procedures = simpro.getJSONArray("procedures");
                                    for (int j = 0; j < procedures.length(); j++) {
                                        pro.put(procedures.getJSONObject(j));
                                    }
                                }
                            }

                        }
                    }
                    // If the correction JSON cannot be stored, the method returns before waiting
                    // for the images, so code 0 is not sent.
                    if (!correctContext.addCorrectJson(0, 0, jsonObject.getJSONObject("sectionjson"))) {
                        return;
                    }
                    System.err.println("渲染答案suite");
                    warningText = makeAllAppJson(sectionjson);
                } else {
                    // 错误结果渲染
                    if (!contentShowFragment.isCorrectLoaded()) {
                        // A passed question requests the result view only if it is not loaded yet,
                        // and skips the image wait and code 0.
                        loadSocketMessage("showTypeCorretResult", false);
                    }
                    return;
                }
            } else {
                // 展示的是错误结果
                if (correctContext.isPassed()) {
                    // 错误结果渲染
                    if (!contentShowFragment.isCorrectLoaded()) {
                        loadSocketMessage("showTypeCorretResult", false);
                    }
                    return;
                } else {
                    // The procedure is drawn when applyProcedure accepts it; step correction must
                    // succeed, or nothing further is drawn.
                    if (SolutionRestorer.applyProcedure(correctContext, sectionjson, -1)) {
                        loadSocketMessage("showTypeProcedure", false);
                    }
                    if (!SolutionRestorer.applyStepCorrect(correctContext, sectionjson, -1)) {
                        return;
                    }
                    System.err.println("渲染答案suite");
                    warningText = makeAllAppJson(sectionjson);

                }
            }
            try {
                // 等待图片加载任务完成
                fetchTask.get();
            } catch (Exception e) {
                Log.e("MathTutor", "exception", e);
            }
            if (handler != null) {
                // fetchTask.get() above blocks until loadImg has filled the history images, so
                // code 0 finds them when it draws page 0.
                handler.sendEmptyMessage(0);
            }
            loadSocketMessage("showTypeCorretResult", false);
        } catch (JSONException e) {
            Log.e("MathTutor", "exception", e);
        }

    }

    /**
     * 绘制原图
     */
    private boolean loadWholePageFragment(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Created once per activity. Its arguments capture sessionid at that moment, so the id
        // must be set before the first call; later calls reuse the same fragment.
        if (null == wholePageFragment) {
            wholePageFragment = new QuestionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("userid", AppInfo.getUserId(mContext));
            bundle.putString("sessionid", sessionid);
            wholePageFragment.setArguments(bundle);
            transaction.add(R.id.original_img_show_layout, wholePageFragment);
            transaction.commitNow();
        } else {
            transaction.show(wholePageFragment);
        }
        return true;
    }

    /**
     * 请求原图
     *
     * @param jsonObject 历史数据
     */
    private void loadImg(JSONObject jsonObject) {
        try {

            // Runs inside fetchTask, off the UI thread, because each http path is downloaded with
            // a blocking load. Each page's bitmap is stored as Base64 at its index; a path that is
            // not http posts an error for that page but keeps its label. Example: two http paths
            // give historyPageNumber 2 and history entries 0 and 1.
            if (jsonObject.has("originalimgpaths")) {
                JSONArray originalimgpaths = jsonObject.getJSONArray("originalimgpaths");
                List<String> imgLabels = new ArrayList<>();
                // 记录页数
                historyPageNumber = originalimgpaths.length();
                // 将历史图片转换并缓存
                for (int i = 0; i < historyPageNumber; i++) {
                    String imgUrl = originalimgpaths.getString(i);
                    imgLabels.add(imgUrl);
                    String result = null;
                    if (imgUrl.startsWith("http")) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = ImageLoader.load(imgUrl);
                        } catch (Exception e) {
                            Log.e("MathTutor", "exception", e);
                        }
                        try {
                            result = ImageCodec.bitmapToBase64(bitmap);
                            correctContext.putHistory(result, i);
                        } catch (Exception e) {
                            Log.e("MathTutor", "exception", e);
                        }
                    } else {
                        // 给用户错误提示
                        String errorMsg;
                        if ("errorbook".equals(fromSource)) {
                            errorMsg = "获取错题数据失败";
                        } else {
                            errorMsg = "获取历史记录数据失败";
                        }
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(3, errorMsg));
                        }
                    }

                }
                // 当前批次页数全部确认
                correctContext.setLabels(imgLabels);
                // 解析并填充到上下文里
                SolutionRestorer.loadSuites(correctContext);
            }
            // drawOKERROR becomes the answer array that buildResultText uses when drawing pages.
            if (jsonObject.has("drawOKERROR")) {
                // 获取批改总分和结构
                correctContext.setAnswerArray(jsonObject.getJSONArray("drawOKERROR"));
            }
        } catch (JSONException e) {
            Log.e("MathTutor", "exception", e);
        }

    }

    /**
     * 历史记录清单
     *
     * @param jsonObject 历史数据
     * @param imgUrl     图片地址
     */
    private void loadImg(JSONObject jsonObject, String imgUrl) {
        // Single-image form used for wrong-book entries. The one image goes to index 0, and
        // historyPageNumber is not set here, so it stays 0 and code 0 shows no page switcher.
        // Unlike the other overload, setLabels and loadSuites run even without originalimgpaths.
        try {
            List<String> imgLabels = new ArrayList<>();
            imgLabels.add(imgUrl);
            String result = null;
            if (imgUrl.startsWith("http")) {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageLoader.load(imgUrl);
                } catch (Exception e) {
                    Log.e("MathTutor", "exception", e);
                }
                try {
                    result = ImageCodec.bitmapToBase64(bitmap);
                    correctContext.putHistory(result, 0);
                } catch (Exception e) {
                    Log.e("MathTutor", "exception", e);
                }
            } else {
                // 给用户错误提示
                String errorMsg;
                if ("errorbook".equals(fromSource)) {
                    errorMsg = "获取错题数据失败";
                } else {
                    errorMsg = "获取历史记录数据失败";
                }

                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(3, errorMsg));
                }
            }
            // 当前批次页数全部确认
            correctContext.setLabels(imgLabels);
            // 解析并填充到上下文里
            SolutionRestorer.loadSuites(correctContext);
            if (jsonObject.has("drawOKERROR")) {
                // 获取批改总分和结构
                correctContext.setAnswerArray(jsonObject.getJSONArray("drawOKERROR"));
            }
        } catch (JSONException e) {
            Log.e("MathTutor", "exception", e);
        }

    }

    /**
     * 监控当前网络
     */
    private void monitoringNetwork() {
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Pings the configured host on the executor and posts code 9 after 30 ms; the null
                // check on handler ends the loop after onDestroy.
                serverStatus = PingTester.pingHost(ServerConfig.host);
                if (null != handler) {
                    handler.sendEmptyMessageDelayed(9, 30);
                }
            }
        });
    }

    /**
     * 加入错题本
     */
    @Override
    public void onErrorBookSaved() {
        if (null != handler) {
            // Code 8 closes the labelling dialog and marks the question as added.
            handler.sendEmptyMessage(8);
        }
    }

    /**
     * 加入错题本失败
     */
    @Override
    public void onErrorBookAddFailed() {

    }

    /**
     * 网络断开
     */
    @Override
    public void onErrorBookNetworkError() {
        if (null != handler) {
            // Code 7 shows the connection tip.
            handler.sendEmptyMessage(7);
        }
    }

    /**
     * 错题本页面返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any OK result with correctDelete clears the draft for
        // the current page and section and resets the label.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("correctDelete")) {
                correctContext.clearDraft(correctContext.getScore(), correctContext.getTotal());
                error_record_text.setText("加入错题本");
                error_record_text.setTextColor(mContext.getColor(R.color.error_book_normal));
            }
        }
    }

    public ActivityResultLauncher<Intent> intentActivityResultLauncher;

    /**
     * 注册学生选择结果回调
     */
    private void registerForActivityResult() {
        // The no-argument method wraps the AndroidX registerForActivityResult. The launcher field
        // is public, so code outside this method can launch it and the result is handled here.
        intentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent intent = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK && intent != null) {
                            NoteBean classInfo = (NoteBean) intent.getSerializableExtra("classInfo");
                            ContentBean userInfo = (ContentBean) intent.getSerializableExtra("userInfo");
                            // The student name is stored globally, and other listeners learn of it
                            // through InfoUpdateEvent.
                            AppConfig.studentName = userInfo.title;
                            EventBus.getDefault().post(new InfoUpdateEvent("studentName"));

                        }

                    }
                }
        );
    }

    private void showConfirmDialog() {
        // Non-cancelable confirm dialog with one listener for both buttons. Only OK deletes the
        // stored deleteId, clears it and resets the label, right after calling deleteWrongBook.
        AppDialog dialog = new AppDialog(this, R.style.DialogTheme);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_confirm);
        // 设置文字到 dialog
        ((TextView) dialog.findViewById(R.id.confirm_cancel_text)).setText("取消");
        ((TextView) dialog.findViewById(R.id.confirm_ok_text)).setText("确认删除");
        ((TextView) dialog.findViewById(R.id.confirm_message)).setText("确认删除吗？");

        View.OnClickListener l = v -> {
            if (v.getId() == R.id.confirm_ok) {
                dialogShow.deleteWrongBook(deleteId);
                deleteId = "";
                error_record_text.setText("加入错题本");
                error_record_text.setTextColor(mContext.getColor(R.color.error_book_normal));
            }
            dialog.dismiss();
        };

        dialog.findViewById(R.id.confirm_cancel).setOnClickListener(l);
        dialog.findViewById(R.id.confirm_ok).setOnClickListener(l);
        dialog.show();
    }

    /**
     * 连接断开 弹窗提示
     */
    private void showAlertDialog() {
        // Confirm sends the correction request again through CorrectDataHandle.sendCorrectMessage;
        // cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("上传失败,是否重新上传?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 进行提交请求
                correctDataHandle.sendCorrectMessage();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // 显示对话框
        builder.show();
    }

    /**
     * 接收Fragment发送的消息
     */
    @Override
    public void sendMessage(String tag, JSONObject contentJson) {

        // historySwitch fetches the chosen section when it differs from the current one, cache
        // first; kg starts the knowledge lookup; correctSwitch refreshes the wrong-book label
        // through code 4.
        switch (tag) {
            case "historySwitch":
                try {
                    int index = contentJson.getInt("history");
                    if (index != correctContext.getTotal()) {
                        getHistoryData(index, false);
                    }
                } catch (JSONException e) {
                    Log.e("MathTutor", "exception", e);
                }
                break;
            case "kg":
                try {
                    String uri = contentJson.getString("uri");
                    loadMapByKguri(uri);
                } catch (JSONException e) {
                    Log.e("MathTutor", "exception", e);
                }
                break;
            case "correctSwitch":
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 获取知识点标签
     */
    public void loadMapByKguri(String kguri) {
        try {


            // The request body carries the knowledge uri and the configured press name.
            JSONObject bodyPost = new JSONObject();
            bodyPost.put("superioruri", kguri);
            bodyPost.put("pressname", AppConfig.getPressName(mContext));

            ApiClient.post(mContext, "/uni/v3/edu/kg/personal-kno-order", bodyPost, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    // A failure with code -1 only refreshes the wrong-book label through code 4;
                    // other failures are logged.
                    if (code == -1) {
                        if (handler != null) {
                            handler.sendEmptyMessage(4);
                        }
                    } else {
                        Log.e(Constants.TAG, "网络出现异常!");
                    }
                }

                @Override
                public void onSuccess(Object response) {
                    if (!(response instanceof JSONObject)) return;

                    JSONObject innerJson = (JSONObject) response;

                    // message or msg in the body means no linked knowledge point. A non-empty body
                    // is passed as kgcontent to the activity named in the string, and an empty
                    // object shows the lookup-failure toast.
                    if (innerJson.has("message")) {
                        CommonUtils.showToast(FastCorrectActivity.this, "当前暂无关联知识点");
                    } else if (innerJson.has("msg")) {
                        CommonUtils.showToast(FastCorrectActivity.this, "当前暂无关联知识点");
                    } else if (innerJson.length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("kgcontent", innerJson.toString());
                        ActivityLauncher.start(FastCorrectActivity.this,
                                "edu.zenveza.knowledgegraph.NewKGActivity",
                                bundle);
                    } else {
                        CommonUtils.showToast(FastCorrectActivity.this, "根据该知识点获取图谱位置失败!");
                    }
                }
            });

        } catch (JSONException e) {
            Log.e("MathTutor", "exception", e);
        }
    }

    /**
     * Shows a server error with the text humanised first. While another error dialog is showing
     * the new one is dropped, so the first error stays on screen until it is dismissed.
     */
    private void errorDialogShow(String errorMsg, boolean quit) {
        String message = humanizeServerMsg(errorMsg);
        // 如果dialog已经展示了,不继续往下执行
        if (errordialog != null && errordialog.isShowing()) {
            return;
        }
        // 展示dialog
        errordialog = new AppDialog(this, R.style.DialogTheme);
        errordialog.setContentView(R.layout.dialog_error_tip);
        errordialog.setCancelable(false);
        // 设置提示文字
        errordialog.findViewById(R.id.tip_message).setVisibility(View.VISIBLE);
        ((TextView)errordialog.findViewById(R.id.tip_message)).setText(message);
        ((ImageView)errordialog.findViewById(R.id.tip_icon)).setImageResource(R.drawable.ic_error_tip);
        View.OnClickListener clickListener = (v) -> {
            errorDialogShowWithAction(quit,message,v);
        };
        errordialog.findViewById(R.id.tip_retake).setOnClickListener(clickListener);
        errordialog.findViewById(R.id.tip_confirm).setOnClickListener(clickListener);
        // 显示
        errordialog.show();

    }

    /**
     * Retake always goes back to the camera. Confirm does the same when quit is true; otherwise
     * the dialog closes and the humanised text is shown in the review fragment.
     */
    private void errorDialogShowWithAction(boolean quit, String errorMsg, View v) {
        if (v.getId() == R.id.tip_retake) {
            errordialog.dismiss();
            Intent intent = new Intent(mContext, CameraActivity.class);
            intent.putExtra("flag", CameraActivity.TYPE_NORMAL_PHOTO);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.tip_confirm) {
            // 退出当前批改界面
            if (quit) {
                errordialog.dismiss();
                Intent intent = new Intent(mContext, CameraActivity.class);
                intent.putExtra("flag", CameraActivity.TYPE_NORMAL_PHOTO);
                startActivity(intent);
                finish();
            } else {
                errordialog.dismiss();
                contentShowFragment.showMessage(errorMsg);
            }
        }
    }

    /**
     * The text is shown as given, without humanizeServerMsg, and either button closes the
     * activity.
     */
    private void errorDialogShow(String errorMsg) {
        // 如果dialog已经展示了,不继续往下执行
        if (errordialog != null && errordialog.isShowing()) {
            return;
        }
        errordialog = new AppDialog(mContext, R.style.DialogTheme);
        errordialog.setCancelable(false);
        errordialog.setContentView(R.layout.dialog_error_tip);
        // 设置文字
        errordialog.findViewById(R.id.tip_message).setVisibility(View.VISIBLE);
        ((TextView)errordialog.findViewById(R.id.tip_message)).setText(errorMsg);
        ((TextView)errordialog.findViewById(R.id.tip_confirm_text)).setText("确定");
        ((ImageView)errordialog.findViewById(R.id.tip_icon)).setImageResource(R.drawable.ic_error_tip);
        View.OnClickListener clickListener = (v) -> {
            finish();
        };
        errordialog.findViewById(R.id.tip_retake).setOnClickListener(clickListener);
        errordialog.findViewById(R.id.tip_confirm).setOnClickListener(clickListener);
        // 显示
        errordialog.show();
    }

    public void openWebSocket(JSONObject body, String type, QuizSession state) {
        // Sends the correction body over the socket with the current sessionid; webSocketApi
        // exists only after a live-mode start.
        webSocketApi.sendCorrection(body, sessionid, type, state);
    }

    /*
     * 将服务端消息转换为可展示的提示
     */
    private static String humanizeServerMsg(String raw) {
        // Null or blank text becomes the generic failure message. Otherwise the trimmed text is
        // kept only if it has at least one CJK character in U+4E00 to U+9FA5 and no X-AXS- header
        // trace; (?s) lets the match span line breaks. Example: "timeout" gives the generic
        // message, and a Chinese sentence with spaces around it gives the sentence without them.
        if (raw == null) return "批改失败，请稍后重试";
        String s = raw.trim();
        if (s.isEmpty()) return "批改失败，请稍后重试";

        // 包含协议头痕迹时视为不可读
        boolean hasHeaderTrace = s.contains("X-AXS-");

        // 必须包含至少一个中文
        boolean hasChinese = s.matches("(?s).*[\\u4e00-\\u9fa5].*");

        // 只有包含中文且无协议头痕迹时才允许直接展示；否则替换为通用话术
        if (!hasHeaderTrace && hasChinese) return s;

        Log.w("FastCorrect", "server msg is not human-readable, replaced: " + s);
        return "批改失败，请稍后重试";
    }

    /**
     * The dialog is built once and reused, and shown only when not already visible. Cancel goes to
     * the camera and confirm to textbook selection, and both close this screen.
     */
    private void hint() {
        if (showCancelDialog == null) {
            showCancelDialog = new TwoButtonDialog(this);
            showCancelDialog.setListener(new TwoButtonDialog.ButtonListener() {
                @Override
                public void cancelClick() {
                    // 去拍照
                    startActivity(new Intent(FastCorrectActivity.this, CameraActivity.class));
                    finish();
                }

                @Override
                public void sureClick() {
                    // 选择教材
                    startActivity(new Intent(FastCorrectActivity.this, SelectTeachingMaterialActivity.class));
                    finish();
                }

            });
        }
        if (!showCancelDialog.isShowing()) {
            showCancelDialog.show();
        }
    }

}
