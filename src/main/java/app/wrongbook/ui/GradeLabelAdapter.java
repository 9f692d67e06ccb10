/*
 * Grade row whose All item has type "grade", so picking All removes any stored grade selection for
 * the question.
 */
package app.wrongbook.ui;

import app.course.model.GradeListBean;

/** 年级特殊适配器 */
public class GradeLabelAdapter extends ErrorLabelDialog.LabelAdapter {
    public GradeLabelAdapter(ErrorLabelDialog owner) {
        owner.super();
    }

    @Override
    public GradeListBean.GradeInfo getAllItem() {
        return new GradeListBean.GradeInfo("id_all", "全部", "grade");
    }
}
