package com.mivorio.dev516013.app688815;

import android.widget.AdapterView;

/**
 * An activity that displays a list of items and handles clicks on them.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
}
