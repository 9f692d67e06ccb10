package com.ralvirix.common.bean;

/**
 * One question of an evaluation in the report: its exercise id, the correction result
 * (OK / OKANDERROR / ERROR / ERROR_NOANSWER), its difficulty level and, from the history, the
 * screenshot of a wrong answer.
 */
public class ExerciseQuestInfo {
    public String exerciseId;
    public String matchResult;
    public String difficultLevel;
    public String errorScreenShotUrl;
}
