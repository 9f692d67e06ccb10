/*
 * Holds video playback data in public fields with no accessors or checks; each field name matches
 * a key shown in the sample comment.
 */
package edu.zenveza.knowledgegraph.Bean;

public class VideoBean {
    /**
     * finishReading : true
     * videoUrl : http://203.0.113.10:8080/mp4/20180313134008165.mp4
     * lastSchedule : 0
     * specialSourceId : 0
     * specialSourceName : 0
     * totalSeconds : 310
     * curReadingTime : 0
     */

    public boolean finishReading;
    public String videoUrl;
    public int lastSchedule;
    public long specialSourceId;
    public String specialSourceName;
    public int totalSeconds;
    public long curReadingTime;
}
