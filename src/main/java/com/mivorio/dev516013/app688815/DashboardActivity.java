package com.mivorio.dev516013.app688815;

/**
 * Base of a dashboard-style home screen.
 */
public abstract class DashboardActivity extends MivorioActivity
{
}
