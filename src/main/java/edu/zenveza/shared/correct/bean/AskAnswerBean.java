package edu.zenveza.shared.correct.bean;

/** One cell of a grid answer: its row, column and text (read with Gson). */
public class AskAnswerBean {
    public int row;
    public int column;
    public String text;
}
