// Stand-in for the unserved UpdateAppUtils library: told whether a downloaded apk's MD5 matched.
// The stand-in downloads nothing, so it never calls it.
package listener;

public interface Md5CheckResultListener {
    void onResult(boolean result);
}
