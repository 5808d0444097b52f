/*
 * Holds a result code and a list of bond entries, each entry a flat set of string fields with
 * getters, setters and a readable toString. Nothing is parsed or checked: flags, times and ids
 * stay raw strings, and either field can be null.
 */
package io.pellalix.openlive.poji;

import java.util.List;

/**
 * errCode and bondList are set only through the constructor or the setters, with no defaults.
 */
public class BondListResponse {
    private String errCode;
    private List<BondItem> bondList;

    public BondListResponse(String errCode, List<BondItem> bondList) {
        this.errCode = errCode;
        this.bondList = bondList;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    /**
     * Returns the stored list itself, so changes to it show up in this response.
     */
    public List<BondItem> getBondList() {
        return bondList;
    }

    public void setBondList(List<BondItem> bondList) {
        this.bondList = bondList;
    }

    /**
     * Prints the list through its own toString, which calls each BondItem's toString; a null list
     * prints as null.
     */
    @Override
    public String toString() {
        return "BondListResponse{" +
                "errCode='" + errCode + '\'' +
                ", bondList=" + bondList +
                '}';
    }

    /**
     * One bond entry with thirteen string fields; bindFlag, activeFlag, appNotify and wxMsgFlag
     * are kept as text, not turned into booleans.
     */
    public static class BondItem {
        private String activeFlag;
        private String appId;
        private String appNotify;
        private String bindFlag;
        private String bindTime;
        private String devId;
        private String devKey;
        private String devName;
        private String id;
        private String phone;
        private String userId;
        private String userOpenId;
        private String wxMsgFlag;

        /**
         * All thirteen parameters are Strings taken in field order, so two swapped arguments still
         * compile and land in the wrong fields.
         */
        public BondItem(String activeFlag, String appId, String appNotify, String bindFlag,
                        String bindTime, String devId, String devKey, String devName,
                        String id, String phone, String userId, String userOpenId, String wxMsgFlag) {
            this.activeFlag = activeFlag;
            this.appId = appId;
            this.appNotify = appNotify;
            this.bindFlag = bindFlag;
            this.bindTime = bindTime;
            this.devId = devId;
            this.devKey = devKey;
            this.devName = devName;
            this.id = id;
            this.phone = phone;
            this.userId = userId;
            this.userOpenId = userOpenId;
            this.wxMsgFlag = wxMsgFlag;
        }

        /**
         * Lists all thirteen fields, devKey and phone among them, so logging an entry writes those
         * values out as well.
         */
        @Override
        public String toString() {
            return "BondItem{" +
                    "activeFlag='" + activeFlag + '\'' +
                    ", appId='" + appId + '\'' +
                    ", appNotify='" + appNotify + '\'' +
                    ", bindFlag='" + bindFlag + '\'' +
                    ", bindTime='" + bindTime + '\'' +
                    ", devId='" + devId + '\'' +
                    ", devKey='" + devKey + '\'' +
                    ", devName='" + devName + '\'' +
                    ", id='" + id + '\'' +
                    ", phone='" + phone + '\'' +
                    ", userId='" + userId + '\'' +
                    ", userOpenId='" + userOpenId + '\'' +
                    ", wxMsgFlag='" + wxMsgFlag + '\'' +
                    '}';
        }

        public String getActiveFlag() {
            return activeFlag;
        }

        public void setActiveFlag(String activeFlag) {
            this.activeFlag = activeFlag;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppNotify() {
            return appNotify;
        }

        public void setAppNotify(String appNotify) {
            this.appNotify = appNotify;
        }

        public String getBindFlag() {
            return bindFlag;
        }

        public void setBindFlag(String bindFlag) {
            this.bindFlag = bindFlag;
        }

        /**
         * bindTime is returned as stored, with no date parsing or format check.
         */
        public String getBindTime() {
            return bindTime;
        }

        public void setBindTime(String bindTime) {
            this.bindTime = bindTime;
        }

        public String getDevId() {
            return devId;
        }

        public void setDevId(String devId) {
            this.devId = devId;
        }

        /**
         * devKey is stored and returned as given, with no copy or masking.
         */
        public String getDevKey() {
            return devKey;
        }

        public void setDevKey(String devKey) {
            this.devKey = devKey;
        }

        public String getDevName() {
            return devName;
        }

        public void setDevName(String devName) {
            this.devName = devName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserOpenId() {
            return userOpenId;
        }

        public void setUserOpenId(String userOpenId) {
            this.userOpenId = userOpenId;
        }

        public String getWxMsgFlag() {
            return wxMsgFlag;
        }

        public void setWxMsgFlag(String wxMsgFlag) {
            this.wxMsgFlag = wxMsgFlag;
        }
    }
}
