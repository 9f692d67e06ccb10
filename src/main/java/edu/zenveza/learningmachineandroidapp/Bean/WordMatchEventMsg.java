/*
 * Carries an event about question entry: an exit flag, the target goal id and a category type.
 * Depending on the constructor, it also holds either next-question flags or a total count and
 * accuracy.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

/**
 * 类说明:匹配框的数据事件分发工具类
 */
public class WordMatchEventMsg {


    //专属于录题库的构造函数
    public WordMatchEventMsg(boolean allExit, String goalId, int type,int totalNum,float accuracy) {
        // isNext and needNext stay false here, and the other two constructors leave totalNum and
        // accuracy at 0.
        this.allExit = allExit;
        this.goalId = goalId;
        this.type = type;
        this.totalNum = totalNum;
        this.accuracy = accuracy;
    }

    public WordMatchEventMsg(boolean allExit, String goalId, boolean isNext, int type) {
        this.allExit = allExit;
        this.goalId = goalId;
        this.isNext = isNext;
        this.type = type;
        // Same as the five-argument form with needNext set to false.
        this.needNext = false;
    }

    public WordMatchEventMsg(boolean allExit, String goalId, boolean isNext, int type, boolean needNext) {
        this.allExit = allExit;
        this.goalId = goalId;
        this.isNext = isNext;
        this.type = type;
        this.needNext = needNext;
    }

    public boolean allExit;
    public boolean isNext;// 是否为下一题
    public boolean needNext;// 是否需要跳入下一题
    public String goalId;// goalId,就是正在录入的题目的ID，普通录入中对应的是课程时间轴视频播放的goalId
    public int type;// 代表分类：1：历史题库录入   2：同步题库录入  3:家元错题本录入   4家元试卷录入 5:家元自定义操作录入  6:老板端录入题库,子分类为19 20 21 7:家元作文批改
    public int totalNum;// 总共需要批改的份数
    public float accuracy;//当前进度

    @Override
    public String toString() {
        // Prints only isNext, goalId and type; allExit, needNext, totalNum and accuracy are left
        // out.
        return "WordMatchEventMsg{" +
                "isNext=" + isNext +
                ", goalId='" + goalId + '\'' +
                ", type=" + type +
                '}';
    }

}
