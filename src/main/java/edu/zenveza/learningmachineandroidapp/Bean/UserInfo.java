package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.List;

public class UserInfo {

    /**
     * 用户的状态信息（包含家元、电脑端多次登录、用户被封号）
     **/
    public List<UserStatus> userStatus;

    /**
     * 账户信息
     **/
    public UserData data;


    /**
     * The fields are private and have no accessors here, so only reflection or code inside
     * UserInfo can read them.
     */
    public static class UserStatus {
        private int id;
        private String userId;
        private String status;          // 0：被封号  1：老版本，账户已经过期  2：账户未过期，当前版本 ； stateNumber     0：未绑定家元  1：已绑定家元   2：已经绑定家元但是之前与虚拟家元产生了联系
        private Long createTime;
        private Long updateTime;
    }


    public static class UserData {
        public String userId;
        public String phoneNumber;
        public String password;
        public String nickname;
        public String name;
        public String duration;// 到期时间
        public String school;
        public String headPortrait;
        public String grade;// 年级
        public String permissions;// 当前版本：区域版  城市版  -   县(区)级版  中学版   高校版
        public int sex;//  0：未知   1：男   2：女
        public int quantity;//  帐户数量
        public int serviceNumber;
        public String province; // 省
        public String city; // 市
        public String county; // 县/区
        public String birth;
        public int isBinding;// 是否绑定微信  0：未绑定   1：已绑定
        public String unionid;
        public int isFree;// 是否为免费体验账户 0 非  1 是
        public String paymentDate; // 购买账户的时间
    }


}
