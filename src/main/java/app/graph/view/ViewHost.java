/*
 * Holds a Context and a FragmentManager for other code; both stay null until their setters run.
 */
package app.graph.view;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

public class ViewHost {
    public Context context;
    public FragmentManager host;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHost(FragmentManager host) {
        this.host = host;
    }

}
