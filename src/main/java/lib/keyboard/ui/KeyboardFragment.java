/*
 * Builds its whole view in code: a six-column GridLayout whose first row is a preview label,
 * followed by one button per KEYS pair and then the delete and done buttons. The formula lives
 * only in the latex field, and the preview copies it when the view is built, so setLatex after
 * that changes the field but not the preview until the next key press. Since the fragment has no
 * container, onViewCreated hangs the grid on the activity's content frame and onDestroyView takes
 * it off again.
 */
package lib.keyboard.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 数学公式键盘：一格一键，点一个键就把它的 LaTeX 接到当前公式后面，键盘顶上显示正在输入的公式；"⌫" 删掉最后一个记号；
 * "完成" 把整条公式（带 $ 定界符）写进目标 TextView 一次，再收起键盘。调用方在目标上挂了 TextWatcher，每次改动都把收到的公式
 * 插进（或换掉）原文的一处，所以公式只在完成时交出。
 * 作为无容器的 Fragment 加入（add(fragment, TAG)），自己把键盘加到 Activity 内容区的底部。
 */
public class KeyboardFragment extends Fragment {
    public static final String TAG = "KeyboardFragment";

    /**
     * Each pair is the button label and the LaTeX it appends; 24 pairs fill four rows of six.
     * Command names end with a space so a following letter, as in "\times x", does not run into
     * the name.
     */
    private static final String[][] KEYS = {
            {"1", "1"}, {"2", "2"}, {"3", "3"}, {"+", "+"}, {"−", "-"}, {"×", "\\times "},
            {"4", "4"}, {"5", "5"}, {"6", "6"}, {"÷", "\\div "}, {"=", "="}, {"a/b", "\\frac{}{}"},
            {"7", "7"}, {"8", "8"}, {"9", "9"}, {"√", "\\sqrt{}"}, {"x²", "^{2}"}, {"(", "("},
            {".", "."}, {"0", "0"}, {"x", "x"}, {"y", "y"}, {"π", "\\pi "}, {")", ")"}};

    private TextView targetView;
    private String latex = "";
    private GridLayout keyboard;
    private TextView preview;

    public void setTargetView(TextView targetView) {
        this.targetView = targetView;
    }

    public void setLatex(String latex) {
        this.latex = latex == null ? "" : latex;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        keyboard = new GridLayout(requireContext());
        keyboard.setColumnCount(6);
        keyboard.setBackgroundColor(Color.parseColor("#EEEEEE"));
        preview = new TextView(requireContext());
        preview.setTextSize(20);
        preview.setText(latex);
        // A column span of 6 gives the preview the first row to itself; the key buttons then fill
        // the rows below in KEYS order, with ⌫ and 完成 alone on a last row.
        keyboard.addView(preview, new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 6)));
        for (String[] key : KEYS) {
            // The loop variable is a fresh final reference each pass, so each lambda appends its
            // own pair's LaTeX.
            addKey(key[0], v -> input(key[1]));
        }
        addKey("⌫", v -> backspace());
        addKey("完成", v -> close());
        return keyboard;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // With no container the view has no parent yet; the check stops a second attach if it
        // already has one.
        if (activity != null && view.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // Added last to the content frame with bottom gravity, the grid draws over the bottom
            // of the screen's layout rather than pushing it up.
            content.addView(view, lp);
        }
    }

    @Override
    public void onDestroyView() {
        // The grid sits in the activity's view tree, so unless it is taken out here it would stay
        // on screen after the fragment is removed.
        if (keyboard != null && keyboard.getParent() instanceof ViewGroup) {
            ((ViewGroup) keyboard.getParent()).removeView(keyboard);
        }
        super.onDestroyView();
    }

    private void addKey(String label, View.OnClickListener l) {
        Button b = new Button(requireContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        keyboard.addView(b);
    }

    private void input(String s) {
        latex = latex + s;
        preview.setText(latex);
    }

    private void backspace() {
        if (latex.isEmpty()) {
            return;
        }
        // One character goes by default; example "3\times " has its last backslash at 1, the tail
        // matches, cut becomes 1 and "3" is left. "\sqrt{}" loses "}" then "{", after which the
        // bare "\sqrt" matches and goes whole.
        int cut = latex.length() - 1;
        // 一个命令（\times 、\pi ）整个删掉
        int slash = latex.lastIndexOf('\\');
        if (slash >= 0 && latex.substring(slash).matches("\\\\[a-z]+ ?")) {
            cut = slash;
        }
        latex = latex.substring(0, cut);
        preview.setText(latex);
    }

    /** Hands the formula on once, with its "$" delimiters (the caller splices it into the text as one formula; none is empty), and closes. */
    private void close() {
        if (targetView != null) {
            // An empty formula writes "" rather than "$$".
            targetView.setText(latex.isEmpty() ? "" : "$" + latex + "$");
        }
        if (isAdded()) {
            // Removing the fragment leads to onDestroyView, which takes the grid off the screen;
            // commit() is applied asynchronously, not during this tap.
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
