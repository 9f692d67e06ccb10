package lib.common.service.session;

import java.util.UUID;

/** Makes session ids for requests: a non-negative number from a random UUID. */
public final class SessionIdGenerator {

    private SessionIdGenerator() {
    }

    public static int generate() {
        int n = UUID.randomUUID().toString().replace("-", "").hashCode();
        return n < 0 ? -n : n;
    }
}
