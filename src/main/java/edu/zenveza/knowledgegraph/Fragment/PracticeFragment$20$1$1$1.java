/*
 * Builds the conclusion object with three keys: answerloc, the answer text and type "conclusion".
 * The text gets a fixed label prefix when type is 2, and both type and the text are read from
 * PracticeFragment$20, three outer links up.
 */
package edu.zenveza.knowledgegraph.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeFragment$20$1$1$1 extends JSONObject {
    public final PracticeFragment$20$1$1 outer;

    public PracticeFragment$20$1$1$1(PracticeFragment$20$1$1 parent) throws JSONException {
        outer = parent;
        put("answerloc", new PracticeFragment$20$1$1$1$1(this));
        put("text", (outer.outer.outer.type == 2) ? "选项" + outer.outer.outer.answerStr : outer.outer.outer.answerStr);
        put("type", "conclusion");
    }
}
