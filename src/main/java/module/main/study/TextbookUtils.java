package module.main.study;

import android.content.Context;

import com.ralvirix.common.CommonData.Discipline;

import app.edu.core.TextbookStore;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import org.json.JSONException;
import org.json.JSONObject;

/** The textbook the student studies now, as the exercise requests name it. */
public final class TextbookUtils {

    private TextbookUtils() {
    }

    /** The current textbook version (globalversion). */
    public static String getTextbookVersion(Context context) {
        return Discipline.getVersion();
    }

    /**
     * The books (grades) of the current version, keyed by the book's name: {name: {grade}},
     * where grade is the book's name as the exercise requests send it.
     */
    public static JSONObject getTextbookInfo(Context context) {
        JSONObject info = new JSONObject();
        TextbookBean book = TextbookStore.findVersion(
                TextbookStore.loadVersions(context, Discipline.getPeriod(), Discipline.getSubject()),
                Discipline.getVersion());
        for (TextbookNodeBean grade : TextbookStore.getGradeNodes(book)) {
            try {
                info.put(grade.name, new JSONObject().put("grade", grade.name));
            } catch (JSONException ignored) {
            }
        }
        return info;
    }
}
