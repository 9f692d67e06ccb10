/*
 * Describes one practice item of an evaluation as parsed by Gson. It links an evaluation id, an
 * exercise id and a position held in order to a nested ExerciseInfo, which Gson builds from the
 * exerciseInfo object in the same JSON. Plain getters and setters reach every field.
 */
package edu.zenveza.knowledgegraph.Bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PracticeDataBean implements Serializable {
    /**
     * Both date fields are longs that stay 0 when the JSON omits their keys, because Gson only
     * sets the keys it finds.
     */
    @SerializedName("createdDate")
    private long createdDate;
    @SerializedName("updatedDate")
    private long updatedDate;
    @SerializedName("id")
    private String id;
    @SerializedName("evaluationId")
    private String evaluationId;
    @SerializedName("order")
    private int order;
    @SerializedName("exerciseId")
    private String exerciseId;
    /**
     * Null when the JSON has no exerciseInfo object, so callers reading exercise details need to
     * check it first.
     */
    @SerializedName("exerciseInfo")
    private ExerciseInfo exerciseInfo;

    public long getCreatedDate() {
        return createdDate;
    }

    public String getEvaluationId() {
        return evaluationId;
    }

    public String getExerciseId() {
        return exerciseId;
    }

    public ExerciseInfo getExerciseInfo() {
        return exerciseInfo;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public void setExerciseInfo(ExerciseInfo exerciseInfo) {
        this.exerciseInfo = exerciseInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Prints exerciseInfo through ExerciseInfo.toString, which drops its related-entry list.
     */
    @Override
    public String toString() {
        return "PracticeDataBean{" +
                "createdDate=" + createdDate +
                ", updatedDate=" + updatedDate +
                ", id='" + id + '\'' +
                ", evaluationId='" + evaluationId + '\'' +
                ", order=" + order +
                ", exerciseId='" + exerciseId + '\'' +
                ", exerciseInfo=" + exerciseInfo +
                '}';
    }
}
