/*
 * Describes one managed user account with department, role and account status, plus a nested page
 * wrapper that lists such users with count and paging values.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.List;

public class UserManageUserInfo {
    public int departmentId;
    public String userId;
    public String leaderId;
    public String createDate;
    public String updateDate;
    public String userName;
    public int roleId;
    public String roleName;
    public int roleStatus;
    /**
     * accountStatusId is an Integer, so unlike the int fields it can be null when absent.
     */
    public Integer accountStatusId;
    public String accountStatus;
    public String phoneNumber;
    public String deadline;


    public static class UserManageUserList {
        public int count;
        public int pageIndex;
        public int pageSize;
        /**
         * When the page is printed, each item prints through UserManageUserInfo.toString.
         */
        public List<UserManageUserInfo> items;

        @Override
        public String toString() {
            // Prints count, items, pageIndex and pageSize in that order, not in field order.
            return "UserManageUserList{" +
                    "count=" + count +
                    ", items=" + items +
                    ", pageIndex=" + pageIndex +
                    ", pageSize=" + pageSize +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Prints all thirteen fields in declaration order.
        return "UserManageUserInfo{" +
                "departmentId=" + departmentId +
                ", userId='" + userId + '\'' +
                ", leaderId='" + leaderId + '\'' +
                ", createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                ", userName='" + userName + '\'' +
                ", roleId=" + roleId +
                ", roleName='" + roleName + '\'' +
                ", roleStatus=" + roleStatus +
                ", accountStatusId=" + accountStatusId +
                ", accountStatus='" + accountStatus + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", deadline='" + deadline + '\'' +
                '}';
    }
}
