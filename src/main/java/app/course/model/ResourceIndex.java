/*
 * Catalogue tree of subjects, volumes, units and lesson entries, searched top-down by lookupValue
 * to turn four names into one lesson value. Each level compares names exactly, and any miss ends
 * in an empty string, as does a null asset.
 */
package app.course.model;

import java.util.List;

/**
 * 资源的编目数据
 */
public class ResourceIndex {

    public List<SubjectNode> subjects;

    //资源目录树-学科层
    public static class SubjectNode {
        public String name;// 如：数学
        public List<VolumeNode> volumes;
    }

    //资源目录树-册别层
    public static class VolumeNode {
        public String name;//如：七年级（上）
        public List<UnitNode> units;
    }

    //资源目录树-单元层
    public static class UnitNode {
        public String name;
        public List<LessonEntry> lessons;
    }

    //资源目录树-习题网址层
    public static class LessonEntry {
        public String key;//课程名
        public String value; //课程对应的网址
    }

    /**
     * All four names must be non-null, because equals is called on them, and each list on the path
     * must be non-null for its loop.
     */
    public static String lookupValue(ResourceIndex asset,
                                     String subjectName,
                                     String volumeName,
                                     String unitName,
                                     String lessonName) {
        if (asset == null)
            return "";

        //目录树往下查找
        SubjectNode subjectNode = null;
        //找到指定课程
        for (SubjectNode subject : asset.subjects) {
            // The first subject whose name matches is taken; later subjects with the same name are
            // never searched.
            if (subjectName.equals(subject.name)) {
                subjectNode = subject;
                break;
            }
        }

        if (subjectNode == null)
            return "";

        VolumeNode volumeNode = null;
        for (VolumeNode volume : subjectNode.volumes) {
            if (volumeName.equals(volume.name)) {
                volumeNode = volume;
                break;
            }
        }

        if (volumeNode == null)
            return "";

        // Units are not stopped at the first match: if two units share unitName, each one's
        // lessons are searched in turn, so a lesson held only by the second is still found.
        for (UnitNode unit : volumeNode.units) {
            if (unitName.equals(unit.name)) {
                for (LessonEntry lesson : unit.lessons) {
                    if (lessonName.equals(lesson.key))
                        return lesson.value;
                }
            }
        }
        // Reached when no unit with that name holds the lesson key.
        return "";

    }


}
