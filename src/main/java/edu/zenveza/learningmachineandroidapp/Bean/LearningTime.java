/*
 * Holds a result code and this week's video and exercise study times.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class LearningTime {
    public int resultCode;
    public long videoTime;//学习-本周视频学习时长
    public long exercisesTime; //学习-本周习题学习时长
}
