/*
 * Edits LaTeX formulas inside a LaTexEditView. The raw text holds each formula between a pair of $
 * signs, and the displayed text shows each formula as an ImageSpan. directEditLateX and editLatex
 * map the cursor either to a 1-based formula number (mode 1, replace that formula) or to a
 * raw-text offset (mode 2, insert new text). showKeyboard then opens a fresh KeyboardFragment that
 * writes into a hidden TextView. On each change, edittextLoad or edittextClick rebuilds the LaTeX
 * text, and openInput restores focus and the cursor. setFragmentManager must be called before any
 * edit call.
 */
package edu.zenveza.knowledgegraph.Components.Vision;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralvirix.latexview.latex.LaTexEditView;

import lib.keyboard.ui.KeyboardFragment;

/**
 * 封装的是数学公式编辑功能。
 * 两种情况： 1、根据光标所在位置锁定具体的公式进行编辑
 * 2、直接点击公式的镶嵌部分，从而锁定选择的公式进行编辑
 * */
public class KeyboardCursorUtils {
    /**
     * Static, so it is shared by all instances; it holds the cursor position when editing began
     * and is returned as the cursor when the keyboard produces empty text.
     */
    private static int beginLatexIndex; // 光标开始的地方
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Display offsets and raw offsets differ once a formula precedes the cursor. The raw offset is
     * the position of the formula's closing $ plus the distance past the span's end plus one. For
     * raw "ab$x^2$cd" with the span ending at display offset 3 and the cursor at 5, the 2nd $ is
     * at 6, giving 6 + 5 - 3 + 1 = 9, the end of the raw text.
     */
    public void directEditLateX(final LaTexEditView laTexEditView, final TextView editText, final int width) {

        Spanned spanned = laTexEditView.getText(); //取出已经显示的内容
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);//取出所有的公式图片
        //获取光标位置
        int index = laTexEditView.getSelectionStart();
        beginLatexIndex = index;
        String rawText = laTexEditView.getText().toString();
        //找的到公式
        if (spans.length > 0) {
            for (int i = 0; i < spans.length; i++) {
                int spendTmp = spanned.getSpanEnd(spans[i]);//获得结尾
                //首个公式
                if (i == 0) {
                    //不止一个公式
                    if (spans.length > 1) {
                        // Before the first span no formula precedes the cursor, so the display
                        // offset is already the raw offset.
                        if (index >= 0 && index <= spanned.getSpanStart(spans[i])) {//点击公式前面的部分
                            showKeyboard(laTexEditView, editText, "", index, 2, width); // 展示数字键盘
                            return;
                        } else if (index > spendTmp && index <= spanned.getSpanStart(spans[i + 1])) {//点击公式与下一个公式之间的部分
                            // The (i+1)*2-th $ is the closing delimiter of formula i+1.
                            int num = (i + 1) * 2;
                            int dollarIndex = findIndex(rawText, "$", num);
                            showKeyboard(laTexEditView, editText, "", dollarIndex + index - spendTmp + 1, 2, width);
                            return;
                        } else if (index == spendTmp) { //点击到最后一个光标，未点击镶嵌在文字中的公式
                            // Splitting on $ alternates text and formula, so piece 2k-1 is formula
                            // k. For "ab$x^2$cd$y$", the pieces are ["ab","x^2","cd","y"] and
                            // formula 2 is piece 3.
                            showKeyboard(laTexEditView, editText, laTexEditView.getText().toString().split("[$]")[(i + 1) * 2 - 1], i + 1, 1, width);
                            return;
                        }
                    } else {
                        if (index >= 0 && index <= spanned.getSpanStart(spans[i])) {//点击公式前面的部分
                            showKeyboard(laTexEditView, editText, "", index, 2, width); // 展示数字键盘
                            return;
                        } else if (index > spendTmp) {//点击公式后面的部分
                            int num = (i + 1) * 2;
                            int dollarIndex = findIndex(rawText, "$", num); // 去减就能取出光标相应位置
                            showKeyboard(laTexEditView, editText, "", dollarIndex + index - spendTmp + 1, 2, width); // 展示数字键盘
                            return;
                        } else if (index == spendTmp) { //点击到最后一个光标，未点击镶嵌在文字中的公式
                            showKeyboard(laTexEditView, editText, laTexEditView.getText().toString().split("[$]")[(i + 1) * 2 - 1], i + 1, 1, width);
                            return;
                        }
                    }

                } else {
                    int spendStart;
                    try {
                        // For the last span, spans[i + 1] is out of range; the catch then handles
                        // a cursor at or after the final formula.
                        spendStart = spanned.getSpanStart(spans[i + 1]);
                    } catch (Exception e) {
                        if (spanned.getSpanEnd(spans[i]) == index) { //点击到最后一个光标，未点击镶嵌在文字中的公式
                            showKeyboard(laTexEditView, editText, laTexEditView.getText().toString().split("[$]")[(i + 1) * 2 - 1], i + 1, 1, width);
                            return;
                        }
                        int num = (i + 1) * 2;
                        int dollarIndex = findIndex(rawText, "$", num); // 去减就能取出光标相应位置
                        showKeyboard(laTexEditView, editText, "", dollarIndex + index - spendTmp + 1, 2, width);// 展示数字键盘
                        return;

                    }
                    if (index > spendTmp && index <= spendStart) {//点击中间的部分
                        int num = (i + 1) * 2;
                        int dollarIndex = findIndex(rawText, "$", num);  // 找到公式结尾$的位置
                        showKeyboard(laTexEditView, editText, "", dollarIndex + index - spendTmp + 1, 2, width);  // 展示数字键盘
                        return;
                    } else if (index == spendTmp) { //点击到最后一个光标，未点击镶嵌在文字中的公式
                        showKeyboard(laTexEditView, editText, laTexEditView.getText().toString().split("[$]")[(i + 1) * 2 - 1], i + 1, 1, width);
                        return;
                    }
                }

            }

        } else {
            // 没有公式时直接在光标处插入
            showKeyboard(laTexEditView, editText, "", index, 2, width);
        }
    }

    /**
     * Finds the span whose range (start, end] contains the cursor and opens that formula for
     * replacement. num counts spans up to and including it, so it equals onnum, and num*2-1 is the
     * split index of its LaTeX. For example, a cursor inside the 2nd span gives num 2 and piece 3.
     * Nothing happens if the cursor touches no span.
     */
    public void editLatex(final LaTexEditView laTexEditView, final TextView editText, final int width) {
        Spanned spanned = laTexEditView.getText(); //取出已经显示的内容
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);//取出所有的公式图片
        //获取光标位置
        int index = laTexEditView.getSelectionStart();
        int num = 0;
        int onnum = 0;
        ImageSpan imageSpan = null;
        for (int i = 0; i < spans.length; i++) {
            int spendTmp = spanned.getSpanEnd(spans[i]);
            int spanStart = spanned.getSpanStart(spans[i]);
            num++;
            if (spendTmp >= index && spanStart < index) {
                // Incrementing i makes onnum 1-based while spans[i - 1] still refers to the
                // matched span.
                ++i;
                beginLatexIndex = index;
                onnum = i;
                imageSpan = spans[i - 1];
                break;
            }
        }
        if (imageSpan != null) {
            num = num * 2;

            showKeyboard(laTexEditView, editText, laTexEditView.getText().toString().split("[$]")[num - 1], onnum, 1, width);// 展示数字键盘
        }
    }

    /**
     * Returns the position of the num-th occurrence of s, for example 3 for "a$b$c" with num 2;
     * num 0 returns 0.
     */
    private int findIndex(String rawText, String s, int num) {
        int index = 0;
        for (int i = 0; i < num; i++) {
            if (i == 0) {
                index = rawText.indexOf(s, index);
            } else {
                index = index + 1;
                index = rawText.indexOf(s, index);
            }
        }
        return index;
    }


    /**
     * 调用键盘
     *
     * @param laTexEditView latex书写区域
     * @param editText      隐藏输入区域
     * @param latext        latex语句
     * @param beginIndex    光标初始位置
     * @param falg          widget操作方式 1、点击序号，2、点击下一个图片
     */
    private void showKeyboard(final LaTexEditView laTexEditView, final TextView editText, final String latext, final int beginIndex, final int falg, final int width) {
        // The hidden TextView only receives the keyboard's output and is not meant to be seen.
        editText.setVisibility(View.GONE);

        String tag = KeyboardFragment.TAG;
        // Removing any existing fragment under the same tag keeps a single keyboard open.
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            this.fragmentManager.beginTransaction().remove(fragment).commit();
        }

        KeyboardFragment keyfragment = new KeyboardFragment();
        keyfragment.setTargetView(editText);
        keyfragment.setLatex(latext);
        this.fragmentManager.beginTransaction().add(keyfragment, tag).commit();
        editText.addTextChangedListener(new TextWatcher() {
            public String before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the raw text before the keyboard's change, used as the base that the
                // new text is spliced into.
                before = laTexEditView.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int num = 0;
                // falg 1 replaces formula number beginIndex, and falg 2 inserts at raw offset
                // beginIndex; any other value leaves num at 0.
                switch (falg) {
                    case 1:
                        num = edittextLoad(laTexEditView, s, this.before, beginIndex, width); // 点击序号处理；
                        break;
                    case 2:
                        num = edittextClick(laTexEditView, s, this.before, beginIndex, width); // 点击下一个光标处理
                        break;
                }
                openInput(num, laTexEditView); // 聚焦并定位光标
            }
        });
    }

    /**
     * 用键盘输入替换第 beginIndex 个公式
     *
     * @param beginIndex    公式序号，从 1 开始
     * @return 编辑后的光标位置
     */
    private int edittextLoad(LaTexEditView laTexEditView, Editable s, String beginTmp, int beginIndex, int width) {
        int num = 0;
        try {
            // Empty keyboard text leaves the content unchanged and returns the cursor to where
            // editing began.
            if (TextUtils.isEmpty(s.toString())) {
                num = beginLatexIndex;
            } else {
                //需要插入的位置
                int index = 0;
                // Stops at the (2*beginIndex-1)-th $, which opens formula beginIndex; index_two is
                // its closing $. In "ab$x$c$y$" with beginIndex 2, these are positions 6 and 8, so
                // beforeStr is "ab$x$c" and afterStr is "", and the keyboard text replaces "$y$"
                // together with its delimiters.
                for (int i = 0; i < beginIndex * 2 - 1; i++) {
                    if (i == 0) {
                        index = beginTmp.indexOf("$");
                    } else {
                        index = index + 1;
                        index = beginTmp.indexOf("$", index);
                    }
                }
                int index_two = beginTmp.indexOf("$", index + 1);
                String beforeStr = beginTmp.substring(0, index);
                String afterStr = beginTmp.substring(index_two + 1);
                if (index == 0 && index_two == beginTmp.length()) {
                    // Each newline becomes "\n<br />" before rendering, in both branches.
                    laTexEditView.setLatexText(s.toString().replaceAll("\n", "\n<br />"), width);
                } else {
                    String textStr;
                    textStr = beforeStr + s.toString() + afterStr;
                    laTexEditView.setLatexText(textStr.replaceAll("\n", "\n<br />"), width);
                }
                ImageSpan[] spans = laTexEditView.getText().getSpans(0, laTexEditView.getText().length(), ImageSpan.class);
                // The cursor goes to the end of the span that now holds formula beginIndex.
                ImageSpan span = spans[beginIndex - 1];
                num = laTexEditView.getText().getSpanEnd(span);
            }
        } catch (Exception e) {
            // Any failure restores the pre-edit snapshot, and the cursor returns as 0.
            laTexEditView.setLatexText(beginTmp, width);
        }

        return num;
    }

    /**
     * Inserts the keyboard text at raw offset beginIndex and places the cursor after the span
     * counted from the $ signs before that offset. For example, beforeStr "ab$x$c" splits into 3
     * pieces, so onnum is 1 and the cursor lands at the end of the second span.
     */
    private int edittextClick(LaTexEditView laTexEditView, Editable s, String beginTmp, int beginIndex, int width) {
        int num = 0;
        if (TextUtils.isEmpty(s.toString())) {
            num = beginLatexIndex;
        } else {
            String beforeStr = null;
            String afterStr = null;
            String textStr = null;
            // An offset outside the snapshot leaves the text unchanged and returns 0.
            if (beginIndex >= 0 && beginIndex <= beginTmp.length()) {
                beforeStr = beginTmp.substring(0, beginIndex);
                afterStr = beginTmp.substring(beginIndex);
                textStr = beforeStr + s.toString() + afterStr;
                laTexEditView.setLatexText(textStr.replaceAll("\n", "\n<br />"), width);
                String nextIndex[] = beforeStr.split("[$]");
                int onnum = (nextIndex.length - 1) / 2;
                ImageSpan[] spans = laTexEditView.getText().getSpans(0, laTexEditView.getText().length(), ImageSpan.class);
                ImageSpan span = spans[onnum];
                num = laTexEditView.getText().getSpanEnd(span);
            }
        }
        return num;
    }


    /**
     * 聚焦输入区域并设置光标位置
     */
    private void openInput(final int lastindex, final LaTexEditView laTexEditView) {
        //延时显示
        Handler handler = new Handler();
        // Runs 300 ms later on the calling thread's looper. If setSelection throws, for example
        // for an offset beyond the new text, the cursor falls back to 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                laTexEditView.setFocusable(true);
                laTexEditView.setFocusableInTouchMode(true);
                laTexEditView.requestFocus();
                try {
                    laTexEditView.setSelection(lastindex);
                } catch (Exception e) {
                    laTexEditView.setSelection(0);
                }
            }
        }, 300);
    }


    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Must be set before any edit call, since showKeyboard uses it directly.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
