/*
 * Static strings for an app ID, an access token and a channel name, each starting empty.
 */
package io.pellalix.openlive;

public class GlobalVariables {
    public static String privateAppId = "";
    public static String agoraAccessToken = "";
    public static String agoraAccessChannelName = "";
    private static String uid="";
}
