package app.upload;

/** An EventBus message named by its type, e.g. "head_ok" once a new avatar is uploaded. */
public class MessageEvent {
    private final String type;

    public MessageEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
