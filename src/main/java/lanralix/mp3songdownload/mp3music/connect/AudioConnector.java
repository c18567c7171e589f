/*
 * Resolves a video id to one stream URL for subclasses. tryConnectAudio runs an Mp3AudioExtractor
 * on the id. When extraction completes, it picks the first requested itag found among the returned
 * streams and hands its URL, or an exception, to the listener. A BooleanFlag shared by the two
 * extractor callbacks keeps completion from reporting once an evaluator error has been reported.
 */
package lanralix.mp3songdownload.mp3music.connect;

import android.content.Context;

import java.util.List;

import lanralix.mp3songdownload.mp3music.BooleanFlag;
import lanralix.mp3songdownload.mp3music.audioExtractor.Mp3AudioExtractor;
import lanralix.mp3songdownload.mp3music.audioExtractor.Mp3VideoMeta;
import lanralix.mp3songdownload.mp3music.audioExtractor.MpFile;

/**
 * Base of the connectors that resolve a video id to one stream URL, the first of their preferred
 * itags that the video offers.
 */
public abstract class AudioConnector
{
    public interface OnConnectionCompleteListener
    {
        void onConnectionSuccess(String url);

        void onConnectionError(Exception e);
    }

    /**
     * The itags are in order of preference. With none given, the loop never runs and completion
     * reports not_suitable_format_found.
     */
    protected static void tryConnectAudio(final Context context, final String videoId, final OnConnectionCompleteListener onConnectionCompleteListener, final int... itags)
    {
        // Set by the evaluator error callback. If that error arrives before completion, no second
        // result is sent.
        final BooleanFlag errorReported = new BooleanFlag(false);

        Mp3AudioExtractor extractor = new Mp3AudioExtractor(context)
        {
            @Override
            protected void onExtractionComplete(List<MpFile> files, Mp3VideoMeta videoMeta)
            {
                // Try the preferred itags in order
                MpFile targetFormat = null;
                // For example, itags 140 and 139 against streams 139 and 251: 140 matches nothing,
                // 139 matches, and the non-null result ends the loop.
                for (int i = 0; i < itags.length && targetFormat == null; i++)
                {
                    targetFormat = findFormat(files, itags[i]);
                }

                // A null targetFormat here means none of the itags was present.
                if (!errorReported.getValue())
                {
                    if (targetFormat == null)
                    {
                        onConnectionCompleteListener.onConnectionError(new Exception("not_suitable_format_found"));
                    }
                    else
                    {
                        onConnectionCompleteListener.onConnectionSuccess(targetFormat.getUrl());
                    }
                }
            }
        };

        extractor.setOnJsEvaluatorExceptionListener(new Mp3AudioExtractor.onJsEvaluatorExceptionListener()
        {
            @Override
            public void onJsEvaluatorException(Exception e)
            {
                errorReported.setValue(true);
                onConnectionCompleteListener.onConnectionError(e);
            }
        });

        try
        {
            extractor.connect(videoId);
        }
        catch (Exception e)
        {
            onConnectionCompleteListener.onConnectionError(e);
        }
    }

    /**
     * Linear scan returning the first stream with that itag, or null when none has it.
     */
    private static MpFile findFormat(List<MpFile> files, int itag)
    {
        for (MpFile file : files)
        {
            if (file.getFormat().getItag() == itag)
            {
                return file;
            }
        }

        return null;
    }
}
