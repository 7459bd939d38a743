/*
 * Stand-in for the push-notification service's Application base class, which can't be had here:
 * a plain Application that registers for no messages.
 */
package com.mivorio.dev516013.app688815;

import android.app.Application;

public class AirBopApplication extends Application
{
}
