/*
 * Wraps a list of student check-in records, each a Serializable StudentInfo built by a
 * seven-argument constructor, with toString output at both levels.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.io.Serializable;
import java.util.List;

public class StudentInfoList {
    public List<StudentInfo> data;

    @Override
    public String toString() {
        // The list's own toString calls StudentInfo.toString for each entry, so one call prints
        // every record.
        return "StudentInfoList{" +
                "data=" + data +
                '}';
    }

    /**
     * Only StudentInfo is Serializable, not the wrapper.
     */
    public static class StudentInfo implements Serializable {
        /**
         * "checkId": 2,
         * "checkInTime": "1529017969000",
         * "classInfoId": "aaa",
         * "id": 2,
         * "isCheckIn": 1,
         * "userId": "aaa",
         * "userName": "test"
         */
        public int checkId;
        /**
         * checkInTime is a String; the sample holds a digit string.
         */
        public String checkInTime;
        public String classInfoId;
        public int id;
        public int isCheckIn;
        public String userId;
        public String userName;

        /**
         * Has no no-arg constructor, so Gson builds instances without calling this one and sets
         * the fields directly.
         */
        public StudentInfo(int checkId, String checkInTime, String classInfoId, int id, int isCheckIn, String userId, String userName) {
            this.checkId = checkId;
            this.checkInTime = checkInTime;
            this.classInfoId = classInfoId;
            this.id = id;
            this.isCheckIn = isCheckIn;
            this.userId = userId;
            this.userName = userName;
        }

        @Override
        public String toString() {
            return "StudentInfo{" +
                    "checkId=" + checkId +
                    ", checkInTime='" + checkInTime + '\'' +
                    ", classInfoId='" + classInfoId + '\'' +
                    ", id=" + id +
                    ", isCheckIn=" + isCheckIn +
                    ", userId='" + userId + '\'' +
                    ", userName='" + userName + '\'' +
                    '}';
        }
    }
}
