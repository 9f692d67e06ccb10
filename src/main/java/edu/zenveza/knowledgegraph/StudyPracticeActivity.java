/*
 * Hosts the practice fragment for one knowledge point or a set of chosen points, in test or
 * exercise mode. With no kguri extra, initData hands the intent's extras straight to the fragment;
 * otherwise it builds the arguments from individual extras. In both cases a nested mKgUri bundle
 * can add a uri list, a chapter list and a question count, and a count forces exercise mode.
 * goBack uses the fragment's finished state to choose between the confirm dialog and returning a
 * result. "kg" messages post a uri to the server and open NewKGActivity with the graph.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.knowledgegraph.Fragment.NewPracticeFragment;

import lib.base.common.AppDialog;
import lib.base.common.util.CommonUtils;
import common.lib.ui.base.SolveHost;
import app.ui.TipDialog;
import app.image.BitmapCache;
import lib.base.net.http.ApiClient;

import lib.base.common.util.AppConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进入练习时的页面
 */
public class StudyPracticeActivity extends AppCompatActivity implements SolveHost {
    private FragmentManager fragmentManager;
    /**
     * Null until go2ExercisesClickedMethod runs. When the intent has kguri but no businesstype, it
     * is never created, and the back key, back button and focus handling then do nothing.
     */
    private NewPracticeFragment exercisesFragment;

    private Context mContext;

    private AppDialog backDialog;        //退出dialog

    private String kgUri = "";  //知识点的uri
    private String chapters; //单元名称
    private String kgName; //知识点名称

    public static int nowStatus = 1;

    public static final int Test = 0;// 测试界面
    public static final int exercises = 2;// 练习界面

    /**
     * Boxed so that null can mean no count was given; any non-null value makes the fragment run as
     * an exercise.
     */
    private Integer mExerciseLength;//练习题数量
    private ArrayList<String> mKgUri;//选择的知识点uri列表
    private ArrayList<String> mChapters;//选择的单元列表
    private String mSubject;
    private String mVersion;
    private String mPeriod;
    private String mDescription;

    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(R.layout.activity_study_practice);
        CommonUtils.initWindow(getWindow());
        mContext = StudyPracticeActivity.this;
        // initViews must come before initData, which loads the fragment through fragmentManager;
        // the exit dialog is built last because goBack needs it.
        initViews();
        initData();
        showBackDialog();
    }



    // 初始化UI控件
    private void initViews()
    {
        fragmentManager = getFragmentManager();
    }

    /**
     * 获取上层页面传递的数据参数
     */
    private void initData()
    {
        Intent intent = getIntent();
        if(intent!=null){
            Bundle currentBundle = intent.getExtras();
            // Bundle.getInt returns 0 for a missing key, so whenever this nested bundle is present
            // mExerciseLength becomes non-null (0 if no count was put) and the practice is forced
            // into exercise mode.
            Bundle bundle = intent.getBundleExtra("mKgUri");//选择知识点的信息
            if (bundle != null){
                mKgUri = bundle.getStringArrayList("mKgUri");
                mChapters = bundle.getStringArrayList("chapters");
                mExerciseLength=bundle.getInt("mExerciseLength");
            }
            // Example: extras holding an mKgUri bundle but no kguri go here as the fragment's
            // arguments, with type false unless a count was read above.
            if (currentBundle != null && !intent.hasExtra("kguri")){
                //没有kguri字段时，直接把传入的数据交给练习页面
                go2ExercisesClickedMethod(false,currentBundle);
            }else{
                kgUri = intent.getStringExtra("kguri");
                chapters = intent.getStringExtra("chapters");
                kgName = intent.getStringExtra("kgname");
                if(getIntent().hasExtra("subject")){
                    mSubject = getIntent().getStringExtra("subject");
                }
                if(getIntent().hasExtra("globalVersion")){
                    mVersion = getIntent().getStringExtra("globalVersion");
                }
                if(getIntent().hasExtra("period")){
                    mPeriod = getIntent().getStringExtra("period");
                }
                if (getIntent().hasExtra("description")){
                    mDescription = getIntent().getStringExtra("description");
                }
                // Without businesstype no fragment is loaded. Example: businesstype 2 selects
                // exercise mode, and any other value selects test mode.
                if (intent.hasExtra("businesstype")){
                    boolean type =(intent.getIntExtra("businesstype", 0) == exercises) ? true : false;
                    go2ExercisesClickedMethod(type,null);
                }
            }
        }
    }

    // 默认加载第一个
    private boolean loadFragment(FragmentManager fragmentManager, Fragment fragment, boolean isExist)
    {
        // Shows the fragment if it is already added, and otherwise adds it to
        // contentFragmentLayout; commitNow applies the change before returning. Returns false and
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
        // Same finished/unfinished check as the hardware back key; nothing happens while no
        // fragment exists.
        if (null != exercisesFragment)
            goBack(exercisesFragment.getIsFinish());
    }

    /**
     * 根据练习or测试，跳转到相应界面
     */
    public void go2ExercisesClickedMethod(boolean type, Bundle currentBundle)
    {
        boolean isExist = true; // 当前的fragment是否已经存在

        // 如果对象为空，代表没有启动这一个界面，第一次启动，所以就传递数据
        if (null == exercisesFragment)
        {
            isExist = false;
            exercisesFragment = new NewPracticeFragment();
            exercisesFragment.setFragmentManager(getSupportFragmentManager());       //给子页面传递
            Bundle bundle ;

            // The passed bundle itself becomes the argument bundle, so the lists, count and
            // practicetype below are written into it.
            if (currentBundle != null){ //使用传入的数据
                bundle = currentBundle;
            } else {
                bundle = new Bundle();                         //给练习页面传递参数
                bundle.putString("kguri", kgUri);
                bundle.putString("chapters", chapters);
                bundle.putString("kgname", kgName);
                bundle.putString("globalVersion", mVersion);
                bundle.putString("subject", mSubject);
                bundle.putString("period", mPeriod);
                bundle.putString("description", mDescription);
            }

            // Null or empty lists are left out. The chapter list, read from the chapters key, is
            // forwarded under mChapters.
            if (mKgUri != null && !mKgUri.isEmpty()){
                bundle.putStringArrayList("mKgUri",mKgUri);
            }
            if (mChapters != null && !mChapters.isEmpty()){
                bundle.putStringArrayList("mChapters",mChapters);
            }
            // A count overrides type here and in the changeType call below. Example: type false
            // with a count of 10 still yields practiceTypeExercise.
            if (mExerciseLength != null){ //有题目数量时按练习处理
                type=true;
                bundle.putInt("mExerciseLength",mExerciseLength);
            }

            if (type) {
                bundle.putString("practicetype", NewPracticeFragment.practiceTypeExercise);
            } else {
                bundle.putString("practicetype", NewPracticeFragment.practiceTypeTest);
            }

            // Arguments are set only when the fragment is first created; on later calls only
            // changeType and show take effect.
            exercisesFragment.setArguments(bundle);
        }

        if (type) {
            exercisesFragment.changeType(NewPracticeFragment.practiceTypeExercise);
        } else {
            exercisesFragment.changeType(NewPracticeFragment.practiceTypeTest);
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
            JSONObject JSONdataObj = new JSONObject();
            JSONdataObj.put("superioruri",uri2);
            // The body carries the knowledge point uri under superioruri, together with the
            // configured press name.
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
                            Intent intent = new Intent(StudyPracticeActivity.this, NewKGActivity.class);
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
                        runOnUiThread(() -> new TipDialog(StudyPracticeActivity.this));
                    else
                        popupWindow(stateDescription);
                }
            });
        } catch(JSONException JSE){
            // A failure while building the body is logged, and no request is sent.
            Log.e("KnowledgeGraph", "exception", JSE);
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

        // Returns false for every key, including back, so the event is never reported as handled.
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

        if (hasFocus)
        {
            // Runs each time the window regains focus, so loadCameraImg can be called many times
            // in one session.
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
