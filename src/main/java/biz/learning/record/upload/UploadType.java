package biz.learning.record.upload;

/** The learning services whose use is reported to the server, which grants each per user. */
public enum UploadType {
    /** 同步学习: studying a knowledge point of the textbook (its videos). */
    SYNC_LEARN("同步学习");

    public final String title;

    UploadType(String title) {
        this.title = title;
    }
}
