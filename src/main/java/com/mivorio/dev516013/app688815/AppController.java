package com.mivorio.dev516013.app688815;

/**
 * App-wide singleton, created when the application starts.
 */
public final class AppController
{
    private AppController()
    {
    }

    static final class Holder
    {
        static final AppController INSTANCE = new AppController();
    }
}
