package edu.zenveza.learningmachineandroidapp.Bean;

/**
 * Holds a result code and current and previous learning counts: videos read, exercises graded, and
 * exercises right and wrong, each starting at 0.
 */
public class LearningData {
    public int resultCode;
    public int readedVideoNum = 0;//学习-已阅读视频数
    public int correctedExercisesNum = 0; //学习-已批改习题数
    public int correctedOkExercisesNum = 0; //学习-已做对习题数
    public int correctedErrorExercisesNum = 0;//学习-已做错习题数
    public int lastReadedVideoNum = 0;//学习-上一阅读视频数
    public int lastCorrectedExercisesNum = 0; //学习-上一批改习题数
    public int lastCorrectedOkExercisesNum = 0; //学习-上一做对习题数
    public int lastCorrectedErrorExercisesNum = 0;//学习-上一做错习题数
}
