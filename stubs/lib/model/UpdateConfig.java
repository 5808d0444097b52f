// Stand-in for the unserved UpdateAppUtils library: download options. The stand-in downloads
// nothing, so they have no effect.
package model;

public class UpdateConfig {
    public void setCheckWifi(boolean checkWifi) {
    }

    public void setNeedCheckMd5(boolean needCheckMd5) {
    }

    public void setAlwaysShowDownLoadDialog(boolean alwaysShowDownLoadDialog) {
    }

    public void setShowNotification(boolean showNotification) {
    }

    public void setShowDownloadingToast(boolean showDownloadingToast) {
    }
}
