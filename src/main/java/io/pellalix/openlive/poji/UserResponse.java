/*
 * Holds a result code and a list of lock users. User has the same fields as LockInfo, but its
 * constructor leaves devId out, so devId stays null until setDevId is called.
 */
package io.pellalix.openlive.poji;

import java.util.List;

public class UserResponse {
    private String errCode;
    private List<User> userList;

    public String getErrCode() {
        return errCode;
    }

    /**
     * Returns the stored list itself, not a copy, and null when none was given.
     */
    public List<User> getUserList() {
        return userList;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    public UserResponse(String errCode, List<User> userList) {
        this.errCode = errCode;
        this.userList = userList;
    }

    @Override
    public String toString() {
        return "UserResponse{" +
                "errCode='" + errCode + '\'' +
                ", userList=" + userList +
                '}';
    }

    /**
     * The constructor takes createTime, lockUserId, lockUserName, lockUserType, an order that
     * differs from LockInfo's, so values moved between the two types must be matched by name.
     */
    public static class User {
        private String devId;
        private String createTime;
        private String lockUserId;
        private String lockUserName;
        private String lockUserType;

        public String getCreateTime() {
            return createTime;
        }

        public String getLockUserId() {
            return lockUserId;
        }

        public String getLockUserName() {
            return lockUserName;
        }

        public String getLockUserType() {
            return lockUserType;
        }

        /**
         * devId is not a parameter here and must be filled in afterwards with setDevId.
         */
        public User(String createTime, String lockUserId, String lockUserName, String lockUserType) {
            this.createTime = createTime;
            this.lockUserId = lockUserId;
            this.lockUserName = lockUserName;
            this.lockUserType = lockUserType;
        }

        public void setDevId(String devId) {
            this.devId = devId;
        }

        public String getDevId() {
            return devId;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setLockUserId(String lockUserId) {
            this.lockUserId = lockUserId;
        }

        public void setLockUserName(String lockUserName) {
            this.lockUserName = lockUserName;
        }

        public void setLockUserType(String lockUserType) {
            this.lockUserType = lockUserType;
        }

        /**
         * A User whose devId was never set prints devId='null'.
         */
        @Override
        public String toString() {
            return "User{" +
                    "devId='" + devId + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", lockUserId='" + lockUserId + '\'' +
                    ", lockUserName='" + lockUserName + '\'' +
                    ", lockUserType='" + lockUserType + '\'' +
                    '}';
        }
    }
}
