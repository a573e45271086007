import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Static drawing on the game's back buffer. Anchors are the game's own bits: 1 top, 2 bottom,
// 4 left, 8 right, 16 horizontal centre, 32 vertical centre; 0 is top-left.
public final class Graphics {

    public static javax.microedition.lcdui.Graphics g;
    private static Font font;
    private static int color;

    // Screen rectangles {x, y, width, height}; with no letterbox all are the whole screen.
    public static int[] screenSize;
    public static int[] clipRect;
    public static int[] origin;
    public static int[] clipBounds;
    public static int[] playBounds;
    public static int[] viewBounds;
    public static int[] screenBounds;
    public static int[] panelSize;
    public static int centerX;

    public static StringBuffer scratch = new StringBuffer(256);
    public static StringBuffer textBuffer = new StringBuffer(128);
    public static StringBuffer wrapBuffer = new StringBuffer(1024);

    // Characters per line
    public static int wrapWidth;
    public static int textWidth;
    public static int lineChars;
    public static int tooltipChars;

    // Offsets of the menu cursor's bob
    public static int[] markerFrames = {0, 1, 2, 1};
    public static int spriteId;

    // The player's cell
    public static int focusX;
    public static int focusY;

    // Whether play draws the HUD
    public static boolean visible = true;

    public static final void init(Image buffer) {
        g = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        // All the rectangles are one shared array, so changing one changes them all.
        screenSize = clipRect = origin = clipBounds = playBounds = viewBounds = screenBounds = panelSize = new int[] {0, 0, w, h};
        centerX = w / 2;
        // Assumes about 7 pixels a character: a 240-pixel screen gives 34.
        wrapWidth = textWidth = lineChars = tooltipChars = w / 7;
    }

    public static final void setColor(int argb) {
        // Alpha is dropped, since lcdui colours are plain RGB.
        color = argb & 0xFFFFFF;
        g.setColor(color);
    }

    public static final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static final int left(int x, int w, int anchor) {
        if ((anchor & 16) != 0) {
            // Centring wins over right, and vertical centring over bottom.
            return x - w / 2;
        }
        return (anchor & 8) != 0 ? x - w : x;
    }

    private static final int top(int y, int h, int anchor) {
        if ((anchor & 32) != 0) {
            return y - h / 2;
        }
        return (anchor & 2) != 0 ? y - h : y;
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        // The position is turned into top-left, so lcdui always gets anchor 20.
        g.drawImage(img, left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), 20);
    }

    public static final void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        drawRegion(img, sx, sy, w, h, transform, x, y, 0);
    }

    // The region is cut to the image, which lcdui requires.
    public static final void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        x = left(x, w, anchor);
        y = top(y, h, anchor);
        // A source region that reaches past the image, or starts before it, would make lcdui
        // throw. It is cut to the image, and an empty or negative one draws nothing.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, 20);
        }
    }

    public static final void drawText(StringBuffer sb, int x, int y, int anchor) {
        drawText(sb.toString(), x, y, anchor, 0, sb.length());
    }

    public static final void drawText(String s, int x, int y, int anchor) {
        drawText(s, x, y, anchor, 0, s.length());
    }

    public static final void drawText(StringBuffer sb, int x, int y, int anchor, int start, int length) {
        drawText(sb.toString(), x, y, anchor, start, length);
    }

    // The game's own glyphs, drawn with the device font: 127 more text follows, 128 a title's
    // padding, 133 health, 134 armor, 137 the stroke over a disabled row.
    private static final String GLYPHS = ">-????+#??-";

    // Text is drawn in white, whatever the current colour.
    public static final void drawText(String s, int x, int y, int anchor, int start, int length) {
        // Start and length are clamped, so an out-of-range slice draws less rather than throwing.
        start = Math.max(0, Math.min(start, s.length()));
        char[] chars = s.substring(start, Math.min(s.length(), start + Math.max(0, length))).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Characters 127 to 137 map one to one onto GLYPHS; all others are drawn as they are.
            if (chars[i] >= 127 && chars[i] < 127 + GLYPHS.length()) {
                chars[i] = GLYPHS.charAt(chars[i] - 127);
            }
        }
        String text = new String(chars);
        g.setColor(0xFFFFFF);
        g.drawString(text, left(x, font.stringWidth(text), anchor), top(y, font.getHeight(), anchor), 20);
        // The current colour is restored for the callers that draw shapes next.
        g.setColor(color);
    }

    // A filled box with a border; the footer is a line over the bottom 15 pixels.
    public static final void drawPanel(int x, int y, int w, int h, boolean frame, boolean footer) {
        g.setColor(0x202840);
        g.fillRect(x, y, w, h);
        g.setColor(0xA0A0A0);
        if (frame) {
            // drawRect spans w + 1 pixels, so w - 1 keeps the frame inside the box.
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (footer) {
            g.drawLine(x, y + h - 15, x + w, y + h - 15);
        }
        g.setColor(color);
    }

    // A track along the right edge at x, with a thumb over the visible part of the list.
    public static final void drawScrollbar(int x, int y, int h, int first, int last, int total, int visible) {
        g.setColor(0x404040);
        g.fillRect(x - 4, y, 4, h);
        g.setColor(0xC0C0C0);
        // The thumb sits at first/total of the track and is (last - first)/total of its height, at
        // least 2 pixels: h 100 with rows 10 to 20 of 50 gives y + 20, 20 high. total must be
        // above 0.
        g.fillRect(x - 4, y + h * first / total, 4, Math.max(2, h * (last - first) / total));
        g.setColor(color);
    }

    // The menu cursor: a small filled marker
    public static final void drawSprite(int id, int x, int y, int anchor) {
        g.setColor(0xFFD000);
        g.fillRect(left(x, 4, anchor), top(y, 6, anchor), 4, 6);
        g.setColor(color);
    }

    // Everything is drawn again each frame, so a full redraw needs nothing more.
    public static final void invalidate() {
    }

    public static final void flush() {
        // serviceRepaints waits for the paint, so the screen shows this before a long step that
        // follows.
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    public static final void clearScreen() {
        g.setColor(0);
        // The screen is filled black, then the current colour is restored.
        g.fillRect(0, 0, screenSize[2], screenSize[3]);
        g.setColor(color);
    }

    public static final void setVisible(boolean b) {
        visible = b;
    }
}
