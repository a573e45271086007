/*
 * Calls TextFormatter and TextBlock directly, covering placeholders filled in the order of the add
 * calls, wrapping of a source buffer with a given separator, and a row's one-line description at a
 * set Graphics.textWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Placeholders, word wrapping and the first line of a menu row's description.
public class TextRulesTest {

    static String wrap(String src, int width, char sep, boolean[] overflow) {
        StringBuffer dst = new StringBuffer();
        TextFormatter.formatInto(new StringBuffer(src), width, dst, 0, sep, overflow);
        return dst.toString();
    }

    @Test
    public void placeholdersTakeTheAddedValuesInOrder() {
        TextFormatter.begin("%2 of %1, %3");
        TextFormatter.addInt(3);
        TextFormatter.addString("two");
        // %1 and %2 take the first and second added values, while %3 has no value and is left as
        // typed.
        assertEquals("two of 3, %3", TextFormatter.format());
        TextFormatter.begin("");
        TextFormatter.addString("hidden");
        // An empty template gives an empty result whatever values were added.
        assertEquals("", TextFormatter.format());
    }

    @Test
    public void wrapsAtWordsBreaksAndCutsLongWords() {
        boolean[] overflow = {false};
        assertEquals("the quick|brown fox", wrap("the quick brown fox", 10, '|', overflow));
        assertEquals("one\ntwo\nthree", wrap("one|two\nthree", 20, '\n', overflow));
        assertFalse(overflow[0]);
        // A word longer than the width is cut into 4-character pieces, each followed by a hyphen,
        // and overflow is set.
        assertEquals("abcd-|efgh-|ijk|end", wrap("abcdefghijk end", 5, '|', overflow));
        assertTrue(overflow[0]);
        // A '|' with spaces on both sides stays as text, unlike the bare one in "one|two", and
        // overflow may be null.
        assertEquals("a long | line", wrap("a long | line", 9999, '\n', null));
    }

    @Test
    public void descriptionShowsItsFirstLineWithAMoreMarker() {
        Emulator.start();
        int width = Graphics.textWidth;
        Graphics.textWidth = 12;
        TextBlock row = new TextBlock();
        StringBuffer dst = new StringBuffer();
        row.setTextWithFlags(new StringBuffer("Row"), null, 0, 0, new StringBuffer("Hello there, friend"));
        row.wrapText(dst);
        assertEquals("Hello there\u007f", dst.toString());
        row.setTextWithFlags(new StringBuffer("Row"), null, 0, 0, new StringBuffer("All done."));
        row.wrapText(dst);
        assertEquals("All done", dst.toString());
        row.setTextWithFlags(new StringBuffer("Row"), null, 2, 0, new StringBuffer("First\nSecond"));
        row.wrapText(dst);
        assertEquals("First\u007f", dst.toString());
        row.setTextWithFlags(new StringBuffer("Row"), null, 0, 0, new StringBuffer("...|Next"));
        row.wrapText(dst);
        assertEquals("\u007f", dst.toString());
        Graphics.textWidth = 5;
        row.setTextWithFlags(new StringBuffer("Row"), null, 0, 0, new StringBuffer("abcdefghijk end"));
        row.wrapText(dst);
        assertEquals("abcd-\u007f", dst.toString());
        // textWidth is static, so it is restored.
        Graphics.textWidth = width;
    }
}
