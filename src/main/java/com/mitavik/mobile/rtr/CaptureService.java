/*
 * Base for services that analyse frames on worker threads while a fixed pair of buffers circulates
 * between the app and the workers. start records the frame geometry, runs doBeforeStart, starts
 * the workers built by doCreateWorker and hands the app both empty buffers through
 * onRequestLatestFrame. The app fills each and returns it with submitRequestedFrame, and a
 * worker's getNextBuffer hands its previous buffer back before taking the next. stop interrupts
 * and joins the workers before doOnStop. Frame requests and worker errors reach the callback on
 * the main looper.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;

abstract class CaptureService implements IRecognitionService {

    private static final int WORKER_COUNT = 1;
    private static final int FRAME_BUFFER_COUNT = 2;

    protected final IRecognitionService.Callback callback;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected int width;
    protected int height;
    protected int orientation;
    protected Rect areaOfInterest;
    /**
     * Volatile so worker threads see each increment made by invalidate on another thread.
     */
    protected volatile int invalidateCounter = 0;
    /**
     * Rebuilt on each start for WORKER_COUNT parties; with one party, every await on it returns at
     * once.
     */
    protected CyclicBarrier waitAllWorkersBarrier;

    /**
     * Filled buffers waiting for a worker; start clears it so buffers left from an earlier run are
     * not processed.
     */
    private final BlockingQueue<byte[]> submittedFrames = new LinkedBlockingQueue<>();
    private Worker[] workers;

    CaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        this.callback = callback;
    }

    protected abstract void doBeforeStart();

    protected abstract void doInvalidate();

    protected abstract void doOnStop();

    protected abstract Worker doCreateWorker(int id);

    @Override
    public synchronized void start(int width, int height, int orientation, Rect areaOfInterest) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.areaOfInterest = areaOfInterest;
        doBeforeStart();
        submittedFrames.clear();
        waitAllWorkersBarrier = new CyclicBarrier(WORKER_COUNT);
        workers = new Worker[WORKER_COUNT];
        for (int i = 0; i < WORKER_COUNT; i++) {
            workers[i] = doCreateWorker(i);
            workers[i].start();
        }
        // Each buffer holds width*height*3/2 bytes, 7200 for 80x60, so the app can fill one while
        // a worker reads the other.
        for (int i = 0; i < FRAME_BUFFER_COUNT; i++)
            requestFrame(new byte[width * height * 3 / 2]);
    }

    @Override
    public void submitRequestedFrame(byte[] buffer) {
        submittedFrames.add(buffer);
    }

    @Override
    public void stop() {
        if (workers == null)
            return;
        for (Worker worker : workers)
            worker.interrupt();
        for (Worker worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        workers = null;
        doOnStop();
    }

    protected void invalidate() {
        invalidateCounter++;
        doInvalidate();
    }

    protected ByteBuffer allocateNewImageBuffer(int width, int height) {
        return ByteBuffer.allocate(width * height * 3 / 2);
    }

    private void requestFrame(final byte[] buffer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRequestLatestFrame(buffer);
            }
        });
    }

    protected void postOnError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    abstract class Worker extends Thread {

        private byte[] frame;

        Worker(int id) {
            super("CaptureService.Worker-" + id);
        }

        protected abstract void doWork() throws Exception;

        @Override
        public void run() {
            try {
                doWork();
            } catch (Exception e) {
                // An exception raised once the thread is interrupted, as during stop, counts as
                // shutdown and is not reported.
                if (!isInterrupted())
                    postOnError(e);
            }
        }

        protected void checkIsInterrupted() throws InterruptedException {
            if (isInterrupted())
                throw new InterruptedException();
        }

        // hands the last frame back to the app for refilling and takes the next submitted one
        protected ByteBuffer getNextBuffer(boolean wait) throws InterruptedException {
            if (frame != null)
                requestFrame(frame);
            // With wait true, take blocks until a frame is queued and throws InterruptedException
            // when stop interrupts; with false, poll gives null at once on an empty queue, and
            // then no buffer is held or returned.
            frame = wait ? submittedFrames.take() : submittedFrames.poll();
            return frame != null ? ByteBuffer.wrap(frame) : null;
        }
    }
}
