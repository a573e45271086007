/*
 * Runs the game loop on its own thread: run calls tick about every 50 ms with the elapsed time.
 * tick handles the keys that keyPressed queued on the event thread, moves the App clock, acts on a
 * pause or a pending exit, and then draws into an off-screen image that paint only copies. The
 * state field picks how keys are handled and what is drawn, and an open dialog takes the next key
 * and is drawn over everything. Saves are byte images from saveGame, read back by loadGame in the
 * same order, and kept as one record per store in options, save1, save2 and start1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The screen: the tick loop, the back buffer that Graphics draws on, the keys of each state,
// and the saves in the record store. States: 2 menu, 3 play, 5 automap, 7 leave the game for
// the title, 9 new game, 17 credits.
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static boolean running = true;
    public static int state;
    /**
     * Every frame is drawn into this image through Graphics; paint only copies it to the screen.
     */
    private static Image buffer;
    /**
     * Keys pressed on the event thread wait here, with their game actions in keyActions, until the
     * next tick takes them; at most 16 are kept a frame.
     */
    private static int[] keyCodes = new int[16];
    private static int[] keyActions = new int[16];
    private static int keyCount;
    private static boolean pauseRequested;
    private static String leftSoftKey;
    private static String rightSoftKey;
    /**
     * The menu screen that set the soft-key labels.
     */
    private static int softKeyScreen;
    /**
     * While this is not null a dialog is shown, and the next key only closes it.
     */
    private static StringBuffer dialogText;
    private static StringBuffer creditsText = new StringBuffer();

    public static boolean vibrationEnabled = true;
    public static int handleInput;
    public static int tileSize = 6;
    public static boolean debugOption11;
    public static boolean debugOption13;
    public static boolean fastTurnMode;
    public static int drawLoading;
    public static int drawMain;
    public static int itemNoticeTimer;
    public static boolean creditsActive;

    // The "unlimited" ammo mark
    public static String unlimitedGlyph = "*";
    public static String ellipsis = "...";

    // The player's cell and facing, kept while paused
    public static int viewX;
    public static int viewY;
    public static int viewAngle;
    public static int targetX;
    public static int targetY;
    public static int targetAngle;
    public static int saveProgress;

    public static StringBuffer paladinRankText;
    public static StringBuffer perfectGameText;
    public static StringBuffer highRankText;
    public static StringBuffer highRankDescription;
    public static StringBuffer midRankText;
    public static StringBuffer raidersBeatenText;
    public static StringBuffer lowRankText;
    public static StringBuffer lowRankDescription;

    public GameCanvas() {
        // Full-screen mode is set first, so the buffer takes the size reported after it.
        setFullScreenMode(true);
        instance = this;
        buffer = Image.createImage(getWidth(), getHeight());
        Graphics.init(buffer);
        StringBuffer[] texts = ResourceReader.loadTexts(9);
        paladinRankText = texts[9];
        perfectGameText = texts[10];
        highRankText = texts[11];
        highRankDescription = texts[12];
        midRankText = texts[13];
        raidersBeatenText = texts[14];
        lowRankText = texts[15];
        lowRankDescription = texts[16];
        creditsText = texts[8];
        HudOverlay.iconSheet = App.loadImage(20);
        HudOverlay.arrowImage = App.loadImage(21);
        HudOverlay.statusIcons = App.loadImage(22);
        HudOverlay.panelImage = App.loadImage(23);
        HudOverlay.panelTileImage = App.loadImage(24);
        HudOverlay.bubbleTail = App.loadImage(25);
        HudOverlay.statIcon = App.loadImage(26);
        HudOverlay.borderImage = App.loadImage(27);
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            try {
                // The time since the last frame: about 50 ms plus the frame's own work.
                tick((int) (now - last));
            } catch (Exception e) {
                // A failing frame is printed with code 1 and the loop goes on; last still moves
                // forward, so that time is not counted again.
                App.reportException(e, 1);
            }
            last = now;
            repaint();
            // serviceRepaints waits for paint, so the buffer is copied before the next tick draws
            // into it.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: the keys pressed since the last, the clock, then the drawing.
    public static final void tick(int ms) {
        int[] codes;
        int[] actions;
        int count;
        // The queue is swapped for empty arrays under the lock, so keyPressed can go on adding
        // keys while the taken ones are handled outside it.
        synchronized (keyCodes) {
            codes = keyCodes;
            actions = keyActions;
            count = keyCount;
            keyCodes = new int[16];
            keyActions = new int[16];
            keyCount = 0;
        }
        for (int i = 0; i < count; i++) {
            handleKey(codes[i], actions[i]);
        }
        App.tick(ms);
        // A pause only counts in play: the session's span is added to playTime and screen 18
        // opens. For example, sessionStart 5000 and time 12000 add 7000. restore later starts a
        // new session.
        if (pauseRequested && state == 3) {
            GameState.playTime += App.time - GameState.sessionStart;
            Menu.setScreen(18);
        }
        pauseRequested = false;
        // Leaving the game waits for this tick, after the menu that asked for it has closed.
        if (state == 7) {
            endGame(false);
            Menu.setScreen(1);
        }
        draw();
    }

    protected final void keyPressed(int code) {
        int action = 0;
        try {
            // getGameAction throws for a code that is not a key; action then stays 0, which
            // matches no game action.
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        synchronized (keyCodes) {
            if (keyCount < keyCodes.length) {
                keyCodes[keyCount] = code;
                keyActions[keyCount++] = action;
            }
        }
    }

    protected final void hideNotify() {
        // Called when the canvas leaves the display; the next tick pauses play.
        pauseRequested = true;
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        g.drawImage(buffer, 0, 0, 20);
    }

    // Digits type cheats in the menus; the left soft key (-6) goes back, the right (-7) selects,
    // or where its label is shown, does what it says as fire does.
    public static final void handleKey(int code, int action) {
        if (dialogText != null) {
            dialogText = null;
            return;
        }
        if (state == 2) {
            // Digits are checked first, so a digit that the device also maps to a game action
            // types a cheat here rather than moving the cursor.
            if (code >= '0' && code <= '9') {
                Menu.handleCheat(code - '0');
            } else if (code == -6) {
                Menu.goBack();
            } else if (code == -7 && softKeysShown()) {
                Menu.activate();
            } else if (code == -7) {
                Menu.select();
            } else if (action == UP) {
                Menu.moveUp();
            } else if (action == DOWN) {
                Menu.moveDown();
            } else if (action == LEFT) {
                Menu.moveUpPage();
            } else if (action == RIGHT) {
                Menu.moveDownPage();
            } else if (action == FIRE) {
                Menu.activate();
            }
        } else if (state == 3) {
            // Either soft key opens screen 20 from play; LEFT and RIGHT do nothing here.
            if (code == -6 || code == -7) {
                Menu.setScreen(20);
            } else if (action == UP) {
                World.step(1);
            } else if (action == DOWN) {
                World.step(-1);
            } else if (action == FIRE) {
                World.act();
            }
        } else if (state == 5) {
            // Any key on the automap goes back to play.
            start(3);
        } else if (state == 17) {
            // From the title, or while creditsActive is set, the credits return to the title;
            // during a game, screen 23 opens instead.
            if (MapNames.currentMap == 0 || creditsActive) {
                endGame(false);
                Menu.setScreen(1);
            } else {
                Menu.setScreen(23);
            }
        }
    }

    private static final void draw() {
        if (state == 2) {
            Menu.render();
            if (softKeysShown()) {
                // In Graphics' anchors 6 is bottom-left and 10 is bottom-right, and y is the
                // screen height, so the labels sit in the bottom corners.
                Graphics.drawText(leftSoftKey, 1, Graphics.screenBounds[3], 6);
                Graphics.drawText(rightSoftKey, Graphics.screenBounds[2] - 1, Graphics.screenBounds[3], 10);
            }
        } else if (state == 3) {
            Graphics.clearScreen();
            // With the HUD hidden, the popup timer still runs.
            if (Graphics.visible) {
                HudOverlay.draw(3);
                HudOverlay.drawTitles();
            }
            HudOverlay.updatePopupTimer();
        } else if (state == 5) {
            World.drawMap();
        } else if (state == 17) {
            Graphics.clearScreen();
            drawLines(creditsText, 4);
        }
        if (dialogText != null) {
            // The panel leaves 4 pixels at each side and 40 at the top and bottom.
            Graphics.drawPanel(4, 40, Graphics.screenBounds[2] - 8, Graphics.screenBounds[3] - 80, true, false);
            drawLines(dialogText, 46);
        }
    }

    // Wrapped text, one centred line every 12 pixels from y; a heading's leading '=' is dropped
    private static final void drawLines(StringBuffer text, int y) {
        Graphics.wrapBuffer.setLength(0);
        TextFormatter.formatInto(text, Graphics.wrapWidth, Graphics.wrapBuffer);
        String s = Graphics.wrapBuffer.toString();
        int start = 0;
        int end;
        do {
            // '|' ends a line: "=Title|a b" draws "Title" at y and "a b" at y + 12. The piece
            // after the last '|' is drawn before the loop stops on -1.
            end = s.indexOf('|', start);
            String line = s.substring(start, end < 0 ? s.length() : end);
            Graphics.drawText(line.startsWith("=") ? line.substring(1) : line, Graphics.centerX, y, 17);
            start = end + 1;
            y += 12;
        } while (end >= 0);
    }

    public static final void start(int n) {
        state = n;
        // loadLevel ends in start(3), so state 9 only lasts for the call.
        if (n == 9) {
            loadLevel(1, false);
        }
    }

    private static final boolean softKeysShown() {
        // Labels show only on the screen that set them; moving to another screen hides them
        // without clearing them.
        return leftSoftKey != null && softKeyScreen == Menu.screenId;
    }

    // The labels stay with the screen that set them.
    public static final void setSoftKeys(String left, String right) {
        softKeyScreen = Menu.screenId;
        leftSoftKey = left;
        rightSoftKey = right;
    }

    public static final void vibrate(int a, int b, int ms) {
        // Display needs the MIDlet, so nothing vibrates before App has started.
        if (vibrationEnabled && App.instance != null) {
            Display.getDisplay(App.instance).vibrate(ms);
        }
    }

    public static final void setTileSize(int n) {
        tileSize = n;
    }

    // A message over the screen; any key closes it.
    public static final void showDialog(String title, StringBuffer text, int a, int b) {
        dialogText = text;
    }

    // Builds level n and plays it; from the title, with a new game's player.
    public static final void loadLevel(int n, boolean flag) {
        // Map 0 means no game is running, so a level loaded from the title starts with a new
        // player; between levels the player carries over.
        if (MapNames.currentMap == 0) {
            GameState.newGame();
        }
        MapNames.currentMap = n;
        World.build(n);
        GameState.levelTurns = 0;
        GameState.levelXp = 0;
        MapNames.levelStartTime = App.time;
        // save2 always holds the start of the level just built.
        writeRecord("save2", saveGame());
        start(3);
    }

    public static final void updateInput() {
        Graphics.focusX = viewX;
        Graphics.focusY = viewY;
    }

    // The game ends: no level is played.
    public static final void endGame(boolean b) {
        MapNames.currentMap = 0;
        World.actorCount = 0;
        GameState.selectedActor = null;
        creditsActive = false;
    }

    public static final int saveSlot() {
        // Saves go to slot 1; save2 is the start of the current level.
        return 1;
    }

    // Shows msg while the options (vibration and sound) are written.
    public static final void showProgress(String msg) {
        Graphics.drawPanel(4, Graphics.screenBounds[3] / 2 - 10, Graphics.screenBounds[2] - 8, 20, true, false);
        Graphics.drawText(msg, Graphics.centerX, Graphics.screenBounds[3] / 2, 48);
        // The panel is painted at once, before the record store write holds up the thread.
        Graphics.flush();
        // Two bytes, 1 or 0 each, in the order loadOptions reads them.
        writeRecord("options", new byte[] {(byte) (vibrationEnabled ? 1 : 0), (byte) (Sound.enabled ? 1 : 0)});
        saveProgress = 100;
    }

    public static final void loadOptions() {
        byte[] b = readRecord("options");
        if (b != null) {
            vibrationEnabled = b[0] != 0;
            Sound.enabled = b[1] != 0;
        }
    }

    // A save keeps the start of its level beside it, for Restart Level after it is loaded.
    public static final void beginSave(int next, String msg) {
        showProgress(msg);
        writeRecord("save" + saveSlot(), saveGame());
        // start1 becomes a copy of save2: the start of the level the save was made on.
        writeRecord("start" + saveSlot(), readRecord("save2"));
        start(next);
    }

    public static final void beginLoad(int slot, String msg) {
        showProgress(msg);
        byte[] b = readRecord("save" + slot);
        try {
            loadGame(new DataInputStream(new ByteArrayInputStream(b)));
        } catch (IOException e) {
            App.reportException(e, 31);
        }
        // Slot 2 is itself a level start; any other slot brings its stored level start back into
        // save2.
        if (slot != 2) {
            writeRecord("save2", readRecord("start" + slot));
        }
        start(3);
    }

    // The game as a save holds it: the level, the player's cell, the figures, the player, the
    // actors' state and the automap.
    private static final byte[] saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The order of writes here is the save format: loadGame reads every value back in the same
        // order, so the two must change together.
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Map and cell are written as single bytes and read back signed, so each must lie in
            // 0..127 to come back unchanged.
            out.writeByte(MapNames.currentMap);
            out.writeByte(World.playerCell);
            int[] figures = figures();
            for (int i = 0; i < figures.length; i++) {
                out.writeInt(figures[i]);
            }
            out.write(GameState.itemCounts);
            for (int i = 0; i < 5; i++) {
                // Ammo is written as a byte; grant keeps it at 99 or less.
                out.writeByte(GameState.ammo[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeInt(GameState.stats[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.writeByte(GameState.seenMonsters[i]);
            }
            GameState.player.save(out);
            GameState.baseStats.save(out);
            // Only each actor's flags and combat stats are kept; loadGame rebuilds the same level
            // and lays them over its actors in the same order.
            for (int i = 0; i < World.actorCount; i++) {
                Actor a = World.actors[i];
                out.writeInt(a.flags);
                out.writeBoolean(a.combat != null);
                if (a.combat != null) {
                    a.combat.stats.save(out);
                }
            }
            for (int i = 0; i < MapNames.revealed.length; i++) {
                out.writeBoolean(MapNames.revealed[i]);
            }
        } catch (IOException e) {
            App.reportException(e, 30);
        }
        return bytes.toByteArray();
    }

    private static final int[] figures() {
        // Nineteen values. Play time is the total so far, including this session: playTime 60000,
        // sessionStart 10000 and time 25000 give 75000. The last value is the time spent on this
        // level.
        return new int[] {GameState.level, GameState.xp, GameState.xpNext, GameState.gold, GameState.weaponsOwned,
            GameState.ringsOwned, GameState.keysOwned, GameState.equippedRing, GameState.armorLevel, GameState.deaths,
            GameState.playTime + App.time - GameState.sessionStart, GameState.totalTurns, GameState.levelTurns,
            GameState.levelXp, GameState.perfectKills, GameState.bonusLevels, GameState.seenCount,
            GameState.progressFlags, App.time - MapNames.levelStartTime};
    }

    private static final void loadGame(DataInputStream in) throws IOException {
        int map = in.readByte();
        int cell = in.readByte();
        // figures() is called only for its length, the count of saved ints.
        int[] f = new int[figures().length];
        for (int i = 0; i < f.length; i++) {
            f[i] = in.readInt();
        }
        GameState.level = f[0];
        GameState.xp = f[1];
        GameState.xpNext = f[2];
        GameState.gold = f[3];
        GameState.weaponsOwned = f[4];
        GameState.ringsOwned = f[5];
        GameState.keysOwned = f[6];
        GameState.equippedRing = f[7];
        GameState.armorLevel = f[8];
        // Deaths go on counting while a game runs; from the title the save's count comes back.
        if (MapNames.currentMap == 0) {
            GameState.deaths = f[9];
        }
        GameState.playTime = f[10];
        // The saved play time goes on from now as a new session.
        GameState.sessionStart = App.time;
        GameState.totalTurns = f[11];
        GameState.levelTurns = f[12];
        GameState.levelXp = f[13];
        GameState.perfectKills = f[14];
        GameState.bonusLevels = f[15];
        GameState.seenCount = f[16];
        GameState.progressFlags = f[17];
        // Shifts the level start back by the saved span: time 3000 and a saved 40000 give -37000,
        // so time minus start is 40000 again.
        MapNames.levelStartTime = App.time - f[18];
        in.readFully(GameState.itemCounts);
        for (int i = 0; i < 5; i++) {
            GameState.ammo[i] = in.readByte();
        }
        for (int i = 0; i < 6; i++) {
            GameState.stats[i] = in.readInt();
        }
        for (int i = 0; i < 16; i++) {
            GameState.seenMonsters[i] = in.readByte();
        }
        // New Units with kind -1 are filled from the stream in the order they were saved.
        GameState.player = new Unit();
        GameState.player.kind = -1;
        GameState.player.load(in);
        GameState.baseStats = new Unit();
        GameState.baseStats.kind = -1;
        GameState.baseStats.load(in);
        // currentMap changes only here, after the deaths check above, which needs the map from
        // before the load.
        MapNames.currentMap = map;
        World.build(map);
        for (int i = 0; i < World.actorCount; i++) {
            Actor a = World.actors[i];
            a.flags = in.readInt();
            if (in.readBoolean()) {
                a.combat.stats.load(in);
            } else {
                // An actor saved without a combat part loses the one the newly built level gave
                // it.
                a.combat = null;
            }
        }
        for (int i = 0; i < MapNames.revealed.length; i++) {
            MapNames.revealed[i] = in.readBoolean();
        }
        World.moveTo(cell);
    }

    private static final void writeRecord(String name, byte[] data) {
        try {
            // Each store keeps one record with id 1: a new store gets it added, and later writes
            // overwrite it.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Failures are printed with code 32 and not passed on.
            App.reportException(e, 32);
        }
    }

    // The record's bytes, or null when there is none
    public static final byte[] readRecord(String name) {
        try {
            // With create false a missing store throws, so both a missing store and an empty one
            // give null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
