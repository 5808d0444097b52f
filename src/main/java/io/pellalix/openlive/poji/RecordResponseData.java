/*
 * Holds a server event-list reply: an error code, a count and the records. Record equality covers
 * all six fields, so duplicates can be found through equals or hash sets. Its ordering uses opTime
 * alone.
 */
package io.pellalix.openlive.poji;

import java.util.List;
import java.util.Objects;

/**
 * Event list as the server sends it and as the app caches it; the field names are the JSON keys.
 */
public class RecordResponseData {
    private String errCode;
    /**
     * Taken from the reply as is; nothing here ties it to the size of recordList.
     */
    private int count;
    private List<Record> recordList;

    public RecordResponseData(String errCode, int count, List<Record> recordList) {
        this.errCode = errCode;
        this.count = count;
        this.recordList = recordList;
    }

    public int getCount() {
        return count;
    }

    public List<Record> getRecordList() {
        return recordList;
    }

    /**
     * Records with equal fields are one event. They sort newest first by opTime
     * ("yyyy-MM-dd HH:mm:ss", so text order is time order).
     */
    public static class Record implements Comparable<Record> {
        private String detail;
        private String event;
        private String lockUserId;
        private String lockUserName;
        private String lockUserType;
        private String opTime;

        public Record(String detail, String event, String lockUserId, String lockUserName, String lockUserType, String opTime) {
            this.detail = detail;
            this.event = event;
            this.lockUserId = lockUserId;
            this.lockUserName = lockUserName;
            this.lockUserType = lockUserType;
            this.opTime = opTime;
        }

        public String getDetail() {
            return detail;
        }

        public String getEvent() {
            return event;
        }

        public String getLockUserId() {
            return lockUserId;
        }

        public String getLockUserType() {
            return lockUserType;
        }

        public String getOpTime() {
            return opTime;
        }

        @Override
        public boolean equals(Object o) {
            // Also returns false for null, since instanceof fails on it.
            if (!(o instanceof Record)) {
                return false;
            }
            Record r = (Record) o;
            return Objects.equals(detail, r.detail) && Objects.equals(event, r.event)
                    && Objects.equals(lockUserId, r.lockUserId) && Objects.equals(lockUserName, r.lockUserName)
                    && Objects.equals(lockUserType, r.lockUserType) && Objects.equals(opTime, r.opTime);
        }

        @Override
        public int hashCode() {
            // Hashes the same six fields as equals, so equal records hash alike in sets and maps.
            return Objects.hash(detail, event, lockUserId, lockUserName, lockUserType, opTime);
        }

        @Override
        public int compareTo(Record o) {
            // The arguments are swapped to sort in descending order, so the later opTime, which is
            // larger as text, comes first. Records with the same opTime compare as 0 even when
            // other fields differ. A null opTime on either side throws NullPointerException.
            return o.opTime.compareTo(opTime);
        }
    }
}
