package lanralix.mp3songdownload.mp3music.connect;

import android.content.Context;

/**
 * Resolves a video id to one stream URL, preferring the AAC audio streams, itags 140 then 139.
 */
public class MP3AudioConnector extends AudioConnector
{
    public static void tryConnectAudio(final Context context, final String videoId, final OnConnectionCompleteListener onConnectionCompleteListener)
    {
        tryConnectAudio(context, videoId, onConnectionCompleteListener, 140, 139);
    }
}
