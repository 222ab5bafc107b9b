package com.brirerex.cylinderble;

import android.app.Application;
import android.content.Context;

/**
 * Application of CylinderBLE. Keeps the application context for the code that has no activity at
 * hand (fonts, setting texts).
 */
public class App extends Application {

    private static Context s_context;

    @Override
    public void onCreate() {
        super.onCreate();
        s_context = getApplicationContext();
    }

    public static Context getContext() {
        return s_context;
    }
}
