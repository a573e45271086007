/*
 * Draws a game's heads-up overlay each frame: border tiles, a direction arrow, a top line showing
 * a message or the selected actor's name, a segmented health bar for the selected target, and a
 * bottom panel with the player's health, level, status and weapon type, plus stacked popup
 * bubbles. Messages sit in a five-slot queue of pooled buffers; only slot 0 is shown, scrolled if
 * too long, and dropped 150 after its duration ends. Popups use a three-slot queue that
 * updatePopupTimer trims 3000 after each was added. initBuffers must run before any message or
 * popup call, because the pooled buffers are null until then. draw(parts) is the per-frame entry
 * point.
 */
import javax.microedition.lcdui.Image;

public final class HudOverlay {
    /**
     * Height of the bottom status strip, set to 15 by initBuffers; it is subtracted from the
     * screen height when placing the side borders, the frame lines and the bottom arrow.
     */
    public static int statusHeight;

    /**
     * Column of 11x11 icons; drawTooltip takes its source y as iconIndex * 11.
     */
    public static Image iconSheet;

    /**
     * Holds 12x12 arrow frames at source y 0, 12 and 24, picked by popupStyle.
     */
    public static Image arrowImage;

    /**
     * Holds 10x13 frames stacked vertically, so frame n starts at y 13 * n; frames 4 to 9 mark
     * weapon types.
     */
    public static Image statusIcons;

    /**
     * Bottom panel image, anchored at the centre bottom; it is cropped to its middle when the
     * screen is narrower than it.
     */
    public static Image panelImage;

    /**
     * Holds two 22-pixel tiles: the one at x 0 fills left of the panel, the one at x 22 fills
     * right of it.
     */
    public static Image panelTileImage;

    public static Image frameImage;

    /**
     * Holds two 10x6 frames: y 0 is used for a tail under the bubble, y 6 for one above it.
     */
    public static Image bubbleTail;

    public static Image statIcon;

    /**
     * Tiled along the top 14-pixel row and, when shown, the side columns.
     */
    public static Image borderImage;

    /**
     * Each offsets array is {dx, dy, width, height} relative to Graphics.centerX and the screen
     * bottom; its element is drawn centred at (dx + width / 2, dy + height / 2).
     */
    private static int[] hpLabelOffsets = new int[4];

    /**
     * Rectangle of the vertical player health bar, which fills upward from its bottom edge.
     */
    private static int[] barOffsets = new int[4];

    private static int[] levelOffsets = new int[4];

    private static int[] iconOffsets = new int[4];

    private static int[] ammoOffsets = new int[4];

    private static int[] ammoIconOffsets = new int[4];

    /**
     * Doubles as the anchor for popup bubbles and as the box holding statIcon.
     */
    private static int[] bannerOffsets = new int[4];

    /**
     * Element 0 is never set in initBuffers; drawPopupBubbles recomputes it on each call from
     * popupMaxLength.
     */
    private static int[] tooltipOffsets = new int[4];

    /**
     * Slots 0 to messageCount - 1 hold queued messages, oldest at 0; each slot keeps its own
     * buffer and only its text moves.
     */
    private static StringBuffer[] messageLines = new StringBuffer[5];

    /**
     * Per-slot flags: bit 0x1 clears the queue on add, and bit 0x2 draws the message boxed, caps
     * its duration at 1500 and makes its removal call Graphics.invalidate.
     */
    private static int[] messageFlags = new int[5];

    public static int messageCount;

    /**
     * App.time at which the message now in slot 0 started its display period.
     */
    private static int lastMessageTime;

    /**
     * How long slot 0 stays visible, in App.time units; it is removed 150 later.
     */
    private static int messageDuration;

    private static StringBuffer[] popupLines = new StringBuffer[3];

    /**
     * App.time when each popup was added; the oldest expires 3000 after its entry.
     */
    private static int[] popupTimes = new int[3];

    public static int popupCount;

    /**
     * Longest active popup line in characters, which sets the bubble width.
     */
    private static int popupMaxLength;

    public static StringBuffer hintText = new StringBuffer(32);

    public static StringBuffer titleText = new StringBuffer(32);

    /**
     * Scratch buffer shared by commitMessage and by drawTooltip, which formats the actor's name
     * into it, so its text does not last past either call.
     */
    private static StringBuffer tempLine = new StringBuffer(64);

    public static StringBuffer pendingText = new StringBuffer(64);

    /**
     * Shown on the top line when no message is queued; pendingInfo wins over pendingText.
     */
    public static StringBuffer pendingInfo = new StringBuffer(64);

    /**
     * These number buffers are refilled each frame rather than building new strings.
     */
    private static StringBuffer hpText = new StringBuffer(4);

    private static StringBuffer levelText = new StringBuffer(4);

    private static StringBuffer ammoText = new StringBuffer(3);

    /**
     * The arrow shows while App.time is below this; drawPopup resets it to 0 once it has passed.
     */
    public static int popupEndTime;

    /**
     * A negative value hides the arrow whatever popupEndTime holds.
     */
    public static int popupX;

    /**
     * Sets where the arrow is drawn: 0 draws nothing, 1 draws frame 24 at the right middle, 3
     * draws frame 12 at the left middle, and any other value draws frame 0 at the bottom centre.
     */
    public static int popupStyle;

    /**
     * Actor whose bar drawTargetBar last drew; a change to it starts a new bar without animation.
     */
    public static Actor currentTarget;

    /**
     * Health the target bar animates away from; targetLastHp detects changes between frames.
     */
    private static int targetShownHp;

    private static int targetLastHp;

    /**
     * Player health shown before the latest change; lastHpValue is the newest value seen.
     */
    public static int displayedHp;

    public static int lastHpValue;

    private static int targetChangeTime;

    public static int lastChangeTime;

    /**
     * hudTimer, barTimer and popupTimer each end up holding the App.now() time spent in
     * drawTooltip, drawStatBar and drawPopup.
     */
    public static int hudTimer;

    public static int barTimer;

    public static int popupTimer;

    /**
     * Allocates the pooled buffers, empties both queues and fills the layout tables; it always
     * returns true.
     */
    public static final boolean initBuffers() {
        int i;
        for (i = 0; i < messageLines.length; i++)
            messageLines[i] = new StringBuffer(64);
        for (i = 0; i < popupLines.length; i++)
            popupLines[i] = new StringBuffer(16);
        messageCount = 0;
        popupCount = 0;
        barOffsets[0] = 36;
        barOffsets[1] = -23;
        barOffsets[2] = 23;
        barOffsets[3] = 20;
        hpLabelOffsets[0] = 36;
        hpLabelOffsets[1] = -22;
        hpLabelOffsets[2] = 20;
        hpLabelOffsets[3] = 16;
        levelOffsets[0] = 11;
        levelOffsets[1] = -13;
        levelOffsets[2] = 22;
        levelOffsets[3] = 13;
        iconOffsets[0] = -4;
        iconOffsets[1] = -14;
        iconOffsets[2] = 22;
        iconOffsets[3] = 13;
        ammoOffsets[0] = -22;
        ammoOffsets[1] = -13;
        ammoOffsets[2] = 22;
        ammoOffsets[3] = 13;
        ammoIconOffsets[0] = -36;
        ammoIconOffsets[1] = -14;
        ammoIconOffsets[2] = 22;
        ammoIconOffsets[3] = 13;
        bannerOffsets[0] = -57;
        bannerOffsets[1] = -22;
        bannerOffsets[2] = 19;
        bannerOffsets[3] = 19;
        tooltipOffsets[1] = -71;
        tooltipOffsets[2] = 0;
        tooltipOffsets[3] = 0;
        statusHeight = 15;
        return true;
    }

    /**
     * Requires messageCount > 0, since messageCount-- would otherwise make the index -1. Text is
     * copied down one slot so that each buffer stays in place.
     */
    private static final void removeOldestMessage() {
        // A boxed front message triggers Graphics.invalidate before it is removed.
        if ((messageFlags[0] & 0x2) != 0)
            Graphics.invalidate();
        for (int i = 0; i < messageCount - 1; i++) {
            messageLines[i].setLength(0);
            messageLines[i].append(messageLines[i + 1]);
            messageFlags[i] = messageFlags[i + 1];
        }
        messageCount--;
        messageLines[messageCount].setLength(0);
        messageFlags[messageCount] = 0;
        // The message promoted to slot 0 starts its own timing here.
        if (messageCount > 0)
            updateMessageDuration();
    }

    /**
     * Restarts the clock for slot 0. A message that fits in Graphics.lineChars gets 1200; a longer
     * one gets 100 per character, so with lineChars 20 a 35-character message lasts 3500, or 1500
     * if boxed.
     */
    private static final void updateMessageDuration() {
        lastMessageTime = App.time;
        int l = messageLines[0].length();
        if (l <= Graphics.lineChars) {
            messageDuration = 1200;
            return;
        }
        messageDuration = l * 100;
        if ((messageFlags[0] & 0x2) != 0 && messageDuration > 1500)
            messageDuration = 1500;
    }

    public static final void showMessage(String s) {
        // Overwrites Graphics.textBuffer, so text a caller was building there is lost.
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(s);
        showMessage(Graphics.textBuffer, 0);
    }

    public static final void showMessage(String s, int flags) {
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(s);
        showMessage(Graphics.textBuffer, flags);
    }

    public static final void showMessage(StringBuffer sb) {
        showMessage(sb, 0);
    }

    public static final void showMessage(StringBuffer sb, int flags) {
        if (sb == null)
            return;
        // With bit 0x1 the older slots are ignored but not cleared, and the repeat check that
        // follows can never match.
        if ((flags & 0x1) != 0)
            messageCount = 0;
        // An exact repeat of the newest queued message is dropped.
        if (messageCount > 0 && sb.toString().equals(messageLines[messageCount - 1].toString()))
            return;
        // A full queue drops its oldest message to make room.
        if (messageCount == messageLines.length)
            removeOldestMessage();
        messageLines[messageCount].setLength(0);
        TextFormatter.formatInto(sb, 9999, messageLines[messageCount]);
        messageFlags[messageCount] = flags;
        messageCount++;
        // Only the message that becomes the front is timed now; later ones are timed when
        // removeOldestMessage promotes them.
        if (messageCount == 1) {
            updateMessageDuration();
            // A clearing message stays twice as long, for example 1200 becomes 2400.
            if ((flags & 0x1) != 0)
                messageDuration *= 2;
        }
    }

    /**
     * Returns the next free pooled line for the caller to fill; messageCount is not raised until
     * commitMessage is called.
     */
    public static final StringBuffer beginMessage() {
        return beginMessage(0);
    }

    /**
     * Clears and evicts as showMessage does, but it has no repeat check, and bit 0x1 does not
     * double the duration. The returned slot is reused by the next begin or show call unless
     * commitMessage runs first.
     */
    public static final StringBuffer beginMessage(int flags) {
        if ((flags & 0x1) != 0)
            messageCount = 0;
        if (messageCount == messageLines.length)
            removeOldestMessage();
        messageLines[messageCount].setLength(0);
        messageFlags[messageCount] = flags;
        return messageLines[messageCount];
    }

    /**
     * Reads messageLines[messageCount], so it assumes beginMessage ran just before; with a full
     * queue and no beginMessage the index would be out of range.
     */
    public static final void commitMessage() {
        tempLine.setLength(0);
        // The raw text is copied out first because the slot is both the formatter's source and its
        // target.
        tempLine.append(messageLines[messageCount]);
        messageLines[messageCount].setLength(0);
        TextFormatter.formatInto(tempLine, 9999, messageLines[messageCount]);
        messageCount++;
        if (messageCount == 1)
            updateMessageDuration();
    }

    /**
     * Coordinates are offset by -viewBounds[0], so x 0 of the screen is at -viewBounds[0]. The top
     * row is always tiled; the side columns only when the clip width differs from the play width.
     */
    private static final void drawBorder() {
        tileImage(borderImage, -Graphics.viewBounds[0], 0, Graphics.screenBounds[2], 14);
        if (Graphics.clipBounds[2] != Graphics.playBounds[2]) {
            tileImage(borderImage, -Graphics.viewBounds[0], 14, Graphics.viewBounds[0], Graphics.screenBounds[3] - statusHeight - 14);
            tileImage(borderImage, Graphics.viewBounds[2], 14, Graphics.viewBounds[0], Graphics.screenBounds[3] - statusHeight - 14);
        }
        if (Graphics.clipBounds[3] == Graphics.viewBounds[3])
            return;
        // hatched stripes above and below the view
        Graphics.setColor(-15133690);
        // i is half the vertical space the view leaves below the 14-pixel top row; for example
        // clip height 200 and view height 160 give i = 13.
        int i = (Graphics.clipBounds[3] - 14 - Graphics.viewBounds[3]) / 2;
        int x = -Graphics.viewBounds[0];
        int j = x - i;
        // Every 20 pixels two crossed diagonals are drawn, each doubled one pixel left and right,
        // once in the stripe above the view and once below it.
        for (int k = x; k < Graphics.clipBounds[2]; k += 20) {
            Graphics.drawLine(x - 1, -Graphics.viewBounds[1] + i, j - 1, -Graphics.viewBounds[1]);
            Graphics.drawLine(j - 1, -Graphics.viewBounds[1] + i, x - 1, -Graphics.viewBounds[1]);
            Graphics.drawLine(x + 1, -Graphics.viewBounds[1] + i, j + 1, -Graphics.viewBounds[1]);
            Graphics.drawLine(j + 1, -Graphics.viewBounds[1] + i, x + 1, -Graphics.viewBounds[1]);
            Graphics.drawLine(x - 1, Graphics.viewBounds[3] + i - 1, j - 1, Graphics.viewBounds[3] - 1);
            Graphics.drawLine(j - 1, Graphics.viewBounds[3] + i - 1, x - 1, Graphics.viewBounds[3] - 1);
            Graphics.drawLine(x + 1, Graphics.viewBounds[3] + i - 1, j + 1, Graphics.viewBounds[3] - 1);
            Graphics.drawLine(j + 1, Graphics.viewBounds[3] + i - 1, x + 1, Graphics.viewBounds[3] - 1);
            x += 20;
            j += 20;
        }
    }

    /**
     * Fills the rectangle with copies of img. When the area is shorter than the image, only its
     * bottom rows are used, so a 14-high strip from a 20-high image takes rows 6 to 19.
     */
    public static final void tileImage(Image img, int x, int y, int width, int height) {
        int srcHeight = 0;
        int srcY = 0;
        if (height < img.getHeight()) {
            srcHeight = height;
            srcY = img.getHeight() - height;
        } else {
            srcHeight = img.getHeight();
        }
        for (int dy = 0; dy < height; dy += img.getHeight()) {
            for (int dx = 0; dx < width; dx += img.getWidth()) {
                int w = img.getWidth();
                // The last column is cropped: width 50 with a 22-wide image draws 22, 22 and 6
                // pixels.
                if (dx + w > width)
                    w = width - dx;
                Graphics.drawRegion(img, 0, srcY, w, srcHeight, 0, x + dx, y + dy);
            }
        }
    }

    /**
     * Covers the 150 window in which a boxed front message has outlived its duration but
     * drawTooltip has not yet removed it.
     */
    public static final boolean isBoxedMessageHidden() {
        return (messageCount > 0 && App.time - lastMessageTime > messageDuration && (messageFlags[0] & 0x2) != 0);
    }

    /**
     * Picks the top-line text by priority: queued message, pendingInfo, pendingText, then the
     * selected actor's name when GameCanvas.state is not 2 and the actor's type is neither 0 nor
     * 12. The name gets an icon, a box or a replacement text from its type and subType.
     */
    private static final void drawTooltip() {
        StringBuffer sb = null;
        boolean hidden = false;
        boolean boxed = false;
        int iconIndex = -1;
        int scroll = 0;
        int textX = 2;
        Actor actor = GameState.selectedActor;
        hudTimer = App.now();
        // Removal waits 150 after the duration, so for that span the message is only hidden.
        if (messageCount > 0 && App.time - lastMessageTime > messageDuration + 150)
            removeOldestMessage();
        if (messageCount > 0) {
            sb = messageLines[0];
            if ((messageFlags[0] & 0x2) != 0)
                boxed = true;
            if (App.time - lastMessageTime > messageDuration) {
                hidden = true;
            } else {
                // Text longer than a line scrolls one character per 100 after a 750 pause: with 10
                // extra characters, elapsed 1250 gives scroll 5, and from 1750 on it stays at 10.
                int overflow = sb.length() - Graphics.lineChars;
                if (overflow > 0) {
                    int elapsed = App.time - lastMessageTime;
                    if (elapsed > 750) {
                        scroll = (elapsed - 750) / 100;
                        if (scroll > overflow)
                            scroll = overflow;
                    }
                }
            }
        } else if (pendingInfo.length() > 0) {
            sb = pendingInfo;
        } else if (pendingText.length() > 0) {
            sb = pendingText;
        } else if (GameCanvas.state != 2 && actor != null && actor.data.type != 0 && actor.data.type != 12) {
            // The name is formatted through Graphics.textBuffer into tempLine, and textBuffer is
            // then emptied.
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(actor.name);
            sb = tempLine;
            tempLine.setLength(0);
            TextFormatter.formatInto(Graphics.textBuffer, 9999, sb);
            Graphics.textBuffer.setLength(0);
            // Shows icon 1 within ranges[1], upgraded to icon 3 when item 555 is held and its
            // 4-bit field in bits 27 to 30 is nonzero; for example value 0x18000000 gives 3.
            if (actor.data.type == 7 && actor.data.subType == 5) {
                int distance = actor.distanceTo(Graphics.focusX, Graphics.focusY);
                if (distance <= BattleState.ranges[1]) {
                    int index = ItemTable.indexOf(555);
                    iconIndex = 1;
                    if (index != -1) {
                        int level = (ItemTable.values[index] & 0x78000000) >> 27;
                        if (level != 0)
                            iconIndex = 3;
                    }
                }
            } else if (actor.data.type == 3) {
                int distance = actor.distanceTo(Graphics.focusX, Graphics.focusY);
                if (distance <= BattleState.ranges[0])
                    iconIndex = 1;
            } else if (actor.data.type == 2) {
                // Without flag 0x400000, subType 10 hides the line and subType 2 is renamed; the
                // same test keeps drawTargetBar from drawing them.
                if (actor.data.subType == 10 && (actor.flags & 0x400000) == 0) {
                    hidden = true;
                } else if (actor.data.subType == 2 && (actor.flags & 0x400000) == 0) {
                    sb.setLength(0);
                    sb.append("Treasure Chest");
                }
                iconIndex = 0;
            } else if (actor.data.type != 5 && (actor.data.type != 7 || actor.data.subType != 1)) {
                if (actor.data.type == 7 && actor.data.subType == 2) {
                    boxed = true;
                } else if (actor.data.type == 10) {
                    iconIndex = 0;
                } else if (actor.data.type == 15) {
                    // On map 9 bit 0x100 of link marks an active destination whose low byte
                    // indexes MapNames.names; elsewhere the line points to map 8 only once
                    // progressFlags bit 0x2 is set.
                    if (MapNames.currentMap == 9) {
                        if ((actor.link & 0x100) != 0) {
                            boxed = true;
                            sb.setLength(0);
                            TextFormatter.begin("To %1");
                            TextFormatter.addString(MapNames.names[actor.link & 0xFF]);
                            TextFormatter.writeTo(sb);
                        } else {
                            sb.setLength(0);
                            sb.append("Inactive Portal");
                        }
                    } else if ((GameState.progressFlags & 0x2) != 0) {
                        boxed = true;
                        sb.setLength(0);
                        TextFormatter.begin("To %1");
                        TextFormatter.addString(MapNames.names[8]);
                        TextFormatter.writeTo(sb);
                    }
                }
            } else {
                // Icon 2 appears within ranges[0]; type 5 with rarity 1 is also boxed.
                int distance = actor.distanceTo(Graphics.focusX, Graphics.focusY);
                if (distance <= BattleState.ranges[0])
                    iconIndex = 2;
                if (actor.data.type == 5 &&
                        actor.data.rarity == 1)
                    boxed = true;
            }
        } else {
            hidden = true;
        }
        // Even when hidden, the target bar below is still drawn.
        if (!hidden)
            if (boxed) {
                Graphics.textBuffer.setLength(0);
                // Reflows the text into lines of at most Graphics.tooltipChars, joined by '|'.
                TextFormatter.formatInto(sb, Graphics.tooltipChars, Graphics.textBuffer);
                int length = Graphics.textBuffer.length();
                // Eleven characters give 9 + 70 + 8 = 87 pixels; the '|' separators count, and the
                // width is capped at the view width.
                int boxWidth = 9 + (length - 1) * 7 + 8;
                if (boxWidth > Graphics.viewBounds[2])
                    boxWidth = Graphics.viewBounds[2];
                int centerX = -Graphics.viewBounds[0] + Graphics.screenBounds[2] / 2;
                // Line count is estimated from length: 25 characters with tooltipChars 12 give 3
                // lines and a box 40 high.
                int lines = 1 + length / Graphics.tooltipChars;
                Graphics.setColor(-16777216);
                Graphics.fillRect(centerX - boxWidth / 2, 36, boxWidth - 1, 12 * lines + 4);
                Graphics.setColor(-5592406);
                Graphics.drawRect(centerX - boxWidth / 2, 36, boxWidth - 1, 12 * lines + 4);
                String s = Graphics.textBuffer.toString();
                int start = 0;
                int lineY = 39;
                int end;
                // lines are separated by '|'
                while ((end = s.indexOf('|', start)) >= 0) {
                    Graphics.drawText(s.substring(start, end), centerX, lineY, 17, 0, end - start);
                    start = end + 1;
                    lineY += 12;
                }
                Graphics.drawText(s.substring(start), centerX, lineY, 17, 0, s.length() - start);
            } else {
                // The icon takes the left 11 pixels and pushes the text right.
                if (iconIndex != -1) {
                    Graphics.drawRegion(iconSheet, 0, iconIndex * 11, 11, 11, 0, 2 - Graphics.viewBounds[0], 1);
                    textX += 11;
                }
                int length = sb.length();
                // At 9 pixels a character, text that would pass the screen edge is cut to (screen
                // width - textX) / 7 characters: 25 characters with textX 13 on a 176-wide screen
                // give 23.
                if (textX + 9 * (length + 1) > Graphics.screenBounds[2])
                    length = (Graphics.screenBounds[2] - textX) / 7;
                // scroll is the index of the first character drawn.
                Graphics.drawText(sb, textX - Graphics.viewBounds[0], 2, 0, scroll, length);
            }
        drawTargetBar();
        hudTimer = App.now() - hudTimer;
    }

    public static final void drawTitles() {
        if (titleText.length() > 0)
            Graphics.drawText(titleText, Graphics.centerX, 1, 16);
        // The hint sits 25 pixels above the view's bottom edge.
        if (hintText.length() > 0)
            Graphics.drawText(hintText, Graphics.centerX, Graphics.viewBounds[3] - 24 - 1, 16);
    }

    /**
     * GameState.drawEffects runs first on every call, whether or not an arrow is shown.
     */
    private static final void drawPopup() {
        popupTimer = App.now();
        GameState.drawEffects();
        if (App.time >= popupEndTime || popupX < 0) {
            if (popupEndTime != 0)
                popupEndTime = 0;
        } else if (popupStyle != 0) {
            int frame = 0;
            int x = 0;
            int y = 0;
            if (popupStyle == 1) {
                x = Graphics.viewBounds[2] - 20;
                y = Graphics.viewBounds[3] >> 1;
                frame = 24;
            } else if (popupStyle == 3) {
                x = 20;
                y = Graphics.viewBounds[3] >> 1;
                frame = 12;
            } else {
                x = Graphics.viewBounds[2] >> 1;
                y = Graphics.viewBounds[3] - statusHeight - 25;
            }
            // frame is the arrow's source y within arrowImage.
            Graphics.drawRegion(arrowImage, 0, frame, 12, 12, 0, x, y, 48);
        }
        popupTimer = App.now() - popupTimer;
    }

    /**
     * The health shown slides toward a new value over 250: from 80 down to 40, after 125 it shows
     * 80 - 40 * 125 / 250 = 60. displayedHp keeps the old value until the 250 has passed.
     */
    private static final void drawStatBar() {
        int baseX = Graphics.centerX;
        int baseY = Graphics.screenBounds[3];
        barTimer = App.now();
        int hp = GameState.player.health;
        int maxHp = GameState.player.maxHealth;
        // Clamps the shown value when the maximum drops below it.
        if (displayedHp > maxHp) {
            lastHpValue = maxHp;
            displayedHp = maxHp;
        }
        if (hp != lastHpValue) {
            lastHpValue = hp;
            lastChangeTime = App.time;
        }
        if (App.time - lastChangeTime > 250) {
            displayedHp = hp;
        } else {
            int diff = displayedHp - lastHpValue;
            hp = displayedHp - diff * (App.time - lastChangeTime) / 250;
        }
        // ratio is hp / maxHp in 8.8 fixed point, so maxHp must be positive: 60 of 100 gives
        // 3932160 / 25600 = 153, about 0.6 * 256.
        int ratio = (hp << 16) / (maxHp << 8);
        // Scales the bar height and rounds: 153 with height 20 gives (3060 + 128) >> 8 = 12 filled
        // pixels.
        int fillHeight = (ratio * (barOffsets[3] << 8) >> 8) + 128 >> 8;
        Graphics.setColor(-13421773);
        // The unfilled part is drawn above, the filled part from the bottom up.
        Graphics.fillRect(baseX + barOffsets[0], baseY + barOffsets[1], barOffsets[2], barOffsets[3] - fillHeight);
        Graphics.setColor(-3407872);
        Graphics.fillRect(baseX + barOffsets[0], baseY + barOffsets[1] + barOffsets[3] - fillHeight, barOffsets[2], fillHeight);
        if (Graphics.screenBounds[2] >= panelImage.getWidth()) {
            Graphics.drawImage(panelImage, baseX, Graphics.screenBounds[3], 18);
        } else {
            // Takes the middle of the panel: a 240-wide panel on a 176-wide screen starts at x 32.
            int srcX = (panelImage.getWidth() - Graphics.screenBounds[2]) / 2;
            Graphics.drawRegion(panelImage, srcX, 0, Graphics.screenBounds[2], panelImage.getHeight(), 0, 0, Graphics.screenBounds[3], 6);
        }
        // On a wider screen, tiles step left from viewBounds[0] and right from the panel's edge,
        // and the last right tile is cropped to the screen.
        if (Graphics.screenBounds[2] > panelImage.getWidth()) {
            for (int x = Graphics.viewBounds[0]; x > 0; x -= 22)
                Graphics.drawRegion(panelTileImage, 0, 0, 22, 22, 0, x - Graphics.viewBounds[0], Graphics.screenBounds[3], 10);
            for (int x = baseX + panelImage.getWidth() / 2; x < Graphics.screenBounds[2]; x += 22) {
                int w = 22;
                if (x + 22 > Graphics.screenBounds[2])
                    w = 22 - (x + 22 - Graphics.screenBounds[2]);
                Graphics.drawRegion(panelTileImage, 22, 0, w, 22, 0, x, Graphics.screenBounds[3], 6);
            }
        }
        Graphics.drawImage(statIcon, baseX + bannerOffsets[0] + bannerOffsets[2] / 2, baseY + bannerOffsets[1] + bannerOffsets[3] / 2, 48);
        hpText.setLength(0);
        // The number shown is the animated value, matching the bar.
        hpText.append(hp);
        Graphics.drawText(hpText, baseX + hpLabelOffsets[0] + hpLabelOffsets[2] / 2, baseY + hpLabelOffsets[1] + hpLabelOffsets[3] / 2, 48);
        levelText.setLength(0);
        levelText.append(GameState.level);
        Graphics.drawText(levelText, baseX + levelOffsets[0] + levelOffsets[2] / 2, baseY + levelOffsets[1] + levelOffsets[3] / 2, 48);
        Graphics.drawRegion(statusIcons, 0, 13 * GameState.playerStatus, 10, 13, 0, baseX + iconOffsets[0] + iconOffsets[2] / 2, baseY + iconOffsets[1] + iconOffsets[3] / 2, 48);
        // The weapon readout appears only while GameState.hudFlags is nonzero.
        if (GameState.hudFlags != 0) {
            ItemSlot slot = BattleState.slots[GameState.player.weapon];
            ammoText.setLength(0);
            if (slot.type() != 0) {
                ammoText.append(GameState.typeLabels[slot.type()]);
            } else {
                ammoText.append("--");
            }
            // At most two characters of the label are drawn.
            Graphics.drawText(ammoText, baseX + ammoOffsets[0] + ammoOffsets[2] / 2, baseY + ammoOffsets[1] + ammoOffsets[3] / 2, 48, 0, 2);
            int frame;
            // Types 1 to 3 use frames 4 to 6 and other nonzero types use 7; type 0 uses 9 for
            // weapon 8 and 8 for any other weapon.
            if (slot.type() == 1) {
                frame = 4;
            } else if (slot.type() == 2) {
                frame = 5;
            } else if (slot.type() == 3) {
                frame = 6;
            } else if (slot.type() != 0) {
                frame = 7;
            } else if (GameState.player.weapon == 8) {
                frame = 9;
            } else {
                frame = 8;
            }
            Graphics.drawRegion(statusIcons, 0, 13 * frame, 10, 13, 0, baseX + ammoIconOffsets[0] + ammoIconOffsets[2] / 2, baseY + ammoIconOffsets[1] + ammoIconOffsets[3] / 2, 48);
        }
        // Bubbles are drawn after the panel so they lie on top of it.
        drawPopupBubbles();
        barTimer = App.now() - barTimer;
    }

    /**
     * Bit 0x1 of parts adds the top line and target bar, bit 0x2 the bottom panel; the border and
     * arrow are drawn on every call.
     */
    public static final void draw(int parts) {
        drawBorder();
        if (Graphics.clipBounds[2] != Graphics.playBounds[2]) {
            Graphics.setColor(-9939423);
            Graphics.drawLine(Graphics.playBounds[2], 14, Graphics.playBounds[2], 14 + Graphics.playBounds[3]);
            Graphics.drawLine(-Graphics.viewBounds[0] + Graphics.screenBounds[2] - 1, 0, -Graphics.viewBounds[0] + Graphics.screenBounds[2] - 1, Graphics.screenBounds[3] - statusHeight);
            Graphics.setColor(-7310035);
            Graphics.drawLine(-1, 13, Graphics.playBounds[2], 13);
            Graphics.drawLine(-1, 14, -1, 14 + Graphics.playBounds[3]);
            Graphics.drawLine(-Graphics.viewBounds[0], 0, Graphics.screenBounds[2], 0);
            Graphics.drawLine(-Graphics.viewBounds[0], 0, -Graphics.viewBounds[0], Graphics.screenBounds[3] - statusHeight);
        }
        drawPopup();
        if ((parts & 0x1) != 0)
            drawTooltip();
        if ((parts & 0x2) != 0)
            drawStatBar();
    }

    private static final void drawTargetBar() {
        Actor actor;
        // No bar is drawn without a selection or combat data, or for subType 2 or 10 lacking flag
        // 0x400000; losing a drawn target triggers Graphics.invalidate.
        if ((actor = GameState.selectedActor) == null || actor.combat == null || ((actor.data.subType == 2 || actor.data.subType == 10) && (actor.flags & 0x400000) == 0)) {
            if (currentTarget != null)
                Graphics.invalidate();
            currentTarget = null;
            return;
        }
        int maxHp = actor.combat.stats.maxHealth;
        int hp = actor.combat.stats.health;
        // A new target starts with its current health and a change time of 0, so it shows without
        // animation.
        if (actor != currentTarget) {
            if (currentTarget != null)
                Graphics.invalidate();
            currentTarget = actor;
            targetShownHp = hp;
            targetLastHp = hp;
            targetChangeTime = 0;
        } else if (hp != targetLastHp) {
            targetLastHp = hp;
            targetChangeTime = App.time;
        }
        if (targetShownHp > maxHp)
            targetShownHp = maxHp;
        // The bar slides from targetShownHp to the current health over 250, as drawStatBar does.
        if (App.time - targetChangeTime > 250) {
            targetShownHp = hp;
        } else {
            int diff = targetShownHp - hp;
            hp = targetShownHp - diff * (App.time - targetChangeTime) / 250;
        }
        // Width is counted in segments of 2 pixels. SubType 15 uses ceil(12 * maxHp / 200), so 400
        // gives 24; other targets up to 200 health use ceil(maxHp / 4), so 100 gives 25 and 40
        // gives 10.
        int barWidth = 25;
        if (actor.data.subType == 12) {
            barWidth = 20;
        } else if (actor.data.subType == 13) {
            if ((actor.combat.flags & 0x1) != 0)
                barWidth = 40;
        } else if (actor.data.subType == 15) {
            barWidth = (3072 * ((maxHp << 16) / 51200) >> 8) + 256 - 1 >> 8;
        } else if (maxHp <= 200) {
            barWidth = (12800 * ((maxHp << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        // Filled segments are ceil(barWidth * hp / maxHp): 30 of 100 on 25 segments gives ratio
        // 76, then (1900 + 255) >> 8 = 8.
        int segments = ((barWidth << 8) * ((hp << 16) / (maxHp << 8)) >> 8) + 256 - 1 >> 8;
        // Centres a box 2 * barWidth + 2 wide; each segment is 1 pixel wide with a 1-pixel gap.
        int x = Graphics.centerX - (2 * barWidth + 2 >> 1);
        Graphics.setColor(-16777216);
        Graphics.fillRect(x, 26, 2 * barWidth + 2, 5);
        Graphics.setColor(-5592406);
        Graphics.drawRect(x, 26, 2 * barWidth + 2, 5);
        // The colour follows thirds: with barWidth 25, 8 or fewer segments use the first colour,
        // 17 or more the second, and the rest the third.
        if (segments <= barWidth / 3) {
            Graphics.setColor(-65536);
        } else if (barWidth - segments <= barWidth / 3) {
            Graphics.setColor(-16711936);
        } else {
            Graphics.setColor(-30720);
        }
        x += 2;
        for (int i = 0; i < segments; i++) {
            Graphics.fillRect(x, 28, 1, 2);
            x += 2;
        }
    }

    /**
     * Removes at most one popup per call, the oldest, once 3000 have passed since it was added, so
     * it must be called regularly.
     */
    public static final void updatePopupTimer() {
        if (popupCount == 0)
            return;
        if (App.time > popupTimes[0] + 3000) {
            Graphics.invalidate();
            removeOldestPopup();
            updatePopupWidth();
        }
    }

    /**
     * Placement depends on the weapon and GameCanvas.state: weapon 0 uses tooltipOffsets, or
     * bannerOffsets in state 13 only when hudFlags bit 0x1 is set, and in state 4 nothing is drawn
     * unless a target is pending or phase is 1.
     */
    public static final void drawPopupBubbles() {
        if (GameCanvas.state == 7 || popupCount == 0)
            return;
        int[] offsets = null;
        if (GameState.player.weapon == 0) {
            if (GameCanvas.state == 4 && BattleState.pendingTarget == null && BattleState.phase != 1)
                return;
            if (GameCanvas.state == 13) {
                if ((GameState.hudFlags & 0x1) == 0)
                    return;
                offsets = bannerOffsets;
            } else {
                // The bubble's right edge stays at centerX + viewBounds[2] / 2 - 5 whatever the
                // line length.
                tooltipOffsets[0] = Graphics.viewBounds[2] / 2 - (9 + 7 * popupMaxLength);
                offsets = tooltipOffsets;
            }
        } else {
            offsets = bannerOffsets;
        }
        int y = Graphics.viewBounds[3] + offsets[1];
        y -= 12;
        int x = Graphics.centerX + offsets[0] + offsets[2] / 2;
        Graphics.setColor(-10079284);
        // The box is 7 * popupMaxLength + 4 wide and 12 pixels per line plus 2 high.
        Graphics.fillRect(x, y - 12 * (popupCount - 1) - 2, 9 + 7 * (popupMaxLength - 1) + 2, 12 * popupCount + 2);
        Graphics.setColor(-1);
        Graphics.drawRect(x, y - 12 * (popupCount - 1) - 2, 9 + 7 * (popupMaxLength - 1) + 2, 12 * popupCount + 2);
        if (offsets == tooltipOffsets) {
            Graphics.drawRegion(bubbleTail, 0, 0, 10, 6, 0, x + 7 * (popupMaxLength - 1) - 5, y + 12, 5);
        } else if (offsets == bannerOffsets) {
            Graphics.drawRegion(bubbleTail, 0, 0, 10, 6, 0, x + 8, y + 12, 5);
        } else {
            Graphics.drawRegion(bubbleTail, 0, 6, 10, 6, 0, x + 10, y - 12 * popupCount + 2, 5);
        }
        for (int i = 0; i < popupCount; i++) {
            Graphics.drawText(popupLines[i], x + 1, y, 0);
            y -= 12;
        }
    }

    /**
     * Requires popupCount > 0; text moves down one slot as in removeOldestMessage.
     */
    private static final void removeOldestPopup() {
        for (int i = 0; i < popupCount - 1; i++) {
            popupLines[i].setLength(0);
            popupLines[i].append(popupLines[i + 1]);
            popupTimes[i] = popupTimes[i + 1];
        }
        popupCount--;
        popupLines[popupCount].setLength(0);
        popupTimes[popupCount] = 0;
    }

    /**
     * Only the count is reset; old text stays in the buffers but is no longer drawn.
     */
    private static final void clearPopups() {
        popupCount = 0;
    }

    /**
     * An empty buffer clears every popup, and a full queue drops its oldest. The new line is
     * stamped with App.time, which updatePopupTimer checks.
     */
    public static final void addPopup(StringBuffer sb) {
        if (sb == null)
            return;
        if (sb.length() == 0) {
            clearPopups();
            return;
        }
        if (popupCount == popupLines.length)
            removeOldestPopup();
        popupLines[popupCount].setLength(0);
        TextFormatter.formatInto(sb, 9999, popupLines[popupCount]);
        popupTimes[popupCount] = App.time;
        popupCount++;
        updatePopupWidth();
    }

    /**
     * Leaves 0 when no popup is active.
     */
    private static final void updatePopupWidth() {
        popupMaxLength = 0;
        for (int i = 0; i < popupCount; i++) {
            int length = popupLines[i].length();
            if (length > popupMaxLength)
                popupMaxLength = length;
        }
    }
}
