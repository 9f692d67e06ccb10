package lib.core.net.config;

/** The server addresses in use: host name, main server and upload server. */
public final class UrlConfig {

    public static volatile String domain;
    public static volatile String mainServer;
    public static volatile String uploadServer;

    private UrlConfig() {
    }

    public static void update(String domainValue, String mainServerValue, String uploadServerValue) {
        domain = domainValue;
        mainServer = mainServerValue;
        uploadServer = uploadServerValue;
    }
}
