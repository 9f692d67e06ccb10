/*
 * Maps a subject, grade, book version and book name to a paper type. The data nests four levels:
 * subjects hold grades, grades hold book versions, and versions hold books. queryPaperType walks
 * them in that order. It takes the first subject and the first grade whose code equals the
 * request, then scans every version with a matching name for the first book with a matching name
 * and returns its papertype. Any miss along the way gives an empty string, which is also what a
 * matched book with an empty papertype gives.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.Iterator;
import java.util.List;

public class QueryMappingBean {


    /**
     * result : 200
     * data : [{"subject":"01","gradeList":[{"grade":"01","bookVersionList":[{"bookVersion":"01","bookList":[{"id":9,"bookVersion":"01数字版","semester":1,"bookName":"教育部重核准审查数字版(2016年人教版教学资源包)","papertype":"21","type":1,"coverUrl":"","period":"01","subject":"01","grade":"01","publisher":"","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"04北师大版_书刊","bookList":[{"id":11,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"2","type":0,"coverUrl":"取书刊封面","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":27,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"","type":0,"coverUrl":"","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"05人教版","bookList":[{"id":3,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":5,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":19,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":17,"bookVersion":"05人教版","semester":1,"bookName":"数学（测试版立即删除）","papertype":"3","type":0,"coverUrl":"","period":"","subject":"","grade":"","publisher":"","academicYear":null,"createTime":1597132584000,"updateTime":1597132584000},{"id":25,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"08人教数字版","bookList":[{"id":21,"bookVersion":"08人教数字版","semester":1,"bookName":"人教版教育资源包","papertype":"5","type":1,"coverUrl":"取资源包封面","period":"01","subject":"01","grade":"08","publisher":"人教版","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]}]}]}]
     */
    public int resultCode;
    /**
     * result and resultCode are separate fields, a String and an int; the sample above puts 200
     * under result.
     */
    public String result;
    /**
     * Top of the hierarchy; queryPaperType dereferences this list, so it must not be null once
     * mapping is non-null.
     */
    public List<SingleSubjectInformation> data;


    /**
     * One subject code, such as 01 in the sample, with its grades.
     */
    public static class SingleSubjectInformation {
        /**
         * subject : 01
         * gradeList : [{"grade":"01","bookVersionList":[{"bookVersion":"01","bookList":[{"id":9,"bookVersion":"01数字版","semester":1,"bookName":"教育部重核准审查数字版(2016年人教版教学资源包)","papertype":"21","type":1,"coverUrl":"","period":"01","subject":"01","grade":"01","publisher":"","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"04北师大版_书刊","bookList":[{"id":11,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"2","type":0,"coverUrl":"取书刊封面","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":27,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"","type":0,"coverUrl":"","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"05人教版","bookList":[{"id":3,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":5,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":19,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":17,"bookVersion":"05人教版","semester":1,"bookName":"数学（测试版立即删除）","papertype":"3","type":0,"coverUrl":"","period":"","subject":"","grade":"","publisher":"","academicYear":null,"createTime":1597132584000,"updateTime":1597132584000},{"id":25,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"08人教数字版","bookList":[{"id":21,"bookVersion":"08人教数字版","semester":1,"bookName":"人教版教育资源包","papertype":"5","type":1,"coverUrl":"取资源包封面","period":"01","subject":"01","grade":"08","publisher":"人教版","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]}]}]
         */

        public String subject;
        /**
         * Searched in list order; the first grade whose code matches wins.
         */
        public List<Grade> gradeList;
    }

    /**
     * One grade code with the book versions offered for it.
     */
    public static class Grade {
        /**
         * grade : 01
         * bookVersionList : [{"bookVersion":"01","bookList":[{"id":9,"bookVersion":"01数字版","semester":1,"bookName":"教育部重核准审查数字版(2016年人教版教学资源包)","papertype":"21","type":1,"coverUrl":"","period":"01","subject":"01","grade":"01","publisher":"","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"04北师大版_书刊","bookList":[{"id":11,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"2","type":0,"coverUrl":"取书刊封面","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":27,"bookVersion":"04北师大版_书刊","semester":1,"bookName":"北师大版_书刊(数学七上)","papertype":"","type":0,"coverUrl":"","period":"02","subject":"01","grade":"07","publisher":"北京师范大学出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"05人教版","bookList":[{"id":3,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":5,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":19,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"3","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000},{"id":17,"bookVersion":"05人教版","semester":1,"bookName":"数学（测试版立即删除）","papertype":"3","type":0,"coverUrl":"","period":"","subject":"","grade":"","publisher":"","academicYear":null,"createTime":1597132584000,"updateTime":1597132584000},{"id":25,"bookVersion":"05人教版","semester":1,"bookName":"数学人教版七上","papertype":"","type":0,"coverUrl":"取数学人教版七上封面","period":"02","subject":"01","grade":"07","publisher":"人民教育出版社","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]},{"bookVersion":"08人教数字版","bookList":[{"id":21,"bookVersion":"08人教数字版","semester":1,"bookName":"人教版教育资源包","papertype":"5","type":1,"coverUrl":"取资源包封面","period":"01","subject":"01","grade":"08","publisher":"人教版","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]}]
         */
        public String grade;
        /**
         * Every entry whose bookVersion matches is searched, not only the first, so duplicate
         * version names are all scanned.
         */
        public List<BookVersion> bookVersionList;
    }

    /**
     * Groups books under a version name. queryPaperType compares this name, not the bookVersion
     * inside each BookInfo: in the sample, the group 01 holds a book whose own bookVersion is
     * 01数字版.
     */
    public static class BookVersion {
        /**
         * bookVersion : 01
         * bookList : [{"id":9,"bookVersion":"01数字版","semester":1,"bookName":"教育部重核准审查数字版(2016年人教版教学资源包)","papertype":"21","type":1,"coverUrl":"","period":"01","subject":"01","grade":"01","publisher":"","academicYear":1,"createTime":1597132584000,"updateTime":1597132584000}]
         */
        public String bookVersion;
        /**
         * Order matters: queryPaperType returns the first book with a matching name.
         */
        public List<BookInfo> bookList;
    }

    /**
     * One book entry; queryPaperType reads only bookName and papertype, and the other fields are
     * only carried here.
     */
    public static class BookInfo {
        /**
         * "id":9,
         * "bookVersion":"教辅",
         * "semester":1,
         * "bookName":"同步",
         * "papertype":"1",
         * "type":0,
         * "coverUrl":"",
         * "period":"02",
         * "subject":"03",
         * "grade":"09",
         * "publisher":"",
         * "academicYear":1,
         * "createTime":1597132584000,
         * "updateTime":1597132584000
         */

        public long id;
        /**
         * This own bookVersion can differ from the enclosing group's name and is not used when
         * matching.
         */
        public String bookVersion;
        public int semester;
        public String bookName;
        public String papertype;
        /**
         * Declared as String although the sample sends 0 and 1 as numbers, so comparisons must use
         * the strings 0 and 1.
         */
        public String type;//  是否开通试题库功能 0 无权限 1 有权限
        public String coverUrl;
        public String grade;
        public String period;
        public String subject;
        public String publisher;
        public int academicYear;
        public long createTime;
        public long updateTime;
    }


    /**
     * @param mapping 获取的字典
     * @param subject 要查询的科目
     * @param grade   要查询的年级
     * @param _bookVersion 要查询的册次对于json中的version名字
     * @param _bookName 册次对于json中的bookName名字
     * @return 返回查询到的试卷类型
     */
    public static String queryPaperType(QueryMappingBean mapping, String subject, String grade, String _bookVersion, String _bookName) {
        // A null mapping yields an empty string, the same result as any failed match.
        if (mapping == null) {
            return "";
        }

        //匹配科目
        SingleSubjectInformation paperInfo = null;
        // Stops at the first subject whose code equals subject. subject is the receiver of equals,
        // so it must be non-null whenever data has entries; entries with null codes simply fail to
        // match.
        Iterator<SingleSubjectInformation> iterator = mapping.data.iterator();
        while (iterator.hasNext()) {
            SingleSubjectInformation papers = iterator.next();
            if (subject.equals(papers.subject)) {
                paperInfo = papers;
                break;
            }
        }

        // No subject matched, so the grade and book levels are never looked at.
        if (paperInfo == null) {
            return "";
        }

        //匹配年级
        Grade paperGrade = null;
        // Same first-match rule as for subjects; grade must be non-null if the list has entries,
        // and gradeList itself must not be null.
        for (Grade grades : paperInfo.gradeList) {
            if (grade.equals(grades.grade)) {
                paperGrade = grades;
                break;
            }
        }

        // Subject matched but no grade did.
        if (paperGrade == null) {
            return "";
        }

        //匹配册次
        for (BookVersion bookVersion : paperGrade.bookVersionList) {
            if (_bookVersion.equals(bookVersion.bookVersion)) {
                //匹配书
                for (BookInfo book : bookVersion.bookList) {
                    // The first name match returns. Example: subject 01, grade 01, version 05人教版
                    // and name 数学人教版七上 match the books with ids 3, 5, 19 and 25; id 3 is listed
                    // first, so the result is 3.
                    if (_bookName.equals(book.bookName)) {
                        // Returns an empty string or null if the matched book carries one. With
                        // version 04北师大版_书刊 and name 北师大版_书刊(数学七上), id 11 comes first and returns
                        // 2, so id 27 with its empty type is never reached.
                        return book.papertype;
                    }
                }
            }
        }

        // Reached when the grade matched but no version and book name pair did.
        return "";
    }
}
