package com.mivorio.dev516013.app688815;

/**
 * App-wide singleton, created when the application starts.
 */
public final class AppManager
{
    private AppManager()
    {
    }

    static final class Holder
    {
        static final AppManager INSTANCE = new AppManager();
    }
}
