/*
 * Runs the real capture service on a synthetic 80x60 frame whose first WIDTH*HEIGHT bytes show a
 * bright page on a dark background, with 128 in the remaining bytes. The callback copies that
 * frame into each requested buffer for ten submissions while the test thread idles the main looper
 * until ten statuses arrive or ten seconds pass; the service is then stopped and no errors may
 * have been reported.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private static final int WIDTH = 80, HEIGHT = 60, FRAMES = 10;

    private final List<IImageCaptureService.Status> statuses = new ArrayList<>();
    private final List<IImageCaptureService.Result> results = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    private IImageCaptureService service;
    private boolean resize;

    private byte[] capture(Rect page) throws InterruptedException {
        // 80x60 at 1.5 bytes per pixel gives 7200 bytes; the first 4800 get page luminance and the
        // rest stay 128.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < WIDTH * HEIGHT; i++)
            frame[i] = ImagingTest.luminance(page, i % WIDTH, i / WIDTH);
        // A one-element array so the anonymous callback can count submissions.
        int[] submitted = {0};
        service = new EngineImpl(RuntimeEnvironment.getApplication()).createImageCaptureService(new IImageCaptureService.Callback() {
            @Override
            public void onRequestLatestFrame(byte[] buffer) {
                // With resize set this fires on the third request, after two frames have been
                // submitted.
                if (resize && submitted[0] == 2)
                    service.setDocumentSize(210, 297);
                // After ten submissions requests are left unanswered, so no further frames reach
                // the workers.
                if (submitted[0]++ < FRAMES) {
                    System.arraycopy(frame, 0, buffer, 0, frame.length);
                    service.submitRequestedFrame(buffer);
                }
            }

            @Override
            public void onFrameProcessed(IImageCaptureService.Status status, IImageCaptureService.Result result) {
                statuses.add(status);
                if (result != null)
                    results.add(result);
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        service.start(WIDTH, HEIGHT, 0, null);
        // Frame requests are posted to the main looper, which the test must idle for them to run,
        // polling every 5 ms.
        for (long end = System.currentTimeMillis() + 10000; statuses.size() < FRAMES && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        service.stop();
        assertEquals(FRAMES, statuses.size());
        assertEquals(0, errors.size());
        return frame;
    }

    @Test
    public void aSteadyPageGivesAResultWithItsEdges() throws Exception {
        byte[] frame = capture(new Rect(20, 10, 60, 40));
        assertFalse(results.isEmpty());
        IImageCaptureService.Result result = results.get(0);
        // Rect excludes its right and bottom edges, so the inclusive corners of Rect(20, 10, 60,
        // 40) reach only 59 and 39.
        Point[] corners = {new Point(20, 10), new Point(59, 10), new Point(59, 39), new Point(20, 39)};
        assertArrayEquals(corners, result.DocumentBoundary);
        // The result's image buffer holds the submitted frame bytes unchanged.
        assertArrayEquals(frame, result.ImageBuffer.array());
        assertEquals(new Rect(20, 10, 60, 40), result.QualityAssessmentForOcrBlocks[0].Rect);
        assertEquals(new Point(0, 0), statuses.get(FRAMES - 1).Offset);
    }

    @Test
    public void aNewDocumentSizeRestartsTheCapture() throws Exception {
        resize = true;
        capture(new Rect(20, 10, 60, 40));
        assertEquals(2, results.size());
        assertEquals(210, results.get(0).DocumentWidth, 0);
    }

    @Test
    public void framesWithoutAPageGiveNoResultAndStopEndsTheWorkers() throws Exception {
        capture(null);
        assertTrue(results.isEmpty());
        assertNull(statuses.get(0).DocumentBoundary);
        // stop has joined the workers, so no thread with a worker name may remain.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse(thread.getName().startsWith("CaptureService.Worker"));
        assertThrows(IllegalArgumentException.class, () -> service.setDocumentSize(-1, 10));
    }
}
