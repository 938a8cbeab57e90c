/*
 * Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer, native pdfium), which
 * Robolectric lacks: a Robolectric shadow, named in robolectric.properties, that hands the work to
 * PdfBox-Android. Only the members SourceActivity calls. Pages draw with Robolectric's native
 * graphics (robolectric.graphicsMode=NATIVE).
 */
package bd.folafolkhujun.live.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /**
         * Clip, transform and mode are ignored here, unlike Android, which applies them; the page
         * is scaled by destination width over media-box width and stretched to fill the bitmap.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            Bitmap page;
            try {
                page = new PDFRenderer(document).renderImage(
                        index, destination.getWidth() / box().getWidth(), ImageType.ARGB);
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
            new Canvas(destination).drawBitmap(page, null,
                    new Rect(0, 0, destination.getWidth(), destination.getHeight()), null);
            page.recycle();
        }

        /**
         * Empty here, so another page may open before this one closes; Android allows one open
         * page at a time.
         */
        @Implementation
        protected void close() {
        }
    }
}
