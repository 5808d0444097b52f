// Stand-in for the unserved Getui push SDK: receives the stand-in's log lines.
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String string);
}
