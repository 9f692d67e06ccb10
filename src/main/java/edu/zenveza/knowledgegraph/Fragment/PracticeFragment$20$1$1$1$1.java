/*
 * Fixed four-number JSON array, 0, 0, 100, 100, stored as the answerloc value of the conclusion
 * object.
 */
package edu.zenveza.knowledgegraph.Fragment;

import org.json.JSONArray;

public class PracticeFragment$20$1$1$1$1 extends JSONArray {
    public final PracticeFragment$20$1$1$1 outer;

    public PracticeFragment$20$1$1$1$1(PracticeFragment$20$1$1$1 parent) {
        outer = parent;
        put(0);
        put(0);
        put(100);
        put(100);
    }
}
