package common.lib.ui.base;

import org.json.JSONObject;

/**
 * An activity that hosts the practice and solution fragments: they pass it what the user chose,
 * tagged with where it came from (e.g. "kg" with the knowledge point's uri).
 */
public interface SolveHost {
    void sendMessage(String from, JSONObject data);
}
