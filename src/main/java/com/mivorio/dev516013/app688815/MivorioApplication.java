package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.Resources;

public class MivorioApplication extends AirBopApplication
{
    /**
     * Static copies are set in onCreate, so they stay null until onCreate has run.
     */
    private static Resources resources;

    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base)
    {
        // The base context must be attached before MultiDex.install uses this application as a
        // context.
        super.attachBaseContext(base);
        // This is invoked before onCreate, so MultiDex is installed here.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Save initialized resources
        resources = getResources();

        // Save application context
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup
        AppManager appManager = AppManager.Holder.INSTANCE;
        // Reading Holder.INSTANCE forces the holder class to initialize, so each singleton is
        // built here, before AdHelper.initialize() runs.

        AdHelper.initialize();

        AppController appController = AppController.Holder.INSTANCE;
    }
}
