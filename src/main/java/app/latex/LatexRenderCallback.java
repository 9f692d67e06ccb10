/*
 * Bolts continuation that passes the stored text and the finished task to the view's showText, and
 * returns null as the result.
 */
package app.latex;

import com.ralvirix.latexview.latex.LaTexTextView;

import bolts.Continuation;
import bolts.Task;

public final class LatexRenderCallback implements Continuation {
    public final LaTexTextView view;
    public final String text;

    public LatexRenderCallback(LaTexTextView latexTextView, String text) {
        this.view = latexTextView;
        this.text = text;
    }

    @Override
    public final Object then(Task task) {
        view.showText(this.text, task);
        return null;
    }
}
