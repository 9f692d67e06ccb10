/*
 * Holds a result code and counts of videos at three mastery levels, each starting at 0.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class LearningSiteStatistics {
    public int resultCode;
    public int masteringGeneralNum = 0; //学习-一般掌握视频数
    public int masteringGoodNum = 0; //学习-很好掌握数
    public int masteringPoorNum = 0;//学习-未掌握视频数
}
