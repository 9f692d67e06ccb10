package edu.zenveza.knowledgegraph.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;
import edu.zenveza.knowledgegraph.Bean.ExerciseInfo;
import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.LastMsgHandler;
import edu.zenveza.knowledgegraph.Common.ScrollBindHelper;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.shared.kg.DrawView;

import lib.base.common.AppDialog;
import lib.base.common.util.AppConfig;
import app.latex.FormulaWrapper;
import app.edu.floatmenu.PracticeWebViewClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

public class NewPracticeFragment extends Fragment {
    private Context mContext;
    private View view;
    private WebView idWebView;
    private MyHandler mHandler;
    private PracticeWebViewClient practiceWebViewClient;
    private DrawViewScrollView scrollView;
    private DrawView draft_drawview;
    private PercentRelativeLayout drawview_draft;
    private RelativeLayout enterTheMap;
    private ImageView paizao_btn, imgRemove;
    private ImageView draft_btn;
    private ImageView delete_draft;
    private ImageView btn_draft_chexiao_left;
    private ImageView btn_draft_chexiao_right;
    private RelativeLayout btn_close_layout;
    private RelativeLayout submitButtonImgView;
    private RelativeLayout nextStemButtonImgView;
    private RelativeLayout bottom_sheet;
    private ImageView page_correct;
    private TextView answer_explain;
    private RatingBar mRbRat;
    private RelativeLayout anwser_explain_relative;
    private ImageView img_wenzi;
    private ImageView img_zhengque_anwser;
    private ImageView btn_cachu;
    private ImageView btn_shanchu;
    private ImageView btn_chexiao_left;
    private ImageView btn_chexiao_right;
    private ImageView img_chiose_answer;
    private ImageView img_chiose_stem;
    private ImageView mIvProblemAnalysisImg,mIvfragmentBtnJiexi;
    private RelativeLayout otherUserAnswerLayout;
    private TextView mTvRelatedKg;
    private RecyclerView mRvRelatedKg;
    private LastMsgHandler lastMsgHandler;
    private RelativeLayout choiceUserAnswerLayout;
    private RelativeLayout btnNot;
    private RelativeLayout viewReport;
    private ImageView mIvBack;
    private TextView procedureNo;
    private TextView mTvmapText;
    private VerticalSeekbar seekBar;
    private TextView difficultlevel_text;
    private TextView stem_type_text;
    private LinearLayout timeRelative;
    private LinearLayout mLlProblemAnalysis;
    private TextView mtvProblemBack;
    private LinearLayout fillUserAnswerLayout;
    private RelativeLayout mRlMongolianLayerPractice;
    private LinearLayout mLlEvaluationReportBm;
    private RecyclerView progressList;
    private ConstraintLayout bottomBtn;//底部菜单
    private DrawView answerBoard;
    private Chronometer chronometer;
    private List<String> packAnwserList;
    private FragmentManager fragmentManager;
    private Dialog dialogBack;
    private String textbookName;
    private String period;
    private String subject;
    private ScrollView scroll_qita;
    private List<ImageView> packImageEditList;
    private List<LaTexEditView> packAnwserViewList;
    private RelatedKgAdapter mRelatedKgAdapter;
    private Drawable ok;
    private Drawable error;
    private Drawable img_weizuoda;
    private Drawable ok_title;
    private Drawable error_title;
    private ImageView imgErrorBook;
    private int counter;
    private int globalIndex;
    private Map<Integer, String> errorDataId;
    private boolean isfinish;
    private View.OnClickListener onClickListener;

    private void initPack(String result, boolean answerEditable, List<String> wenzi, List<String> answerText, boolean ListAnswer) {
        // The drawables are loaded once and reused on later calls. img_weizuoda is loaded together
        // with the four checked ones.
        if (ok == null || error == null || ok_title == null || error_title == null) {
            ok = mContext.getDrawable(R.drawable.img_serial_right);
            error = mContext.getDrawable(R.drawable.img_serial_error);
            ok_title = mContext.getDrawable(R.mipmap.img_daduile);
            error_title = mContext.getDrawable(R.mipmap.img_dacuo);
            img_weizuoda = mContext.getDrawable(R.mipmap.img_weizuoda);
        }
        counter = 0;
        // num counts the blank markers in result. Zero is raised to one so at least one row is
        // always visible.
        int num = countStr(result, "{\u9f17}");
        if (num == 0) {
            num = 1;
        }

        // New lists are made on each call, indexed by row and holding all num + 3 rows, hidden
        // ones included. References taken from an earlier call no longer match the layout.
        packAnwserViewList = new ArrayList<>();
        packImageEditList = new ArrayList<>();
        if (packAnwserList == null) packAnwserList = new ArrayList<>();
        if (answerEditable) {
            img_zhengque_anwser.setVisibility(View.INVISIBLE);
            anwser_explain_relative.setVisibility(View.INVISIBLE);
            mTvRelatedKg.setVisibility(View.INVISIBLE);
            mRvRelatedKg.setVisibility(View.INVISIBLE);

        } else {
            img_wenzi.setVisibility(View.VISIBLE);
            img_zhengque_anwser.setVisibility(View.VISIBLE);
            anwser_explain_relative.setVisibility(View.VISIBLE);
            mTvRelatedKg.setVisibility(View.VISIBLE);
            mRvRelatedKg.setVisibility(View.VISIBLE);
        }
        // Clears the rows of the previous question so they are not appended a second time.
        fillUserAnswerLayout.removeAllViews();

        // Builds num + 3 rows, and only the first num are shown. With two markers in result this
        // makes five rows and hides the last three. With no marker, num becomes 1, giving four
        // rows with one shown.
        for (int i = 0; i < num + 3; i++) {
            Drawable drawable = mContext.getDrawable(R.drawable.ok_border);
            Drawable drawable_error = mContext.getDrawable(R.drawable.error_border);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_practice_pack, fillUserAnswerLayout, false);
            TextView packItem = itemView.findViewById(R.id.pack_item);
            packItem.setText("第" + (i + 1) + "空");
            LaTexEditView packItemEdit = itemView.findViewById(R.id.pack_item_edit);
            ImageView imgEdit = itemView.findViewById(R.id.click_edit);
            ImageView packItemFlag = itemView.findViewById(R.id.pack_item_flag);

            ImageView image = itemView.findViewById(R.id.pack_item_img);
            View layoutPackItem = itemView.findViewById(R.id.layout_pack_item);
            ImageView errorBookImg = itemView.findViewById(R.id.img_error_book);
            // A stored answer is filled in only when one exists for this row index.
            if (packAnwserList != null && packAnwserList.size() > i)
                packItemEdit.setLinketext(FormulaWrapper.wrapFormulas(packAnwserList.get(i)));
            latexKeyboard(imgEdit, packItemEdit);
            packAnwserViewList.add(packItemEdit);
            packImageEditList.add(imgEdit);
            // Only the first num rows are graded. When wenzi is non-null, packAnwserList and wenzi
            // must each hold at least num entries, since get(i) is called for every such row.
            if (wenzi != null && i < num) {
                // An empty stored answer shows the not-answered flag, whatever wenzi says for that
                // blank.
                if (!TextUtils.isEmpty(packAnwserList.get(i))) {
                    String str = wenzi.get(i);
                    // Every "_GPT" is removed before comparing, so "OK" and "OK_GPT" both mark the
                    // blank correct. Any other value marks it wrong.
                    if ("OK".equals(str.replaceAll("_GPT", ""))) {
                        image.setImageDrawable(ok);
                        layoutPackItem.setBackground(drawable);
                        packItemFlag.setImageDrawable(ok_title);
                    } else {
                        image.setImageDrawable(error);
                        layoutPackItem.setBackground(drawable_error);
                        packItemFlag.setImageDrawable(error_title);
                    }
                } else {
                    image.setImageDrawable(error);
                    layoutPackItem.setBackground(drawable_error);
                    packItemFlag.setImageDrawable(img_weizuoda);
                }
                errorBookImg.setOnClickListener(v -> showErrorBookDialog(errorBookImg, v));
            }
            // With no grading list and a read-only view, every row is flagged not answered,
            // including the hidden spare ones.
            if (wenzi == null && !answerEditable) {
                image.setImageDrawable(error);
                layoutPackItem.setBackground(drawable_error);
                packItemFlag.setImageDrawable(img_weizuoda);
            }
            // Only the first row carries the error-book icon state. errorDataId is read only when
            // isfinish is true, so it must be non-null then. The value "OK" shows btn_error_book
            // and any other value shows btn_error_book_s.
            if (i == 0) {
                if (isfinish && errorDataId.get(globalIndex) != null) {
                    if ("OK".equals(errorDataId.get(globalIndex))) {
                        errorBookImg.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
                    } else {
                        errorBookImg.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
                    }
                    // For the first row this replaces the showErrorBookDialog listener set above,
                    // because a view keeps only one click listener.
                    errorBookImg.setOnClickListener( v -> {
                        errorOK(errorBookImg,v);
                    });

                }
            }
            // When ListAnswer is set, answerText must hold at least num entries. Spare rows never
            // show an answer.
            if (ListAnswer && answerText != null && i < num) {
                itemView.findViewById(R.id.pack_answer).setVisibility(View.VISIBLE);
                LaTexTextView laTexTextView = itemView.findViewById(R.id.pack_item_answer_text);
                // Formulas are rendered only when LaTeX is enabled in AppConfig. Otherwise the
                // answer text is shown as it is.
                if (AppConfig.isLatexMode()) {
                    laTexTextView.setLinketext(FormulaWrapper.wrapFormulas(answerText.get(i)));
                } else {
                    laTexTextView.setText(answerText.get(i));
                }
            } else {
                itemView.findViewById(R.id.pack_answer).setVisibility(View.GONE);
            }
            // Rows accept input only in answer mode. In review mode both the field and its
            // keyboard button are disabled.
            packItemEdit.setEnabled(answerEditable);
            imgEdit.setEnabled(answerEditable);


            fillUserAnswerLayout.addView(itemView);
            // Spare rows stay INVISIBLE while editable so they still take up space. When read-only
            // they are GONE and collapse.
            if (i >= num) {
                if (answerEditable) itemView.setVisibility(View.INVISIBLE);
                else itemView.setVisibility(View.GONE);
            }
        }
        // Posted so the callback runs after this method returns, once all new rows have been added
        // to the layout.
        mHandler.post(() -> {
            onPackItemsLaidOut();
        });
    }

    private void initRvRelatedKg(List<ExerciseInfo.RelatedKgInfo> relatedKgInfos) {
        // A null or empty list hides both the header and the list.
        if (relatedKgInfos == null || relatedKgInfos.isEmpty()) {
            mTvRelatedKg.setVisibility(View.GONE);
            mRvRelatedKg.setVisibility(View.GONE);
            return;
        }
        // The adapter is created once and later calls only swap its data. textbookName, period and
        // subject are therefore taken from the first call.
        if (mRelatedKgAdapter == null) {
            mRelatedKgAdapter = new RelatedKgAdapter(getActivity(), textbookName, period, subject, relatedKgInfos);
            mRvRelatedKg.setAdapter(mRelatedKgAdapter);
        } else {
            mRelatedKgAdapter.updateData(relatedKgInfos);
        }
    }

    private void initView() {
        // Sets up the LaTeX engine before any formula is set on the LaTeX views.
        AjLatexMath.init(mContext);
        fragmentManager = getChildFragmentManager();
        fillUserAnswerLayout = view.findViewById(R.id.fillUserAnswerLayout);
        fillUserAnswerLayout.setVisibility(View.GONE);
        // Tapping the blank area of the answer layout hides the soft keyboard. Returning false
        // leaves the touch to be handled as usual.
        fillUserAnswerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Activity activity = getActivity();
                if (event.getAction() == MotionEvent.ACTION_DOWN && !(v instanceof EditText)) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        otherUserAnswerLayout = view.findViewById(R.id.otherUserAnswerLayout);
        otherUserAnswerLayout.setVisibility(View.GONE);
        chronometer = view.findViewById(R.id.timerView);
        progressList = view.findViewById(R.id.progressList);
        paizao_btn = view.findViewById(R.id.paizao_btn);
        draft_btn = view.findViewById(R.id.draft_btn);
        // onClickListener, mHandler and lastMsgHandler are read when this runs, so they must be
        // assigned before initView. A null listener here leaves these views with no click handler.
        paizao_btn.setOnClickListener(onClickListener);
        draft_btn.setOnClickListener(onClickListener);
        drawview_draft = view.findViewById(R.id.drawview_draft);
        drawview_draft.setVisibility(View.GONE);
        drawview_draft.setOnClickListener(onClickListener);
        delete_draft = view.findViewById(R.id.delete_draft);
        delete_draft.setOnClickListener(onClickListener);
        btn_draft_chexiao_left = view.findViewById(R.id.btn_draft_chexiao_left);
        btn_draft_chexiao_left.setOnClickListener(onClickListener);
        btn_draft_chexiao_right = view.findViewById(R.id.btn_draft_chexiao_right);
        btn_draft_chexiao_right.setOnClickListener(onClickListener);
        btn_close_layout = view.findViewById(R.id.btn_close_layout);
        btn_close_layout.setOnClickListener(onClickListener);
        submitButtonImgView = view.findViewById(R.id.submitButtonImgView);
        submitButtonImgView.setOnClickListener(onClickListener);
        nextStemButtonImgView = view.findViewById(R.id.nextStemButtonImgView);
        nextStemButtonImgView.setOnClickListener(onClickListener);
        bottom_sheet = view.findViewById(R.id.bottom_sheet);
        page_correct = view.findViewById(R.id.page_correct);
        imgRemove = view.findViewById(R.id.img_remove);
        imgRemove.setOnClickListener(onClickListener);
        answer_explain = view.findViewById(R.id.answer_explain);
        anwser_explain_relative = view.findViewById(R.id.anwser_explain_relative);
        img_wenzi = view.findViewById(R.id.img_wenzi);
        img_zhengque_anwser = view.findViewById(R.id.img_zhengque_anwser);
        mTvRelatedKg = view.findViewById(R.id.tv_answer_related_kg);
        mRvRelatedKg = view.findViewById(R.id.rv_answer_related_kg);
        mRvRelatedKg.setLayoutManager(new LinearLayoutManager(getActivity()));
        //图片
        img_chiose_answer = view.findViewById(R.id.img_chiose_answer);
        img_chiose_answer.setVisibility(View.GONE);
        img_chiose_stem = view.findViewById(R.id.img_chiose_stem);
        img_chiose_stem.setVisibility(View.GONE);
        //时间
        timeRelative = view.findViewById(R.id.timeRelative);
        draft_drawview = view.findViewById(R.id.draft_drawview);
        // The draft surface is drawn above the window and made transparent, so the question
        // beneath stays visible under the strokes.
        draft_drawview.setZOrderOnTop(true);
        draft_drawview.getHolder().setFormat(PixelFormat.TRANSPARENT);
        draft_drawview.setVisibility(View.GONE);
        // The undo, redo and delete buttons here belong to the draft board. The answer board is
        // given its own set below.
        draft_drawview.setRight(btn_draft_chexiao_right);
        draft_drawview.setLeft(btn_draft_chexiao_left);
        draft_drawview.setDelete(delete_draft);
        draft_drawview.setIsGray(true);
        draft_drawview.setIsDraft(true);
        draft_drawview.setNeedLine(false);
        btn_cachu = view.findViewById(R.id.btn_cachu);
        btn_cachu.setOnClickListener(onClickListener);
        btn_shanchu = view.findViewById(R.id.btn_shanchu);
        btn_shanchu.setOnClickListener(onClickListener);
        btn_chexiao_left = view.findViewById(R.id.btn_chexiao_left);
        btn_chexiao_left.setOnClickListener(onClickListener);
        btn_chexiao_right = view.findViewById(R.id.btn_chexiao_right);
        btn_chexiao_right.setOnClickListener(onClickListener);
        answerBoard = view.findViewById(R.id.answerBoard);

        answerBoard.setIsGray(false);
        answerBoard.setDelete(btn_shanchu);
        answerBoard.setLeft(btn_chexiao_left);
        answerBoard.setRight(btn_chexiao_right);
        scroll_qita = view.findViewById(R.id.scroll_qita);
        choiceUserAnswerLayout = view.findViewById(R.id.choiceUserAnswerLayout);
        difficultlevel_text = view.findViewById(R.id.difficultlevel_text);
        stem_type_text = view.findViewById(R.id.stem_type_text);
        mLlEvaluationReportBm = view.findViewById(R.id.ll_evaluation_report_bm);
        bottomBtn = view.findViewById(R.id.bottomBtn);
        idWebView = view.findViewById(R.id.idWebView);
        WebSettings ws = idWebView.getSettings();
        ws.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        ws.setBuiltInZoomControls(true);  //启用支持缩放
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        ws.setDisplayZoomControls(false);
        ws.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This mixed-content setting exists only from API 21.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        ws.setSupportZoom(true);
        ws.setJavaScriptEnabled(true);
        // With no cache used and the existing cache cleared, each question page is fetched again.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        practiceWebViewClient = new PracticeWebViewClient(img_chiose_stem);
        practiceWebViewClient.setPageLayout(mLlEvaluationReportBm);
        practiceWebViewClient.setCapturePending(false);
        practiceWebViewClient.setHandler(mHandler);
        idWebView.setWebViewClient(practiceWebViewClient);
        idWebView.clearCache(true);
        seekBar = view.findViewById(R.id.draw_view_bar);
        scrollView = view.findViewById(R.id.draw_view_scroll_view);
        // Keeps the vertical seek bar and the drawing scroll view in step.
        ScrollBindHelper.bind(seekBar, scrollView, lastMsgHandler);
        mRbRat = view.findViewById(R.id.fragment_rb_rat);
        mIvBack = view.findViewById(R.id.activity_iv_back);
        mIvBack.setOnClickListener(onClickListener);
        btnNot = view.findViewById(R.id.btn_not);
        viewReport = view.findViewById(R.id.view_report);
        enterTheMap = view.findViewById(R.id.enter_the_map);
        btnNot.setOnClickListener(onClickListener);
        viewReport.setOnClickListener(onClickListener);
        enterTheMap.setOnClickListener(onClickListener);
        procedureNo = view.findViewById(R.id.procedure_no);
        mTvmapText = view.findViewById(R.id.enter_the_map_tv_text);
        mLlProblemAnalysis = view.findViewById(R.id.fragment_ll_problem_analysis);
        mtvProblemBack = view.findViewById(R.id.problem_back);
        mtvProblemBack.setOnClickListener(onClickListener);
        mIvProblemAnalysisImg = view.findViewById(R.id.problem_analysis_img);
        mIvfragmentBtnJiexi= view.findViewById(R.id.fragment_btn_jiexi);
        mIvfragmentBtnJiexi.setOnClickListener(onClickListener);
        mRlMongolianLayerPractice = view.findViewById(R.id.mongolian_layer_practice);
        mRlMongolianLayerPractice.setOnClickListener(onClickListener);
        choiceUserAnswerLayout = view.findViewById(R.id.choiceUserAnswerLayout);
    }

    private void internalDialogBackShow() {
        // The dialog is built once and reused on later calls.
        if (dialogBack == null) {
            dialogBack = new AppDialog(getContext(), R.style.mydialog);
            // Back key and outside taps do not close the dialog. Only its two buttons do.
            dialogBack.setCancelable(false);
            dialogBack.setContentView(R.layout.practice_fragment_dialog);
            TextView textView = dialogBack.findViewById(R.id.test);
            textView.setText("确定退出吗？");
            TextView cancelButton = dialogBack.findViewById(R.id.lastBtn_one);
            cancelButton.setText("取消退出");
            TextView confirmButton = dialogBack.findViewById(R.id.lastBtn_two);
            confirmButton.setText("确定退出");
            // both buttons share one listener that tells them apart by view
            View.OnClickListener listener = v -> onDialogBackButtonClick(v);
            cancelButton.setOnClickListener(listener);
            confirmButton.setOnClickListener(listener);
            dialogBack.show();
        } else {
            dialogBack.show();
        }
    }

    /**
     * An "OK" entry means the question is not yet in the error book, so the click adds it and
     * shows btn_error_book_s. Any other value is passed to deleteErrorData as the stored id and
     * then reset to "OK".
     */
    private void onChoiceErrorBookClick(View view) {
        if (getActivity() != null && getActivity() != null) {
            if ("OK".equals(errorDataId.get(globalIndex))) {
                addErrorBookData(globalIndex);
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
            } else {
                deleteErrorData(errorDataId.get(globalIndex));
                imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
                errorDataId.put(globalIndex, "OK");
            }
        }
    }

}
