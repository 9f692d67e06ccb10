package app.upload;

/** An activity that wants to hear how adding questions to the wrong-question book went. */
public interface ErrorBookListener {
    void onErrorBookSaved();

    void onErrorBookAddFailed();

    /** The server could not be reached. */
    void onErrorBookNetworkError();
}
