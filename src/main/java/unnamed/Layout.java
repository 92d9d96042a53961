package unnamed;

import com.dalnoren.whizzper.app.Whizzper;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Specifies methods for laying-out widget subclasses.
 */
public final class Layout {

    /**
     * Paints a clipped widget into the current point.
     */
    public static void paintClipped(Graphics g, boolean hasFocus, Widget child, int[] coords) {
        if (child == null) return;
        if (!child.visible) return;
        int oldClipX = g.getClipX(), oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
        // clipRect intersects with the current clip. An empty result means the child is outside it
        // and is not painted, and the old clip is always restored.
        g.clipRect(coords[0], coords[1], child.width, child.height);
        if (g.getClipHeight() != 0 && g.getClipWidth() != 0) {
            g.translate(coords[0], coords[1]);
            child.paint(g, hasFocus);
            g.translate(-coords[0], -coords[1]);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Validates an item index after removal of another.
     */
    public static int clampIndex(int size, int itemIndex, int removedIndex) {
        // With fewer than two items nothing is left after the removal, so -1 is returned. Example
        // with size 5: item 4, removed 4 gives 3; item 2, removed 2 gives 2 (the next item moves
        // in); item 3, removed 1 gives 2.
        if (size < 2) {
            return -1;
        }
        if (itemIndex < removedIndex) {
            return itemIndex;
        }
        else {
            return (itemIndex == removedIndex)? (itemIndex == size - 1)? itemIndex - 1 : itemIndex : itemIndex - 1;
        }
    }

    /**
     * Returns an ellipsized string if its width is wider than the specified limit.
     */
    public static String ellipsize(String phrase, Font f, int width) {
        if (f.stringWidth(phrase) <= width) return phrase;
        String ellipsis = "...";
        // The ellipsis is placed in front so that the first i chars measure the ellipsis plus i-3
        // phrase chars. The returned string holds those i-3 chars followed by the ellipsis. At i =
        // 3 that is "..." alone; if even that is too wide, the result is empty.
        char[] elems = new StringBuffer().append(ellipsis).append(phrase).toString().toCharArray();
        int count = elems.length, dw = 0;
        for (int i = count; i > 2; i--) {
            dw = f.charsWidth(elems, 0, i);
            if (dw <= width) {
                return new StringBuffer().append(phrase.substring(0, i - ellipsis.length())).append(ellipsis).toString();
            }
        }
        return "";
    }

    /**
     * Splits a phrase in two parts according to the specified width.
     */
    public static String[] splitAtWidth(Font f, String text, int width) {
        char[] chars = text.toCharArray();
        int i = 0, delta = 0, offset = 0, startWhitespace = 0,
                length = chars.length;
        // i counts the chars measured. After the decrement, i is the count that fits and chars[i]
        // is the first char that does not fit. Text that fits whole comes back as a single
        // element.
        for (i = 1; i <= length; i++) {
            delta = f.charsWidth(chars, 0, i);
            if (delta > width) {
                --i;
                // found a size less or equal to the target one
                if (Whizzper.isWhitespace(chars[i])) {
                    offset = i;
                    // All whitespace at the break is dropped. If only whitespace remains, a single
                    // element is returned.
                    for (startWhitespace = i; startWhitespace < length && Whizzper.isWhitespace(chars[startWhitespace]); startWhitespace++) ;
                    if (startWhitespace != length) {
                        return new String[]{text.substring(0, offset), text.substring(startWhitespace)};
                    }
                    else {
                        return new String[]{text.substring(0, offset)};
                    }
                }
                else {
                    // the break point is inside a word: move back to the previous whitespace
                    offset = i;
                    for (; offset > -1; --offset) {
                        if (Whizzper.isWhitespace(chars[offset])) {
                            ++offset;
                            break;
                        }
                    }
                    // No whitespace before the break point, so the word is cut hard at i. If even
                    // the first char is too wide, i is 0 and the first part is empty.
                    if (offset == -1) {
                        return new String[]{text.substring(0, i), text.substring(i)};
                    }
                    else {
                        return new String[]{text.substring(0, offset), text.substring(offset)};
                    }
                }
            }
        }

        return new String[]{text};
    }

    /**
     * Wraps a phrase into several ones according to the specified width
     */
    public static String[] wrapWords(Font f, String text, int width) {
        char[] chars = text.toCharArray();
        int startWhitespace = 0, i = 0, start = 0, wordSize = 0, length = chars.length;
        Vector pieces = new Vector();
        // Each step measures chars start..i inclusive against the width.
        for (i = 1; i < length; i++) {
            wordSize = f.charsWidth(chars, start, i - start + 1);
            if (wordSize > width) {
                // i now indexes the last char that fits on the current line.
                i--;
                if (Whizzper.isWhitespace(chars[i])) {
                    pieces.addElement(new String(chars, start, i - start + 1).trim());
                    startWhitespace = i;
                    while (startWhitespace < length && Whizzper.isWhitespace((chars[startWhitespace]))) {
                        ++startWhitespace;
                    }

                    if (startWhitespace == length) {
                        start = startWhitespace;
                        break;
                    }
                    else {
                        start = i = startWhitespace;
                    }
                }
                else {
                    // The break point is inside a word:
                    // move i backwards trying to find a whitespace
                    startWhitespace = i;
                    for (; i > -1 && !Whizzper.isWhitespace(chars[i]); --i) ;

                    // Is there a whitespace after the line start?
                    if (i > start) {
                        // there's at least a word we can paint until i position
                        pieces.addElement(new String(chars, start, i - start + 1).trim());
                        // The cut falls just after the whitespace found; the line is trimmed.
                        start = i = ++i;
                    }
                    else {
                        // there is no other word than this exceeding the maximum
                        // line width
                        pieces.addElement(new String(chars, start, startWhitespace - start + 1));
                        // The word alone is wider than the line, so it is cut after the last char
                        // that fits.
                        start = i = startWhitespace + 1;
                    }
                }
            }
        }
        // The remainder is always added, trimmed. Empty text therefore yields a single empty line.
        if (start <= length) {
            pieces.addElement(new String(chars, start, length - start).trim());
        }
        String[] temp = new String[pieces.size()];
        pieces.copyInto(temp);
        return temp;
    }

    /**
     * Appends an image-tag into a stringbuffer.
     */
    public static StringBuffer appendImage(StringBuffer sb, String href) {
        sb.append("<image href='").append(href).append("' />");
        return sb;
    }

    /**
     * Finds the topmost CommandCanvas object on the widget hierarchy.
     */
    public static CommandCanvas findPage(Widget w) {
        // Returns w itself or its nearest CommandCanvas ancestor, or null when there is none.
        for (; w != null && !(w instanceof CommandCanvas); w = w.parent) ;
        return (CommandCanvas) w;
    }
}
