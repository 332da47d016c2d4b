/*
 * Runs live capture: worker threads take camera frames from the base service's buffers, feed each
 * one to a native capture engine, and report a status for every frame through the callback's
 * handler, plus a full result image once the engine reports a result is ready. The native engine
 * is set up lazily by the workers. They rebuild it whenever it is not initialized or their copy of
 * invalidateCounter differs from the service's. Stopping the service releases it. Native code
 * builds Status objects through their constructor and AddBlock, and toExternal turns their blocks
 * into public quality-assessment blocks.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

class ImageCaptureService extends CaptureService implements IImageCaptureService, IImageCaptureService.ExtendedSettings {

    /**
     * Volatile because workers read it without holding the lock, in the fast check before they
     * decide to rebuild the engine.
     */
    private volatile boolean nativeImageCaptureServiceInitialized = false;
    private Context context;
    /**
     * Zero means the document size is unknown. The engine is told a size only when both width and
     * height are positive.
     */
    private float documentWidth = 0.0f;
    private float documentHeight = 0.0f;

    ImageCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        super(context, engine, callback);
        this.context = context;
    }

    @Override
    protected void doBeforeStart() {
        //noop
    }

    @Override
    public void setDocumentSize(float width, float height) {

        // Zero passes the check and turns the size off at the next initialization. Negative values
        // are rejected before any field changes.
        if (width < 0.0f || height < 0.0f)
            throw new IllegalArgumentException("Document size must be zero or positive numbers.");
        documentWidth = width;
        documentHeight = height;
        // The new size only reaches native code when a worker rebuilds the engine, which it does
        // once its invalidateCounter copy differs from the service's.
        invalidate();
    }

    @Override
    protected void doInvalidate() {
        //noop
    }

    @Override
    protected void doOnStop() {
        // Releasing here means a later start initializes a new engine with the current settings.
        releaseNativeImageCaptureService();
    }

    private void releaseNativeImageCaptureService() {
        // The guard makes release safe to call twice. Workers also call it before every
        // reinitialization.
        if (nativeImageCaptureServiceInitialized) {
            nativeImageCaptureServiceClose();
            nativeImageCaptureServiceInitialized = false;
        }
    }

    @Override
    protected Worker doCreateWorker(int id) {
        return new Worker(id);
    }

    /**
     * Returns null for null input, otherwise an array of the same length and order. Types 0 and 1
     * become Text with the block's quality. Any other type becomes Unknown, and the raw type value
     * is passed in the quality argument.
     */
    static IImageCaptureService.QualityAssessmentForOcrBlock[] toExternal(Status.Block[] blocks) {
        if (blocks == null)
            return null;
        final IImageCaptureService.QualityAssessmentForOcrBlock[] externalBlocks = new IImageCaptureService.QualityAssessmentForOcrBlock[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            Status.Block block = blocks[i];
            switch (block.Type) {
                case 1:
                case 0:
                    externalBlocks[i] = new IImageCaptureService.QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType.Text, block.Quality, block.Rect);
                    break;
                default:
                    externalBlocks[i] = new IImageCaptureService.QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType.Unknown, block.Type, block.Rect);
                    break;
            }
        }
        return externalBlocks;
    }

    /**
     * Builds the public objects on the worker thread and only posts the delivery to the handler. A
     * null result gives a null external result. The result records the frame's width and height
     * and the document size as they are when this runs.
     */
    private void postOnProcessed(final Status autoCaptureStatus, final Status result, ByteBuffer image) {
        if (callback == null)
            return;

        final IImageCaptureService.Callback listener = (IImageCaptureService.Callback) callback;
        final IImageCaptureService.Result externalResult;
        final IImageCaptureService.Status externalStatus = new IImageCaptureService.Status(
                new Point(autoCaptureStatus.DeltaX, autoCaptureStatus.DeltaY), autoCaptureStatus.ImageQuality, autoCaptureStatus.DocumentEdges, toExternal(autoCaptureStatus.Blocks));
        if (result != null) {
            externalResult = new IImageCaptureService.Result(image, width, height, result.DocumentEdges, documentWidth, documentHeight, toExternal(result.Blocks));
        } else {
            externalResult = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrameProcessed(externalStatus, externalResult);
            }
        });
    }

    void close() {
        stop();
    }

    /**
     * When there is no area of interest, the worker passes zeros for orientation and all four
     * rectangle sides.
     */
    native void nativeImageCaptureServiceInitialize(
            AssetManager assetManager,
            int orientation,
            int left, int top, int right, int bottom,
            boolean isDocumentSize,
            float documentWidth, float documentHeight);

    native Status nativeImageCaptureServiceAddImage(
            ByteBuffer buffer, int offset,
            int width, int height);

    native Status nativeImageCaptureServiceGetResult(
            ByteBuffer buffer, int offset,
            int width, int height);

    native void nativeImageCaptureServiceClose();

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Native code passes the state as an int that indexes values(): 0 is CS_Idle, 1 is CS_Capture,
     * 2 is CS_ResultReady. Reordering the constants changes the mapping.
     */
    enum TCaptureState {

        CS_Idle,
        CS_Capture,
        CS_ResultReady,

    }

    static final class Status {

        public final TCaptureState CaptureState;
        public final int DeltaX;
        public final int DeltaY;
        public final int ImageQuality;
        public final float IsSuitableForOcr;

        public final Point[] DocumentEdges;

        public final Block[] Blocks;

        Status(int captureState, int deltaX, int deltaY,
               int imageQuality, float isSuitableForOcr,
               int documentEdge0x, int documentEdge0y,
               int documentEdge1x, int documentEdge1y,
               int documentEdge2x, int documentEdge2y,
               int documentEdge3x, int documentEdge3y,
               int blocksCount) {
            // A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            CaptureState = TCaptureState.values()[captureState];
            DeltaX = deltaX;
            DeltaY = deltaY;
            ImageQuality = imageQuality;
            IsSuitableForOcr = isSuitableForOcr;
            // Only the x coordinates are tested. Corners (0,5),(0,9),(0,3),(0,7) still give null
            // edges.
            if (documentEdge0x == 0 && documentEdge1x == 0 && documentEdge2x == 0 && documentEdge3x == 0)
                DocumentEdges = null;
            else
                DocumentEdges = new Point[]{
                        new Point(documentEdge0x, documentEdge0y),
                        new Point(documentEdge1x, documentEdge1y),
                        new Point(documentEdge2x, documentEdge2y),
                        new Point(documentEdge3x, documentEdge3y)
                };
            // With a count of zero, Blocks stays null, so AddBlock must be called only with an
            // index in 0 to blocksCount-1.
            Blocks = blocksCount > 0 ? new Block[blocksCount] : null;
        }

        void AddBlock(int index, int type,
                      int quality,
                      int left, int top, int right, int bottom) {
            Blocks[index] = new Block(type, new Rect(left, top, right, bottom), quality);
        }

        /**
         * An inner, not static, class, so each Block is created through its owning Status, as
         * AddBlock does.
         */
        public final class Block {

            final int Type;
            final int Quality;
            final Rect Rect;

            Block(int type, Rect rect, int quality) {
                Type = type;
                Rect = rect;
                Quality = quality;
            }
        }
    }

    class Worker extends CaptureService.Worker {

        /**
         * Starts at 0, so the first pass through doWork always takes the rebuild path unless the
         * engine is already up and the counters match.
         */
        private int invalidateCounter = 0;

        Worker(int id) {
            super(id);
        }

        @Override
        protected void doWork() throws Exception {
            while (true) {
                try {
                    while (true) {
                        checkIsInterrupted();
                        // Unlocked fast check. Most frames skip the barrier and the lock.
                        if (!nativeImageCaptureServiceInitialized || invalidateCounter != ImageCaptureService.this.invalidateCounter) {
                            // Every worker waits here before any of them rebuilds the engine. The
                            // re-check under the lock means the first worker through does the
                            // rebuild, and the rest only copy the counter.
                            waitAllWorkersBarrier.await();
                            synchronized (ImageCaptureService.this) {
                                if (!nativeImageCaptureServiceInitialized || invalidateCounter != ImageCaptureService.this.invalidateCounter) {
                                    // After this call the flag is always false, so the
                                    // initialization below always runs in this branch.
                                    releaseNativeImageCaptureService();
                                    if (!nativeImageCaptureServiceInitialized) {
                                        if (areaOfInterest != null) {
                                            nativeImageCaptureServiceInitialize(
                                                    context.getAssets(),
                                                    orientation,
                                                    areaOfInterest.left, areaOfInterest.top, areaOfInterest.right, areaOfInterest.bottom,
                                                    documentWidth > 0.0f && documentHeight > 0.0f, documentWidth, documentHeight);
                                        } else {
                                            nativeImageCaptureServiceInitialize(
                                                    context.getAssets(),
                                                    0, 0, 0, 0, 0,
                                                    documentWidth > 0.0f && documentHeight > 0.0f, documentWidth, documentHeight);
                                        }
                                        nativeImageCaptureServiceInitialized = true;
                                    }
                                }
                                // Copied even when another worker did the rebuild, so this worker
                                // stops taking the slow path.
                                invalidateCounter = ImageCaptureService.this.invalidateCounter;
                            }
                        }
                        checkIsInterrupted();
                        final ByteBuffer image = getNextBuffer(true);
                        checkIsInterrupted();
                        // image.arrayOffset() needs a buffer backed by an array.
                        final Status autoCaptureStatus = nativeImageCaptureServiceAddImage(image, image.arrayOffset(), width, height);
                        // Every frame produces a callback. Only a ready result adds a newly
                        // allocated image that native code fills with the result.
                        if (autoCaptureStatus.CaptureState == TCaptureState.CS_ResultReady) {
                            Status result;
                            ByteBuffer resultImage = allocateNewImageBuffer(width, height);
                            result = nativeImageCaptureServiceGetResult(resultImage, resultImage.arrayOffset(), width, height);
                            postOnProcessed(autoCaptureStatus, result, resultImage);
                        } else {
                            postOnProcessed(autoCaptureStatus, null, null);
                        }
                    }
                } catch (InterruptedException e) {
                    //noop, the worker stops
                } catch (Exception e) {
                    // Errors while the worker is not interrupted are reported, and the outer loop
                    // starts again, which re-runs the initialization check.
                    if (!isInterrupted()) {
                        // report the error and keep processing frames
                        postOnError(e);
                        continue;
                    }
                }
                // Reached after an InterruptedException, or after an error once the worker is
                // interrupted. Either way the worker ends.
                return;
            }
        }
    }
}
