package com.mivorio.dev516013.app688815;

/**
 * The largest bitmap a hardware canvas takes, recorded on the first accelerated draw.
 */
public class TextureLimits
{
    public static volatile int maxWidth = 2048;
    public static volatile int maxHeight = 2048;
}
