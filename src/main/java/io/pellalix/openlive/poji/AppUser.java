package io.pellalix.openlive.poji;

/**
 * Login request body; Gson writes the field names as the JSON keys.
 */
public class AppUser {
    private String phone;
    private String password;

    public AppUser(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }
}
