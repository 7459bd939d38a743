package com.mivorio.dev516013.app688815;

import android.widget.AdapterView;

/**
 * A dashboard activity that displays a list of items and handles clicks on them.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
