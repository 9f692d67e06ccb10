package app.edu.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import app.core.upload.DisciplineSettings;
import app.course.model.TextbookListBean;
import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;
import lib.base.common.data.FileUtils;
import lib.base.net.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local textbook store: the textbook versions of a period and subject as the server lists
 * them (kept in textbooks/<period>_<subject>.json in the app's files, fetched by refresh), the
 * chosen press per subject and the last place studied per subject and version.
 * A textbook's nodes are one list in order; a node's children are the nodes one level deeper
 * whose ruleUri path (the part before '#') continues the node's path after a '/'.
 */
public final class TextbookStore {

    private static final String TAG = "TextbookStore";
    private static final String PREFS = "kg_textbook_store";
    private static final Gson gson = new Gson();
    private static volatile Context appContext;

    private TextbookStore() {
    }

    /**
     * Fetches the textbook lists of every subject of a period into the store; done runs on the
     * main thread either way (the store keeps what it had when the fetch fails).
     */
    public static void refresh(Context context, String period, Runnable done) {
        remember(context);
        ApiClient.get(context, "/uni/v3/edu/textbooks/" + period, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof JSONObject) {
                    JSONObject subjects = (JSONObject) data;
                    Iterator<String> keys = subjects.keys();
                    while (keys.hasNext()) {
                        String subject = keys.next();
                        JSONObject list = subjects.optJSONObject(subject);
                        if (list != null) {
                            FileUtils.writeFile(context, fileName(period, subject), list.toString());
                        }
                    }
                }
                done.run();
            }

            @Override
            public void onFailure(int code, String message) {
                Log.w(TAG, "refresh failed " + code + " " + message);
                done.run();
            }
        });
    }

    public static List<TextbookBean> loadVersions(Context context, String period, String subject) {
        remember(context);
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        String text = FileUtils.readFile(new File(dir, fileName(period, subject)).getPath());
        List<TextbookBean> versions = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return versions;
        }
        try {
            TextbookListBean list = gson.fromJson(text, TextbookListBean.class);
            if (list != null && list.data != null) {
                versions.addAll(list.data);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "loadVersions", e);
        }
        return versions;
    }

    /** The press of the version, else the press last chosen for the subject, else "". */
    public static String getCurrentPress(Context context, String period, String subject, String version) {
        TextbookBean book = findVersion(loadVersions(context, period, subject), version);
        if (book != null && book.press != null) {
            return book.press;
        }
        return prefs(context).getString("press_" + subject, "");
    }

    public static void savePress(String subject, String press) {
        Context context = appContext;
        if (context != null) {
            prefs(context).edit().putString("press_" + subject, press).apply();
        }
    }

    /** The saved places of a subject, one object per version ({grade, selectedChapter, selectedJoint, selectedTarget}). */
    public static JSONObject getRecord(Context context, String subject, String version) {
        String text = prefs(context).getString("record_" + subject, null);
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                Log.e(TAG, "getRecord", e);
            }
        }
        return new JSONObject();
    }

    public static void saveRecord(Context context, String subject, String version, String grade,
                                  String chapter, String joint, String target) {
        if (context == null || subject == null || version == null) {
            return;
        }
        try {
            JSONObject all = getRecord(context, subject, version);
            JSONObject place = new JSONObject();
            place.put("grade", grade);
            place.put("selectedChapter", chapter);
            place.put("selectedJoint", joint);
            place.put("selectedTarget", target);
            all.put(version, place);
            prefs(context).edit().putString("record_" + subject, all.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "saveRecord", e);
        }
    }

    public static TextbookBean findVersion(List<TextbookBean> versions, String version) {
        if (versions == null || TextUtils.isEmpty(version)) {
            return null;
        }
        for (TextbookBean book : versions) {
            if (version.equals(book.globalversion)) {
                return book;
            }
        }
        return null;
    }

    /** The grades (level-2 nodes) of a textbook, in a new list. */
    public static List<TextbookNodeBean> getGradeNodes(TextbookBean textbook) {
        List<TextbookNodeBean> grades = new ArrayList<>();
        if (textbook != null && textbook.nodes != null) {
            for (TextbookNodeBean node : textbook.nodes) {
                if (node.level == 2) {
                    grades.add(node);
                }
            }
        }
        return grades;
    }

    /**
     * The node ruleUri (or uri) of the version as a textbook whose nodes are its children (a new
     * list, empty when it has none); null when the version or the node is unknown.
     */
    public static TextbookBean loadTextbook(Context context, String ruleUri, String period, String subject, String version) {
        if (TextUtils.isEmpty(ruleUri)) {
            return null;
        }
        TextbookBean book = findVersion(loadVersions(context, period, subject), version);
        if (book == null || book.nodes == null) {
            return null;
        }
        TextbookNodeBean parent = null;
        for (TextbookNodeBean node : book.nodes) {
            if (node.attribute != null && (ruleUri.equals(node.attribute.ruleUri) || ruleUri.equals(node.attribute.uri))) {
                parent = node;
                break;
            }
        }
        if (parent == null) {
            return null;
        }
        String prefix = parent.attribute.ruleUri == null ? null : path(parent.attribute.ruleUri) + "/";
        TextbookBean result = new TextbookBean();
        result.press = book.press;
        result.globalversion = book.globalversion;
        result.nodes = new ArrayList<>();
        for (TextbookNodeBean node : book.nodes) {
            if (prefix != null && node.level == parent.level + 1 && node.attribute != null && node.attribute.ruleUri != null
                    && path(node.attribute.ruleUri).startsWith(prefix)) {
                result.nodes.add(node);
            }
        }
        return result;
    }

    /** The ruleUri of the version's top node, whose children are its grades; null when the version is unknown. */
    public static String loadGradeUri(Context context, String period, String subject, String version) {
        TextbookBean book = findVersion(loadVersions(context, period, subject), version);
        if (book != null && book.nodes != null) {
            for (TextbookNodeBean node : book.nodes) {
                if (node.level == 1 && node.attribute != null) {
                    return node.attribute.ruleUri;
                }
            }
        }
        return null;
    }

    /** The press of the subject's current textbook. */
    public static String getPressName(Context context, String period, String subject) {
        String version = subject.equals(Discipline.getSubject()) ? Discipline.getVersion() : "";
        return getCurrentPress(context, period, subject, version);
    }

    /** The textbook chosen for the period, else the current one. */
    public static String getTextbookName(Context context, String period, String subject) {
        String name = DisciplineSettings.loadFor(context, period);
        return TextUtils.isEmpty(name) ? Discipline.getTextbookName() : name;
    }

    private static String path(String ruleUri) {
        int hash = ruleUri.lastIndexOf('#');
        return hash < 0 ? ruleUri : ruleUri.substring(0, hash);
    }

    private static String fileName(String period, String subject) {
        return "textbooks/" + period + "_" + subject + ".json";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }
}
