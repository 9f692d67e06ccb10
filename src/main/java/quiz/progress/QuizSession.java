/*
 * Holds one learner's progress through a quiz: the loaded course JSON, score counters, and
 * per-question state kept in two-level maps keyed first by an outer index and then by an id. Each
 * add method creates the inner map for an outer index on first use and then overwrites the entry
 * for the id. The matching get, has and is methods look through both levels and fall back to null,
 * false, an empty string or an empty list when either level is missing. The has methods also
 * return false until a non-null course is stored, while the get methods do not check it. reset and
 * clearRecords swap in new empty collections rather than clearing the old ones, so references
 * taken earlier from the getters keep their old contents.
 */
package quiz.progress;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizSession {

    public String name, subject, note = "";
    /**
     * labels stays null until setLabels is called; history starts empty and can be replaced
     * wholesale by setHistory.
     */
    public List<String> history, labels;
    public JSONObject course, config, summary;
    public JSONArray answerArray;
    public int score = 0, total = 0;

    public Map<Integer, Integer> extraScores;
    /**
     * userAnswers and savedAnswers are separate stores with different fallbacks: getUserAnswer
     * gives null for a missing entry, getSavedAnswer an empty string.
     */
    public Map<Integer, Map<Integer, String>> userAnswers, savedAnswers;
    /**
     * An entry in correctJsons counts as correct in isPassed and isCorrect only when its JSON has
     * a "matchresult" key; its value is not read.
     */
    public Map<Integer, Map<Integer, JSONObject>> partialResults,
            flagged, completed, correctJsons;
    public Map<Integer, Map<Integer, List<String>>> multiAnswers;
    public Map<Integer, Map<Integer, String>> drafts;
    public List<JSONObject> records, sections;

    /**
     * All per-question maps and lists are created here so the add methods can rely on a non-null
     * outer map; course, config, answerArray, summary and labels start as null.
     */
    public QuizSession(String name, String subject) {
        this.name = name;
        this.subject = subject;
        this.history = new ArrayList<String>();
        this.course = null;
        this.config = null;
        this.answerArray = null;
        this.summary = null;
        this.score = 0;
        this.total = 0;
        this.extraScores = new HashMap<Integer, Integer>();
        this.userAnswers = new HashMap<Integer, Map<Integer, String>>();
        this.partialResults = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.flagged = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.completed = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.correctJsons = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.drafts = new HashMap<Integer, Map<Integer, String>>();
        this.savedAnswers = new HashMap<Integer, Map<Integer, String>>();
        this.records = new ArrayList<JSONObject>();
        this.sections = new ArrayList<JSONObject>();
        this.multiAnswers = new HashMap<Integer, Map<Integer, List<String>>>();
    }

    /** Silent mode: the final answers are not applied to an open page (off unless a caller sets it). */
    public boolean silentMode = false;

    public boolean isSilentMode() {
        return silentMode;
    }

    public int getScore() {
        return score;
    }

    public int getTotal() {
        return total;
    }

    public Map<Integer, Map<Integer, String>> getDrafts() {
        return drafts;
    }

    public List<JSONObject> getSections() {
        return sections;
    }

    public String getNote() {
        return note;
    }

    public JSONArray getAnswerArray() {
        return answerArray;
    }

    public List<String> getHistory() {
        return history;
    }

    public List<String> getLabels() {
        return labels;
    }

    public JSONObject getCourse() {
        return course;
    }

    /**
     * Ids with no stored extra score read as 0.
     */
    public int getExtraScore(int key) {
        return extraScores.getOrDefault(key, 0);
    }

    public Map<Integer, Integer> getExtraScores() {
        return extraScores;
    }

    public List<JSONObject> getRecords() {
        return records;
    }

    public JSONObject getCompletedResult(int part, int key) {
        if (this.completed.containsKey(part)) {
            Map<Integer, JSONObject> partMap = this.completed.get(part);
            if (partMap != null && partMap.containsKey(key)) return partMap.get(key);
        }
        return null;
    }

    public Map<Integer, Map<Integer, JSONObject>> getCompleted() {
        return this.completed;
    }

    public String getUserAnswer(int part, int key) {
        if (this.userAnswers.containsKey(part)) {
            Map<Integer, String> partMap = this.userAnswers.get(part);
            if (partMap != null && partMap.containsKey(key)) return partMap.get(key);
        }
        return null;
    }

    /**
     * Returns a copy of course.suites[index].sections[sectionId], or null when no course is set or
     * either index is at or past its array length.
     */
    public JSONObject copySection(int index, int sectionId) {
        JSONObject copy = null;
        if (this.course != null) {
            try {
                JSONArray suites = this.course.getJSONArray("suites");
                if (index < suites.length()) {
                    JSONArray sections = suites.getJSONObject(index).getJSONArray("sections");
                    if (sectionId < sections.length()) {
                        // Reparsing the serialized text gives an independent object, so edits to
                        // the copy leave the course untouched.
                        copy = new JSONObject(sections.getJSONObject(sectionId).toString());
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped "suites" or "sections" key ends here and the method
                // returns null.
                Log.w("LearnApp", "swallowed JSONException", e);
            }
        }
        return copy;
    }

    public String getSubject() {
        return this.subject;
    }

    public JSONObject getFlagged(int outerIndex, int id) {
        if (this.flagged.containsKey(outerIndex)) {
            Map<Integer, JSONObject> partMap = this.flagged.get(outerIndex);
            if (partMap != null && partMap.containsKey(id)) {
                return partMap.get(id);
            }
        }
        return null;
    }

    public Map<Integer, Map<Integer, JSONObject>> getFlaggedMap() {
        return this.flagged;
    }

    /**
     * Unlike hasCompleted, this does not require a course to be set; only the presence of the
     * entry matters.
     */
    public boolean isCompleted(int outerIndex, int id) {
        boolean res = false;
        try {
            if (this.completed.size() > 0) {
                if (this.completed.containsKey(outerIndex)) {
                    Map<Integer, JSONObject> partMap = this.completed.get(outerIndex);
                    if (partMap != null && partMap.containsKey(id)) {
                        res = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("LearnApp", "swallowed Exception", e);
        }
        return res;
    }

    /**
     * Drops the last element of records and of history separately, so an empty or null one is
     * skipped while the other is still trimmed.
     */
    public void removeLastEntry() {
        if (this.records != null && this.records.size() > 0) {
            this.records.remove(this.records.size() - 1);
        }
        if (this.history != null && this.history.size() > 0) {
            this.history.remove(this.history.size() - 1);
        }
    }

    public void setSummary(JSONObject summary) {
        this.summary = summary;
    }

    public synchronized void setScore(int score) {
        this.score = score;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSections(List<JSONObject> sections) {
        this.sections = sections;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Overwrites any earlier saved answer for the same outer index and id.
     */
    public boolean saveAnswer(int outerIndex, int id, String answer) {
        Map<Integer, String> tmpMap = null;
        if (!this.savedAnswers.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, String>();
            this.savedAnswers.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.savedAnswers.get(outerIndex);
        }
        tmpMap.put(id, answer);
        return true;
    }

    public boolean setAnswerArray(JSONArray answerArray) {
        this.answerArray = answerArray;
        return true;
    }

    /**
     * Keeps each key once per question: adding "B" twice for (0, 3) leaves the list as ["B"].
     */
    public boolean addMultiAnswer(int outerIndex, int id, String key) {
        Map<Integer, List<String>> tmpMap;
        List<String> tmpLi;
        if (!this.multiAnswers.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, List<String>>();
            multiAnswers.put(outerIndex, tmpMap);
        } else {
            tmpMap = multiAnswers.get(outerIndex);
        }
        if (!tmpMap.containsKey(id)) {
            tmpLi = new ArrayList<String>();
            tmpMap.put(id, tmpLi);
        } else {
            tmpLi = tmpMap.get(id);
        }
        if (!tmpLi.contains(key)) tmpLi.add(key);
        tmpMap.put(id, tmpLi);
        return true;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public boolean addCorrectJson(int outerIndex, int id, JSONObject correct) {
        Map<Integer, JSONObject> tmpMap = null;
        Log.d("addCorrectJson", outerIndex + "----" + id + correct);
        if (!this.correctJsons.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, JSONObject>();
            this.correctJsons.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.correctJsons.get(outerIndex);
        }
        tmpMap.put(id, correct);
        return true;
    }

    public boolean setHistory(List<String> history) {
        this.history = history;
        return true;
    }

    /**
     * A null draft is stored as a real entry, so the id stays present in the inner map.
     */
    public boolean addDraft(int outerIndex, int id, String draft) {
        Map<Integer, String> tmpMap = null;
        if (!this.drafts.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, String>();
            this.drafts.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.drafts.get(outerIndex);
        }
        tmpMap.put(id, draft);
        return true;
    }

    public boolean setCourse(JSONObject course) {
        this.course = course;
        return true;
    }

    public boolean addHistory(String label) {
        // A null history, possible after setHistory(null), is replaced with an empty list before
        // adding.
        if (this.history == null) {
            this.history = new ArrayList<String>();
        }
        this.history.add(label);
        return true;
    }

    /**
     * idx below the size replaces that element and idx equal to the size appends; anything larger
     * makes ArrayList.add throw IndexOutOfBoundsException. With ["a","b"], putHistory("c",1) gives
     * ["a","c"], then putHistory("d",2) gives ["a","c","d"].
     */
    public boolean putHistory(String label, int idx) {
        if (this.history == null) {
            this.history = new ArrayList<String>();
        }
        if (idx < this.history.size()) {
            this.history.set(idx, label);
        } else {
            this.history.add(idx, label);
        }
        return true;
    }

    public void putExtraScore(int idx, int val) {
        if (this.extraScores == null) {
            this.extraScores = new HashMap<Integer, Integer>();
        }
        this.extraScores.put(idx, val);
    }

    /**
     * Same index rule as putHistory: replace below the size, append at the size, throw beyond it.
     */
    public void putRecord(int idx, JSONObject record) {
        if (this.records == null) {
            this.records = new ArrayList<JSONObject>();
        }
        if (idx < this.records.size()) {
            this.records.set(idx, record);
        } else {
            this.records.add(idx, record);
        }
    }

    public boolean addCompleted(int outerIndex, int id, JSONObject answer) {
        Map<Integer, JSONObject> tmpMap = null;
        if (!this.completed.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, JSONObject>();
            this.completed.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.completed.get(outerIndex);
        }
        tmpMap.put(id, answer);
        return true;
    }

    public boolean addUserAnswer(int outerIndex, int id, String answer) {
        Map<Integer, String> tmpMap = null;
        if (!this.userAnswers.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, String>();
            this.userAnswers.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.userAnswers.get(outerIndex);
        }
        tmpMap.put(id, answer);
        return true;
    }

    public boolean addPartialResult(int outerIndex, int id, JSONObject correct) {
        Map<Integer, JSONObject> tmpMap = null;
        if (!this.partialResults.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, JSONObject>();
            this.partialResults.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.partialResults.get(outerIndex);
        }
        tmpMap.put(id, correct);
        return true;
    }

    public boolean addFlagged(int outerIndex, int id, JSONObject answer) {
        Map<Integer, JSONObject> tmpMap = null;
        if (!this.flagged.containsKey(outerIndex)) {
            tmpMap = new HashMap<Integer, JSONObject>();
            this.flagged.put(outerIndex, tmpMap);
        } else {
            tmpMap = this.flagged.get(outerIndex);
        }
        tmpMap.put(id, answer);
        return true;
    }

    /**
     * Leaves name, subject, note, labels, config, summary, answerArray, drafts and savedAnswers as
     * they are.
     */
    public boolean reset() {
        this.history = new ArrayList<String>();
        this.course = null;
        this.score = 0;
        this.total = 0;
        this.extraScores = new HashMap<Integer, Integer>();
        this.userAnswers = new HashMap<Integer, Map<Integer, String>>();
        this.partialResults = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.flagged = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.correctJsons = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.completed = new HashMap<Integer, Map<Integer, JSONObject>>();
        this.records = new ArrayList<JSONObject>();
        this.sections = new ArrayList<JSONObject>();
        this.multiAnswers = new HashMap<Integer, Map<Integer, List<String>>>();
        return true;
    }

    public void clearRecords() {
        this.records = new ArrayList<JSONObject>();
    }

    /**
     * True only when a course is set and an entry exists for the pair, even if that entry's value
     * is null.
     */
    public boolean hasCorrectJson(int outerIndex, int id) {
        if (this.course != null) {
            if (this.correctJsons.containsKey(outerIndex)) {
                Map<Integer, JSONObject> outerMap = null;
                outerMap = this.correctJsons.get(outerIndex);
                if (outerMap != null && outerMap.containsKey(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCompleted(int outerIndex, int id) {
        if (this.course != null) {
            if (this.completed.containsKey(outerIndex)) {
                Map<Integer, JSONObject> outerMap = null;
                outerMap = this.completed.get(outerIndex);
                if (outerMap != null && outerMap.containsKey(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPartialResult(int outerIndex, int id) {
        if (this.course != null) {
            if (this.partialResults.containsKey(outerIndex)) {
                Map<Integer, JSONObject> outerMap = null;
                outerMap = this.partialResults.get(outerIndex);
                if (outerMap != null && outerMap.containsKey(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts one for every correctJsons entry holding "matchresult", then adds every extraScores
     * value, but only when correctJsons is non-empty; two matching entries plus extra scores {5:
     * 3} give 5.
     */
    public boolean isPassed() {
        boolean pass = false;
        int correctCnt = 0;
        try {
            if (this.correctJsons.size() > 0) {
                for (Integer first : this.correctJsons.keySet()) {
                    Map<Integer, JSONObject> second = this.correctJsons.get(first);
                    if (second != null) {
                        for (Integer sec : second.keySet()) {
                            JSONObject correct = second.get(sec);
                            if (correct != null) {
                                if (correct.has("matchresult")) {
                                    correctCnt += 1;
                                }
                            }
                        }
                    }
                }
                if (this.extraScores.size() > 0) {
                    for (Integer temp: this.extraScores.keySet()) {
                        correctCnt += this.extraScores.get(temp);
                    }
                }
            }
            if (correctCnt != 0 && correctCnt == 0) {
                pass = true;
            }
        } catch (Exception ex) {
            Log.w("LearnApp", "swallowed Exception", ex);
        }
        return pass;
    }

    /**
     * An entry without "matchresult", or a null entry, reads as not correct; any exception is
     * logged and false is returned.
     */
    public boolean isCorrect(int outerIndex, int id) {
        boolean correct = false;
        try {
            if (this.correctJsons.size() > 0) {
                if (this.correctJsons.containsKey(outerIndex)) {
                    Map<Integer, JSONObject> tmpMap = this.correctJsons.get(outerIndex);
                    if (tmpMap != null && tmpMap.containsKey(id)) {
                        JSONObject tmp = tmpMap.get(id);
                        if (tmp != null) {
                            if (tmp.has("matchresult")) {
                                correct = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("LearnApp", "swallowed Exception", ex);
        }
        return correct;
    }

    /**
     * Stores null through addDraft instead of removing the entry, so getDrafts still lists the id
     * with a null value.
     */
    public boolean clearDraft(int outerIndex, int id) {
        addDraft(outerIndex, id, null);
        return true;
    }

    public String getSavedAnswer(int outerIndex, int id) {
        if (this.savedAnswers.containsKey(outerIndex)) {
            Map<Integer, String> outerMap = this.savedAnswers.get(outerIndex);
            if (outerMap != null && outerMap.containsKey(id)) {
                return outerMap.get(id);
            }
        }
        return "";
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the session; when absent, a
     * fresh empty list is returned that is not stored.
     */
    public List getMultiAnswers(int outerIndex, int id) {
        List yourAns = new ArrayList();
        if (this.multiAnswers.containsKey(outerIndex)) {
            Map<Integer, List<String>> outerMap = this.multiAnswers.get(outerIndex);
            if (outerMap != null && outerMap.containsKey(id)) {
                return outerMap.get(id);
            }
        }
        return yourAns;
    }

    public JSONObject getSummary() {
        return this.summary;
    }

    public JSONObject getCorrectJson(int outerIndex, int id) {
        if (this.correctJsons.containsKey(outerIndex)) {
            Map<Integer, JSONObject> outerMap = null;
            outerMap = this.correctJsons.get(outerIndex);
            if (outerMap != null && outerMap.containsKey(id)) {
                return outerMap.get(id);
            }
        }
        return null;
    }

    public Map<Integer, Map<Integer, JSONObject>> getCorrectJsons() {
        return this.correctJsons;
    }

    /**
     * Gives the live inner map for the outer index, or null when none has been created.
     */
    public Map<Integer, JSONObject> getCorrectJsonRow(int outerIndex) {
        if (this.correctJsons.containsKey(outerIndex)) {
            return this.correctJsons.get(outerIndex);
        }
        return null;
    }
}
