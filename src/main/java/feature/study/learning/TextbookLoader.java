package feature.study.learning;

import android.content.Context;

import app.course.model.TextbookListBean;
import app.edu.core.TextbookStore;

/**
 * Reads the textbook versions of a period and subject from the local textbook store.
 */
public final class TextbookLoader {

    private TextbookLoader() {
    }

    /** The stored versions (data empty when none were fetched yet). */
    public static TextbookListBean load(Context context, String period, String subject) {
        TextbookListBean bean = new TextbookListBean();
        bean.data = TextbookStore.loadVersions(context, period, subject);
        return bean;
    }
}
