package com.mivorio.dev516013.app688815;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android would, from its launcher, and prints what the screen shows.
 * With -Dopen=TITLE it then chooses that entry of the home screen and prints the screen it opens.
 * The stand-in server for the playlists' remote tracks runs meanwhile on its default port.
 * Run: mvn -q test -Dtest=StartApp [-Dopen="Audio 1"]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /** The service binds through a weak reference: it is held here, as Android holds a running service. */
    private static AudioService service;

    @Test
    public void start() throws IOException
    {
        AudioStubServer server = new AudioStubServer();
        try
        {
            server.start(AudioStubServer.DEFAULT_PORT);
        }
        catch (BindException e)
        {
            server = null; // it runs already
        }
        try
        {
            startApp();
        }
        finally
        {
            if (server != null)
            {
                server.stop();
            }
        }
    }

    private static void startApp()
    {
        // As on a device, the screens bind the real AudioService.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric decodes no media: the media player's shadow takes each source as 30 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        service = Robolectric.setupService(AudioService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = start(main);
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty())
        {
            AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++)
            {
                if (open.equals(String.valueOf(list.getItemAtPosition(i))))
                {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            start(Shadows.shadowOf(activity).getNextStartedActivity());
        }
    }

    private static Activity start(Intent intent)
    {
        Activity activity = Robolectric.buildActivity(activity(intent), intent).setup().get();
        deliverStartedServices();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(root);
        return activity;
    }

    /** As Android would, the services that the screen started get their intents. */
    @SuppressWarnings("unchecked")
    private static void deliverStartedServices()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++)
        {
            ShadowLooper.idleMainLooper();
            Intent sent = Shadows.shadowOf(app).getNextStartedService();
            if (sent == null)
            {
                return;
            }
            Class<?> type = activity(sent);
            if (type == AudioService.class)
            {
                service.onStartCommand(sent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, sent).create().handleIntent();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(Intent intent)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
