/*
 * Lets the user pick a grade and a workbook cover for the current subject, then opens
 * CameraActivity with an index value for that choice. onCreate runs initData for defaults, then
 * initView, which binds the grade tabs, restores the last choice saved in SharedPreferences under
 * the subject key, and builds the cover grid, then queryMapping. queryMapping loads the book index
 * from a cached file or from the server, then posts message 0 to MyHandler, whose main-looper
 * callback runs filteredData to hide grades without data and set the version label. The fields
 * checkedGrade, bookVersion and bookName are shared state written by the grade tabs, the adapter's
 * bind step and the restored preference, and read when the start button is pressed.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import lib.base.common.util.CommonUtils;
import lib.base.net.http.ApiClient;

import app.course.model.ResourceIndex;
import app.course.ui.resource.R;
import base.app.util.ExecutorHolder;
import lib.base.common.data.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * Single screen that handles its own clicks; every clickable view routes to onClick, which
 * dispatches on the view id.
 */
public class SelectTeachingMaterialActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView im_back,btn_start_correcting;


    private TextView one_grade, two_grade, three_grade, four_grade, five_grade, six_grade,
            beijin_gnormal_university_edition, beijin_gnormal_university_edition_2, beijin_gnormal_university_edition_3,tv_textbook;

    private RecyclerView coverRlv;
    private String checkedGrade; // 选中的年级
    private String subject; // 学科
    private String bookVersion; // 教材版本
    private String bookName; // 书名
    /**
     * Holds the six grade tabs in order, first grade at index 0; selectGrade indexes into it, and
     * initView uses index below 2 to decide the cover count rule.
     */
    private List<TextView> listTextView = null;

    private CoverAdapter coverAdapter;  //封面适配器


    private MyHandler handler;

    /**
     * Stays null until parseAndSetQueryMapping succeeds; filteredData and the start button read
     * it.
     */
    private ResourceIndex queryMappingBean; // 教材版本信息
    /**
     * Read from the app's external files directory in queryMapping and written back through
     * FileUtils.writeFile after a successful download.
     */
    private final String FileName = "TextbookVersionInformation.json";

    private final String STUDY_PERIOD = "23秋";  //学习阶段

    /**
     * Keeps only a weak reference, so a message still queued after the screen closes neither holds
     * the activity in memory nor touches its views; only message 0 does anything.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<SelectTeachingMaterialActivity> content;

        private MyHandler(SelectTeachingMaterialActivity activity) {
            // Bound to the main looper, so filteredData runs on the UI thread even when the
            // message is sent from the executor thread.
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SelectTeachingMaterialActivity activity = content.get();
            if (activity != null) {
                if (msg.what == 0) {
                    activity.filteredData();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_teaching);
        CommonUtils.initWindow(getWindow());  //全面屏兼容
        initData();
        initView();
        queryMapping();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages and nulls the field; both load paths check handler for null before
        // posting, so data arriving after destroy never reaches filteredData.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Must run before initView, which reads subject, and before the adapter constructor, which
     * reads bookName. English defaults to third grade because its first two tabs are hidden in
     * initView.
     */
    private void initData() {
        listTextView  = new LinkedList<>();
        handler = new MyHandler(this);
        subject = Discipline.getSubject();
        if (subject.equals("english")) {  //英语
            checkedGrade = "三年级";
        } else {   //其他默认一年级
            checkedGrade = "一年级";
        }
        bookVersion = "北师大版";
        bookName = "53天天练23秋";

    }


    /**
     * Binds views, applies subject and period visibility, restores the saved choice, then creates
     * the adapter; the adapter has to come after the restore so its constructor sees the restored
     * bookName.
     */
    private void initView() {
        im_back = findViewById(R.id.im_back);
        im_back.setOnClickListener(this::onClick);

        btn_start_correcting = findViewById(R.id.btn_start_correcting);
        btn_start_correcting.setOnClickListener(this::onClick);
        coverRlv = findViewById(R.id.cover_list);

        one_grade = findViewById(R.id.one_grade);
        one_grade.setOnClickListener(this::onClick);
        two_grade = findViewById(R.id.two_grade);
        two_grade.setOnClickListener(this::onClick);
        three_grade = findViewById(R.id.three_grade);
        three_grade.setOnClickListener(this::onClick);
        four_grade = findViewById(R.id.four_grade);
        four_grade.setOnClickListener(this::onClick);
        five_grade = findViewById(R.id.five_grade);
        five_grade.setOnClickListener(this::onClick);
        six_grade = findViewById(R.id.six_grade);
        six_grade.setOnClickListener(this::onClick);

        beijin_gnormal_university_edition = findViewById(R.id.beijin_gnormal_university_edition);
        beijin_gnormal_university_edition_2 = findViewById(R.id.beijin_gnormal_university_edition_2);
        beijin_gnormal_university_edition_3 = findViewById(R.id.beijin_gnormal_university_edition_3);
        beijin_gnormal_university_edition.setOnClickListener(this::onClick);
        // 英语从三年级开始
        if (subject.equals("english")) {   //英语
            one_grade.setVisibility(View.GONE);
            two_grade.setVisibility(View.GONE);
            // Marks third grade as selected for English by hand, since the default checkedGrade is
            // set without calling selectGrade; the white text differs from the colour selectGrade
            // uses.
            three_grade.setBackground(getResources().getDrawable(R.drawable.background_recycler_book_select));
            three_grade.setTextColor(Color.parseColor("#FFFFFF"));
        }
        tv_textbook = findViewById(R.id.tv_textbook);   //  目录：教材版本：
        listTextView.add(one_grade);
        listTextView.add(two_grade);
        listTextView.add(three_grade);
        listTextView.add(four_grade);
        listTextView.add(five_grade);
        listTextView.add(six_grade);
        // Primary period hides the textbook version row entirely; any other period shows it.
        if ("primary".equals(Discipline.getPeriod())) { //进入的是小学
            tv_textbook.setVisibility(View.GONE);
            beijin_gnormal_university_edition.setVisibility(View.GONE);
            beijin_gnormal_university_edition_2.setVisibility(View.GONE);
            beijin_gnormal_university_edition_3.setVisibility(View.GONE);
        }else {
            tv_textbook.setVisibility(View.VISIBLE);
            beijin_gnormal_university_edition.setVisibility(View.VISIBLE);
            beijin_gnormal_university_edition_2.setVisibility(View.VISIBLE);
            beijin_gnormal_university_edition_3.setVisibility(View.VISIBLE);
        }

        //从本地获取当前用户过去选中的科目
        String userSubjectData = getUserSubjectData(this,Discipline.getSubject()); // 需要在sp文件里以subject匹配以确定不同页面
        // The saved value has the form grade_version_bookName, as written by the start button, so
        // index 0 is the grade, 1 the version and 2 the book. For example "三年级_北师大版_典中点23秋"
        // restores grade 三年级, version 北师大版 and book 典中点23秋, and highlights that tab.
        if (!TextUtils.isEmpty(userSubjectData)){
            String[] selectSubjectData = userSubjectData.split("_");
            subject = Discipline.getSubject();
            checkedGrade = selectSubjectData[0];
            bookVersion = selectSubjectData[1];
            bookName = selectSubjectData[2];
            selectGrade2(selectSubjectData[0]);
        }

        coverAdapter = new CoverAdapter(this);
        // isNeedGrade follows the tab whose text matches checkedGrade: index 0 or 1 gives false,
        // index 2 or higher gives true, which for Chinese raises the cover count from 5 to 7. With
        // no matching tab it keeps its default false.
        for (int i = 0; i < listTextView.size(); i++) {
            if (TextUtils.equals(listTextView.get(i).getText(),checkedGrade)){
                if (i<2){
                    coverAdapter.isNeedGrade = false;
                }else {
                    coverAdapter.isNeedGrade = true;
                }
                break;
            }
        }
        // Four covers per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,4);
        coverRlv.setLayoutManager(gridLayoutManager);
        coverRlv.setAdapter(coverAdapter);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.im_back) {  //返回
            finish();
        } else if (id == R.id.one_grade) {
            selectGrade(0);//选择一年级
            coverAdapter.isNeedGrade = false;
            // First and second grade set isNeedGrade false, which can shrink the Chinese list from
            // 7 to 5. If the highlighted cover falls off the end, it resets to cover 0 and its
            // book name; for example, selectPosition 6 with a count of 5 gives 6 >= 5, so it
            // resets.
            if (coverAdapter.selectPosition >= coverAdapter.getItemCount()) {
                coverAdapter.selectPosition = 0;
                bookName = "53天天练23秋";
            }
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.two_grade) {
            selectGrade(1);//选择二年级
            coverAdapter.isNeedGrade = false;
            if (coverAdapter.selectPosition >= coverAdapter.getItemCount()) {
                coverAdapter.selectPosition = 0;
                bookName = "53天天练23秋";
            }
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.three_grade) {
            selectGrade(2);//选择三年级
            // Third grade and above only keep or enlarge the count, so the current selection
            // always stays in range and needs no reset.
            coverAdapter.isNeedGrade = true;
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.four_grade) {
            selectGrade(3);//选择四年级
            coverAdapter.isNeedGrade = true;
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.five_grade) {
            selectGrade(4);//选择五年级
            coverAdapter.isNeedGrade = true;
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.six_grade) {
            selectGrade(5);//选择六年级
            coverAdapter.isNeedGrade = true;
            coverAdapter.notifyDataSetChanged();
        } else if (id == R.id.btn_start_correcting) {
            Intent intent = new Intent(this, CameraActivity.class);
            // bookName here is whatever the last bind of the highlighted cover wrote, so it
            // matches the visible selection.
            String primaryBundle = ResourceIndex.lookupValue(queryMappingBean, subject, checkedGrade, bookVersion, bookName);
            // Stored under the subject key in the same underscore format that initView splits on
            // the next visit.
            setUserSubjectData(this, subject, checkedGrade +"_"+bookVersion+"_"+bookName);  //点击保存当前用户选中的选项
            intent.putExtra("primaryBundle", primaryBundle);
            intent.putExtra("bookName", bookName);
            startActivity(intent);
            // Finishing means returning from the camera screen does not come back to this picker.
            finish();
        }
    }

    /**
     * 只可选一个Item
     *
     * @param i ; 下标
     */
    private void selectGrade(int i) {
        // Walks all six tabs: the one at index i gets the selected colour and background and
        // supplies checkedGrade from its text, so tab text must match the grade names used by the
        // saved data and by the index lookup. All the others are reset to the normal look.
        TextView textView;
        for (int j = 0; j < 6; j++) {
            textView = listTextView.get(j);
            if (i == j) {
                textView.setTextColor(Color.parseColor("#12335F"));
                textView.setBackground(getResources().getDrawable(R.drawable.background_recycler_book_select));
                checkedGrade = textView.getText().toString();
            } else {
                textView.setTextColor(Color.parseColor("#2A4E86"));
                textView.setBackground(getResources().getDrawable(R.drawable.background_recycler_book));
            }
        }
    }

    /**
     * 只可选一个Item
     *
     * @param textString; 年级文本
     */
    private void selectGrade2(String textString) {
        // Same as selectGrade but matches by tab text; when no tab matches, every tab is reset and
        // checkedGrade keeps its previous value.
        TextView textView;
        for (int j = 0; j < 6; j++) {
            textView = listTextView.get(j);
            if (textString.equals(textView.getText().toString())) {
                textView.setTextColor(Color.parseColor("#12335F"));
                textView.setBackground(getResources().getDrawable(R.drawable.background_recycler_book_select));
                checkedGrade = textView.getText().toString();
            } else {
                textView.setTextColor(Color.parseColor("#2A4E86"));
                textView.setBackground(getResources().getDrawable(R.drawable.background_recycler_book));
            }
        }
    }

    /**
     * title 和 Img 封面 适配器
     */
    public class CoverAdapter extends RecyclerView.Adapter<CoverViewHolder> {

        private final Activity mActivity;
        /**
         * Index of the highlighted cover; the constructor sets it from bookName, an item click
         * changes it, and grade clicks may reset it to 0.
         */
        private int selectPosition = 0;
        /**
         * Only affects the Chinese item count: true gives 7 covers, false gives 5.
         */
        private boolean isNeedGrade;

        /**
         * Maps a saved or default bookName onto a cover index by substring, where the first match
         * wins, and normalises the name to its "23秋" form. The indexes are the ones
         * onBindViewHolder gives each book.
         */
        public CoverAdapter(Activity activity) {
            mActivity = activity;
            if (bookName.contains("53")) {
                selectPosition = 0;
                bookName = "53天天练23秋";
            } else if (bookName.contains("典中点")) {
                selectPosition = 1;
                bookName = "典中点23秋";
            } else if (bookName.contains("课时练")) {
                selectPosition = 2;
                bookName = "课时练23秋";
            } else if (bookName.contains("同步学与练")){
                // Checked before "同步解析与测评", which shares the "同步" start.
                selectPosition = 6;
                bookName = "同步学与练23秋";
            } else if (bookName.contains("同步")) {
                selectPosition = 3;
                bookName = "同步解析与测评23秋";
            } else if (bookName.contains("学习与巩固")){
                selectPosition = 4;
                bookName = "学习与巩固23秋";
            } else if (bookName.contains("教材全练新起点")){
                selectPosition = 5;
                bookName = "教材全练新起点23秋";
            } else if (bookName.contains("教材全练PEP")){
                selectPosition = 6;
                bookName = "教材全练PEP23秋";
            }else if (bookName.contains("课内课外直通车")){
                selectPosition = 5;
                bookName = "课内课外直通车23秋";
            }
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(CoverViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Picks the cover image by subject and position; each subject's cases cover every
            // position its getItemCount can return (math 0-4, English 0-6, Chinese 0-6).
            switch (Discipline.getSubject()) {
                case "math":
                    switch (position) {
                        case 0:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_math_53));
                            break;
                        case 1:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_math_dzd));
                            break;
                        case 2:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_math_tb));
                            break;
                        case 3:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_math_xx));
                            break;
                        case 4:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_math_ks));
                            break;
                    }
                    break;
                case "english":

                    switch (position) {
                        case 0:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_bsdjltraining));
                            break;
                        case 1:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_jznwd));
                            break;
                        case 2:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_sd));
                            break;
                        case 3:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_wzyjf));
                            break;
                        case 4:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_nkkwztc));
                            break;
                        case 5:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_ldzt));
                            break;
                        case 6:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_english_dlg));
                            break;
                    }
                    break;
                case "chinese":
                    switch (position) {
                        case 0:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_53));
                            break;
                        case 1:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_dzd));
                            break;
                        case 2:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_ks));
                            break;
                        case 3:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_wzyjf));
                            break;
                        case 4:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_nkkwztc));
                            break;
                        case 5:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_bsdjltraining));
                            break;
                        case 6:
                            holder.coverImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_chinese_jistc));
                            break;
                    }
                    break;
            }

            // Binding the highlighted item also rewrites bookName, so the book name always follows
            // the highlight. Positions 5 and 6 depend on the subject: for English, position 6
            // gives 教材全练PEP23秋, and for other subjects 同步学与练23秋.
            if (position == selectPosition) {
                holder.body.setBackground(mActivity.getDrawable(R.drawable.background_zjk_select));
                switch (selectPosition) {
                    case 0:
                        bookName = "53天天练23秋";
                        break;
                    case 1:
                        bookName = "典中点23秋";
                        break;
                    case 2:
                        bookName = "课时练23秋";
                        break;
                    case 3:
                        bookName = "同步解析与测评23秋";
                        break;
                    case 4:
                        bookName = "学习与巩固23秋";
                        break;
                    case 5:
                        if (subject.equals("english")) {
                            bookName = "教材全练新起点23秋";
                        } else {
                            bookName = "课内课外直通车23秋";
                        }
                        break;
                    case 6:
                        if (subject.equals("english")) {
                            bookName = "教材全练PEP23秋";
                        } else {
                            bookName = "同步学与练23秋";
                        }
                        break;
                }
            } else {
                // Clears the selection frame on items that are not highlighted, including recycled
                // views that were highlighted before.
                holder.body.setBackgroundResource(0);
            }
            // A click stores this position and rebinds everything, so the old highlight clears and
            // the new item's bind updates bookName.
            holder.itemView.setOnClickListener(view -> {
                selectPosition = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            // Count is chosen by subject; any subject other than math, English or Chinese gives 0,
            // which leaves the grid empty.
            switch (Discipline.getSubject()) {
                case "math":
                    return 5;
                case "english":
                    return 7;
                case "chinese":
                    if (isNeedGrade) {
                        return 7;
                    }
                    return 5;
                default:
                    return 0;
            }
        }

        @Override
        public SelectTeachingMaterialActivity.CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_teaching_material_select, parent, false);
            return new CoverViewHolder(inflate);
        }

    }

    /**
     * 适配器 的 ViewHolder
     */
    public static class CoverViewHolder extends RecyclerView.ViewHolder {
        /**
         * body is the frame whose background shows the selection; coverImg shows the book cover.
         */
        public RelativeLayout body;
        public ImageView coverImg;
        public CoverViewHolder(View view) {
            super(view);
            body = view.findViewById(R.id.iv_image_frame);
            coverImg = view.findViewById(R.id.iv_img);
        }

    }

    /**
     * 查询教材版本信息
     */
    public void queryMapping() {
        // Cache file path; its modification time decides between a network refresh and reading the
        // local copy.
        final String path = getExternalFilesDir(null).getAbsolutePath() +
                File.separator + FileName;
        long modifiedTime = FileUtils.lastModified(path);
        long nowTime = System.currentTimeMillis();
        String period = "小学";
        // 本地缓存超过一天，需要更新数据
        if ((nowTime - modifiedTime) / 1000 > (60 * 60 * 24)) {
            // 发起获取数据
            ApiClient.get(this,  "/uni/v3/edu/supported-books?period=" + URLEncoder.encode(period), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Only a JSONArray result is processed; any other result type is ignored.
                    if (result instanceof JSONArray) {
                        String jsonStr = result.toString();
                        // 解析无效，不对外同步进行保存。
                        if (!parseAndSetQueryMapping(jsonStr)) return;
                        // The index is in place before the message is posted, so filteredData
                        // always sees parsed data.
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                        // Written only after parsing succeeds, so an unusable payload never
                        // replaces the cached file.
                        FileUtils.writeFile(SelectTeachingMaterialActivity.this, FileName, jsonStr);
                    }
                }

                @Override
                public void onFailure(int errorCode, String error) {
                }
            });
        } else {
            // A cache younger than a day is read and parsed on an executor thread to keep file I/O
            // off the UI thread.
            ExecutorHolder.getExecutor().execute(() -> {
                String jsonStr = FileUtils.readFile(path);
                if (parseAndSetQueryMapping(jsonStr)) {
                    // Copies the field to a local first because onDestroy on the main thread may
                    // null it between the check and the send.
                    MyHandler h = handler;
                    if (h != null) {
                        h.sendEmptyMessage(0);
                    }
                }
            });

        }
    }

    /**
     * Accepts either a bare JSON array of SubjectNode, which is wrapped in a new ResourceIndex, or
     * a full ResourceIndex object. It returns true only when subjects ends up non-null, and it
     * assigns queryMappingBean even when it returns false. Empty input returns false, and parse
     * exceptions are logged and return false.
     */
    private boolean parseAndSetQueryMapping(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        try {
            String jsonStr2 = jsonStr.trim();
            // 有可能是array
            if (jsonStr2.startsWith("[")) {
                Type type = new TypeToken<List<ResourceIndex.SubjectNode>>() {
                }.getType();
                List<ResourceIndex.SubjectNode> subjects =
                        new Gson().fromJson(jsonStr2, type);
                queryMappingBean = new ResourceIndex();
                queryMappingBean.subjects = subjects;
                return subjects != null;
            } else {
                queryMappingBean =
                        new Gson().fromJson(jsonStr2, ResourceIndex.class);
                return queryMappingBean != null && queryMappingBean.subjects != null;
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }
        return false;
    }

    /**
     * 过滤出对应的数据
     */
    private void filteredData() {
        // 过滤出对应的data
        ResourceIndex.SubjectNode data = null;
        // Takes the first subject node whose name equals the current subject; if none matches, the
        // method returns and leaves the tabs as they are.
        for (ResourceIndex.SubjectNode node : queryMappingBean.subjects) {
            if (Discipline.getSubject().equals(node.name)) {
                data = node;
                break;
            }
        }
        if (data == null) {
            return;
        }
        // Each tab is shown only when its text equals a volume name, so this can hide grades
        // without data and can also show tabs hidden earlier in initView.
        for (int i = 0; i < listTextView.size(); i++) {
            TextView topLevelTextView = listTextView.get(i);
            boolean isContain = false;
            for (ResourceIndex.VolumeNode volume : data.volumes){
                if (topLevelTextView.getText().toString().equals(volume.name)) {
                    isContain = true;
                    break;
                }
            }
            if (isContain) {
                topLevelTextView.setVisibility(View.VISIBLE);
            } else {  //隐藏没有数据的年级
                topLevelTextView.setVisibility(View.GONE);
            }
        }
        // Sets the version from the first unit of the first volume, replacing any default or
        // restored bookVersion, and shows it on the first version label.
        bookVersion = data.volumes.get(0).units.get(0).name;
        beijin_gnormal_university_edition.setText(bookVersion);
    }

    // 保存用户修改的科目数据
    private void setUserSubjectData(Context context, String key, String data) {
        // Private "userInfo" preferences file, one entry per subject; apply writes asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, data);
        editor.apply();
    }

    // 获取用户历史科目数据
    private String getUserSubjectData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Returns an empty string when nothing is saved, which initView treats as having no
        // previous choice.
        return sharedPreferences.getString(key, "");
    }

}
