/*
 * Bolts continuation that passes the stored text, size and finished task to the view's
 * showTextWithSize. It returns null, so the next task in the chain gets no value.
 */
package app.latex;

import com.ralvirix.latexview.latex.LaTexTextView;

import bolts.Continuation;
import bolts.Task;

public final class LatexSizedRenderCallback implements Continuation {
    public final LaTexTextView view;
    public final String text;
    public final Integer size;

    public LatexSizedRenderCallback(LaTexTextView latexTextView, String text, Integer size) {
        this.view = latexTextView;
        this.text = text;
        this.size = size;
    }

    @Override
    public final Object then(Task task) {
        view.showTextWithSize(this.text, this.size, task);
        return null;
    }
}
