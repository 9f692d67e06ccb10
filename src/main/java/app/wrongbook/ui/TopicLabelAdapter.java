/*
 * Topic row whose All and custom items both carry type "topictype", so taps and new custom labels
 * are stored under that key.
 */
package app.wrongbook.ui;

import app.course.model.GradeListBean;

/** 题型特殊适配器 */
public class TopicLabelAdapter extends ErrorLabelDialog.LabelAdapter {
    public TopicLabelAdapter(ErrorLabelDialog owner) {
        owner.super();
    }

    @Override
    public GradeListBean.GradeInfo getAllItem() {
        return new GradeListBean.GradeInfo("id_all", "全部", "topictype");
    }

    @Override
    public GradeListBean.GradeInfo getCustomItem() {
        return new GradeListBean.GradeInfo("id_custom", "自定义", "topictype");
    }
}
