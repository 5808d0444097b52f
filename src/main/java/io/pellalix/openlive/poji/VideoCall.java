package io.pellalix.openlive.poji;

/**
 * Parsed videoCall message; the field name is the JSON key.
 */
public class VideoCall {
    private String channel;

    public String getChannel() {
        return channel;
    }
}
