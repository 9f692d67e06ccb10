package platform.board.control;

/** The log tag of the account screens. */
public final class ControlBoard {
    public static final String TAG = "ControlBoard";

    private ControlBoard() {
    }
}
