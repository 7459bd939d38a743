package com.mivorio.dev516013.app688815;

/** How remote tracks are played: streamed, or downloaded first. STREAM is ordinal 0 (the PLAYER_TYPE extra). */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
