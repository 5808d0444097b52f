package io.pellalix.openlive.poji;

/**
 * Request body that binds a device to a phone; Gson writes the field names as the JSON keys.
 */
public class Bond {
    private String devId;
    private String phone;

    public Bond(String devId, String phone) {
        this.devId = devId;
        this.phone = phone;
    }
}
