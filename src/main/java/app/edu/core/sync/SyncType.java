package app.edu.core.sync;

/** The paid services of sync study that the server grants per user. */
public enum SyncType {
    /** 同步学习: studying a knowledge point of the textbook. */
    SYNC_LEARN("同步学习");

    public final String title;

    SyncType(String title) {
        this.title = title;
    }
}
