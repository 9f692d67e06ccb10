/*
 * Describes one error-book entry with its labels, image paths and a list of related exercises;
 * @Keep on both classes stops shrinking tools from removing or renaming their members.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class ErrorBookItemData {

    /**
     * Defaults to -1 rather than 0, so an unassigned value stays distinct from 0.
     */
    public int stemtype = -1;

    public String id;
    public String userid;
    public String subject;
    public String period;
    public String knowledgemodule;
    public String sectionindex;
    public String errorsource;
    public String imgpath;
    public String newImgPath;
    public String mastery;
    public String errorreason;
    public String textkey;
    public String suitesessionid;
    public String createtime;
    public List<ExercisesBean> exercises;

    @Keep
    public static class ExercisesBean {
        public String procedureNo;
        public String difficultlevel;
        public String html;
        public String image;
        public String textkey;
        public String topictype;
    }

}
