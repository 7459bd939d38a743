package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, read from the default shared preferences. */
public class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    /** The preferred player type; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) return type;
        }
        return PlayerType.STREAM;
    }
}
