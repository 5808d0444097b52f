package io.pellalix.openlive.poji;

public class UserItem {
    private String id;
    private String nmae;
    private String type;

    public UserItem(String id, String nmae, String type) {
        this.id = id;
        this.nmae = nmae;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getNmae() {
        return nmae;
    }

    public String getType() {
        return type;
    }
}
