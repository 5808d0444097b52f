/*
 * Carries a device id, a start index and a length as strings, set only in the constructor;
 * getLength reads the field lenght.
 */
package io.pellalix.openlive.poji;

public class QueryRecord {
    private String devId;
    private String startIdx;
    private String lenght;
    public QueryRecord(String devId, String startIdx, String lenght) {
        this.devId = devId;
        this.startIdx = startIdx;
        this.lenght = lenght;
    }

    public String getDevId() {
        return devId;
    }

    public String getStartIdx() {
        return startIdx;
    }

    public String getLength() {
        return lenght;
    }
}
