/*
 * Wraps a list of class records; both levels implement Serializable, so the whole list can be
 * serialized when its List instance is serializable too.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.io.Serializable;
import java.util.List;

public class ClassInfoList implements Serializable {
    public List<ClassInfo> data;

    public static class ClassInfo implements Serializable{
        public String brief;
        public String classHeadPortrait;
        public String className;
        public String createName;
        public long createTime;
        public String createUserId;
        public int id;
        public int num;
    }
}
