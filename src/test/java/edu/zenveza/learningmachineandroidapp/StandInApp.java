package edu.zenveza.learningmachineandroidapp;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import server.CorrectionSocketServer;
import server.StandInServer;

/**
 * The app as the tests start it: the backend stand-in runs, and the app's server setting points
 * at it before App starts.
 */
public class StandInApp extends App {

    static StandInServer server;
    static CorrectionSocketServer correctionSocket;
    private static final String SOCKET_OWNER = "standin.correctionSocket";
    private static Runnable stopSocket;

    @Override
    public void onCreate() {
        try {
            if (server == null) server = new StandInServer(0);
            // The socket's port is fixed (SocketManager) and each Robolectric sandbox has its own
            // stand-in, whose tokens the socket checks: the port goes to the sandbox that runs now.
            if (stopSocket == null || System.getProperties().get(SOCKET_OWNER) != stopSocket) {
                Object previous = System.getProperties().get(SOCKET_OWNER);
                if (previous instanceof Runnable) ((Runnable) previous).run();
                correctionSocket = new CorrectionSocketServer(server, 8041);
                correctionSocket.start();
                CorrectionSocketServer started = correctionSocket;
                stopSocket = () -> {
                    try {
                        started.stop(5000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                };
                System.getProperties().put(SOCKET_OWNER, stopSocket);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // a new process has an empty bus: no screen of an earlier test stays subscribed
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        getSharedPreferences("app_server_config", Context.MODE_PRIVATE).edit()
                .putInt("server_type", 3)
                .putString("server_url", server.url())
                .commit();
        super.onCreate();
    }
}
