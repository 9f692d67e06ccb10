/*
 * Wraps a list of class member records; only the nested UserInfo implements Serializable, so
 * single members can be serialized but the wrapper cannot.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.io.Serializable;
import java.util.List;

public class ClassUserInfo {
    public List<UserInfo> data;

    public static class UserInfo implements Serializable{
        public String classInfoId;
        public long createTime;
        public int id;
        public String inviteUserId;
        public int isCreateUser;
        public int isInvite;
        public int isJoin;
        public int isTeacher;
        public int isTemporary;
        public String practicalUserId;
        public String userHeadPortrait;
        public String userId;
        public String userName;
    }
}
