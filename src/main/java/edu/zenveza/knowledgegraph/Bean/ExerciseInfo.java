/*
 * Describes one exercise as received in JSON: Gson maps each key named in SerializedName onto its
 * private field, and plain getters and setters expose every field. Related knowledge-graph entries
 * arrive as a nested list of name and uri pairs held in RelatedKgInfo. Both classes are
 * Serializable, so an instance and its entries can go through Java serialization together when the
 * list implementation is serializable too.
 */
package edu.zenveza.knowledgegraph.Bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class ExerciseInfo implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("subject")
    private String subject;
    /**
     * An int, so a JSON document without stemType leaves it at 0 rather than null, and callers
     * cannot tell a missing value from zero.
     */
    @SerializedName("stemType")
    private int stemType;
    @SerializedName("topicType")
    private String topicType;
    @SerializedName("procedureId")
    private String procedureId;
    @SerializedName("procedureNo")
    private String procedureNo;
    @SerializedName("textDescription")
    private String textDescription;
    /**
     * The JSON key is the lowercase textkey, which matches the field name; renaming the field
     * keeps parsing working only while this annotation still names textkey.
     */
    @SerializedName("textkey")
    private String textkey;
    @SerializedName("htmlUrl")
    private String htmlUrl;
    @SerializedName("difficultLevel")
    private String difficultLevel;
    /**
     * Stays null when the JSON has no kgUris key; otherwise Gson builds each element as a
     * RelatedKgInfo from that object's name and uri.
     */
    @SerializedName("kgUris")
    private List<RelatedKgInfo> kgUris;
    /**
     * Public fields with SerializedName keys let Gson fill them directly, and being Serializable
     * lets the enclosing ExerciseInfo serialize along with its list entries.
     */
    public static class RelatedKgInfo implements Serializable {
        @SerializedName("name")
        public String name;
        @SerializedName("uri")
        public String uri;

        @Override
        public String toString() {
            return "RelatedKgInfo{" +
                    "name='" + name + '\'' +
                    ", uri='" + uri + '\'' +
                    '}';
        }
    }

    public String getDifficultLevel() {
        return difficultLevel;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getId() {
        return id;
    }

    public List<RelatedKgInfo> getKgUris() {
        return kgUris;
    }

    public String getProcedureId() {
        return procedureId;
    }

    public String getProcedureNo() {
        return procedureNo;
    }

    public int getStemType() {
        return stemType;
    }

    public String getSubject() {
        return subject;
    }

    public String getTextDescription() {
        return textDescription;
    }

    public String getTextkey() {
        return textkey;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setDifficultLevel(String difficultLevel) {
        this.difficultLevel = difficultLevel;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKgUris(List<RelatedKgInfo> kgUris) {
        this.kgUris = kgUris;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public void setProcedureNo(String procedureNo) {
        this.procedureNo = procedureNo;
    }

    public void setStemType(int stemType) {
        this.stemType = stemType;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public void setTextkey(String textkey) {
        this.textkey = textkey;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    /**
     * Leaves out kgUris, so the printed text shows no related entries even when the list is
     * filled.
     */
    @Override
    public String toString() {
        return "ExerciseInfo{" +
                "id='" + id + '\'' +
                ", subject='" + subject + '\'' +
                ", stemType=" + stemType +
                ", topicType='" + topicType + '\'' +
                ", procedureId='" + procedureId + '\'' +
                ", procedureNo='" + procedureNo + '\'' +
                ", textDescription='" + textDescription + '\'' +
                ", textkey='" + textkey + '\'' +
                ", htmlUrl='" + htmlUrl + '\'' +
                ", difficultLevel='" + difficultLevel + '\'' +
                '}';
    }
}
