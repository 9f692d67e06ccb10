package com.ralvirix.common.bean;

import java.util.List;

/**
 * A page of the user's evaluations as GET /uni/v3/edu/evaluations answers it.
 */
public class AiIntelTestRecordInfo {
    public List<EvaluationBean> items;
}
