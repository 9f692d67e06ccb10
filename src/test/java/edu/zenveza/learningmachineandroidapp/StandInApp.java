package edu.zenveza.learningmachineandroidapp;

import android.content.Context;

import server.CorrectionSocketServer;
import server.StandInServer;

/**
 * The app as the tests start it: the backend stand-in runs, and the app's server setting points
 * at it before App starts.
 */
public class StandInApp extends App {

    static StandInServer server;
    static CorrectionSocketServer correctionSocket;

    @Override
    public void onCreate() {
        if (server == null) {
            try {
                server = new StandInServer(0);
                correctionSocket = new CorrectionSocketServer(server, 8041);
                correctionSocket.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        getSharedPreferences("app_server_config", Context.MODE_PRIVATE).edit()
                .putInt("server_type", 3)
                .putString("server_url", server.url())
                .commit();
        super.onCreate();
    }
}
