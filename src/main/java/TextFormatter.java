// Fills numbered placeholders (%1..%9) into a pattern, and word-wraps text.
public final class TextFormatter {

    /**
     * Shared state: begin, the adds and format must run as one sequence, or two messages mix their
     * arguments.
     */
    private static String pattern = "";
    private static String[] args = new String[9];
    private static int argCount;

    public static final void begin(String p) {
        pattern = p;
        argCount = 0;
    }

    public static final void addString(String s) {
        // Values after the ninth are dropped.
        if (argCount < args.length) {
            args[argCount++] = s;
        }
    }

    public static final void addInt(int n) {
        addString(Integer.toString(n));
    }

    // Appends the pattern with each %n replaced by the n-th added value.
    public static final void writeTo(StringBuffer sb) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                // Only one digit is read, so %1..%9 give index 0..8. %0, %x or a number with no
                // added value is copied as it is: "%2" with one value stays "%2".
                int n = pattern.charAt(i + 1) - '1';
                if (n >= 0 && n < argCount) {
                    sb.append(args[n]);
                    // Skips the digit too.
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
    }

    public static final String format() {
        StringBuffer sb = new StringBuffer(pattern.length() + 16);
        writeTo(sb);
        return sb.toString();
    }

    public static final void formatInto(StringBuffer src, int width, StringBuffer dst) {
        formatInto(src, width, dst, 0, '|', null);
    }

    // Word-wraps src from start at width chars a line into dst, lines joined by sep; '|' and
    // '\n' in src break lines, and a word longer than a line is cut with '-', which sets
    // overflow[0]. A width of 9999 copies the text as it is.
    public static final void formatInto(StringBuffer src, int width, StringBuffer dst, int start, char sep, boolean[] overflow) {
        int n = src.length();
        if (width >= 9999) {
            for (int i = start; i < n; i++) {
                dst.append(src.charAt(i));
            }
            return;
        }
        int col = 0;
        int i = start;
        while (i < n) {
            char c = src.charAt(i);
            // A break resets the column, and consecutive breaks give empty lines.
            if (c == '|' || c == '\n') {
                dst.append(sep);
                col = 0;
                i++;
                continue;
            }
            if (c == ' ') {
                // Spaces are dropped at a line's start and at its end, so no wrapped line begins
                // with one.
                if (col > 0 && col < width) {
                    dst.append(' ');
                    col++;
                }
                i++;
                continue;
            }
            int end = i;
            while (end < n && src.charAt(end) != ' ' && src.charAt(end) != '|' && src.charAt(end) != '\n') {
                end++;
            }
            // The space before counts. At width 10, "hello world" wraps, since 6 + 5 > 10. dst is
            // not empty here, because col > 0 only after this call appended.
            if (col > 0 && col + end - i > width) {
                if (dst.charAt(dst.length() - 1) == ' ') {
                    dst.setLength(dst.length() - 1);
                }
                dst.append(sep);
                col = 0;
            }
            // Needs a width of at least 2, or no char is taken and this never ends. At width 5,
            // "abcdefghij" gives "abcd-", "efgh-", "ij".
            while (end - i > width) {
                for (int k = 0; k < width - 1; k++) {
                    dst.append(src.charAt(i++));
                }
                dst.append('-').append(sep);
                if (overflow != null) {
                    overflow[0] = true;
                }
            }
            // After a cut, only the remainder counts in col.
            col += end - i;
            while (i < end) {
                dst.append(src.charAt(i++));
            }
        }
    }
}
