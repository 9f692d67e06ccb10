/*
 * Hosts one practice fragment that runs in test mode or exercise mode, chosen from the starting
 * intent's businesstype extra, and switches the title image to match. onCreate finds the views,
 * then reads the intent and loads the fragment, then builds the exit dialog. The fragment's
 * getIsFinish result decides whether leaving needs confirmation. As a SolveHost, "kg" messages
 * post a knowledge point uri to the server and open NewKGActivity with the returned graph. The
 * video button passes the same knowledge point extras on to VideoActivity.
 */
package edu.zenveza.knowledgegraph;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.knowledgegraph.Fragment.PracticeFragment;

import lib.base.common.AppDialog;
import lib.base.common.util.CommonUtils;
import common.lib.ui.base.SolveHost;
import app.ui.TipDialog;
import app.image.BitmapCache;
import lib.base.net.http.ApiClient;

import lib.base.common.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OldStudyPracticeActivity extends AppCompatActivity implements SolveHost
{
    private FragmentManager fragmentManager;
    /**
     * Created lazily by go2ExercisesClickedMethod and reused after that, so its arguments are set
     * only once; it is null until initData runs.
     */
    private PracticeFragment exercisesFragment;

    private Context mContext;

    private ImageView practice_title;
    private ImageView goto_shipin;
    private AppDialog backDialog;        //退出dialog

    private String kgUri;  //知识点的uri
    private String kgName; //知识点名称

    public static int nowStatus = 1;

    /**
     * Compared with the businesstype extra: only 2 selects exercise mode, and any other value or a
     * missing extra selects test mode.
     */
    public static final int Test = 0;// 测试界面
    public static final int exercises = 2;// 练习界面

    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(R.layout.old_activity_study_practice);
        CommonUtils.initWindow(getWindow());
        mContext = OldStudyPracticeActivity.this;
        // initViews must run before initData, because initData loads the fragment, sets the title
        // image and may hide the video button, and all of these need the views found here.
        initViews();
        initData();
        // The exit dialog is built last; goBack shows it, so it must exist before any back press
        // reaches goBack.
        showBackDialog();
    }



    // 初始化UI控件
    private void initViews()
    {
        fragmentManager = getFragmentManager();

        practice_title = (ImageView) findViewById(R.id.practice_title);
        goto_shipin = (ImageView)findViewById(R.id.goto_shipin);

        // Forwards kguri, kgname and courseware straight from the original intent rather than from
        // the parsed fields, with an empty type.
        goto_shipin.setOnClickListener(v -> {
            //跳转到视频页面
            Intent intent = new Intent(OldStudyPracticeActivity.this, VideoActivity.class);
            intent.putExtra("kguri",getIntent().getStringExtra("kguri"));
            intent.putExtra("kgname",getIntent().getStringExtra("kgname"));
            intent.putExtra("courseware",getIntent().getStringExtra("courseware"));
            intent.putExtra("type", "");
            startActivity(intent);
        });
    }

    /**
     * 获取上层页面传递的数据参数
     */
    private void initData()
    {
        Intent intent = getIntent();
        kgUri = intent.getStringExtra("kguri");
        kgName = intent.getStringExtra("kgname");
        boolean type = false;
        if (getIntent().hasExtra("businesstype")){
            type =(getIntent().getIntExtra("businesstype", 0) == OldStudyPracticeActivity.exercises) ? true : false;
        }

        go2ExercisesClickedMethod(type);

        // Only the presence of this extra matters; its value is never read.
        if (getIntent().hasExtra("nullVideo")) {  //没有点播的，隐藏视频按钮
            goto_shipin.setVisibility(View.GONE);
        }
    }

    // 默认加载第一个
    private boolean loadFragment(FragmentManager fragmentManager, Fragment fragment, boolean isExist)
    {
        // Shows the fragment if it is already added, so the container never gets a second copy,
        // and otherwise adds it; commitNow applies the change before returning. Returns false and
        // does nothing only for a null fragment.
        boolean res;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (fragment != null)
        {
            if (isExist)
                transaction.show(fragment);
            else
                transaction.add(R.id.contentFragmentLayout, fragment);
            transaction.commitNow();

            res = true;
        }
        else
            res = false;

        return res;
    }

    // 返回按钮点击
    public void backClickedMethod(View view)
    {
        // Sends the on-screen back button through the same finished/unfinished check as the
        // hardware back key.
        goBack(exercisesFragment.getIsFinish());
    }

    /**
     * 根据练习or测试，跳转到相应界面
     */
    public void go2ExercisesClickedMethod(Boolean type)
    {
        boolean isExist = true; // 当前的fragment是否已经存在

        // 如果对象为空，代表没有启动这一个界面，第一次启动，所以就传递数据
        if (null == exercisesFragment)
        {
            isExist = false;
            exercisesFragment = new PracticeFragment();
            exercisesFragment.setFragmentManager(getSupportFragmentManager());       //给子页面传递
            // Arguments are set only at creation; later calls change the mode only through
            // changeType.
            Bundle bundle = new Bundle();                         //给练习页面传递参数，kguri、kgname和type（exercise、test）
            bundle.putString("kguri", kgUri);
            bundle.putString("kgname", kgName);
            if (type) {
                bundle.putString("practicetype", exercisesFragment.Study_Exercise);
            } else {
                bundle.putString("practicetype", exercisesFragment.Study_Test);
            }
            exercisesFragment.setArguments(bundle);
        }

        // changeType runs on every call, including the first, so the mode matches type even when
        // the fragment already exists. Example: type true selects Study_Exercise and the exercise
        // title image.
        if (type) {
            exercisesFragment.changeType(exercisesFragment.Study_Exercise);
            practice_title.setImageResource(R.drawable.img_exercise_title); //练习中
        } else {
            practice_title.setImageResource(R.drawable.img_test_title); //测试中
            exercisesFragment.changeType(exercisesFragment.Study_Test);
        }

        loadFragment(fragmentManager, exercisesFragment, isExist);
    }

    /**
     * 根据知识点uri获取知识图谱信息，并跳转到图谱页面
     * @param uri2 知识点uri
     */
    public void loadMapByKguri(String uri2)
    {
        try {
            // The request body carries the knowledge point uri under superioruri, together with
            // the configured press name.
            JSONObject JSONdataObj = new JSONObject();
            JSONdataObj.put("superioruri",uri2);
            JSONdataObj.put("pressname", AppConfig.getPressName(mContext));

            ApiClient.post(mContext, "/uni/v3/edu/kg/personal-kno-order", JSONdataObj, new ApiClient.ApiCallback(){
                @Override
                public void onSuccess(Object data) {
                    if(!(data instanceof JSONObject))
                        return;
                    JSONObject json_object = (JSONObject)data;
                    try {
                        // A message or msg key is treated as a server notice: it is shown as a
                        // toast and no graph page opens. Otherwise any non-empty object is passed
                        // whole, as a string, to NewKGActivity under kgcontent, and an empty
                        // object ends in the failure toast.
                        if (json_object.has("message")){
                            popupWindow(json_object.getString("message"));
                            return;
                        }
                        if (json_object.has("msg")){
                            popupWindow(json_object.getString("msg"));
                            return;
                        }

                        if (json_object.length() > 0) {
                            Intent intent = new Intent(OldStudyPracticeActivity.this, NewKGActivity.class);
                            intent.putExtra("kgcontent", json_object.toString());
                            startActivity(intent);
                            return;
                        }
                        popupWindow("根据该知识点获取图谱位置失败!");
                    }catch (JSONException JSE){
                        Log.e("KnowledgeGraph", "exception", JSE);
                    }
                }

                @Override
                public void onFailure(int code, String stateDescription) {
                    // Code -1 opens a TipDialog on the UI thread; any other code shows its
                    // description as a toast.
                    if (code == -1)
                        runOnUiThread(() -> new TipDialog(OldStudyPracticeActivity.this));
                    else
                        popupWindow(stateDescription);
                }
            });
        } catch(JSONException JSE){
            Log.w("KnowledgeGraph", "swallowed JSONException", JSE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // 判断当前的练习fragment是否存在，存在就按是否完成处理返回
            if (null != exercisesFragment)
                goBack(exercisesFragment.getIsFinish());
        }

        // Returns false for every key, including back, so the event is never reported as handled;
        // what the back key does comes from goBack.
        return false;
    }

    /**
     * 返回键处理
     */
    private void goBack(boolean isFinish)
    {
        // 如果没有完成
        if (!isFinish)
            backDialog.show();
        else
        {
            // Finished path: clears the fragment's answer state, recycles all cached bitmaps, and
            // reports RESULT_OK with isfinish true before finishing. An unfinished practice only
            // opens the confirm dialog.
            if(exercisesFragment!=null)
                exercisesFragment.practiceClearCorrect();
            BitmapCache.recycleAll();
            // 告知父activity，即是本界面已经结束
            Intent intent = new Intent();
            intent.putExtra("isfinish", isFinish);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    // 获得焦点时加载拍照图片
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Runs each time the window regains focus, so loadCameraImg can be called many times in
        // one session.
        if (hasFocus)
        {
            if (null != exercisesFragment)
                exercisesFragment.loadCameraImg();
        }
    }

    // 弹窗用户提示
    public void popupWindow(final String msg)
    {
        // Posts to the UI thread so it can be called safely from network callbacks.
        runOnUiThread(() -> Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * 知识图谱 点击练习题时的广播
     */
    @Override
    public void sendMessage(String from, JSONObject data)
    {
        switch (from)
        {
            // Only messages from "kg" are handled; any other sender is ignored.
            case "kg":
                try
                {
                    Log.d("KnowledgeGraph", "练习题的广播！！！！！！！！！！！！！！！");
                    // Data without a uri throws here; the error is logged and no request is made.
                    String uri2 = data.getString("uri");


                    loadMapByKguri(uri2);
                }catch (JSONException JSE){
                    Log.e("KnowledgeGraph", "exception", JSE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 初始化返回dialog
     */
    private void showBackDialog() {
        backDialog = new AppDialog(this, R.style.mydialog);
        backDialog.setCancelable(false);
        backDialog.setContentView(R.layout.dialog_hint);
        TextView dialogText = backDialog.findViewById(R.id.dialogText);
        // Labels are set on text_one and text_two, while clicks are bound below on btn_one and
        // btn_two.
        TextView cancle = backDialog.findViewById(R.id.text_one);
        TextView ensure = backDialog.findViewById(R.id.text_two);

        dialogText.setText("退出后，本次作答不保留，是否确认退出？");
        cancle.setText("取消");
        ensure.setText("确认退出");

        View.OnClickListener onListener = v -> {
            int id = v.getId();
            switch (id) {
                case R.id.btn_one:
                    backDialog.dismiss();
                    break;

                // Confirm exit: same cleanup as goBack, but finishes without setResult, so the
                // caller receives RESULT_CANCELED and no isfinish extra.
                case R.id.btn_two:
                    backDialog.dismiss();
                    if (exercisesFragment != null){
                        exercisesFragment.practiceClearCorrect();
                    }
                    BitmapCache.recycleAll();
                    finish();
                    break;

                default:
                    break;
            }
        };

        backDialog.findViewById(R.id.btn_one).setOnClickListener(onListener);
        backDialog.findViewById(R.id.btn_two).setOnClickListener(onListener);
    }
}
