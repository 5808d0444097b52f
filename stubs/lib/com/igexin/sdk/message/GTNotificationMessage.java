// Stand-in for the unserved Getui push SDK: a notification that arrived or was tapped.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
