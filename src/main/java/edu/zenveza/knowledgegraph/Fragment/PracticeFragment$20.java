/*
 * Top of the answer JSON, built in full by this constructor:
 * [{"askanswer":[{"answerloc":[0,0,100,100],"text":…,"type":"conclusion"}]}].
 */
package edu.zenveza.knowledgegraph.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

public class PracticeFragment$20 extends JSONArray {
    public final PracticeFragment outer;
    public final int type;
    public final String answerStr;

    public PracticeFragment$20(PracticeFragment fragment, int type, String answerStr) throws JSONException {
        outer = fragment;
        this.type = type;
        this.answerStr = answerStr;
        // This must come after the field assignments, because the nested constructors read type
        // and answerStr back through outer.
        put(new PracticeFragment$20$1(this));
    }
}
