// Stand-in for the unserved Getui push SDK: initialize() starts each service of the app that extends
// GTIntentService, which then receives this process's client id (a random UUID).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    /**
     * The id is fixed when the class loads, while Getui's client id comes from its server after
     * registration, so it can be absent at first.
     */
    final String clientId = UUID.randomUUID().toString().replace("-", "");
    private IUserLoggerInterface logger;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
        log("preInit " + context.getPackageName());
    }

    public void initialize(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services) {
                Class<?> type = Class.forName(service.name);
                if (GTIntentService.class.isAssignableFrom(type)) {
                    context.startService(new Intent(context, type));
                }
            }
        } catch (Exception e) {
            log("initialize failed: " + e);
        }
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
        log("clientid = " + clientId);
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
