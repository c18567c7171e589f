package lanralix.mp3songdownload.mp3music.audioExtractor;

/**
 * A stream's format, known by its itag (e.g. 140 AAC audio, 251 Opus audio).
 */
public class MpFormat
{
    private final int itag;

    public MpFormat(int itag)
    {
        this.itag = itag;
    }

    public int getItag()
    {
        return itag;
    }
}
