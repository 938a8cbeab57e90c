/*
 * Extracts one page's text with PDFBox, keeps the glyph behind each character, searches that text
 * for a term and turns each match into highlight boxes. search() builds the stripper for a
 * zero-based page and runs getText, whose writeString and separator callbacks fill the text and
 * positions lists. It then calls rectangles(). The page text and the term both go through
 * normalize, so they are compared in the same form. The boxes are in TextPosition coordinates.
 */
package bd.folafolkhujun.live;

import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a search term in the text of one PDF page and returns boxes built
 * from the positions of the matching glyphs.
 */
final class PdfHighlight extends PDFTextStripper {
    /**
     * text and positions always have the same length. positions.get(i) is the glyph that produced
     * character i, or null for an inserted space.
     */
    private final StringBuilder text = new StringBuilder();
    private final List<TextPosition> positions = new ArrayList<>();

    private PdfHighlight(int page) throws IOException {
        setSortByPosition(true);
        // page is zero-based while PDFBox pages count from 1, so page 0 extracts only the first
        // page.
        setStartPage(page + 1);
        setEndPage(page + 1);
    }

    static List<RectF> search(
            PDDocument pdf, int page, String term)
            throws IOException {
        PdfHighlight extractor = new PdfHighlight(page);
        extractor.getText(pdf);
        return extractor.rectangles(normalize(term).trim());
    }

    /**
     * Applies NFKC folding and locale-independent lower-casing, strips zero-width non-joiner and
     * joiner, and collapses whitespace runs into one space. The no-break space is listed
     * explicitly because Java's \s does not match it.
     */
    static String normalize(String value) {
        return MainActivity.latinDigits(
                        Normalizer.normalize(value, Normalizer.Form.NFKC)
                                .toLowerCase(Locale.ROOT))
                .replace("\u200c", "").replace("\u200d", "")
                .replaceAll("[\\s\\u00a0]+", " ");
    }

    /**
     * Returns the first match at or after from, or -1. With fullWord set, a match with a digit
     * directly before or after it is rejected. For example, term "234" in "12345" is rejected at
     * index 1, the search resumes from 2, finds nothing and returns -1.
     */
    static int find(String page, String term, int from, boolean fullWord) {
        for (int found = page.indexOf(term, from); found >= 0;
                found = page.indexOf(term, found + 1)) {
            int end = found + term.length();
            if (!fullWord || ((found == 0
                    || !Character.isDigit(page.codePointBefore(found)))
                    && (end == page.length()
                    || !Character.isDigit(page.codePointAt(end))))) {
                return found;
            }
        }
        return -1;
    }

    @Override protected void writeString(String value, List<TextPosition> glyphs) {
        for (TextPosition glyph : glyphs) {
            String unicode = normalize(glyph.getUnicode());
            // A TextPosition can hold several characters; each one keeps the
            // same position, and spaces collapse into a single separator.
            for (int index = 0; index < unicode.length(); index++) {
                char character = unicode.charAt(index);
                if (character == ' ') {
                    space();
                } else {
                    text.append(character);
                    positions.add(glyph);
                }
            }
        }
    }

    @Override protected void writeWordSeparator() { space(); }

    @Override protected void writeLineSeparator() { space(); }

    @Override protected void writeParagraphSeparator() { space(); }

    /**
     * Adds at most one space in a row and never at the start of the text, and adds a null position
     * so both lists stay aligned.
     */
    private void space() {
        if (text.length() != 0 && text.charAt(text.length() - 1) != ' ') {
            text.append(' ');
            positions.add(null);
        }
    }

    private List<RectF> rectangles(String term) {
        List<RectF> output = new ArrayList<>();
        // An empty term returns no boxes. Without this check, indexOf would match an empty term at
        // every index.
        if (term.isEmpty()) return output;
        String page = text.toString();
        // Digit-only terms must not match inside a longer run of digits.
        boolean fullWord = term.matches("[0-9]+");
        int found = 0;
        // Matches do not overlap, because found moves past the whole term before the next search.
        while ((found = find(page, term, found, fullWord)) >= 0) {
            TextPosition previous = null;
            RectF current = null;
            for (int index = found; index < found + term.length(); index++) {
                TextPosition glyph = positions.get(index);
                // Skips separator spaces and repeated characters from the same glyph, so a glyph
                // that expanded to several characters adds only one box.
                if (glyph == null || glyph == previous) continue;
                previous = glyph;
                float x = glyph.getX();
                float baseline = glyph.getY();
                float height = Math.max(1.5f, glyph.getHeight());
                float width = Math.max(1f, glyph.getWidth());
                // The box runs from 1 unit above the glyph's top to 22% of its height below the
                // baseline. For example, height 10 and baseline 700 give top 689 and bottom 702.2.
                RectF box = new RectF(x, baseline - height - 1f,
                        x + width, baseline + Math.max(1f, height * .22f));
                // Glyphs on the same line and close together share one box.
                if (current == null || Math.abs(current.bottom - box.bottom)
                        >= Math.max(1.5f, height * .65f)
                        || box.left > current.right + height * .75f
                        || box.right < current.left - height * .75f) {
                    // With height 10, a new box starts when the bottoms differ by 6.5 or more, or
                    // when the horizontal gap is more than 7.5.
                    current = box;
                    output.add(current);
                } else current.union(box);
            }
            found += term.length();
        }
        return output;
    }
}
