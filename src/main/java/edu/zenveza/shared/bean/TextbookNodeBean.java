package edu.zenveza.shared.bean;

import java.io.Serializable;

/**
 * One node of a textbook (grade, chapter, section) or of a section's knowledge graph, as the
 * textbook lists and /kg/present-node give it.
 */
public class TextbookNodeBean implements Serializable {
    public int id;
    public String name;
    /** Depth in the textbook: 2 = grade, 3 = chapter, 4 = section. */
    public int level;
    /** Centre on the graph view, written by its layout; not part of the data. */
    public transient float[] position;
    public boolean selected;
    public Attribute attribute;

    public static class Attribute implements Serializable {
        public String ruleUri;
        public String uri;
        /** Depth in the knowledge graph: 1 = the section itself, 2 = its knowledge points, 3 = their parts. */
        public int level;
        /** The user's mastery in percent; null before any diagnosis, negative when unreadable. */
        public Float averMastery;

        /** The node has a mastery reading. */
        public boolean diagnosed() {
            return averMastery != null && averMastery >= 0f;
        }

        /** Mastery of 85% or more. */
        public boolean mastered() {
            return averMastery != null && averMastery >= 85f;
        }
    }
}
