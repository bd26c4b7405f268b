package com.velvino.lguklaprojectoffln;

import android.content.Context;

/**
 * The player type the screens start with, read from the audio screens' preferences; STREAM when
 * none is stored or the stored name is no longer a PlayerType.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        for(PlayerType type : PlayerType.values())
            if(type.name().equals(name))
                return type;
        return PlayerType.STREAM;
    }
}
