package app.latex;

import com.ralvirix.latexview.latex.LaTexTextView;

import e.d_2;
import e.e_2;

public final class LatexRenderCallback implements d_2 {
    public final LaTexTextView view;
    public final String text;

    public LatexRenderCallback(LaTexTextView latexTextView, String text) {
        this.view = latexTextView;
        this.text = text;
    }

    @Override
    public final Object a(e_2 task) {
        // Passes the stored text and the task argument to showText; always returns null.
        view.showText(this.text, task);
        return null;
    }
}
