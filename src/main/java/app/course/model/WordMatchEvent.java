/*
 * Message data for the word-matching question type, built by one of three constructors that each
 * fill a different set of fields.
 */
package app.course.model;

/**
 * 单词搭配的题型相关的消息数据
 */
public class WordMatchEvent {
    public boolean next;  //表明是请求的测试题是否是翻页 为false,表只是更新测试题标题等信息
    public String goalId;
    public int type;
    public boolean enabled;//按钮是否置灰。 true 可以点击 false 不能被点击
    public boolean matched;
    public float score;
    public int count;

    /**
     * enabled is set to false here, so the button starts greyed out; score and count stay at 0.
     */
    public WordMatchEvent(boolean matched, String goalId, boolean next, int type) {
        this.matched = matched;
        this.goalId = goalId;
        this.next = next;
        this.type = type;
        this.enabled = false;
    }

    public WordMatchEvent(boolean matched, String goalId, boolean next, int type, boolean enabled) {
        this.matched = matched;
        this.goalId = goalId;
        this.next = next;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * This form fills count and score, while next and enabled stay false by default.
     */
    public WordMatchEvent(boolean matched,String goalId,int type,int count,float scores){
        this.matched = matched;
        this.goalId = goalId;
        this.type = type;
        this.count = count;
        this.score = scores;
    }

    /**
     * Prints only next, goalId and type, labelled WordMatchEventMsg.
     */
    @Override
    public String toString() {
        return "WordMatchEventMsg{" +
                "isNext=" + next +
                ", goalId='" + goalId + '\'' +
                ", type=" + type +
                '}';
    }
}
