/*
 * Checks PdfHighlight's whole-number matching on a plain string, then its box search on the
 * backend's sample PDF, with pages counted from zero; PDFBox's resource loader is initialised
 * before the document is loaded.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfHighlightTest {
    @Test
    public void digitTermsMatchWholeNumbersAndOneLineMergesIntoOneBox() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // With the flag true, the "24" that ends "2024" is skipped and the standalone one at index
        // 5 is returned; with it false, the first occurrence, at index 2, counts.
        assertEquals(5, PdfHighlight.find("2024 24", "24", 0, true));
        assertEquals(2, PdfHighlight.find("2024 24", "24", 0, false));
        try (PDDocument pdf = PDDocument.load(new File("stubs/backend/files/bcs-47-preliminary.pdf"))) {
            List<RectF> roll = PdfHighlight.search(pdf, 0, "১০০২৩৪");
            assertEquals(1, roll.size());
            // One box wider than 30 units shows that the Bengali-digit roll's characters on one
            // line were merged into a single rectangle.
            assertTrue(roll.get(0).width() > 30);
            // Page 3 holds 1002345 but not 100234 on its own.
            assertEquals(0, PdfHighlight.search(pdf, 2, "100234").size());
            assertEquals(1, PdfHighlight.search(pdf, 2, "205511").size());
            assertEquals(1, PdfHighlight.search(pdf, 0, "bcs preliminary").size());
            assertEquals(0, PdfHighlight.search(pdf, 0, "  ").size());
        }
    }
}
