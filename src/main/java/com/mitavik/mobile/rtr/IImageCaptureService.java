/*
 * Public contract for a capture service that reports each processed frame through onFrameProcessed
 * with a Status and, when one is produced, a Result. Status carries per-frame feedback such as
 * offset, image quality, detected boundary and OCR quality blocks; Result adds the image buffer,
 * its pixel size and the document's size. The value classes hold final public fields set by
 * package-private constructors, so only this package creates them.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface IImageCaptureService extends IRecognitionService {

    interface Callback extends IRecognitionService.Callback {
        void onFrameProcessed(Status status, Result result);
    }

    interface ExtendedSettings {
    }

    enum QualityAssessmentForOcrBlockType { Text, Unknown }

    class QualityAssessmentForOcrBlock {
        public final QualityAssessmentForOcrBlockType Type;
        public final int Quality;
        public final Rect Rect;

        QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType type, int quality, Rect rect) {
            Type = type;
            Quality = quality;
            Rect = rect;
        }
    }

    class Status {
        public final Point Offset;
        public final int ImageQuality;
        /**
         * Null when no document is found in the frame, as CaptureTest checks for a page-free
         * image.
         */
        public final Point[] DocumentBoundary;
        public final QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;

        Status(Point offset, int imageQuality, Point[] documentBoundary, QualityAssessmentForOcrBlock[] blocks) {
            Offset = offset;
            ImageQuality = imageQuality;
            DocumentBoundary = documentBoundary;
            QualityAssessmentForOcrBlocks = blocks;
        }
    }

    class Result {
        public final ByteBuffer ImageBuffer;
        public final int ImageWidth;
        public final int ImageHeight;
        public final Point[] DocumentBoundary;
        /**
         * Taken from setDocumentSize: after setDocumentSize(210, 297) CaptureTest reads 210 here.
         */
        public final float DocumentWidth;
        public final float DocumentHeight;
        public final QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;

        Result(ByteBuffer imageBuffer, int imageWidth, int imageHeight, Point[] documentBoundary,
               float documentWidth, float documentHeight, QualityAssessmentForOcrBlock[] blocks) {
            ImageBuffer = imageBuffer;
            ImageWidth = imageWidth;
            ImageHeight = imageHeight;
            DocumentBoundary = documentBoundary;
            DocumentWidth = documentWidth;
            DocumentHeight = documentHeight;
            QualityAssessmentForOcrBlocks = blocks;
        }
    }

    /**
     * Per CaptureTest, a negative size throws IllegalArgumentException, and a change during
     * capture led to a second Result.
     */
    void setDocumentSize(float width, float height);

    ExtendedSettings getExtendedSettings();
}
