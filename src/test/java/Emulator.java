/*
 * Sets up MicroEmulator once per JVM with a headless J2SE device, resources from the test
 * classpath and an in-memory record store, then initialises the HUD, menus and canvas. Each start
 * call, including the first, then resets the game: a new App, emptied stores, a new game and
 * screen 17. The key helpers feed GameCanvas.handleKey and run one tick each, so tests drive the
 * game as key presses and read menu rows back.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Runs the game in-process without a window: MicroEmulator's device with no display, an
// in-memory record store, and the start that App.startApp does.
public final class Emulator {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /**
     * Set on the first start, so the device and static game setup are never repeated, while the
     * game reset below runs every time.
     */
    private static boolean ready;
    private static MemoryRecordStoreManager store = new MemoryRecordStoreManager();

    public static void start() {
        if (!ready) {
            ready = true;
            J2SEDevice device = new J2SEDevice();
            DeviceFactory.setDevice(device);
            device.init(new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
            // Only getResourceAsStream and getRecordStoreManager are answered. Every other method
            // of the interface returns null, which throws NullPointerException if that method
            // returns a primitive.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getResourceAsStream")) {
                            return Emulator.class.getResourceAsStream((String) args[0]);
                        }
                        return m.getName().equals("getRecordStoreManager") ? store : null;
                    }
                }));
            HudOverlay.initBuffers();
            Menu.init();
            MenuActions.loadMenus();
            new GameCanvas();
        }
        App.instance = new App();
        // The store outlives each test, so emptying it keeps a save from one test from showing up
        // in the next.
        store.deleteStores();
        GameCanvas.endGame(false);
        GameState.newGame();
        Menu.setScreen(17);
    }

    // A key as the canvas hands it on, then one frame.
    public static void press(int code, int action) {
        // Every key is handled and one tick runs before the next press.
        GameCanvas.handleKey(code, action);
        GameCanvas.tick(50);
    }

    public static void fire() {
        press(0, Canvas.FIRE);
    }

    public static void down(int times) {
        for (int i = 0; i < times; i++) {
            press(0, Canvas.DOWN);
        }
    }

    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A digit's char is passed as the key code with action 0: '5' is code 53.
            press(digits.charAt(i), 0);
        }
    }

    // The label of a menu row
    public static String row(int i) {
        return Menu.entries[i].lineBuffer.toString();
    }
}
