/*
 * Holds one lock user's record as five strings: device id, user id, user type, creation time and
 * user name. The field devId is exposed as getDeviceId and setDeviceId.
 */
package io.pellalix.openlive.poji;

public class LockInfo {
    private String devId;
    private String lockUserId;
    private String lockUserType;
    private String createTime;
    private String lockUserName;

    /**
     * The deviceId parameter is stored in devId; arguments are all Strings, so their order must
     * match the parameter list.
     */
    public LockInfo(String deviceId, String lockUserId, String lockUserType, String createTime, String lockUserName) {
        this.devId = deviceId;
        this.lockUserId = lockUserId;
        this.lockUserType = lockUserType;
        this.createTime = createTime;
        this.lockUserName = lockUserName;
    }

    public String getDeviceId() {
        return devId;
    }

    public void setDeviceId(String deviceId) {
        this.devId = deviceId;
    }

    public String getLockUserId() {
        return lockUserId;
    }

    public void setLockUserId(String lockUserId) {
        this.lockUserId = lockUserId;
    }

    public String getLockUserType() {
        return lockUserType;
    }

    public void setLockUserType(String lockUserType) {
        this.lockUserType = lockUserType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLockUserName() {
        return lockUserName;
    }

    public void setLockUserName(String lockUserName) {
        this.lockUserName = lockUserName;
    }

    /**
     * Labels devId as deviceId and prints createTime without quotes, unlike the other fields.
     */
    @Override
    public String toString() {
        return "LockInfo{" +
                "deviceId='" + devId + '\'' +
                ", lockUserId='" + lockUserId + '\'' +
                ", lockUserType='" + lockUserType + '\'' +
                ", createTime=" + createTime +
                ", lockUserName='" + lockUserName + '\'' +
                '}';
    }
}
