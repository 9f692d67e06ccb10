package com.ralvirix.common.bean;

import java.util.List;

/**
 * One page of GET /evaluations (offset, limit, evaluationId): the user's evaluations.
 */
public class AiIntelTestRecordInfo {
    public int total;
    public List<EvaluationBean> items;
}
