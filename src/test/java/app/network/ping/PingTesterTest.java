package app.network.ping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network check pings this machine's loopback with the system ping. */
@RunWith(RobolectricTestRunner.class)
public class PingTesterTest {

    @Test
    public void loopbackIsVeryGood() {
        assertEquals(PingTester.PingQuality.VERYGOOD, PingTester.pingHost("127.0.0.1"));
    }
}
