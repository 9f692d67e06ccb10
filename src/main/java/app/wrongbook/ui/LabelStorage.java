package app.wrongbook.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The labels chosen in the wrong-book label dialog, one map (label type -> label name) per question
 * of the current batch, by question index.
 */
public final class LabelStorage {

    private static final List<Map<String, String>> labels = new ArrayList<>();

    private LabelStorage() {
    }

    public static synchronized void putLabel(String type, String name, int index) {
        while (labels.size() <= index) {
            labels.add(new LinkedHashMap<>());
        }
        labels.get(index).put(type, name);
    }

    public static synchronized void removeLabel(int index, String type) {
        if (index < labels.size()) {
            labels.get(index).remove(type);
        }
    }

    /** A copy of the question's labels; empty when it has none. */
    public static synchronized Map<String, String> getLabels(int index) {
        return index < labels.size() ? new LinkedHashMap<>(labels.get(index)) : new LinkedHashMap<>();
    }

    public static synchronized List<Map<String, String>> getAllLabels() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> m : labels) {
            copy.add(new LinkedHashMap<>(m));
        }
        return copy;
    }

    public static synchronized void clear() {
        labels.clear();
    }
}
