/*
 * Holds labels grouped under one type name; each label is built by chained constructors that fill
 * its id, name and type.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.List;

public class ErrorLabelBean {

    /**
     * typename : grade
     * data : [{"id":0,"labelname":"一年级","typename":"grade"}]
     */

    public String typename;
    public List<ErrorLabelItem> data;


    public static class ErrorLabelItem {
        public String id;
        public String labelname;
        public boolean iscommon;
        public String typename;
        public String labeltype;
        public ErrorLabelItem() {
        }

        public ErrorLabelItem(String name) {
            // A name alone yields the id id_grade and the type grade.
            this("id_grade", name, "grade");
        }

        public ErrorLabelItem(String id, String labelname) {
            // Type defaults to an empty string; no constructor sets iscommon or labeltype.
            this(id, labelname, "");
        }

        public ErrorLabelItem(String id, String labelname, String typename) {
            this.id = id;
            this.labelname = labelname;
            this.typename = typename;
        }
    }
}
