/*
 * Starts the game once and then serves the whole program with a clock, memory figures, random
 * numbers, resource loading and error printing. On the first startApp the menus, a new game and
 * the canvas are built in that order. The saved options are then read, the credits screen is shown
 * and the canvas thread is started. GameCanvas calls tick once a frame, which moves time forward
 * and records the lowest free and the highest used memory.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the game on the first start, keeps the clock and memory figures.
public final class App extends MIDlet {

    public static App instance;

    // Game clock in ms, advanced each tick
    public static int time;
    public static int frameCounter;
    public static long initialFreeMemory;
    public static long minFreeMemory;
    public static int cacheMemory;
    private static long peakUsed;
    private static final Random random = new Random();
    private static GameCanvas canvas;

    protected void startApp() {
        // A start after pauseApp finds the game already built and reuses it and its running
        // thread.
        if (instance != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        initialFreeMemory = minFreeMemory = Runtime.getRuntime().freeMemory();
        HudOverlay.initBuffers();
        Menu.init();
        MenuActions.loadMenus();
        GameState.newGame();
        canvas = new GameCanvas();
        GameCanvas.loadOptions();
        Display.getDisplay(this).setCurrent(canvas);
        Menu.setScreen(17);
        // The thread starts last, so its first tick finds every part already built.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Sound.release();
    }

    public final void quit() {
        // Clearing running lets the canvas loop end after its current frame.
        GameCanvas.running = false;
        destroyApp(true);
        notifyDestroyed();
    }

    // Advances the clock and tracks the memory figures once a tick.
    public static final void tick(int ms) {
        time += ms;
        frameCounter++;
        long free = Runtime.getRuntime().freeMemory();
        if (free < minFreeMemory) {
            minFreeMemory = free;
        }
        if (usedMemory() > peakUsed) {
            peakUsed = usedMemory();
        }
    }

    // Wall clock in ms, for timing the HUD
    public static final int now() {
        // The cast keeps the low 32 bits, so only the difference between two calls means anything.
        return (int) System.currentTimeMillis();
    }

    // 0..255, compared with chances in 1/256
    public static final short random() {
        // Only the low byte of nextInt is kept: -1 gives 255.
        return (short) (random.nextInt() & 0xFF);
    }

    public static final Image loadImage(int id) {
        try {
            Image img = Image.createImage(openResource("/" + id + ".png"));
            // Counts four bytes a pixel: a 16 by 16 image adds 1024.
            ItemTable.imageBytes += img.getWidth() * img.getHeight() * 4;
            return img;
        } catch (IOException e) {
            reportException(e, id);
            // A missing or unreadable image becomes a 1x1 image, so callers never get null; the
            // error is printed with the image id as its code.
            return Image.createImage(1, 1);
        }
    }

    public static final InputStream openResource(String name) throws IOException {
        InputStream in = App.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return in;
    }

    public static final void reportException(Exception e, int code) {
        System.out.println("Error " + code + ": " + e);
    }

    public static final void reportError(int code) {
        System.out.println("Error " + code);
    }

    public static final int freeMemory() {
        return (int) Runtime.getRuntime().freeMemory();
    }

    public static final int totalMemory() {
        return (int) Runtime.getRuntime().totalMemory();
    }

    public static final long usedMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static final long peakMemory() {
        return peakUsed;
    }
}
