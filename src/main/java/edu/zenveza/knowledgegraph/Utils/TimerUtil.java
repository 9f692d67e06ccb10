/*
 * Formats elapsed seconds as mm:ss and runs a one-second Timer that posts the running time to a
 * Handler; each call to timing restarts from zero and replaces any earlier timer.
 */
package edu.zenveza.knowledgegraph.Utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public  class TimerUtil {
    //  计时起点与定时器
        private  long baseTimer;
        private Timer timer;

        public  String getStringTime(long time){
            // Input is seconds: 125 gives second 5 and minute 2, so "02:05"; minutes do not wrap
            // at 60, so 3725 gives "62:05".
            int second = (int) (time % 60);
            long minute = (time - second) / 60;
            String  secondStr;
            String  minuteStr;
            if(second < 10){
              secondStr = "0" + second;
            }else {
                secondStr =  String.valueOf(second);
            }

            if(minute < 10){
                minuteStr = "0" + minute;
            }else {
                minuteStr =  String.valueOf(minute);
            }

            return minuteStr+":"+secondStr;
        }


    //开始时开始计时
    public  TimerTask timing(Handler startTimehandler){
        // elapsedRealtime counts from boot, so wall-clock changes do not shift the count.
        baseTimer = SystemClock.elapsedRealtime();
        if(timer!=null){
            timer.purge();
            timer.cancel();
            timer = null;
        }
        TimerTask  timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; the Handler carries the string to its looper's
                // thread.
                int  time = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);
                String  result = getStringTime(time);
                Message message = new Message();
                message.obj = result;
                startTimehandler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0,1000);
        return  timerTask;
    }
}
