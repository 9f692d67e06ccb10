/*
 * Shows editable text with every $...$ formula drawn as an image span rendered by jlatexmath. A
 * set call first shows the text with a cached bitmap or a blank placeholder in each formula's
 * place, then strips \phantom{...} groups. It parses formulas on a background task and, back on
 * the UI thread, renders any missing bitmaps, stores them in the shared BitmapCache and replaces
 * the text. The result is dropped if the text changed in the meantime. With a width limit, a
 * formula wider than the limit is split onto two lines at an operator.
 */
package com.ralvirix.latexview.latex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;

import app.latex.BitmapCache;
import app.latex.CenteredImageSpan;
import app.latex.FormulaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.forge.jlatexmath.core.AjLatexMath;
import org.scilab.forge.jlatexmath.core.Insets;
import org.scilab.forge.jlatexmath.core.TeXFormula;
import org.scilab.forge.jlatexmath.core.TeXIcon;

@SuppressLint("AppCompatCustomView")
public class LaTexEditView extends EditText {
    /**
     * Kept for building the CenteredImageSpan instances.
     */
    public Context context;
    public List<Integer> spanPositions;
    /**
     * When set, onDraw rules a light blue line under each text line, but only when there is more
     * than one line.
     */
    public boolean drawLines = false;

    public LaTexEditView(Context context) { super(context); init(context); }
    public LaTexEditView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    public void setDrawLine(boolean b) { drawLines = b; }

    public final void init(Context context) {
        this.context = context;
        spanPositions = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rules are drawn before super.onDraw, so the text paints over them; the fixed x range
        // from -400 to 1600 reaches past the view's edges.
        if (drawLines && this.getLineCount() > 1) {
            for (int i = 0; i < this.getLineCount(); i++) {
                int y = this.getLayout().getLineBottom(i);
                Paint paint = new Paint();
                paint.setColor(Color.rgb(161, 192, 229));
                if (i == this.getLineCount() - 1) canvas.drawLine(-400, y, 1600, y, paint);
                else canvas.drawLine(-400, y, 1600, y, paint);
            }
            canvas.save();
        }
        super.onDraw(canvas);
    }

    // ==================== 对外方法 ====================

    public void setLatexText(String displayText, Integer width) {
        // Placeholder spans go on the text as given so the layout shows at once; the background
        // pass then works on the phantom-stripped text.
        setText(buildSpannable(displayText, width));
        String render = stripPhantom(displayText);
        // Formulas are painted in the view's current text colour, which is also part of every
        // cache key.
        AjLatexMath.setColor(this.getCurrentTextColor());
        renderFormulasAsync(render, width);
    }
    /**
     * Like setLatexText but with no width limit, so formulas are never split and their keys carry
     * no width.
     */
    public void setLinketext(String displayText) {
        setText(buildSpannable(displayText, null));
        String stripped = stripPhantom(displayText);
        AjLatexMath.setColor(this.getCurrentTextColor());
        setTaskSpannableText(stripped);
    }


    private void setTaskSpannableText(String text) {
        // The text shown when the task starts; the continuation compares against it so that a
        // newer set call wins over an older result.
        final String shown = getText().toString();
        // Regex parsing in a task, spans built in the continuation
        Task.callInBackground( new Callable<ArrayList<FormulaInfo>>() {
            @Override
            public ArrayList<FormulaInfo> call() {
                return parseFormulas(text);
            }
        }).continueWith( new Continuation<ArrayList<FormulaInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<FormulaInfo>> task) {
                ArrayList<FormulaInfo> infos = task.getResult();
                // A changed text means a later call replaced it, so this stale result is dropped.
                if (infos == null || !shown.equals(getText().toString())) return null;
                SpannableString spannable = new SpannableString( text);
                for (int i = 0; i < infos.size(); i++) {
                    FormulaInfo info = infos.get(i);
                    // The cache key is source plus text size in dp and text colour, so one formula caches
                    // separately per size and colour. "$x$" at 42 px and density 3 gives a key starting "$x$14.0".
                    Bitmap bitmap = BitmapCache.getInstance().get( cacheKey( info.getSource(), null));
                    if (bitmap == null) {
                        bitmap = renderSpan( info.getFormula(), info);
                        BitmapCache.getInstance().put( cacheKey( info.getSource(), null), bitmap);
                    }
                    spannable.setSpan( new CenteredImageSpan( context, bitmap), info.getWidth(),
                            info.getHeight(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText( spannable);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR );
    }

    /**
     * Same flow as setTaskSpannableText, except that bitmaps are keyed and rendered with maxWidth,
     * so wide formulas become split images.
     */
    public final void renderFormulasAsync(String text, Integer maxWidth) {
        final String shown = getText().toString();
        // Regex parsing in a task, spans built in the continuation
        Task.callInBackground( new Callable<ArrayList<FormulaInfo>>() {
            @Override
            public ArrayList<FormulaInfo> call() {
                return parseFormulas(text);
            }
        }).continueWith( new Continuation<ArrayList<FormulaInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<FormulaInfo>> task) {
                ArrayList<FormulaInfo> infos = task.getResult();
                if (infos == null || !shown.equals(getText().toString())) return null;
                SpannableString spannable = new SpannableString( text);
                for (int i = 0; i < infos.size(); i++) {
                    FormulaInfo info = infos.get(i);
                    // The width is part of the key, so a split rendering never collides with an
                    // unsplit one: black text at 14 dp with width 600 gives
                    // "$x$14.0#-16777216#600".
                    Bitmap bitmap = BitmapCache.getInstance().get( cacheKey( info.getSource(), maxWidth));
                    if (bitmap == null) {
                        // Rendering happens here on the UI thread; only parsing ran in the
                        // background.
                        bitmap = renderFormula( info.getFormula(), maxWidth, info);
                        BitmapCache.getInstance().put( cacheKey( info.getSource(), maxWidth), bitmap);
                    }
                    spannable.setSpan( new CenteredImageSpan(context, bitmap), info.getWidth(),
                            info.getHeight(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText( spannable);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR );
    }

    // ==================== 核心工具 ====================
    public final FormulaInfo lastFormula(String text) {
        // Finds the last $...$ pair, matching each $ with the next one, and returns its parsed
        // formula and offsets, or null when there is none.
        Matcher matcher = Pattern.compile("\\$(.+?)\\$").matcher(text);
        FormulaInfo last = null;
        while (matcher.find()) {
            String result = matcher.group();
            if (result.startsWith("$")) {
                TeXFormula formula = TeXFormula.getPartialTeXFormula(result);
                last = new FormulaInfo(formula, matcher.start(),matcher.end(), result);
            }
        }
        return last;
    }

    public final FormulaInfo buildSplitFormula(String origin) {
        // For "$a+b=c+d$" the length is 9 and mid is 4, and findSplitPoint returns the "=" at 4.
        // That gives "$\begin{split}&a+b\\&=c+d\end{split}$", with the split character starting
        // the second line.
        int mid = origin.length() / 2;
        int splitIndex = findSplitPoint(origin, mid);
        String newText;
        if (origin.startsWith("$\\textcolor{red}{")) {
            // 17 is the length of the "$\textcolor{red}{" prefix, and the trailing "}$" is cut.
            // The split index is kept inside the body.
            splitIndex = Math.max(splitIndex, 17);
            newText = "$\\textcolor{red}{\\begin{split}" + "&" + origin.substring(17, splitIndex) + "\\\\&" + origin.substring(splitIndex, origin.length() - 2) + "\\end{split}}$";
        } else {
            // Without the colour wrapper, only the enclosing $ signs are cut.
            newText = "$\\begin{split}" + "&" + origin.substring(1, splitIndex) + "\\\\&" + origin.substring(splitIndex, origin.length() - 1) + "\\end{split}$";
        }
        // Reparsing the built string yields its formula and offsets.
        return lastFormula(newText);
    }

    /**
     * Fallback that takes the first operator, opening parenthesis or backslash at or after the
     * middle, or else the middle itself.
     */
    public final int findSplitIndex(String text) {
        int mid = text.length() / 2;
        int i = mid;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '+' || ch == '-' || ch == '÷' || ch == '·' || ch == '=' || ch == '(' || ch == '\\') return i;
            i++;
        }
        return mid;
    }

    public final Integer findSplitPoint(String text, Integer start) {
        // "=" is searched from the start and the other symbols from start onward, in the order =,
        // +, -, ·, backslash. A hit counts only below 1.5 times start, so with start 10 only
        // indices up to 14 qualify.
        int i = text.indexOf("=", 0);
        if (i < start * 1.5 && i > -1) return i;
        i = text.indexOf("+", start);
        if (i < start * 1.5 && i > -1) return i;
        i = text.indexOf("-", start);
        if (i < start * 1.5 && i > -1) return i;
        i = text.indexOf("·", start);
        if (i < start * 1.5 && i > -1) return i;
        i = text.indexOf("\\", start);
        if (i < start * 1.5 && i > -1) return i;
        return findSplitIndex(text);
    }

    // ==================== 渲染 ====================
    public final Bitmap renderFormula(TeXFormula formula, Integer maxWidth, FormulaInfo info) {
        TeXIcon icon = buildIcon(formula);
        // An icon that is too wide is rebuilt from the two-line split of the source, and the split
        // result is not checked against maxWidth again.
        if (icon.getIconWidth() > maxWidth) {
            return iconToBitmap(buildIcon(buildSplitFormula(info.getSource()).getFormula()));
        }
        return iconToBitmap(icon);
    }

    /**
     * Renders at the text size with no width check; info is not read.
     */
    public final Bitmap renderSpan(TeXFormula formula, FormulaInfo info) {
        return iconToBitmap(buildIcon(formula));
    }

    private String cacheKey(String source, Integer maxWidth) {
        String key = source + getPaint().getTextSize() / getPaint().density + "#" + getCurrentTextColor();
        return maxWidth == null ? key : key + "#" + maxWidth;
    }

    public final TeXIcon buildIcon(TeXFormula formula) {
        // The formula size is the paint's text size converted to dp, so formulas scale with the
        // surrounding text.
        return formula.new TeXIconBuilder()
                .setStyle(0)
                .setSize(getPaint().getTextSize() / getPaint().density)
                .setWidth(9, getPaint().getTextSize() / getPaint().density, 0)
                .setIsMaxWidth(true)
                .setInterLineSpacing(9, AjLatexMath.getLeading(getPaint().getTextSize() / getPaint().density))
                .build();
    }

    public final Bitmap iconToBitmap(TeXIcon icon) {
        try {
            // Insets of 5 px on every side pad the icon, and drawColor(0) clears the bitmap to
            // transparent before painting.
            icon.setInsets(new Insets(5, 5, 5, 5));
            Bitmap bitmap = Bitmap.createBitmap(icon.getIconWidth(), icon.getIconHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0);
            icon.paintIcon(canvas, 0, 0);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Bitmap bitmap = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0);
            icon.paintIcon(canvas, 0, 0);
            return bitmap;
        }
    }

    public final Bitmap createBlankBitmap(float width, float height) {
        // The size is the given units times the text size in dp, rounded up by the 0.99, plus the
        // same 5 px per side as iconToBitmap: at 14 dp, 10 by 3 gives 150×52.
        Bitmap bitmap = Bitmap.createBitmap((int) (width * getPaint().getTextSize() / getPaint().density + 0.99 + 5 + 5),
                (int) (height * getPaint().getTextSize() / getPaint().density + 0.99 + 5 + 5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        return bitmap;
    }

    // ==================== 解析辅助 ====================
    public ArrayList<FormulaInfo> parseFormulas(String text) {
        // The non-greedy match pairs each $ with the next one, so "$a$ and $b$" yields two
        // formulas in order, each with its start and end offsets; this runs on a background
        // thread.
        Matcher matcher = Pattern.compile("\\$(.+?)\\$").matcher(text);
        ArrayList<FormulaInfo> list = new ArrayList<>();
        while (matcher.find()) {
            String result = matcher.group();
            if (result.startsWith("$")) {
                TeXFormula formula = TeXFormula.getPartialTeXFormula(result);
                list.add(new FormulaInfo(formula, matcher.start(), matcher.end(), result));
            }
        }
        return list;
    }

    public String stripPhantom(String text) {
        // Each found \phantom{...} is removed everywhere in the text. The matcher keeps scanning
        // the original string, so removals do not shift its offsets, and each group ends at the
        // first closing brace.
        Matcher matcher = Pattern.compile("\\\\phantom\\{(.+?)\\}").matcher(text);
        while (matcher.find()) {
            String phantom = matcher.group();
            if (phantom.startsWith("\\")) text = text.replace(phantom, "");
        }
        return text;
    }

    public SpannableString buildSpannable(String text, Integer maxWidth) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = Pattern.compile("\\$(.+?)\\$").matcher(text);
        while (matcher.find()) {
            String result = matcher.group();
            if (result.startsWith("$")) {
                // Uses a bitmap cached under the same key scheme the background pass writes, so a
                // repeat call shows final images at once. Otherwise one shared blank placeholder,
                // created once and cached under a fixed key, holds the place.
                Bitmap bitmap = BitmapCache.getInstance().get(cacheKey(result, maxWidth));
                if (bitmap == null) {
                    bitmap = BitmapCache.getInstance().get("103");
                    if (bitmap == null) {
                        bitmap = createBlankBitmap(10, 3);
                        BitmapCache.getInstance().put("103", bitmap);
                    }
                }
                spannable.setSpan(new CenteredImageSpan(context, bitmap), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
