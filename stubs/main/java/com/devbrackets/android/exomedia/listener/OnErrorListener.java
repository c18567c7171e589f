// Stand-in for ExoMedia 4.x's com.devbrackets.android.exomedia.listener.OnErrorListener (the library is not
// to be had here); used by the AudioPlayer stand-in in the parent package.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
