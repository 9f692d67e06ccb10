/*
 * JSON object with a single askanswer key, whose array holds the conclusion; it keeps its parent
 * as outer so that the values can be reached.
 */
package edu.zenveza.knowledgegraph.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeFragment$20$1 extends JSONObject {
    public final PracticeFragment$20 outer;

    public PracticeFragment$20$1(PracticeFragment$20 parent) throws JSONException {
        outer = parent;
        put("askanswer", new PracticeFragment$20$1$1(this));
    }
}
