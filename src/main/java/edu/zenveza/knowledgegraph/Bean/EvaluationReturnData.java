/*
 * Carries one answer record for an evaluation exercise: identifiers, correction and answer types,
 * an image answer, a list of text answers and a JSON content object. Plain getters and setters
 * expose each field, and toString prints all ten. The JSON object is kept out of default
 * serialization, so the class supplies its own writeObject and readObject that carry it as a
 * string, and the two methods must stay in step.
 */
package edu.zenveza.knowledgegraph.Bean;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class EvaluationReturnData implements Serializable{
    private String id;
    private String exerciseId;
    private String procedureId;
    private String evaluationExerciseId;
    private String correctType;
    /**
     * Transient so that default serialization skips it; writeObject and readObject carry it as its
     * string form instead.
     */
    private transient JSONObject content;
    private String answerType;
    private String imageAnswer;
    private String imageType;
    private List<String> textAnswers;

    public String getAnswerType() {
        return answerType;
    }

    public JSONObject getContent() {
        return content;
    }

    public String getCorrectType() {
        return correctType;
    }

    public String getEvaluationExerciseId() {
        return evaluationExerciseId;
    }

    public String getExerciseId() {
        return exerciseId;
    }

    public String getId() {
        return id;
    }

    public String getImageAnswer() {
        return imageAnswer;
    }

    public String getImageType() {
        return imageType;
    }

    public String getProcedureId() {
        return procedureId;
    }

    public List<String> getTextAnswers() {
        return textAnswers;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public void setCorrectType(String correctType) {
        this.correctType = correctType;
    }

    public void setEvaluationExerciseId(String evaluationExerciseId) {
        this.evaluationExerciseId = evaluationExerciseId;
    }

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageAnswer(String imageAnswer) {
        this.imageAnswer = imageAnswer;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public void setTextAnswers(List<String> textAnswers) {
        this.textAnswers = textAnswers;
    }

    /**
     * Writes the non-transient fields first, then one extra object holding the content: its JSON
     * text, or null when content is null, so a reader can tell the two cases apart.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(content == null ? null : content.toString());
    }

    /**
     * Must read in the order writeObject wrote, default fields first and then the string. For
     * example, a stored text of {"score":1} is parsed back into a JSONObject with that one key,
     * while a stored null leaves content null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            content = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // A stored string that is not valid JSON surfaces as InvalidObjectException, an
            // IOException subtype that readObject may throw, and the parse error's message is
            // kept.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "EvaluationReturnData{" +
                "id='" + id + '\'' +
                ", exerciseId='" + exerciseId + '\'' +
                ", procedureId='" + procedureId + '\'' +
                ", evaluationExerciseId='" + evaluationExerciseId + '\'' +
                ", correctType='" + correctType + '\'' +
                ", content=" + content +
                ", answerType='" + answerType + '\'' +
                ", imageAnswer='" + imageAnswer + '\'' +
                ", imageType='" + imageType + '\'' +
                ", textAnswers=" + textAnswers +
                '}';
    }
}
