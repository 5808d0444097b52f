package io.pellalix.openlive.poji;

/**
 * One row of the event list: lockUserId is the lock user id, event the event name and img the
 * event's picture address.
 */
public class Recorditem {
    private String time;
    private int imageResource;
    private String lockUserId;
    private String event;
    private String img;

    public Recorditem(String time, int imageResource, String lockUserId, String event, String img) {
        this.time = time;
        this.imageResource = imageResource;
        this.lockUserId = lockUserId;
        this.event = event;
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getLockUserId() {
        return lockUserId;
    }

    public String getEvent() {
        return event;
    }

    public String getImg() {
        return img;
    }
}
