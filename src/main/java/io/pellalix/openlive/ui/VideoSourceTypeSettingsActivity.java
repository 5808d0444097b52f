/*
 * Lets the user pick one of two local-video sources through SettingsActivity.showChoices, saved
 * under KEY_VIDEO_SOURCE_TYPE with index 0 as the default.
 */
package io.pellalix.openlive.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 本地视频：0 摄像头，1 推送保存的编码帧文件
 */
public class VideoSourceTypeSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.showChoices(this, SettingsActivity.KEY_VIDEO_SOURCE_TYPE, 0, "摄像头", "推送编码帧文件");
    }
}
