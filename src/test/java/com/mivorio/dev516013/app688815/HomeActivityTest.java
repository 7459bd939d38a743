/*
 * Checks under Robolectric that the app runs as MivorioApplication, that the package resolves to
 * exactly one launcher activity, and that opening HomeActivity with that launcher intent shows
 * four audio entries and the app title. It then clicks the third entry and checks that the next
 * activity the shadow recorded is the Audio211774 screen.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void launcherStartsThroughTheApplicationAndOpensTheChosenScreen()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        // The query is limited to this package, so only the app's own launcher activities are
        // counted; the single match then turns the intent into an explicit one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        // setup() runs the create, start and resume steps, so the list and the action bar exist
        // before they are read.
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        String[] expected = { "Audio 1", "Audio 2", "Audio 3", "Audio 4" };
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], list.getItemAtPosition(i));
        }
        assertEquals("Mivorio Audio", String.valueOf(home.getSupportActionBar().getTitle()));

        // Position 2 with id 2 is the third row, "Audio 3". The expected class name is built from
        // the package name and not written out in full.
        list.performItemClick(null, 2, 2);
        Intent started = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getPackage().getName() + ".Audio211774", started.getComponent().getClassName());
    }
}
