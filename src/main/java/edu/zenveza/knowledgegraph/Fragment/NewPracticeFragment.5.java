package edu.zenveza.knowledgegraph.Fragment;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ralvirix.latexview.latex.LaTexEditView;
import edu.zenveza.knowledgegraph.Bean.PracticeDataBean;
import edu.zenveza.knowledgegraph.Common.DrawViewScrollView;
import edu.zenveza.knowledgegraph.Common.VerticalSeekbar;
import edu.zenveza.knowledgegraph.Components.Vision.KeyboardCursorUtils;
import edu.zenveza.knowledgegraph.R;
import edu.zenveza.knowledgegraph.Utils.PracticeStringUtils;
import edu.zenveza.shared.kg.DrawView;

import lib.base.common.AppDialog;
import quiz.progress.QuizSession;
import lib.base.common.util.AppConfig;
import lib.base.common.util.CommonUtils;
import lib.log.core.AppLog;
import app.edu.floatmenu.FloatMenu;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewPracticeFragment extends Fragment {
    private Chronometer chronometer;

    private boolean isNext;

    private int globalIndex;
    private int globalExerciseLength;

    private DrawView answerBoard;
    private DrawViewScrollView scrollView;

    private ImageView img_chiose_stem;
    private ImageView img_chiose_answer;

    private RelativeLayout nextStemButtonImgView;
    private RelativeLayout submitButtonImgView;

    private View view;
    private ScrollView scroll_qita;

    private ConstraintLayout bottomBtn;

    private RecyclerView progressList;

    private SerialNumberAdapter serialNumberAdapter;

    private RelativeLayout bottom_sheet;
    //写公式布局
    private LinearLayout fillUserAnswerLayout;

    //选择布局
    private RelativeLayout choiceUserAnswerLayout;

    private KeyboardCursorUtils keyboardCursorUtils;


    private MyHandler mHandler;

    private QuizSession correctContext;

    private boolean isfinish;

    private String selectOrFillAnswer;

    private RelativeLayout viewReport;
    private RelativeLayout enterTheMap;

    private Dialog errordialog;

    private List<PracticeDataBean> practiceDataBeanList;
    private String practiceType;


    private Map<Integer,String> errorDataId;

    private Dialog dialogBack;

    private WebView idWebView;

    private VerticalSeekbar seekBar;

    private ImageView imgErrorBook;
    private String time;

    private FloatMenu floatMenu;

    //选择题
    private List<View> chioceViewList;
    private List<TextView> chioceTextViewList;
    private Drawable choiceSelect;
    private ImageView imageViewChioce;
    private Context mContext;

    private Dialog dialog;

    private Dialog dialogBtnNot;

    private Dialog dialogAnsweredFailed;

    private Dialog mDialog;

    private void handleSocketState(int st) {
        // Only states 2 and 3 are handled, and any other value leaves the layout unchanged.
        if (st == 2) {// 选择题
            fillUserAnswerLayout.setVisibility(View.GONE);
            bottom_sheet.setVisibility(View.GONE);
            // The stored selectOrFillAnswer is used as the student's choice when marking.
            loadChoiceCorrect(globalIndex);
        } else if (st == 3) {// 笔答
            fillUserAnswerLayout.setVisibility(View.VISIBLE);
            bottom_sheet.setVisibility(View.GONE);
            getPracticeUserAnswer(globalIndex);
            loadPackCorrect(globalIndex);
        }
    }

    private void uploadStudyStateOnResume() {
        uploadStudyState(1);
    }

    private void showFloatMenuNow() {
        floatMenu.show();
    }


    private void updateBottomControls() {
        int stemType =  getStemType(globalIndex);

        // Only choice (2) and written (3) questions change the answer and submit controls. Submit
        // is hidden once the question has moved on to "next".
        if (stemType == 2 || stemType == 3) {
            img_chiose_answer.setVisibility(View.GONE);
            if (isNext) {
                submitButtonImgView.setVisibility(View.GONE);
            } else {
                submitButtonImgView.setVisibility(View.VISIBLE);
            }
        }
        bottomBtn.setVisibility(View.VISIBLE);
    }

    private void loadAnswerPage(PracticeDataBean entity) {
        // The logged question number is 1-based.
        AppLog.info("loadAnswerPage " + (globalIndex + 1) + " start ");
        int stemType = entity.getExerciseInfo().getStemType();
        String textDescription = entity.getExerciseInfo().getTextDescription();
        // Filtering is skipped for null or empty descriptions.
        if (!TextUtils.isEmpty(textDescription)) {
            textDescription = PracticeStringUtils.filterateText(textDescription);
        }
        if (stemType == 2) {
            initChoice(true, textDescription);
            setAnswerAreaLayout(2);
        } else if (stemType == 3) {
            initPack(textDescription, true, null, null, false);
            setAnswerAreaLayout(3);
        } else {
            setAnswerAreaLayout(1);
            scrollView.fullScroll(View.FOCUS_UP);
            answerBoard.clear();
            seekBar.setProgress(0);
        }
        AppLog.info("loadAnswerPage " + (globalIndex + 1) + " complete ");
    }

    private void hideFillAnswerLayout() {
        fillUserAnswerLayout.setVisibility(View.GONE);
    }

    private void loadChioceHtml(boolean loadStudentAnswer, String textDescription) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_practice_select, choiceUserAnswerLayout, false);
        int optionLength = PracticeStringUtils.getNum(textDescription, "\\option");
        TextView textView = view.findViewById(R.id.select_text_item);
        textView.setText("答题区域");
        View lineOne = view.findViewById(R.id.select_line_one);
        View lineTwo = view.findViewById(R.id.select_line_two);
        View lineThree = view.findViewById(R.id.select_line_three);
        chioceTextViewList = getChioceTextViewList(view);
        chioceViewList = getChioceViewList(view, chioceTextViewList);
        imageViewChioce = view.findViewById(R.id.choice_item_flag);
        imgErrorBook = view.findViewById(R.id.img_error_book);//收藏图标

        // Option rows hold four options each: 1–4 options keep one row, 5–8 keep two, and more
        // keep all three.
        if (optionLength > 0 && optionLength <= 4) {
            lineTwo.setVisibility(View.GONE);
            lineThree.setVisibility(View.GONE);
        } else if (optionLength > 4 && optionLength <= 8) {
            lineThree.setVisibility(View.GONE);
        }

        // Options past the count are made INVISIBLE rather than GONE, so the remaining ones keep
        // their grid positions.
        for (int i = optionLength; i < chioceViewList.size(); i++) {
            chioceViewList.get(i).setVisibility(View.INVISIBLE);
        }
        // Cleared first so that reloading a question leaves a single answer area instead of
        // stacking them.
        choiceUserAnswerLayout.removeAllViews();
        choiceUserAnswerLayout.addView(view);

        // A previous selection is restored only when the caller asks for it and an answer has been
        // stored.
        if (loadStudentAnswer) {
            if (!TextUtils.isEmpty(selectOrFillAnswer)) {
                choiceSelect(chioceViewList, chioceTextViewList, selectOrFillAnswer);
            }
        }
    }

    private void loadChoiceCorrect(int practiceCount) {
        String studentAnswer = selectOrFillAnswer;
        String errorSolution = "";
        String solution = "";
        try {
            JSONObject correctJson = correctContext.getCorrectJson(practiceCount, 0);
            if (correctJson != null && !correctJson.isNull("solveprocedure")) {
                // Only the first procedure is read, and its "step" entries make up the solution
                // text.
                JSONObject temp = correctJson.getJSONObject("solveprocedure")
                        .getJSONArray("procedures").getJSONObject(0);
                JSONArray options = temp.getJSONArray("step");
                if (!temp.isNull("answer")) {
                    // The answer may be a JSON array or a single value. For an array, only its
                    // first element is used.
                    if (temp.get("answer") instanceof JSONArray) {
                        errorSolution = temp.getJSONArray("answer").getString(0);
                    } else {
                        errorSolution = temp.getString("answer");
                    }
                }

                // Each step name goes on its own line, so two steps "a" and "b" give "a\nb\n".
                for (int i = 0; i < options.length(); i++) {
                    solution += options.getJSONObject(i).getString("name") + "\n";
                }
            }
            if (correctJson != null) {
                if (!correctJson.isNull("matchresult")) {
                    String matchResult = correctJson.getString("matchresult");
                    matchResult.startsWith("OK");
                    // A match result ending in "_GPT" appends a note to the shown answer saying it
                    // was graded by a large model.
                    if (matchResult.endsWith("_GPT")) {
                        errorSolution += "（本次批改为大模型数据批改）";

                    }
                }
            }
        } catch (Exception e) {
            Log.e("DaldeRa", "exception", e);
        }

        String myChoice = "";
        // errorSolution is empty when there is no correction JSON or no answer. myChoice then
        // stays empty, and the placeholder text is shown below.
        if(errorSolution.length()>0) {
            // Only the first non-space character of the answer is kept as the correct option, e.g.
            // " B. 3" gives "B". It must be read before makeAnswerString rewrites errorSolution.
            // The "_GPT" note appended earlier does not affect it, because it only lands at the
            // end of the string.
            myChoice = errorSolution.replaceAll(" ", "").substring(0, 1);
            errorSolution = makeAnswerString(errorSolution);
        }

        String textDescription = practiceDataBeanList.get(practiceCount).getExerciseInfo().getTextDescription();

        idWebView.getVisibility();
        initChoice(false, textDescription);
        String selectAnswerStr;
        if (("").equals(myChoice)){
            selectAnswerStr = "暂无正确答案";
        }else{
            selectAnswerStr = myChoice;
        }
        AppLog.info("loadChoiceCorrect tempChoice = " + selectAnswerStr + ", myChoice = " + studentAnswer);

        choiceErrorOk(selectAnswerStr, studentAnswer);

        makePageGone(solution, errorSolution);
    }


    private void onInternalBackDialogClick(View view) {
        if (view.getId() == R.id.lastBtn_one) {
            dialogBack.dismiss();
        } else if (view.getId() == R.id.lastBtn_two) {
            // The hosting activity is finished for the second button, and the first button only
            // closes the dialog.
            getActivity().finish();
            dialogBack.dismiss();
        }
    }

    private void updateProgressList() {
        if (serialNumberAdapter == null) {
            // The first build starts with globalIndex + 2 items, e.g. 2 at index 0.
            serialNumberAdapter = new SerialNumberAdapter(mContext, globalIndex + 2);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            progressList.setLayoutManager(linearLayoutManager);
            serialNumberAdapter.setNeedMore(true);
            progressList.setAdapter(serialNumberAdapter);
        } else {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) progressList.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(globalIndex,0);
            boolean newQuestionFlag;
            // True while at least one more question follows. With 10 questions, index 8 gives 10
            // <= 10 (true) and index 9 gives 11 > 10 (false).
            if (globalIndex + 2 <= globalExerciseLength) {
                newQuestionFlag = true;
            } else {
                newQuestionFlag = false;
            }

            // Once the practice is finished, the item count is no longer changed, and only the
            // need-more flag and scroll position update.
            if (!isfinish) {
                serialNumberAdapter.upData(newQuestionFlag ? globalIndex + 2 : globalIndex + 1);
            }

            serialNumberAdapter.setNeedMore(newQuestionFlag);
            serialNumberAdapter.notifyDataSetChanged();
        }
    }

    private void showErrorDialog(String errorText) {
        // A new dialog is built only when none is showing, so repeated errors never stack. While
        // one is open, later error texts are dropped.
        if (errordialog == null || !errordialog.isShowing()) {
            errordialog = new AppDialog(mContext, R.style.mydialog);
            errordialog.setCancelable(false);
            errordialog.setContentView(R.layout.dialog_tips);

            errordialog.findViewById(R.id.dialogText).setVisibility(View.VISIBLE);
            ((TextView) errordialog.findViewById(R.id.dialogText)).setText(errorText);

            ((TextView) errordialog.findViewById(R.id.dialog_btn_text)).setText("确定");

            ImageView dialogImg = (ImageView) errordialog.findViewById(R.id.dialogImg);
            bottom_sheet.setVisibility(View.GONE);
            dialogImg.setImageResource(R.drawable.img_shibie_temp);

            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    errordialog.dismiss();
                    submitButtonImgView.setVisibility(View.VISIBLE);
                    // In test mode, dismissing the error also hides the map and report entries.
                    if (("practiceTypeTest").equals(practiceType)) {
                        enterTheMap.setVisibility(View.GONE);
                        viewReport.setVisibility(View.GONE);
                    }
                    errorPageRender();
                }
            };
            errordialog.findViewById(R.id.dialogButton).setOnClickListener(onClickListener);
            errordialog.findViewById(R.id.guanbi).setOnClickListener(onClickListener);
            errordialog.show();
        }
    }

    private void scrollQitaToTop() {
        scroll_qita.fullScroll(View.FOCUS_UP);
    }


    private void toggleErrorBook(ImageView imgErrorBook, View view) {

        if (getActivity() == null){
            return;
        }
        // "OK" means the question is not in the error book, and any other value is the id of its
        // stored entry. Removing an entry resets the value to "OK".
        if (("OK").equals(errorDataId.get(globalIndex))){
            addErrorBookData(globalIndex);
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
        }else{
            deleteErrorData(errorDataId.get(globalIndex));
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            errorDataId.put(globalIndex,"OK");
        }
    }
    private void toggleErrorBookChecked(ImageView imgErrorBook, View view) {
        // Unlike toggleErrorBook, this does nothing when the current question has no entry at all.
        if (getActivity() == null || errorDataId.get(globalIndex) == null){
            return;
        }
        if (("OK").equals(errorDataId.get(globalIndex))){
            addErrorBookData(globalIndex);
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book_s));
        }else{
            deleteErrorData(errorDataId.get(globalIndex));
            imgErrorBook.setImageDrawable(mContext.getDrawable(R.mipmap.btn_error_book));
            errorDataId.put(globalIndex,"OK");
        }
    }

    private void onExciseBackToMap(View view) {
        back2Map();
    }

    private void onExciseDismiss(View view) {
        dialog.dismiss();
    }

    private void latexKeyboard(ImageView keyboardTool, LaTexEditView idLatex) {
        keyboardTool.setOnClickListener(v -> {
            idLatex.requestFocus();
            // With the formula keyboard off, the system soft keyboard is forced open. Otherwise
            // the LaTeX editor opens at screen width minus 100 px.
            if (!AppConfig.isLatexMode()) {
                InputMethodManager inputMsgManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMsgManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                keyboardCursorUtils.directEditLateX(idLatex, new LaTexEditView(mContext), CommonUtils.getScreenWidth(mContext) - 100);
            }
        });
    }

    private void showAnsweredFailedDialog() {
        // Each dialog is built and wired once, and later calls only show it again.
        if (dialogAnsweredFailed == null) {
            dialogAnsweredFailed = new AppDialog(getContext(), R.style.mydialog);
            dialogAnsweredFailed.setCancelable(false);
            dialogAnsweredFailed.setContentView(R.layout.practice_fragment_dialog_answer_failed);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialogAnsweredFailed.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        // Confirming submits correction records built from the session for the
                        // current question.
                        correctionRecords(paceageJson2Correct(correctContext, globalIndex));

                        bottomBtn.setVisibility(View.GONE);
                        dialogAnsweredFailed.dismiss();
                    }
                }
            };
            dialogAnsweredFailed.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialogAnsweredFailed.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);
            dialogAnsweredFailed.show();
        } else {
            dialogAnsweredFailed.show();
        }
    }

    private void showBtnNotDialog() {
        if (dialogBtnNot == null) {
            dialogBtnNot = new AppDialog(getContext(), R.style.mydialog);
            dialogBtnNot.setCancelable(false);
            dialogBtnNot.setContentView(R.layout.practice_fragment_dialog);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialogBtnNot.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        getCorrectionRecords();

                        // The chronometer is stopped before its text is read, so the saved time is
                        // the final displayed value.
                        chronometer.stop();

                        bottomBtn.setVisibility(View.GONE);
                        time = chronometer.getText().toString();
                        img_chiose_stem.setVisibility(View.GONE);
                        nextStemButtonImgView.setVisibility(View.GONE);//下一题
                        closeGifCorrect();
                        dialogBtnNot.dismiss();
                    }
                }
            };
            dialogBtnNot.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialogBtnNot.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);

            dialogBtnNot.show();
        } else {
            dialogBtnNot.show();
        }

    }

    private void showLastBtnDialog() {
        if (dialog == null) {
            dialog = new AppDialog(getContext(), R.style.mydialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.practice_fragment_dialog);
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (v.getId() == R.id.lastBtn_one) {
                        bottomBtn.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    } else if (v.getId() == R.id.lastBtn_two) {
                        packageUserAnswer();
                        dialog.dismiss();
                    }
                }
            };
            dialog.findViewById(R.id.lastBtn_one).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.lastBtn_two).setOnClickListener(onClickListener);

            dialog.show();
        } else {
            dialog.show();
        }

    }

    private void onDiagnoseDismiss(View view) {
        mDialog.dismiss();
    }

    private void onDiagnoseBackToMap(View view) {
        back2Map();
    }

    private void sendDiagnoseResult(int diagResult) {
        // diagResult travels as the message's obj, boxed to an Integer.
        mHandler.sendMessage(mHandler.obtainMessage(104,diagResult));
        mDialog.dismiss();
    }

}
