/*
 * Source row whose All and custom items both carry type "errorsource", so taps and new custom
 * labels are stored under that key.
 */
package app.wrongbook.ui;

import app.course.model.GradeListBean;

/** 来源专用适配器 */
public class SourceLabelAdapter extends ErrorLabelDialog.LabelAdapter {
    public SourceLabelAdapter(ErrorLabelDialog owner) {
        owner.super();
    }

    @Override
    public GradeListBean.GradeInfo getAllItem() {
        return new GradeListBean.GradeInfo("id_all", "全部", "errorsource");
    }

    @Override
    public GradeListBean.GradeInfo getCustomItem() {
        return new GradeListBean.GradeInfo("id_custom", "自定义", "errorsource");
    }
}
