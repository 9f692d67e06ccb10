package app.graph.view;

import android.content.Context;

import d.p.d.w;

/**
 * Bundles a Context and a host; each stays null until set.
 */
public class ViewHost {
    public Context context;
    public w host;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHost(w host) {
        this.host = host;
    }

}
