package io.pellalix.common;

import java.io.File;

public class FileUtil {

    /**
     * Returns true when the directory exists or was made, parents included.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * File name without its folder and extension: "a/stefan.h264" gives "stefan".
     */
    public static String baseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Extension without the dot: "stefan.h264" gives "h264"; a name without one gives "".
     */
    public static String extName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
