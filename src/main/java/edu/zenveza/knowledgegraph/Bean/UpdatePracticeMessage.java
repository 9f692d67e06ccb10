/*
 * Immutable message carrying a single int position, set once in the constructor and never changed,
 * since there is no setter.
 */
package edu.zenveza.knowledgegraph.Bean;

public class UpdatePracticeMessage {
    private int position;

    public UpdatePracticeMessage(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
