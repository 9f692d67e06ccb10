package app.upload;

/** EventBus notice that a piece of shared info changed, named by its key, e.g. "studentName". */
public class InfoUpdateEvent {
    private final String key;

    public InfoUpdateEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
