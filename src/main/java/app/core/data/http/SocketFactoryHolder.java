package app.core.data.http;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/** The socket factory for the TLS WebSocket of a "www" host: the platform's TLS sockets. */
public final class SocketFactoryHolder {

    private SocketFactoryHolder() {
    }

    public static SocketFactory getSocketFactory() {
        return SSLSocketFactory.getDefault();
    }
}
