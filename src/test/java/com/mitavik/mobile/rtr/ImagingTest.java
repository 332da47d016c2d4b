/*
 * Exercises the imaging API on synthetic 80x60 gray images in which a bright page from (20, 10) to
 * (60, 40) lies on a dark background, loaded as an ARGB bitmap or as a camera buffer with a wider
 * row stride. It checks boundary detection and OCR quality scoring, crop and rotate sizes and
 * argument checks, one-page image exports recognized by their file signatures, and a two-page PDF
 * with escaped metadata.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    private static final Rect PAGE = new Rect(20, 10, 60, 40);
    private static final Point[] PAGE_CORNERS = {new Point(20, 10), new Point(59, 10), new Point(59, 39), new Point(20, 39)};

    private final IImagingCoreAPI api = new EngineImpl(RuntimeEnvironment.getApplication()).createImagingCoreAPI();

    static byte luminance(Rect page, int x, int y) {
        // Pixels inside the page read 230 and all others 30, every one when page is null;
        // Rect.contains leaves out the right and bottom edges.
        return (byte) (page != null && page.contains(x, y) ? 230 : 30);
    }

    private static Bitmap bitmap(Rect page) {
        int[] pixels = new int[80 * 60];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | (luminance(page, i % 80, i / 80) & 0xFF) * 0x010101;
        return Bitmap.createBitmap(pixels, 80, 60, Bitmap.Config.ARGB_8888);
    }

    private IImagingCoreAPI.Image cameraImage(Rect page) {
        // A stride of 88 puts 8 padding bytes after each 80-pixel row; as x 80 to 87 lies outside
        // the page, they read 30.
        int stride = 88;
        byte[] buffer = new byte[stride * 60];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = luminance(page, i % stride, i / stride);
        return api.loadImage(ByteBuffer.wrap(buffer), 80, 60, stride);
    }

    private Point[] detect(IImagingCoreAPI.Image image) {
        IImagingCoreAPI.DetectDocumentBoundaryOperation detect = api.createDetectDocumentBoundaryOperation();
        detect.apply(image);
        return detect.DocumentBoundary;
    }

    private int quality(IImagingCoreAPI.Image image, Point[] boundary) {
        IImagingCoreAPI.QualityAssessmentForOcrOperation quality = api.createQualityAssessmentForOcrOperation();
        quality.DocumentBoundary = boundary;
        quality.apply(image);
        assertEquals(IImageCaptureService.QualityAssessmentForOcrBlockType.Text, quality.QualityAssessmentForOcrBlocks[0].Type);
        return quality.QualityAssessmentForOcrBlocks[0].Quality;
    }

    @Test
    public void documentIsFoundOnABrightPageAndNoneOnAFlatImage() {
        IImagingCoreAPI.Image image = api.loadImage(bitmap(PAGE));
        assertArrayEquals(PAGE_CORNERS, detect(image));
        assertArrayEquals(PAGE_CORNERS, detect(cameraImage(PAGE)));
        assertNull(detect(cameraImage(null)));
        assertEquals(0, quality(image, PAGE_CORNERS));
        assertTrue(quality(image, null) > 50);
    }

    @Test
    public void cropAndRotateGiveTheSizesAskedAndCropRefusesBadArguments() {
        IImagingCoreAPI.Image image = api.loadImage(bitmap(PAGE));
        IImagingCoreAPI.CropOperation crop = api.createCropOperation();
        // Crop is refused with no boundary set, and again with a negative document width.
        assertThrows(IllegalArgumentException.class, () -> crop.apply(image));
        crop.DocumentBoundary = PAGE_CORNERS;
        crop.DocumentWidth = -1;
        assertThrows(IllegalArgumentException.class, () -> crop.apply(image));
        // The 40x30-pixel page with DocumentWidth 127 gives Resolution 8 and crops the image
        // itself to 40x30, whose corner pixel is the page's 230 gray.
        crop.DocumentWidth = 127;
        crop.apply(image);
        assertEquals(8, crop.Resolution);
        Bitmap cropped = image.toBitmap();
        assertEquals(40, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
        assertEquals(0xFFE6E6E6, cropped.getPixel(0, 0));

        IImagingCoreAPI.RotateOperation rotate = api.createRotateOperation();
        // A 90 degree turn swaps the sides: 40x30 becomes 30x40.
        rotate.Angle = 90;
        rotate.apply(image);
        assertEquals(30, image.toBitmap().getWidth());
        assertEquals(40, image.toBitmap().getHeight());
        image.close();
    }

    private static byte[] export(Function<OutputStream, IImagingCoreAPI.ExportOperation> create) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IImagingCoreAPI.ExportOperation export = create.apply(output);
        export.addPage(bitmap(PAGE));
        // Each image exporter takes one page, so a second addPage must throw before close writes
        // the file.
        assertThrows(IllegalArgumentException.class, () -> export.addPage(bitmap(PAGE)));
        export.close();
        return output.toByteArray();
    }

    @Test
    public void pagesExportAsPngJpegAndWebPWithOnePageEach() throws Exception {
        // A PNG carries "PNG" in bytes 1 to 3, a JPEG starts with the 0xFF 0xD8 marker, and WebP
        // has "WEBP" at offset 8 after its RIFF header.
        assertEquals("PNG", new String(export(api::createExportToPngOperation), 1, 3, StandardCharsets.ISO_8859_1));
        assertEquals((byte) 0xD8, export(api::createExportToJpgOperation)[1]);
        assertEquals("WEBP", new String(export(api::createExportToWebPOperation), 8, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void pdfHoldsAPagePerAddPageAndRefusesBadPageSizes() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IImagingCoreAPI.ExportToPdfOperation pdf = api.createExportToPdfOperation(output);
        pdf.PdfInfoTitle = "Invoice (1)";
        pdf.addPage(bitmap(PAGE));
        pdf.addPage(bitmap(null));
        // With PageHeight still 0 a width alone is refused, as is a height of 40000; neither
        // refused call adds a page.
        pdf.PageWidth = 595;
        assertThrows(IllegalArgumentException.class, () -> pdf.addPage(bitmap(PAGE)));
        pdf.PageHeight = 40000;
        assertThrows(IllegalArgumentException.class, () -> pdf.addPage(bitmap(PAGE)));
        pdf.close();

        String text = new String(output.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // Splitting gives one more piece than there are page objects, so 3 means the two accepted
        // pages.
        assertEquals(3, text.split("/Type /Page /").length);
        // Parentheses in the title are backslash-escaped inside the PDF literal string.
        assertTrue(text.contains("/Title (Invoice \\(1\\))"));
        assertTrue(text.endsWith("%%EOF\n"));
    }
}
