/*
 * Immutable details of one video, filled by Mp3AudioExtractor from the page's videoDetails; title
 * and author are null and the length is 0 when the page omits them.
 */
package lanralix.mp3songdownload.mp3music.audioExtractor;

/**
 * The details the video's page gives: id, title, author and length in seconds.
 */
public class Mp3VideoMeta
{
    private final String videoId;
    private final String title;
    private final String author;
    /**
     * Seconds, not milliseconds.
     */
    private final long videoLength;

    public Mp3VideoMeta(String videoId, String title, String author, long videoLength)
    {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.videoLength = videoLength;
    }

    public String getVideoId()
    {
        return videoId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAuthor()
    {
        return author;
    }

    public long getVideoLength()
    {
        return videoLength;
    }
}
