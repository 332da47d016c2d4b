/*
 * Provides still-image processing through native code. Images are loaded from a ByteBuffer or an
 * ARGB_8888 Bitmap into native handles wrapped by ImageImpl. Operation objects from the factory
 * methods then work on those handles: boundary detection, cropping, rotation and OCR-quality
 * assessment. Exports write Bitmaps to an OutputStream. PNG, JPEG and WebP go through
 * ExportOperationImpl, which allows one page. PDF compresses each page to JPEG and passes the
 * bytes to a native writer created on the first page. Images and the PDF export must be closed to
 * free their native handles.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class ImagingCoreAPI implements IImagingCoreAPI, IImagingCoreAPI.ExtendedSettings {

    private EngineImpl engine;

    ImagingCoreAPI(EngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    @Override
    public Image loadImage(ByteBuffer buffer, int width, int height, int stride) {
        // The width and height are stored on the Java side and later give the default region for
        // boundary detection.
        return new ImageImpl(nativeLoadBuffer(buffer, buffer.arrayOffset(), width, height, stride), width, height);
    }

    @Override
    public Image loadImage(Bitmap bitmap) {
        // Rejected before any native handle is created, so a wrong format leaves nothing to
        // release.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Only ARGB_8888 bitmaps are currently supported");
        return new ImageImpl(nativeLoadBitmap(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
        return new DetectDocumentBoundaryOperationImpl();
    }

    @Override
    public CropOperation createCropOperation() {
        return new CropOperationImpl();
    }

    @Override
    public RotateOperation createRotateOperation() {
        return new RotateOperationImpl();
    }

    @Override
    public QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation() {
        return new QualityAssessmentForOcrOperationImpl();
    }

    @Override
    public ExportToPngOperation createExportToPngOperation(OutputStream outputStream) {
        return new ExportToPngOperationImpl(outputStream);
    }

    /**
     * More compression means a lower JPEG quality: Low gives 90, Normal 75, High 60, ExtraHigh 40.
     * A null argument throws NullPointerException from the switch.
     */
    static int getJpgQuality(ExportOperation.Compression compression)
    {
        switch (compression) {
            case Low: return 90;
            case Normal: return 75;
            case High: return 60;
            case ExtraHigh: return 40;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public ExportToJpgOperation createExportToJpgOperation(OutputStream outputStream) {
        return new ExportToJpgOperationImpl(outputStream);
    }

    @Override
    public ExportToWebPOperation createExportToWebPOperation(OutputStream outputStream) {
        return new ExportToWebPOperationImpl(outputStream);
    }

    @Override
    public ExportToPdfOperation createExportToPdfOperation(OutputStream outputStream) {
        return new ExportToPdfOperationImpl(outputStream);
    }

    /**
     * No property names are accepted, so every call throws.
     */
    @Override
    public void setNamedProperty(String name, Object value) {
        switch (name) {
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    /**
     * Does nothing. Each Image and the PDF export free their own native handles.
     */
    @Override
    public void close() {
    }

    native long nativeLoadBuffer(ByteBuffer buffer, int offset, int width, int height, int stride);

    native long nativeLoadBitmap(Bitmap bitmap);

    native int nativeCropImage(long handle,
                               int documentEdge0x, int documentEdge0y,
                               int documentEdge1x, int documentEdge1y,
                               int documentEdge2x, int documentEdge2y,
                               int documentEdge3x, int documentEdge3y,
                               int documentWidth, int documentHeight);

    /**
     * coordinates must hold 8 ints, and native code fills it with four x,y corner pairs.
     */
    native boolean nativeDetectDocumentBoundary(long handle,
                                                int roiLeft, int roiTop, int roiRight, int roiBottom,
                                                int flags, int[] coordinates);

    /**
     * Reuses the live-capture Status type, so its blocks can go through
     * ImageCaptureService.toExternal.
     */
    native ImageCaptureService.Status nativeIsSuitableForOcr(long handle,
                                                             int documentBoundaryPoint0x, int documentBoundaryPoint0y,
                                                             int documentBoundaryPoint1x, int documentBoundaryPoint1y,
                                                             int documentBoundaryPoint2x, int documentBoundaryPoint2y,
                                                             int documentBoundaryPoint3x, int documentBoundaryPoint3y);

    native void nativeRotateImage(long handle, int degrees);

    native Bitmap nativeGetResultAsBitmap(long handle);

    native void nativeRelease(long handle);

    native long nativeCreateImagePdfWriter(OutputStream output);

    native void nativeCloseImagePdfWriter(long writerHandle);

    native void nativeImagePdfWriterAddPage(long writerHandle,
                                            int pageWidth, int pageHeight,
                                            int imageWidth, int imageHeight,
                                            ByteBuffer buffer, int offset, int length);

    native void nativeSetPdfInfo(long writerHandle,
                                 String title,
                                 String author,
                                 String company,
                                 String creator,
                                 String producer,
                                 String subject,
                                 String keywords);

    class ExportToPdfOperationImpl extends ExportToPdfOperation {

        private OutputStream outputStream;
        /**
         * Zero means no native writer exists yet or it has been closed.
         */
        private long handle;

        ExportToPdfOperationImpl(OutputStream outputStream) {
            CompressionType = CompressionType.Jpg;
            Compression = Compression.Normal;
            this.outputStream = outputStream;
        }

        @Override
        public void addPage(Bitmap bitmap) throws IOException {
            // Each side must be from 0 to 32512. Zero for both means the bitmap's own size is
            // used, for example 800x600, while 0x1000 is rejected as ambiguous.
            if (PageWidth > 32512 || PageHeight > 32512 || PageWidth < 0 || PageHeight < 0)
                throw new IllegalArgumentException("Page size is out of range.");
            if (PageWidth == 0 && PageHeight != 0 || PageWidth != 0 && PageHeight == 0)
                throw new IllegalArgumentException("Page size is ambiguous.");
            final DirectByteArrayStream byteStream = new DirectByteArrayStream();
            // Pages are always stored as JPEG, and the Compression field picks the quality through
            // getJpgQuality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, getJpgQuality(Compression), byteStream);
            ByteBuffer buffer = byteStream.toDirectByteBuffer();
            // The writer is created on the first page. PDF info is set once, and only when title,
            // author, company, creator or producer is not blank; subject and keywords alone do not
            // trigger it.
            if (handle==0)
            {
                handle=nativeCreateImagePdfWriter(outputStream);
                if (notEmpty(PdfInfoTitle) || notEmpty(PdfInfoAuthor) || notEmpty(PdfInfoCompany) || notEmpty(PdfInfoCreator) || notEmpty(PdfInfoProducer))
                    nativeSetPdfInfo(handle,PdfInfoTitle,PdfInfoAuthor, PdfInfoCompany,PdfInfoCreator,PdfInfoProducer,PdfInfoSubject,PdfInfoKeywords);
            }
            int pageWidth=PageWidth>0?PageWidth:bitmap.getWidth();
            int pageHeight=PageHeight>0?PageHeight:bitmap.getHeight();
            // byteStream.size() equals the buffer's capacity, since toDirectByteBuffer allocates
            // exactly count bytes.
            nativeImagePdfWriterAddPage(handle,pageWidth,pageHeight,bitmap.getWidth(),bitmap.getHeight(),buffer,buffer.arrayOffset(),byteStream.size());
        }

        private boolean notEmpty(String value) {
            return value!=null && value.trim().length()>0;
        }

        /**
         * Closes only the native writer, not outputStream. A later addPage would start a new
         * writer on the same stream.
         */
        @Override
        public void close() {
            if (handle!=0)
            {
                nativeCloseImagePdfWriter(handle);
                handle=0;
            }
        }
    }

    /**
     * Gives the compressed bytes as a ByteBuffer without a second pass through toByteArray. It
     * starts with 65535 bytes of capacity.
     */
    class DirectByteArrayStream extends ByteArrayOutputStream {

        public DirectByteArrayStream() {
            super(65535);
        }

        /**
         * Copies exactly count bytes from the protected buf into a heap buffer, so the buffer's
         * array offset is 0.
         */
        public ByteBuffer toDirectByteBuffer() {
            final ByteBuffer buffer = ByteBuffer.allocate(count);
            System.arraycopy(buf, 0, buffer.array(), 0, count);
            return buffer;
        }
    }

    class ExportToWebPOperationImpl extends ExportToWebPOperation {

        private ExportOperationImpl impl;

        ExportToWebPOperationImpl(OutputStream outputStream) {
            Compression = Compression.Normal;
            impl = new ExportOperationImpl(outputStream);
        }

        @Override
        public void addPage(Bitmap bitmap) throws IOException {
            impl.addPage(bitmap, Bitmap.CompressFormat.WEBP, getWebPQuality(Compression));
        }

        /**
         * Same mapping as getJpgQuality, for example Normal gives 75.
         */
        private int getWebPQuality(ExportOperation.Compression compression) {
            switch (compression) {
                case Low:
                    return 90;
                case Normal:
                    return 75;
                case High:
                    return 60;
                case ExtraHigh:
                    return 40;
            }
            throw new IllegalArgumentException();
        }

        /**
         * Nothing to release. The stream belongs to the caller and stays open.
         */
        @Override
        public void close() {
        }
    }

    class ExportToJpgOperationImpl extends ExportToJpgOperation {

        private ExportOperationImpl impl;

        ExportToJpgOperationImpl(OutputStream outputStream) {
            Compression = Compression.Normal;
            impl = new ExportOperationImpl(outputStream);
        }

        @Override
        public void addPage(Bitmap bitmap) throws IOException {
            impl.addPage(bitmap, Bitmap.CompressFormat.JPEG, getJpgQuality(Compression));
        }

        @Override
        public void close() {
        }
    }

    class ExportToPngOperationImpl extends ExportToPngOperation {

        private ExportOperationImpl impl;

        ExportToPngOperationImpl(OutputStream outputStream) {
            impl = new ExportOperationImpl(outputStream);
        }

        @Override
        public void addPage(Bitmap bitmap) throws IOException {
            impl.addPage(bitmap, Bitmap.CompressFormat.PNG, 100);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Shared by the single-page formats. It counts pages so that a second addPage throws
     * IllegalArgumentException.
     */
    class ExportOperationImpl {

        private OutputStream outputStream;
        private int pageCount = 0;

        ExportOperationImpl(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        void addPage(Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
            if (pageCount > 0)
                throw new IllegalArgumentException("Format does not support multiple pages.");
            // When compress returns false, the count is not raised, so a retry on the same object
            // is still allowed.
            if (!bitmap.compress(format, quality, outputStream))
                throw new IOException();
            pageCount++;
        }
    }

    class QualityAssessmentForOcrOperationImpl extends QualityAssessmentForOcrOperation {

        @Override
        public void apply(Image image) {
            ImageImpl impl = (ImageImpl) image;
            final ImageCaptureService.Status autoCaptureStatus;
            // A boundary must have at least four points. Without one, zeros are passed for all
            // eight coordinates.
            if (this.DocumentBoundary != null) {
                autoCaptureStatus = nativeIsSuitableForOcr(impl.handle,
                        this.DocumentBoundary[0].x, this.DocumentBoundary[0].y,
                        this.DocumentBoundary[1].x, this.DocumentBoundary[1].y,
                        this.DocumentBoundary[2].x, this.DocumentBoundary[2].y,
                        this.DocumentBoundary[3].x, this.DocumentBoundary[3].y);
            } else {
                autoCaptureStatus = nativeIsSuitableForOcr(impl.handle, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            // Only the blocks are kept from the status. If native code reports no blocks, the
            // result is null.
            this.QualityAssessmentForOcrBlocks = ImageCaptureService.toExternal(autoCaptureStatus.Blocks);
        }
    }

    class RotateOperationImpl extends RotateOperation {

        @Override
        public void apply(Image image) {
            ImageImpl impl = (ImageImpl) image;
            // Angle is passed to native code unchanged as degrees. ImageImpl's stored width and
            // height are not updated.
            nativeRotateImage(impl.handle, this.Angle);
        }
    }

    class CropOperationImpl extends CropOperation {

        @Override
        public void apply(Image image) {
            // A boundary is required. Zero document sizes pass, negative ones throw.
            if (this.DocumentBoundary == null)
                throw new IllegalArgumentException();
            if (this.DocumentWidth < 0 || this.DocumentHeight < 0)
                throw new IllegalArgumentException("Document size must be zero or positive numbers.");
            ImageImpl impl = (ImageImpl) image;
            // Sizes are rounded to ints, so 210.4 becomes 210. The native return value is stored
            // as Resolution.
            this.Resolution = nativeCropImage(impl.handle,
                    this.DocumentBoundary[0].x, this.DocumentBoundary[0].y,
                    this.DocumentBoundary[1].x, this.DocumentBoundary[1].y,
                    this.DocumentBoundary[2].x, this.DocumentBoundary[2].y,
                    this.DocumentBoundary[3].x, this.DocumentBoundary[3].y,
                    Math.round(this.DocumentWidth), Math.round(this.DocumentHeight));
        }
    }

    class DetectDocumentBoundaryOperationImpl extends DetectDocumentBoundaryOperation {

        @Override
        public void apply(Image image) {
            ImageImpl impl = (ImageImpl) image;
            int[] coordinates = new int[8];
            // Without an area of interest, the whole image as loaded is used: (0,0) to
            // width,height.
            Rect roi = AreaOfInterest != null ? AreaOfInterest : new Rect(0, 0, impl.width, impl.height);
            boolean documentFound = nativeDetectDocumentBoundary(impl.handle,
                    roi.left,
                    roi.top,
                    roi.right,
                    roi.bottom,
                    2,
                    coordinates
            );
            if (documentFound) {
                Point[] documentBoundary = new Point[4];
                // Point i reads indices 2i and 2i+1, so the third corner comes from coordinates[4]
                // and coordinates[5].
                for (int i = 0; i < 4; i++)
                    documentBoundary[i] = new Point(coordinates[i * 2], coordinates[i * 2 + 1]);
                DocumentBoundary = documentBoundary;
            } else {
                DocumentBoundary = null;
            }
        }
    }

    /**
     * width and height are fixed at load time and are not changed by rotate or crop.
     */
    class ImageImpl implements Image {

        private int width;
        private int height;
        private long handle;

        ImageImpl(long handle, int width, int height) {
            this.handle = handle;
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap toBitmap() {
            return nativeGetResultAsBitmap(handle);
        }

        @Override
        public void close() {
            // Zeroing the handle makes a second close a no-op instead of a second native release.
            if (handle != 0) {
                nativeRelease(handle);
                handle = 0;
            }
        }
    }
}
