package com.ralvirix.common.bean;

import java.util.List;

/**
 * The knowledge points (or chapters) an evaluation covered, as /evaluations/kg-name answers.
 */
public class KnowledgePointResult {
    public List<KnowledgePointInfo> result;

    public static class KnowledgePointInfo {
        public String kgName;
    }
}
