/*
 * Base for the app's screens. onPostCreate and onDestroy bracket a subclass's setup and teardown.
 * worker() hands out one engine worker thread shared by every screen. checkSelfPermissions opens
 * the video call only once camera and microphone are granted. The permission result loops back
 * into checkSelfPermissions, which checks again and then opens the call.
 */
package io.pellalix.openlive.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.pellalix.openlive.model.WorkerThread;

/**
 * 界面基类：界面事件的初始化与释放、引擎工作线程、视频通话前的权限检查
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Links the request to its result; onRequestPermissionsResult passes over any other request
     * code.
     */
    private static final int PERMISSION_REQ_ID = 22;
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    // 进程内唯一的引擎工作线程，第一次使用时创建
    private static WorkerThread sWorker;

    /**
     * The lock id is kept across the permission dialog, so the call can open with it once access
     * is granted.
     */
    private String mDevid;

    protected abstract void initUIandEvent();

    protected abstract void deInitUIandEvent();

    /**
     * Runs after onCreate, so the views a subclass set there exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initUIandEvent();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy, while the subclass's views and listeners still
        // exist.
        deInitUIandEvent();
        super.onDestroy();
    }

    public void workThreadPermissed() {
    }

    public void workThreadInited() {
    }

    protected WorkerThread worker() {
        // Locks on the class so two screens cannot each create a worker. waitForReady blocks the
        // caller until the thread can take work, and only the screen that creates the worker gets
        // workThreadInited.
        synchronized (BaseActivity.class) {
            if (sWorker == null) {
                sWorker = new WorkerThread(getApplicationContext());
                sWorker.start();
                sWorker.waitForReady();
                workThreadInited();
            }
        }
        return sWorker;
    }

    protected void popupMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the video call for devid once camera and microphone are granted, asking for them
     * first when they are not.
     */
    public void checkSelfPermissions(String devid) {
        mDevid = devid;
        for (String permission : VIDEO_PERMISSIONS) {
            // One missing permission is enough to ask for both again.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, PERMISSION_REQ_ID);
                return;
            }
        }
        workThreadPermissed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("devid", devid);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQ_ID) {
            return;
        }
        // An empty result means the request was cancelled.
        boolean granted = grantResults.length > 0;
        // Every entry must be granted; a single denial makes the result false.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            checkSelfPermissions(mDevid);
        } else {
            popupMessage("需要摄像头和麦克风权限才能视频通话");
        }
    }
}
