/*
 * Shows a list of screen titles and, on a click, starts the activity of the same index, found by
 * class name within this package.
 */
package com.mivorio.dev516013.app688815;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one chosen.
 */
public class HomeActivity extends ActionBarListActivity
{
    /**
     * SCREENS and TITLES are parallel arrays: entry i of each describes the same screen, so both
     * must change together.
     */
    static final String[] SCREENS = { "Audio211770", "Audio211772", "Audio211774", "Audio211777" };

    static final int[] TITLES = { R.string.Audio211770_activity_title, R.string.Audio211772_activity_title,
            R.string.Audio211774_activity_title, R.string.Audio211777_activity_title };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 starts the class named by this package plus ".Audio211770".
        startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + SCREENS[position]));
    }
}
