/*
 * Holds one user's mastery results for an evaluation, with a list of entries that each pair a name
 * and uri with two mastery values.
 */
package edu.zenveza.knowledgegraph.Bean;

import java.io.Serializable;
import java.util.List;

public class ChaptersMasteryDegreeResult implements Serializable {
    public String evaluationId;
    public String masteryDegreeType;
    public List<MasteryDegrees> masteryDegrees;
    public String userId;

    public static class MasteryDegrees {
        public String name;
        public String nationMastery;
        public String testerMastery;
        public String uri;
    }
}
