/*
 * Holds a user's id, name and type, set once in the constructor and read through getters.
 */
package io.pellalix.openlive.poji;

public class UserItem {
    private String id;
    private String name;
    private String type;

    public UserItem(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
