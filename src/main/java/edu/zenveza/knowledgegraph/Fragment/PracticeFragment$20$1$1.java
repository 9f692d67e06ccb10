/*
 * One-element JSON array holding the conclusion object; it becomes the askanswer value and passes
 * itself on as the child's outer link.
 */
package edu.zenveza.knowledgegraph.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

public class PracticeFragment$20$1$1 extends JSONArray {
    public final PracticeFragment$20$1 outer;

    public PracticeFragment$20$1$1(PracticeFragment$20$1 parent) throws JSONException {
        outer = parent;
        put(new PracticeFragment$20$1$1$1(this));
    }
}
