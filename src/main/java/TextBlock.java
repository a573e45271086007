// One menu entry: a label, a subtitle and a description text.
public final class TextBlock {

    public static int titleBuffer = 1;

    public StringBuffer lineBuffer = new StringBuffer(25);
    public StringBuffer subtitleBuffer = new StringBuffer(14);
    public StringBuffer bodyBuffer = new StringBuffer(40);
    public int flags;
    public int extraFlags;

    public final void setText(StringBuffer lineBuffer, StringBuffer subtitleBuffer, int flags) {
		setTextWithFlags(lineBuffer, subtitleBuffer, flags, 0, null);
	}

    public final void setTextWithFlags(StringBuffer lineBuffer, StringBuffer subtitleBuffer, int localFlags, int extraFlags, StringBuffer bodyBuffer) {
        this.lineBuffer.setLength(0);
        this.subtitleBuffer.setLength(0);
        this.bodyBuffer.setLength(0);
        if (lineBuffer != null && lineBuffer.length() > 0) {
            if ((localFlags & 2) != 0) {
                this.lineBuffer.append(lineBuffer);
            } else {
                // Formatting with a width of 9999 means no line is wrapped; flag 2 copies the text
                // as given.
                TextFormatter.formatInto(lineBuffer, 9999, this.lineBuffer);
            }
        }
        if (subtitleBuffer != null && subtitleBuffer.length() > 0) {
            if ((localFlags & 2) != 0) {
                this.subtitleBuffer.append(subtitleBuffer);
            } else {
                TextFormatter.formatInto(subtitleBuffer, 9999, this.subtitleBuffer);
            }
        }
        if (bodyBuffer != null && bodyBuffer.length() > 0) {
            this.bodyBuffer.append(bodyBuffer);
        }
        this.flags = localFlags;
        this.extraFlags = extraFlags;
    }

    // Copies the first line of the description into dst, trimming trailing
    // spaces and punctuation; a 0x7f marker follows when more lines exist.
    public final void wrapText(StringBuffer dst) {
        int maxWidth = Graphics.textWidth;
        String src;
        int nl = 1;
        boolean[] ovf = {false};

        if ((flags & 2) != 0) {
            src = new String(bodyBuffer);
        } else {
            Graphics.scratch.setLength(0);
            // ovf is passed but never read here; Graphics.scratch is shared and is overwritten by
            // this call.
            TextFormatter.formatInto(bodyBuffer, maxWidth, Graphics.scratch, 0, '\n', ovf);
            src = Graphics.scratch.toString();
        }

        int end = src.length();
        int nlAt = src.indexOf('\n');
        if (nlAt != -1) {
            nl++;
            end = nlAt;
        }

        if (end == 0) {
            dst.setLength(0);
            return;
        }

        int cut = end - 1;

        // A line ending in a hyphen is cut back to the previous space so that no half word is
        // shown; a line with no space is kept whole.
        if (nl > 1 && src.charAt(cut) == '-' && src.lastIndexOf(' ', cut) >= 0) {
            while (src.charAt(cut) != ' ' && src.charAt(cut) != '\n') {
                cut--;
            }
        }

        while (cut >= 0 && (src.charAt(cut) == ' ' || src.charAt(cut) == '.' || src.charAt(cut) == ',' || src.charAt(cut) == '\n')) {
            if (src.charAt(cut) == '\n') {
                nl--;
            }
            cut--;
        }

        // nl counts the lines still left after trimming; when there are more, the char after the
        // kept text becomes the 0x7f marker.
        if (nl > 1) {
            cut++;
            src = src.substring(0, cut) + (char) 127;
        }

        dst.setLength(0);
        dst.append(src.substring(0, cut + 1));
    }
}
