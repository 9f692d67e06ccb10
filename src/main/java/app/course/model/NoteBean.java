/*
 * Serializable wrapper around one note content string.
 */
package app.course.model;

import java.io.Serializable;

public class NoteBean implements Serializable {
    public String content;//笔记内容
}
