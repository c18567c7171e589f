package lanralix.mp3songdownload.mp3music.connect;

/**
 * Base of the connectors that resolve a video id to one stream URL.
 */
public abstract class AudioConnector
{
    public interface OnConnectionCompleteListener
    {
        void onConnectionSuccess(String url);

        void onConnectionError(Exception e);
    }
}
