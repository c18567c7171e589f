/*
 * Supplies a fixed list of four numeric arguments to AudioConnector's tryConnectAudio for the
 * given video id and listener.
 */
package lanralix.mp3songdownload.mp3music.connect;

import android.content.Context;

public class OPUSAudioConnector extends AudioConnector
{
    public static void tryConnectAudio(final Context context, final String videoId, final OnConnectionCompleteListener onConnectionCompleteListener)
    {
        tryConnectAudio(context, videoId, onConnectionCompleteListener, 251, 171, 250, 249);
    }
}
