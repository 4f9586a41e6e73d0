package com.dranelix.LaguRadjaOffline;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The app has one player, which streams.
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
