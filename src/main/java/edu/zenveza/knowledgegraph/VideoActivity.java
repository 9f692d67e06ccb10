/*
 * Shows a StudyFragment full screen, with no title bar, inside the videoFragment container, and
 * keeps a FloatMenu visible while the activity is in the foreground. onCreate sets the window
 * flags before setContentView, attaches the fragment through initData, then creates the menu.
 * onPause hides the menu and onResume shows it again.
 */
package edu.zenveza.knowledgegraph;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import edu.zenveza.knowledgegraph.Fragment.StudyFragment;

import lib.base.common.util.CommonUtils;

import app.edu.floatmenu.FloatMenu;

public class VideoActivity extends AppCompatActivity {
    private StudyFragment studyFragment;

    public FloatMenu mFloatMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //设置成无标题的窗口
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        CommonUtils.initWindow(getWindow());
        initData();

        // Created after the fragment is attached; onResume, which follows onCreate, is what first
        // shows it.
        mFloatMenu = new FloatMenu(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        hideFloatMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideFloatMenu(false);
    }

    /***
     * 隐藏或显示悬浮菜单
     * @param hideTemp     为true时隐藏，为false时显示
     */
    public void hideFloatMenu(boolean hideTemp) {
        // Guards against calls made before the menu is created.
        if(mFloatMenu==null){
            return;
        }
        if (hideTemp) {
           mFloatMenu.hide();
        } else {
            mFloatMenu.show();
        }
    }

    /**
     * A fragment restored into the container is reused; otherwise a new one is built with arguments.
     * Extras are copied only when present, so absent keys stay absent. id becomes -1 only when
     * present but not a long.
     */
    private void initData(){
        // After the activity is recreated, the restored fragment is found here and keeps the
        // arguments it had before.
        studyFragment = (StudyFragment) getSupportFragmentManager().findFragmentById(R.id.videoFragment);
        if(studyFragment == null){
            studyFragment = new StudyFragment();
            Bundle bundle = new Bundle();
            if(getIntent().hasExtra("kguri")){
                bundle.putString("kguri", getIntent().getStringExtra("kguri"));
            }
            if(getIntent().hasExtra("chapters")){
                bundle.putString("chapters", getIntent().getStringExtra("chapters"));
            }
            if(getIntent().hasExtra("kgname")){
                bundle.putString("kgname", getIntent().getStringExtra("kgname"));
            }
            if(getIntent().hasExtra("type")){
                bundle.putString("type", getIntent().getStringExtra("type"));
            }
            if(getIntent().hasExtra("vipVideoUrl")){
                bundle.putString("vipVideoUrl", getIntent().getStringExtra("vipVideoUrl"));
            }
            if(getIntent().hasExtra("courseware")){
                bundle.putString("courseware", getIntent().getStringExtra("courseware"));
            }
            if(getIntent().hasExtra("id")){
                bundle.putLong("id",getIntent().getLongExtra("id",-1));
            }
            if(getIntent().hasExtra("subject")){
                bundle.putString("subject",getIntent().getStringExtra("subject"));
            }
            if(getIntent().hasExtra("name")){
                bundle.putString("name",getIntent().getStringExtra("name"));
            }
            if(getIntent().hasExtra("period")){
                bundle.putString("period",getIntent().getStringExtra("period"));
            }
            if(getIntent().hasExtra("description")){
                bundle.putString("description",getIntent().getStringExtra("description"));
            }
            studyFragment.setArguments(bundle);
        }

        // show is applied in both cases, and add only when the fragment is not yet attached, so a
        // restored fragment is not added twice. commitNow attaches it before onCreate goes on to
        // build the menu.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(studyFragment);
        if(!studyFragment.isAdded()){
            transaction.add(R.id.videoFragment,studyFragment);
        }
        transaction.commitNow();
    }
}
