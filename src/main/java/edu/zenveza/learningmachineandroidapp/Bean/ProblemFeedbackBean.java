/*
 * Holds a feedback query result: a result string, a count and a list of feedback items, each with
 * text fields, times and two images.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import android.graphics.Bitmap;

import java.util.List;

public class ProblemFeedbackBean {
    public String result;
    /**
     * Starts at -1, so an unset count stays distinct from a real count of 0.
     */
    public int feedbackProblemCount = -1;
    public List<ProblemFeedbackItem> feedbackProblems;

    public static class ProblemFeedbackItem {
        public String id;//问题反馈的主键ID
        public String userId;//用户ID
        public String operateMessage;//请求参数
        public String problemDescription;//问题描述
        public String phoneNumber;//联系方式
        public String userNickName;//用户昵称
        public String problemTypeName;//问题类型
        public long createTime;//创建时间
        public int userViewed;//用户是否查看（这个状态只是告诉用户有没有新回复，与解决状态无关）
        public String resolutionStatusName;//问题解决状态名称
        public long feedbackProblemTime;//问题反馈时间
        public String details;//详情
        public List<Long> listId;//主键ID

        public Bitmap thumbnail;// 缩略图
        public Bitmap originalPicture;//图片二进制
    }
}
