package lanralix.mp3songdownload.mp3music.audioExtractor;

/**
 * One stream of a video: its format and the URL it is fetched from.
 */
public class MpFile
{
    private final MpFormat format;
    private final String url;

    public MpFile(MpFormat format, String url)
    {
        this.format = format;
        this.url = url;
    }

    public MpFormat getFormat()
    {
        return format;
    }

    public String getUrl()
    {
        return url;
    }
}
