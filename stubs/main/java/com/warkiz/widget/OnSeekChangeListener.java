// Stand-in for the IndicatorSeekBar library's com.warkiz.widget.OnSeekChangeListener (the library
// is not to be had here).
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** The user moved the thumb; params.progress is the new position. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
