/*
 * Image processing API in which each operation is an object: a create method returns it, the
 * caller sets its public fields, apply runs it on an Image, and outputs such as DocumentBoundary,
 * Resolution or QualityAssessmentForOcrBlocks are read back from the same object. Crop and rotate
 * change the Image they are applied to. Images load from a Bitmap or from a camera buffer with a
 * row stride, and export operations write pages to the stream given at creation, finishing on
 * close.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface IImagingCoreAPI {

    interface ExtendedSettings {
        void setNamedProperty(String name, Object value);
    }

    interface Image {
        Bitmap toBitmap();

        void close();
    }

    abstract class ExportOperation {
        public enum Compression { Low, Normal, High, ExtraHigh }

        /**
         * Image-format exports take a single page and throw IllegalArgumentException on a second
         * call, while a PDF takes one page per call.
         */
        public abstract void addPage(Bitmap bitmap) throws IOException;

        public abstract void close();
    }

    abstract class ExportToPngOperation extends ExportOperation {
    }

    abstract class ExportToJpgOperation extends ExportOperation {
        public Compression Compression;
    }

    abstract class ExportToWebPOperation extends ExportOperation {
        public Compression Compression;
    }

    abstract class ExportToPdfOperation extends ExportOperation {
        public enum CompressionType { Jpg }

        public CompressionType CompressionType;
        public Compression Compression;
        /**
         * ImagingTest sees addPage refuse width 595 while height is still 0, and height 40000.
         */
        public int PageWidth;
        public int PageHeight;
        public String PdfInfoTitle;
        public String PdfInfoAuthor;
        public String PdfInfoCompany;
        public String PdfInfoCreator;
        public String PdfInfoProducer;
        public String PdfInfoSubject;
        public String PdfInfoKeywords;
    }

    abstract class DetectDocumentBoundaryOperation {
        public Rect AreaOfInterest;
        public Point[] DocumentBoundary;

        public abstract void apply(Image image);
    }

    abstract class CropOperation {
        public Point[] DocumentBoundary;
        public float DocumentWidth;
        public float DocumentHeight;
        /**
         * Read back after apply: ImagingTest gets 8 for a 40-pixel-wide page with DocumentWidth
         * 127.
         */
        public int Resolution;

        public abstract void apply(Image image);
    }

    abstract class RotateOperation {
        public int Angle;

        public abstract void apply(Image image);
    }

    abstract class QualityAssessmentForOcrOperation {
        public Point[] DocumentBoundary;
        public IImageCaptureService.QualityAssessmentForOcrBlock[] QualityAssessmentForOcrBlocks;

        public abstract void apply(Image image);
    }

    ExtendedSettings getExtendedSettings();

    /**
     * stride is bytes per row and may exceed width: ImagingTest loads 80-pixel rows laid out 88
     * bytes apart.
     */
    Image loadImage(ByteBuffer buffer, int width, int height, int stride);

    Image loadImage(Bitmap bitmap);

    DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation();

    CropOperation createCropOperation();

    RotateOperation createRotateOperation();

    QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation();

    ExportToPngOperation createExportToPngOperation(OutputStream outputStream);

    ExportToJpgOperation createExportToJpgOperation(OutputStream outputStream);

    ExportToWebPOperation createExportToWebPOperation(OutputStream outputStream);

    ExportToPdfOperation createExportToPdfOperation(OutputStream outputStream);

    void close();
}
