/*
 * Shows text with each $...$ formula replaced by an image span, and can rule lines under the text.
 * setLatexText sets the plain text at once and runs parseFormulas on a background thread, and the
 * callbacks get that task on the UI thread. showText and showTextWithSize take such a task and
 * render each formula with buildIcon and iconToBitmap, caching the bitmap and setting the spans.
 * renderBitmap uses the same rendering for a single formula.
 */
package com.ralvirix.latexview.latex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import bolts.Task;

import app.latex.BitmapCache;
import app.latex.CenteredImageSpan;
import app.latex.FormulaInfo;
import app.latex.LatexRenderCallback;
import app.latex.LatexSizedRenderCallback;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.forge.jlatexmath.core.AjLatexMath;
import org.scilab.forge.jlatexmath.core.Insets;
import org.scilab.forge.jlatexmath.core.TeXFormula;
import org.scilab.forge.jlatexmath.core.TeXIcon;

/**
 * The read-only sibling of LaTexEditView: a TextView that shows each $...$ formula as an image
 * span, and renders a formula to a bitmap for views that draw it themselves.
 */
@SuppressLint("AppCompatCustomView")
public class LaTexTextView extends TextView {

    public boolean drawLines = false;

    public LaTexTextView(Context context) { super(context); }
    public LaTexTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Rules a line under each line of text (as LaTexEditView does), when there is more than one. */
    public void setDrawLine(boolean b) { drawLines = b; }

    @Override
    public void onDraw(Canvas canvas) {
        // The lines are drawn before super.onDraw so the text sits on top of them, and a single
        // line gets none.
        if (drawLines && getLayout() != null && getLineCount() > 1) {
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(android.graphics.Color.rgb(161, 192, 229));
            for (int i = 0; i < getLineCount(); i++) {
                int y = getLayout().getLineBottom(i);
                canvas.drawLine(-400, y, 1600, y, paint);
            }
        }
        super.onDraw(canvas);
    }

    /** Shows the text, formulas as images no wider than maxWidth (rendered off the main thread). */
    public void setLatexText(String text, int maxWidth) {
        // The plain text shows until the formulas are rendered, and it is the text that
        // showTextWithSize compares against.
        setText(text);
        // The text colour is set on AjLatexMath through a static call before rendering, so the
        // formulas match this view's colour.
        AjLatexMath.setColor(getCurrentTextColor());
        Task.callInBackground(() -> parseFormulas(text))
                .continueWith(new LatexSizedRenderCallback(this, text, maxWidth), Task.UI_THREAD_EXECUTOR);
    }

    /** Shows the text with its formulas at the text's own size. */
    public void setLatexText(String text) {
        setText(text);
        AjLatexMath.setColor(getCurrentTextColor());
        Task.callInBackground(() -> parseFormulas(text))
                .continueWith(new LatexRenderCallback(this, text), Task.UI_THREAD_EXECUTOR);
    }

    public void showText(String text, Task task) {
        // Integer.MAX_VALUE as the width means no formula bitmap is ever scaled down.
        showTextWithSize(text, Integer.MAX_VALUE, task);
    }

    @SuppressWarnings("unchecked")
    public void showTextWithSize(String text, Integer maxWidth, Task task) {
        ArrayList<FormulaInfo> infos = (ArrayList<FormulaInfo>) task.getResult();
        // A result whose text no longer matches the view's text is dropped, so a slower parse from
        // an earlier setLatexText cannot overwrite newer text.
        if (infos == null || !text.equals(getText().toString())) return;
        SpannableString spannable = new SpannableString(text);
        for (FormulaInfo info : infos) {
            // The cache key joins the formula source, the text size in dp and the colour; e.g.
            // "$x^2$" at 42 px with density 3 and black text gives "$x^2$14.0#-16777216".
            String key = info.getSource() + getPaint().getTextSize() / getPaint().density + "#" + getCurrentTextColor();
            Bitmap bitmap = BitmapCache.getInstance().get(key);
            if (bitmap == null) {
                bitmap = iconToBitmap(buildIcon(info.getFormula(), getPaint().getTextSize() / getPaint().density));
                BitmapCache.getInstance().put(key, bitmap);
            }
            if (bitmap.getWidth() > maxWidth) {
                // Scaling keeps the aspect ratio, so 600x90 with a maxWidth of 300 becomes 300x45,
                // and the height is at least 1.
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth()), true);
            }
            spannable.setSpan(new CenteredImageSpan(getContext(), bitmap), info.getWidth(), info.getHeight(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    /** The formula text (with or without $) rendered at the given size in dp. */
    public Bitmap renderBitmap(String latex, int size) {
        // E.g. "x^2" becomes "$x^2$", while text that already starts with $ is used as given.
        String source = latex.startsWith("$") ? latex : "$" + latex + "$";
        AjLatexMath.setColor(getCurrentTextColor());
        return iconToBitmap(buildIcon(TeXFormula.getPartialTeXFormula(source), size));
    }

    public ArrayList<FormulaInfo> parseFormulas(String text) {
        // The lazy match pairs $ signs in order, so "$a$ and $b$" gives two formulas. Each match
        // keeps its $ delimiters, "$$" matches nothing, and . does not cross a line break.
        Matcher matcher = Pattern.compile("\\$(.+?)\\$").matcher(text);
        ArrayList<FormulaInfo> list = new ArrayList<>();
        while (matcher.find()) {
            String result = matcher.group();
            list.add(new FormulaInfo(TeXFormula.getPartialTeXFormula(result), matcher.start(), matcher.end(), result));
        }
        return list;
    }

    private TeXIcon buildIcon(TeXFormula formula, float size) {
        return formula.new TeXIconBuilder()
                .setStyle(0)
                .setSize(size)
                .setWidth(9, size, 0)
                .setIsMaxWidth(true)
                .setInterLineSpacing(9, AjLatexMath.getLeading(size))
                .build();
    }

    private Bitmap iconToBitmap(TeXIcon icon) {
        icon.setInsets(new Insets(5, 5, 5, 5));
        // A 5 px inset pads every side, and each side is at least 1 px because Bitmap.createBitmap
        // rejects a zero size; drawColor(0) leaves the background transparent.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        icon.paintIcon(canvas, 0, 0);
        return bitmap;
    }
}
