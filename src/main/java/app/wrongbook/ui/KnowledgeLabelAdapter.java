/*
 * Knowledge row whose All and custom items both carry type "knowledgemodule", so taps and new
 * custom labels are stored under that key.
 */
package app.wrongbook.ui;

import app.course.model.GradeListBean;

/** 知识模块特殊适配器 */
public class KnowledgeLabelAdapter extends ErrorLabelDialog.LabelAdapter {
    public KnowledgeLabelAdapter(ErrorLabelDialog owner) {
        owner.super();
    }

    @Override
    public GradeListBean.GradeInfo getAllItem() {
        return new GradeListBean.GradeInfo("id_all", "全部", "knowledgemodule");
    }

    @Override
    public GradeListBean.GradeInfo getCustomItem() {
        return new GradeListBean.GradeInfo("id_custom", "自定义", "knowledgemodule");
    }
}
