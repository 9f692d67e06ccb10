package app.core.upload;

import android.content.Context;
import android.os.Bundle;

/** Opens the article screen; the app registers how. */
public final class ArticleLauncher {

    public interface Handler {
        void open(Context context, Bundle params);
    }

    private static volatile Handler handler;

    private ArticleLauncher() {
    }

    public static void setHandler(Handler value) {
        handler = value;
    }
}
