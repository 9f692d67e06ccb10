/*
 * Runs a dialog-sized screen where the user picks a class, then a student in that class, and
 * returns both to the caller. initView sets up the two lists and calls loadClassList. Network
 * replies become messages to MessageHandler: case 1 stores the classes and calls loadClassUsers,
 * and case 2 or 3 fills or clears the student grid. The inner adapters read and write the
 * activity's selected indexes directly, and binding a selected row also writes the GradeSelection
 * statics. Confirm puts the chosen class and student on the launching intent as the result. Two
 * static helpers send the same two requests for any Handler.
 */
package edu.zenveza.learningmachineandroidapp.method;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.Bean.ClassInfoList;
import edu.zenveza.learningmachineandroidapp.Bean.ClassUserInfo;
import edu.zenveza.learningmachineandroidapp.MineActivity;
import edu.zenveza.learningmachineandroidapp.R;

import com.shared.common.util.GradeSelection;
import lib.base.common.util.CommonUtils;
import app.ui.TipDialog;
import lib.base.common.user.AppInfo;
import com.shared.net.request.UserStatusRequests;
import com.shared.net.http.HttpClient;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself; onClick tells the confirm, add-child and close views apart by
 * their view id.
 */
public class SelectGradeDialog extends AppCompatActivity implements View.OnClickListener{
    private RecyclerView gradeList, studentList;
    private GradeAdapter gradeAdapter;
    private StudentAdapter studentAdapter;
    private ImageView waitImage,closeImage;
    /**
     * Index into classes. GradeAdapter reads it to highlight a row, and confirm reads it to pick
     * the class.
     */
    private int selectedGradeIndex = 0;    //当前班级的位置
    /**
     * Index into users. updateUsers sets it back to 0 on every new student list, and confirm reads
     * it to pick the student.
     */
    private int selectedStudentIndex = 0;  //当前学生的位置
    /**
     * Class id to preselect when the list arrives; -1 means none, and the first class is used.
     */
    private int selectedClassId = -1; // 已选择的班级id
    private MessageHandler handler;
    private TextView confirmView;
    private TextView addChildView;
    private LinearLayout contentLayout;
    private RelativeLayout noContentLayout;
    private List<ClassInfoList.ClassInfo> classes;
    private List<ClassUserInfo.UserInfo> users;
    /**
     * Raw getClassUserInfo replies keyed by class id, so going back to a class replays its reply
     * instead of sending a new request.
     */
    private SparseArray<JSONObject> userInfoCache;
    /**
     * Chooses the student adapter mode and how strictly confirm checks the chosen student.
     */
    private boolean addQuestionMode;
    /**
     * User id to preselect in the student grid; case 2 compares it with each UserInfo.userId.
     */
    private String selectedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_grade);
        // Read before initView, because initView uses it to choose the student adapter mode.
        addQuestionMode=getIntent().getBooleanExtra("addQuestion",false);
        userInfoCache = new SparseArray<>();
        // Created before initView, which sends the class request and posts the delayed confirm
        // reveal on this handler.
        handler = new MessageHandler(this);   //消息处理器  对数据、适配器的设置
        initView();   //初始化视图
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes the pending confirm reveal and any queued replies. Setting the field to null
            // makes network callbacks that arrive later return early, since they test handler for
            // null.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    private void initView() {
        confirmView = findViewById(R.id.confirm);
        waitImage = findViewById(R.id.waitImg);
        // The animated wait image stays up until message 1 or -1 hides it.
        Glide.with(this).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(waitImage);
        gradeList = findViewById(R.id.select_grade_list); //班级列表  适配
        studentList = findViewById(R.id.select_student_list); //学生列表  适配
        contentLayout = findViewById(R.id.LinearLayout_content);
        noContentLayout = findViewById(R.id.RelativeLayout_no_content);
        addChildView=findViewById(R.id.tv_add_child);
        closeImage=findViewById(R.id.iv_close);
        // Starts with no list, so getItemCount is 0 until message 1 calls updateClasses.
        gradeAdapter = new GradeAdapter(this, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        gradeList.setLayoutManager(layoutManager);
        gradeList.setAdapter(gradeAdapter);
        // Mode 1 binds through bindStudent, where every student can be chosen. Mode 0 binds
        // through bindSelectableStudent, where only students with a practicalUserId can be chosen.
        if(addQuestionMode){
            studentAdapter = new StudentAdapter(this, null, 1);
        }else{
            studentAdapter = new StudentAdapter(this, null, 0);
        }

        // The student grid has five columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        studentList.setLayoutManager(gridLayoutManager);
        studentList.setAdapter(studentAdapter);
        addChildView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        Intent mIntent=getIntent();
        // When the caller passed extras, the class id and user id in them preselect a row once
        // each list loads.
        if(null!=mIntent&&null!=mIntent.getExtras()) {
            Bundle mBundle=mIntent.getExtras();
            selectedClassId=mBundle.getInt("mSelectedClassId");
            selectedUserId=mBundle.getString("mSelectedUserId");
            Log.i("SelectGradeDialog", " classId = " + selectedClassId + " studentId = " + selectedUserId);
        }

        // This is the only call that starts loading. Student loading follows from message 1.
        loadClassList();   

        //延迟5秒显示->确定按钮
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 5000 ms after initView unless onDestroy removed it first. Message 2 may
                // already have shown the button sooner, so confirm can be tapped even when no
                // students loaded.
                confirmView.setVisibility(View.VISIBLE);
            }
        }, 5000);
    }

    /**
     * 加载班级列表
     */
    private void loadClassList() {  //获取班级列表和加载班级用户列表
        try {
            // The info object names the command and action and carries the current user id.
            // buildRequest wraps it, and when buildRequest returns null no request is sent and no
            // message follows.
            JSONObject info=new JSONObject();  //获取info字段
            info.put("cmd","classInfo");
            info.put("type","getClassList");
            info.put("userid",AppInfo.getUserId(this));
            JSONObject requestMessage = UserStatusRequests.buildRequest(AppInfo.getUserId(this), "",
                    "GeneralAddvalue", "", info);
            if (requestMessage != null) {
                HttpClient.post(this, requestMessage, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject obj) { //处理班级列表
                        // Null once onDestroy has run, so a late reply is dropped instead of being
                        // posted.
                        if (handler == null) {
                            return;
                        }
                        try {
                            ClassInfoList classInfo = new Gson().fromJson(obj.toString(), ClassInfoList.class);
                            // Message 1 carries the parsed list only when it has at least one
                            // class. Case 1 relies on this when it reads the class at
                            // selectedGradeIndex.
                            if (classInfo != null && classInfo.data != null && classInfo.data.size() > 0) {
                                handler.sendMessage(handler.obtainMessage(1, classInfo));
                            } else {
                                handler.sendMessage(handler.obtainMessage(-1));
                            }
                        } catch (Exception e) {
                            // A reply that Gson cannot map is treated like an empty list: message
                            // -1 shows the no-content layout.
                            handler.sendMessage(handler.obtainMessage(-1));
                        }
                    }

                    @Override
                    public void onFailure(int status, JSONObject obj) {
                        if (handler == null) {
                            return;
                        }
                        // An HTTP failure also shows the no-content layout through message -1.
                        handler.sendMessage(handler.obtainMessage(-1));
                    }
                });
            }
        } catch (JSONException ex) {

        }
    }

    /**
     * 加载班级学生列表
     */
    private void loadClassUsers(int classId) { //加载班级用户列表
        // A cached reply is parsed again and posted at once. Without a cache entry the class's
        // users are requested.
        JSONObject cache = userInfoCache.get(classId);
        if (handler != null && cache != null) {
            ClassUserInfo classUserInfo = null;
            try {
                classUserInfo = new Gson().fromJson(cache.toString(), ClassUserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (classUserInfo != null && classUserInfo.data != null && classUserInfo.data.size() > 0) {
                handler.sendMessage(handler.obtainMessage(2, classUserInfo));

            } else if (classUserInfo == null || classUserInfo.data == null || classUserInfo.data.size() < 1) {
                handler.sendEmptyMessage(3);
            }
        } else {
            try {


                JSONObject info=new JSONObject();  //获取info字段
                info.put("cmd","classInfo");
                info.put("type","getClassUserInfo");
                // isteacher 0 asks for the class's non-teacher users.
                info.put("isteacher",0);  //班级用户0
                info.put("classid",classId);

                JSONObject requestMessage = UserStatusRequests.buildRequest(AppInfo.getUserId(this), "",
                        "GeneralAddvalue", "", info);
                if (requestMessage != null) {
                    HttpClient.post(this, requestMessage, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject obj) { //处理用户列表
                            if (handler == null) {
                                return;
                            }
                            ClassUserInfo classUserInfo = null;
                            try {
                                classUserInfo = new Gson().fromJson(obj.toString(), ClassUserInfo.class);
                                // The reply is cached only if parsing did not throw, empty replies
                                // included. A class with no students therefore replays as message
                                // 3 without another request.
                                userInfoCache.put(classId, obj);    //接收班级用户列表的返回值 保存在userInfoCache

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Drops replies for a class that is no longer selected. For example,
                            // tap class id 7, then class id 9 before 7's reply arrives: 7's reply
                            // is cached but not shown, because the selected class id is now 9.
                            if (classes == null || classes.get(selectedGradeIndex).id != classId) {
                                return;
                            }
                            if (classUserInfo != null && classUserInfo.data != null && classUserInfo.data.size() > 0) {
                                handler.sendMessage(handler.obtainMessage(2, classUserInfo));

                            } else if (classUserInfo == null || classUserInfo.data == null || classUserInfo.data.size() < 1) {
                                handler.sendEmptyMessage(3);
                            }
                        }

                        @Override
                        public void onFailure(int status, JSONObject obj) {
                            try {
                                // Logs the reply's cause field. When the field is missing, the
                                // JSONException is caught and only printed.
                                Log.e("请求发送失败",obj.getString("cause"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (handler != null) {
                                // A failed load clears the student grid through message 3, so
                                // students of the earlier class are not left on screen.
                                handler.sendEmptyMessage(3);
                            }
                        }
                    });
                }
            } catch (JSONException ex) {

            }
        }
    } //加载班级学生列表

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The decor view's window layout params are edited after attachment, when they exist.
        // updateViewLayout then applies them.
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // The window is anchored to the top with an 80 dp offset and sized to 70% of each screen
        // dimension. For example, a 1920 x 1080 screen gives a 1344 x 756 window.
        lp.gravity = Gravity.TOP;
        lp.y = CommonUtils.dpToPx(this,80.0F);
        lp.width = (int) (CommonUtils.getScreenWidth(this) * 0.7);
        lp.height = (int) (CommonUtils.getScreenHeight(this) * 0.7);
        getWindowManager().updateViewLayout(decorView, lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                Intent intent = getIntent();
                // users is null before message 2 arrives and after message 3, so confirm with no
                // student list goes to the RESULT_FIRST_USER branch below.
                if (classes != null && users != null) {
                    ClassInfoList.ClassInfo classInfo = classes.get(selectedGradeIndex);
                    // updateUsers sets the index back to 0 for each new list, so it stays within a
                    // non-empty users list.
                    ClassUserInfo.UserInfo userInfo = users.get(selectedStudentIndex);
                    if(addQuestionMode){
                        if (classInfo == null || userInfo == null ) {
                            // With RESULT_FIRST_USER the caller can tell "no usable selection"
                            // apart from RESULT_OK and from closing, which leaves RESULT_CANCELED.
                            setResult(Activity.RESULT_FIRST_USER, intent);
                            finish();
                            return;
                        }
                    }else{
                        // In normal mode the student also needs a practicalUserId. If the default
                        // index 0 points at a student without one and nothing else was tapped,
                        // confirm returns RESULT_FIRST_USER.
                        if (classInfo == null || userInfo == null || TextUtils.isEmpty(userInfo.practicalUserId)) {
                            setResult(Activity.RESULT_FIRST_USER, intent);
                            finish();
                            return;
                        }
                    }

                    // Records the chosen class in the shared GradeSelection statics before
                    // returning.
                    GradeSelection.className = classInfo.className;
                    GradeSelection.classId = String.valueOf(classInfo.id);
                    // The result reuses the launching intent, so the caller's own extras come back
                    // along with classInfo and userInfo.
                    intent.putExtra("classInfo", classInfo);
                    intent.putExtra("userInfo", userInfo);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // Neither list is usable yet, so no selection is returned.
                    setResult(Activity.RESULT_FIRST_USER, intent);
                    finish();
                }
                break;
                case R.id.tv_add_child:
                    // Opens MineActivity with whether_add_class set and finishes without a result,
                    // so the caller sees RESULT_CANCELED.
                    Intent jumpChildIntent=new Intent(SelectGradeDialog.this, MineActivity.class);
                    jumpChildIntent.putExtra("whether_add_class",true);
                    startActivity(jumpChildIntent);
                    finish();
                    break;
                case R.id.iv_close:
                    // Closing without a result also leaves RESULT_CANCELED.
                    finish();
                    break;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SelectGradeDialog> dialogRef;

        public MessageHandler(SelectGradeDialog dialog) {
            // Bound to the main looper, so handleMessage runs on the UI thread and can touch views
            // whichever thread the network callback used.
            super(dialog.getMainLooper());
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SelectGradeDialog dialog = dialogRef.get();
            // Nothing is done once the activity has been collected.
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    new TipDialog(dialog);
                    break;
                case 1: //处理班级列表响应
                    dialog.classes = ((ClassInfoList) msg.obj).data;
                    Log.i("SelectGradeDialog", " selectGradeIndex = " + dialog.selectedGradeIndex);
                    if (dialog.gradeAdapter != null) {
                        dialog.gradeAdapter.updateClasses(dialog.classes);
                        dialog.gradeAdapter.notifyDataSetChanged();
                    }
                    // Moves the highlight to the preselected class. If no class has that id, the
                    // index keeps its earlier value.
                    if (dialog.selectedClassId != -1) { //有已选择的班级id时定位到该班级
                        for (int index = 0; index < dialog.classes.size(); index++) {
                            ClassInfoList.ClassInfo classInfo = dialog.classes.get(index);
                            if (classInfo.id == dialog.selectedClassId) {
                                dialog.selectedGradeIndex = index;  //如有直接进行对 班级index 下发更新adapter
                                dialog.gradeAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    dialog.waitImage.setVisibility(View.GONE);
                    dialog.noContentLayout.setVisibility(View.GONE);
                    dialog.contentLayout.setVisibility(View.VISIBLE);
                    // Without a preselected id the first class is used, so its students load by
                    // default.
                    if (dialog.selectedClassId == -1) {
                        dialog.selectedGradeIndex = 0; //如无id 默认班级为第一个=0
                    }
                    // The list is non-empty here, because message 1 is only posted for at least
                    // one class.
                    dialog.loadClassUsers(dialog.classes.get(dialog.selectedGradeIndex).id); //根据id加载班级用户
                    break;
                case 2: //处理用户列表
                    // updateUsers sets selectedStudentIndex to 0 before the preselected student is
                    // searched for. With no match, the first student stays selected.
                    dialog.users = ((ClassUserInfo) msg.obj).data;
                    Log.i("SelectGradeDialog", " selectStudentIndex = " + dialog.selectedStudentIndex);
                    if (dialog.studentAdapter != null) {
                        dialog.studentAdapter.updateUsers(dialog.users);  //根据班级信息更新用户列表
                        dialog.studentAdapter.notifyDataSetChanged();
                    }
                    if (dialog.selectedUserId != null && !TextUtils.isEmpty(dialog.selectedUserId)) {
                        for (int index = 0; index < dialog.users.size(); index++) {
                            ClassUserInfo.UserInfo userInfo = dialog.users.get(index);
                            // The match is on userId, not practicalUserId.
                            if (TextUtils.equals(userInfo.userId, dialog.selectedUserId)) {
                                dialog.selectedStudentIndex = index;  //如用户相同 即以该位置为学生index进行学生列表的更新
                                dialog.studentAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    // The confirm button appears as soon as students are shown, without waiting
                    // for the 5000 ms reveal.
                    dialog.confirmView.setVisibility(View.VISIBLE);
                    break;
                // updateUsers(null) empties the grid and resets the student index to 0. The
                // dialog's users go too, so confirm gives no student of the class shown before.
                case 3: //班级用户为空时清空学生列表
                    dialog.users = null;
                    if (dialog.studentAdapter != null) {
                        dialog.studentAdapter.updateUsers(null);
                        dialog.studentAdapter.notifyDataSetChanged();
                    }
                    break;
                case -1: //处理班级列表响应中的 异常请求
                    // Only the class-list request posts -1 to this handler. It replaces the
                    // content with the no-content layout.
                    dialog.waitImage.setVisibility(View.GONE);
                    dialog.contentLayout.setVisibility(View.GONE);
                    dialog.noContentLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * An inner class, so it shares the activity's selectedGradeIndex and can call loadClassUsers.
     */
    class GradeAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private Context context;
        private List<ClassInfoList.ClassInfo> classes;
        public GradeAdapter(Context context, List<ClassInfoList.ClassInfo> list) {
            this.context = context;
            this.classes = list;
            // GradeSelection is seeded from the first class only when no class name is recorded
            // and a list is given. initView passes null, so the seeding does not run there.
            if (TextUtils.isEmpty(GradeSelection.className) && this.classes != null) {  //适配器处理 如果GradeSelection.className为空且classes不为空 那么赋值为classes列表的第一个名称
                GradeSelection.className = list.get(0).className;
                GradeSelection.classId = "" + list.get(0).id;
            }
        }
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.error_select_grade_item, parent, false);
            return new ItemViewHolder(view);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Exceptions while binding a row are printed and the row is left as it is.
            try {
                ClassInfoList.ClassInfo classInfo = classes.get(position);
                holder.gradeText.setText(classInfo.className);
                // Binding the selected row also writes its name and id into GradeSelection, so
                // those statics follow the highlight before any confirm.
                if (position == selectedGradeIndex) {  //适配器处理 classes 列表内进行子部件样式设置
                    GradeSelection.className = classInfo.className;
                    GradeSelection.classId = classInfo.id + "";
                    holder.gradeText.setTextColor(context.getColor(R.color.textblue5));
                    holder.itemBackground.setBackgroundResource(R.color.error_select_bg);
                } else {
                    holder.gradeText.setTextColor(context.getColor(R.color.textblack3));
                    holder.itemBackground.setBackgroundResource(R.color.white);
                }
                holder.itemView.setOnClickListener(v->{
                    // A tap on a different class moves the highlight, rebinds every row and loads
                    // that class's students. A tap on the current class does nothing.
                    if(position!=selectedGradeIndex){
                        selectedGradeIndex=position;
                        notifyDataSetChanged();
                        loadClassUsers(classes.get(selectedGradeIndex).id);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return classes == null ? 0 : classes.size();
        }
        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never hands one position's
            // holder to another position.
            return position;
        }
        /**
         * Only swaps the list. The caller must call notifyDataSetChanged.
         */
        public void updateClasses(List<ClassInfoList.ClassInfo> classes) {
            this.classes = classes;
        }
    }

    /**
     * An inner class, so it reads and writes the activity's selectedStudentIndex.
     */
    class StudentAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private Context context;            //适配器的context
        private List<ClassUserInfo.UserInfo> users;  //用户信息
        private int mode;

        public StudentAdapter(Context context, List<ClassUserInfo.UserInfo> list, int mode) {
            this.context = context;
            this.users = list;
            this.mode = mode;
            // GradeSelection's user is seeded from the first student only when none is recorded
            // and a list is given. initView passes null here too.
            if (TextUtils.isEmpty(GradeSelection.userId)) {
                if (users != null) {
                    GradeSelection.userId = users.get(0).userId;  //适配器更新用户userid 初值为users第一个
                    GradeSelection.userName = users.get(0).userName;
                }
            }
        }
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = View.inflate(context, R.layout.error_select_student_item, null);
             return new ItemViewHolder(view);
        }
        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Mode 0 is the normal pick, where only students with a practicalUserId count. Any
            // other mode accepts every student.
            if (mode == 0) {
                bindSelectableStudent(holder,position);  //选择用户模式   普通模式
            } else {
                bindStudent(holder,position);
            }
        }
        @SuppressLint("ResourceAsColor")
        public void bindSelectableStudent(@NonNull ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
                ClassUserInfo.UserInfo userInfo = users.get(position); //用户信息
                try {
                    holder.studentText.setText(userInfo.userName);   //students 适配item名称
                    // A student without a practicalUserId gets a shaded style and never the
                    // selected style, even at selectedStudentIndex. Such a student is never
                    // written into GradeSelection.
                    if (TextUtils.isEmpty(userInfo.practicalUserId)) { //判断用户id是否为空
                        holder.studentText.setBackgroundResource(R.drawable.corner_5_a_shade);
                        holder.studentText.setTextColor(context.getColor(R.color.textblue5));
                    } else if (position == selectedStudentIndex) {  //适配器处理 student 列表内进部件样式处理
                        GradeSelection.userId = userInfo.userId;
                        GradeSelection.userName = userInfo.userName;
                        holder.studentText.setTextColor(context.getColor(R.color.white));
                        holder.studentText.setBackgroundResource(R.drawable.corner_5_shadow_blue);
                    } else {
                        holder.studentText.setTextColor(context.getColor(R.color.textblue5));
                        holder.studentText.setBackgroundResource(R.drawable.corner_5_grey_1_transparent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only students with a practicalUserId get a click listener. The null removes a
                // listener left by an earlier bind of the same holder.
                if (!TextUtils.isEmpty(userInfo.practicalUserId)) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() { //只有有效用户可点击选择
                        @Override
                        public void onClick(View view) {
                            if (position != selectedStudentIndex) {
                                selectedStudentIndex = position;
                                notifyDataSetChanged();  //点击未选中的学生时更新选中位置并刷新
                            }
                        }
                    });
                } else {
                    holder.itemView.setOnClickListener(null);
                }
        }

        /**
         * Used in add-question mode: every student can be selected, matching the confirm check
         * there, which skips practicalUserId.
         */
        public void bindStudent(@NonNull ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            try {
                ClassUserInfo.UserInfo userInfo = users.get(position);
                holder.studentText.setText(userInfo.userName);
                if (position == selectedStudentIndex) {
                    // As with classes, the selected student is written into GradeSelection during
                    // binding.
                    GradeSelection.userId = userInfo.userId;
                    GradeSelection.userName = userInfo.userName;
                    holder.studentText.setTextColor(context.getColor(R.color.white));
                    holder.studentText.setBackgroundResource(R.drawable.corner_5_shadow_blue);
                } else {
                    holder.studentText.setTextColor(context.getColor(R.color.textblue5));
                    holder.studentText.setBackgroundResource(R.drawable.corner_5_grey_1_transparent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != selectedStudentIndex) {
                        selectedStudentIndex = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public int getItemViewType(int position) {
            // One view type per position, as in GradeAdapter.
            return position;
        }

        public void updateUsers(List<ClassUserInfo.UserInfo> users) {
            // The index is set back first, so a choice from the previous class cannot point past
            // the new list. For example, student 7 of a 30-student class becomes index 0 after
            // switching to a 5-student class.
            selectedStudentIndex = 0;
            this.users = users;
        }
    }

    /**
     * Shared by both adapters. Each adapter uses only its own views: the grade rows use gradeText
     * and itemBackground, and the student cells use studentText.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView gradeText;
        TextView studentText;
        RelativeLayout itemBackground;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            gradeText = itemView.findViewById(R.id.grade_text);
            studentText = itemView.findViewById(R.id.student_text);
            itemBackground = itemView.findViewById(R.id.student_bg);
        }
    }

    /**
     * Sends the same class-list request as loadClassList but posts the parsed ClassInfoList to the
     * caller's handler under successWhat. It does not check whether data is empty, so the receiver
     * must.
     */
    public static void requestClassList(Context context, final Handler target, final int successWhat) {
        try {
            JSONObject info=new JSONObject();  //获取info字段
            info.put("cmd","classInfo");
            info.put("type","getClassList");
            info.put("userid",AppInfo.getUserId(context));
            JSONObject requestMessage = UserStatusRequests.buildRequest(AppInfo.getUserId(context), "",
                    "GeneralAddvalue", "", info);
            if (requestMessage != null) {
                HttpClient.post(context, requestMessage, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // With no target handler the reply is ignored.
                        if (target == null) {
                            return;
                        }
                        ClassInfoList classInfo = null;
                        try {
                            classInfo = new Gson().fromJson(obj.toString(), ClassInfoList.class);
                        }catch (Exception e){
                            // A reply that doesn't parse is reported as a failure only.
                            target.sendMessage(target.obtainMessage(-1));
                            return;
                        }
                        target.sendMessage(target.obtainMessage(successWhat, classInfo));
                    }

                    @Override
                    public void onFailure(int status, JSONObject obj) {
                        if (target == null) {
                            return;
                        }
                        // HTTP failures and unparseable replies both come back as -1, whatever
                        // successWhat is.
                        target.sendMessage(target.obtainMessage(-1));
                    }
                });
            }
        } catch (JSONException ex) {

        }
    }

    /**
     * Sends the same class-users request as loadClassUsers for any handler, without the cache or
     * the stale-class check.
     */
    public static void requestClassUsers(Context context, int classId, final Handler target,
                                         final int successWhat, final int emptyWhat) {
        try {
            JSONObject info=new JSONObject();  //获取info字段
            info.put("cmd","classInfo");
            info.put("type","getClassUserInfo");
            info.put("isteacher",0);  //班级用户0
            info.put("classid",classId);
            JSONObject requestMessage = UserStatusRequests.buildRequest(AppInfo.getUserId(context), "",
                    "GeneralAddvalue", "", info);
            if (requestMessage != null) {
                HttpClient.post(context, requestMessage, "/app/mathAppCenterApi", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (target == null) {
                            return;
                        }
                        ClassUserInfo classUserInfo = null;
                        try {
                            classUserInfo = new Gson().fromJson(obj.toString(), ClassUserInfo.class);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // successWhat carries a non-empty parsed list. The next test is its exact
                        // negation, so exactly one message is posted.
                        if (classUserInfo != null && classUserInfo.data != null && classUserInfo.data.size() > 0) {
                            target.sendMessage(target.obtainMessage(successWhat, classUserInfo));

                        }
                        if (classUserInfo == null || classUserInfo.data == null || classUserInfo.data.size() < 1) {
                            target.sendEmptyMessage(emptyWhat);
                        }
                    }

                    @Override
                    public void onFailure(int status, JSONObject obj) {
                        if (target == null) {
                            return;
                        }
                        // A failed request is reported as emptyWhat, the same as a class with no
                        // students.
                        target.sendEmptyMessage(emptyWhat);
                    }
                });
            }
        } catch (JSONException ex) {

        }
    }
}
