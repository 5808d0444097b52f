/*
 * Fills the about sheet when it is built. It shows the package's version name and the lock id
 * stored under "devid" in the "video" preferences, which reads "none" until one is saved. The
 * close button only dismisses the sheet.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;

/**
 * About sheet: the app's version name and the id of the current lock.
 */
public class SetAbout extends BottomPopupView {

    public SetAbout(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        String version;
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With an empty version the label still shows, just without a number.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText("版本号：" + version);
        String devid = getContext().getSharedPreferences("video", Context.MODE_PRIVATE).getString("devid", "none");
        ((TextView) findViewById(R.id.about_devid)).setText("设备ID：" + devid);
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_set_about;
    }
}
