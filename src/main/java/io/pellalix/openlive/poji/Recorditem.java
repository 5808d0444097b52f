package io.pellalix.openlive.poji;

/**
 * One row of the event list: text is the lock user id, lockuser the event name and img the
 * event's picture address.
 */
public class Recorditem {
    private String time;
    private int imageResource;
    private String text;
    private String lockuser;
    private String img;

    public Recorditem(String time, int imageResource, String text, String lockuser, String img) {
        this.time = time;
        this.imageResource = imageResource;
        this.text = text;
        this.lockuser = lockuser;
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getText() {
        return text;
    }

    public String getLockuser() {
        return lockuser;
    }

    public String getImg() {
        return img;
    }
}
