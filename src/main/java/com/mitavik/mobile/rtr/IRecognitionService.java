/*
 * Lifecycle every recognition service follows: start with the frame geometry, return each buffer
 * the callback requests through submitRequestedFrame, then stop.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Rect;

public interface IRecognitionService {

    interface Callback {
        void onRequestLatestFrame(byte[] buffer);

        void onError(Exception e);
    }

    void start(int width, int height, int orientation, Rect areaOfInterest);

    void submitRequestedFrame(byte[] buffer);

    void stop();
}
