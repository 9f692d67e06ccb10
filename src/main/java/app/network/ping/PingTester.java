/*
 * Grades network quality by running the system ping command against a host and reading packet loss
 * and total elapsed time from its summary line into one of four PingQuality levels.
 * isNetworkConnected separately checks whether the active network is connected.
 */
package app.network.ping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTester {
    public static final PingTester.PingQuality pingHost(String host) {
        Process p = null;
        BufferedReader in = null;
        try {
            Log.d("ping", "  start ");
            // Five 500-byte packets with an overall deadline of 100 seconds.
            p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "5", "-w", "100", "-s", "500", host}); // ping网址5次
            InputStream input = p.getInputStream();
            in = new BufferedReader(new InputStreamReader(input));

            int loss = 0, time = 0;
            String content = null;
            while ((content = in.readLine()) != null) {
                Log.d("ping", "  content : " + content);
                if (content.contains("transmitted")) {//分析包丢失率
                    String regExp = "\\d+";
                    Pattern pattern = Pattern.compile(regExp);
                    // The first integer in the comma-separated field holding "loss" and in the one
                    // holding "time" is taken. Example: "5 packets transmitted, 5 received, 0%
                    // packet loss, time 4005ms" gives loss 0 and time 4005; reading then stops.
                    String[] contentSplit = content.split(", ");

                    for (String str : contentSplit) {
                        if (str.contains("loss")) {
                            Matcher matcher = pattern.matcher(str);
                            if (matcher.find()) {
                                loss = Integer.parseInt(matcher.group());
                            }
                        }
                        if (str.contains("time")) {
                            Matcher matcher = pattern.matcher(str);
                            if (matcher.find()) {
                                time = Integer.parseInt(matcher.group());
                            }
                        }
                    }
                    break;
                }
            }

            Log.d("------ping-----", loss + "   " + time);
            // With no summary line both stay 0, giving VERYGOOD. With no loss, a run of up to 5000
            // ms is VERYGOOD, under 10000 GOOD, else VERYBAD; 40% loss or more is VERYBAD, 1 to
            // 39% BAD.
            if (loss == 0) {

                if (time <= 5000) {
                    return PingTester.PingQuality.VERYGOOD;
                } else if (time < 10000 && time > 5000) {
                    return PingTester.PingQuality.GOOD;
                } else
                    return PingTester.PingQuality.VERYBAD;
            } else if (loss >= 40) {
                return PingTester.PingQuality.VERYBAD;
            } else if (loss > 0 && loss < 40) {
                return PingTester.PingQuality.BAD;
            } else
                return PingTester.PingQuality.VERYGOOD;


        } catch (Exception e) {
            // Failing to start or read the command also reports VERYGOOD.
            return PingTester.PingQuality.VERYGOOD;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if(connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and its state is CONNECTED.
            return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
    }

    public static enum PingQuality {
        VERYBAD,
        BAD,
        GOOD,
        VERYGOOD;

        private PingQuality() {
        }

        /**
         * A new array on each call, worst to best, matching declaration order.
         */
        public static PingTester.PingQuality[] levels() {
            return new PingTester.PingQuality[]{VERYBAD, BAD, GOOD, VERYGOOD};
        }
    }
}
