/*
 * Builds the game's menu screens as rows in Menu.entries and decides which screen follows when a
 * row is picked. loadMenus must run first: it reads the string table, the per-screen records and
 * the per-row records from /menus.bin, and loadScreen later turns them into rows. openMenu clears
 * the row list and fills it for one screen number, from those records, from game state or from
 * fixed text. activateItem maps a picked row to the number of the next screen, and selectItem
 * opens the item detail screen 48. State carried between screens includes Menu.pendingScreen,
 * selectedItem, pendingItemCode, the detail buffers and the saved cursor pairs.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MenuActions
{
    // Shop stock as triplets of item type, item id and count
    private static final byte[] itemKeys = ResourceReader.loadBytes(11);
    /**
     * One price per stock triplet, so the triplet that starts at offset slot in itemKeys has its
     * price at itemPrices[slot / 3]; for example slot 12 reads price 4.
     */
    private static final short[] itemPrices = ResourceReader.loadShorts(12);
    /**
     * Five values per menu row, read from /menus.bin: the string indices of label, value and
     * tooltip, then the row's data value and its flags (see loadScreen).
     */
    private static short[] rowRecords;
    /**
     * Five bytes per screen: screen id, menu type, back screen, first row index and row count, all
     * read unsigned.
     */
    private static byte[] screenRecords;
    /**
     * All menu strings joined together with no separators; stringOffsets and stringLengths locate
     * each one.
     */
    private static String stringTable;
    /**
     * Start of each string within stringTable, indexed by string number.
     */
    private static short[] stringOffsets;
    /**
     * Length of each string, stored in a byte, so a string comes back intact only if it is at most
     * 127 characters long.
     */
    private static byte[] stringLengths;
    /**
     * Offset of the stock triplet in itemKeys that the player picked in a shop; screen 45 and its
     * purchase step read it back.
     */
    private static int selectedItem;
    /**
     * labelBuffer, valueBuffer and tooltipBuffer are reused by every addRow call and are emptied
     * at the start of each call.
     */
    public static StringBuffer labelBuffer = new StringBuffer(48);
    private static StringBuffer valueBuffer = new StringBuffer(48);
    private static StringBuffer tooltipBuffer = new StringBuffer(48);
    /**
     * Level number passed to GameCanvas.loadLevel when the player leaves the end-of-level
     * statistics screen 13.
     */
    public static short nextLevel;
    /**
     * Code of the item that the use confirmation (screen 54) will pass to GameState.useItem.
     */
    private static byte pendingItemCode;
    /**
     * descriptionBuffer and titleBuffer hold the text of the item that selectItem picked; openMenu
     * case 48 lays that text out as rows.
     */
    private static StringBuffer descriptionBuffer = new StringBuffer(512);
    private static StringBuffer titleBuffer = new StringBuffer(32);
    /**
     * Item that selectItem picked for the detail screen 48; case 48 reads its type, subType and
     * rarity to choose extra weapon or armor lines.
     */
    private static ItemData pendingEntry;
    /**
     * Ten cursor slots of two ints each: the selected row at slot * 2 and the scroll offset at
     * slot * 2 + 1 (see saveCursor and restoreCursor).
     */
    public static int[] savedCursors = new int[20];

    /**
     * Reads the whole menu file in one pass, in its stored order: string text, screen records, row
     * records. It returns true on every path, including after an IOException has been reported.
     */
    public static final boolean loadMenus()
    {
        selectedItem = 0;

        try
        {
            InputStream stream;
            // The 8-byte header holds four shorts, at offsets 0, 2, 4 and 6: screen count, row
            // count, string count and total text length in bytes.
            ResourceReader.read(stream = App.openResource("/menus.bin"), 8);
            short screenCount = ResourceReader.readShort(0);
            short rowCount = ResourceReader.readShort(2);
            short stringCount = ResourceReader.readShort(4);
            short textLength = ResourceReader.readShort(6);
            stringOffsets = new short[stringCount];
            stringLengths = new byte[stringCount];
            StringBuffer text = new StringBuffer(textLength);
            // The first string starts at text position 0, so this needs a string count of at least
            // one.
            stringOffsets[0] = 0;
            int stringIndex = 0;

            // Zero-terminated strings, read in chunks of 256 bytes
            for (int offset = 0; offset < textLength; offset += 256)
            {
                // The last chunk is shorter; a text length of 600 is read as 256, 256 and 88
                // bytes.
                int chunk = offset + 256 > textLength ? textLength - offset : 256;
                ResourceReader.read(stream, chunk);

                for (int pos = 0; pos < chunk; ++pos)
                {
                    // A zero byte ends the current string, whose length is the text gathered since
                    // its start. For bytes "AB\0C\0": offset 0, length 2, next offset 2, then
                    // length 3 - 2 = 1.
                    if (ResourceReader.buffer[pos] == 0)
                    {
                        stringLengths[stringIndex] = (byte)(text.length() - stringOffsets[stringIndex]);

                        // The start of the next string is recorded only while an entry for it
                        // exists, so a terminator after the last string does not write past the
                        // array.
                        if (++stringIndex < stringCount)
                        {
                            stringOffsets[stringIndex] = (short)text.length();
                        }
                    }
                    else
                    {
                        // Each non-zero byte becomes one char holding the byte's value, so the
                        // text is read one byte per character.
                        text.append((char)ResourceReader.buffer[pos]);
                    }
                }
            }

            stringTable = text.toString();
            // Screen records are copied one byte at a time, using one readByte call per byte that
            // read has just loaded.
            screenRecords = new byte[screenCount * 5];
            int entryTotal = screenCount * 5;
            int entryIndex = 0;

            for (int offset = 0; offset < entryTotal; offset += 256)
            {
                int chunk = offset + 256 > entryTotal ? entryTotal - offset : 256;
                ResourceReader.read(stream, chunk);

                for (int pos = 0; pos < chunk; ++pos)
                {
                    screenRecords[entryIndex++] = ResourceReader.readByte();
                }
            }

            // Row records take five values per row and are filled with the same chunked byte loop.
            rowRecords = new short[rowCount * 5];
            int actionTotal = rowCount * 5;
            int actionIndex = 0;

            for (int offset = 0; offset < actionTotal; offset += 256)
            {
                int chunk = offset + 256 > actionTotal ? actionTotal - offset : 256;
                ResourceReader.read(stream, chunk);

                for (int pos = 0; pos < chunk; ++pos)
                {
                    rowRecords[actionIndex++] = ResourceReader.readByte();
                }
            }

            // The stream is closed only when every read succeeds; after an IOException the error
            // is reported and the method still returns true.
            stream.close();
        }
        catch (IOException ex)
        {
            App.reportException(ex, 21);
        }

        return true;
    }

    /**
     * Clears the row list, scroll and selection, then fills Menu.entries for one screen number and
     * sets Menu.menuType, Menu.screenImage and Menu.pendingScreen, the screen that a back or done
     * action returns to. Screen numbers with no case keep the cleared, empty list.
     */
    public static final void openMenu(int screen)
    {
        TextBlock[] entries = Menu.entries;
        Menu.scrollOffset = 0;
        Menu.selectedIndex = 0;
        Menu.entryCount = 0;

        switch (screen)
        {
            case 1:
            case 2:
            case 11:
                // These three screens are built entirely from their menus.bin records and are
                // drawn over the panel image.
                Menu.screenImage = Menu.panelImage;
                loadScreen(screen);
                return;

            case 3:
                // Info pages take no background image. pendingScreen names the screen to go back
                // to: the main menu 1 for the version page, and help menu 2 for these text pages.
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = 1;
                showVersion();
                return;

            case 4:
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = 2;
                showPageWithFooter(5);
                return;

            case 5:
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = 2;
                showPageWithFooter(7);
                return;

            case 6:
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = 2;
                showPageWithFooter(6);
                return;

            case 7:
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = 2;
                showPageWithFooter(4);
                return;

            case 8:
                Menu.menuType = 5;
                // Confirmations with default 0 open with the cursor on the last row, the one whose
                // data is 0, so a plain press backs out.
                showConfirm("Are you sure you\nwant to Exit?", 0);
                Menu.screenImage = null;
                Menu.pendingScreen = 1;
                return;

            case 9:
                Menu.menuType = 5;
                showConfirm("This will erase \nyour saved Game.\n\nAre you sure?", 0);
                Menu.screenImage = null;
                Menu.pendingScreen = 1;
                return;

            case 10:
                Menu.menuType = 5;
                showConfirm("Are you sure?", 0);
                Menu.screenImage = null;
                Menu.pendingScreen = 1;
                return;

            case 12:
            case 22:
            {
                // Options screens 12 and 22 both use the rows of record 22. The opening screen
                // number decides where back goes and the menu type, and activateItem reads
                // pendingScreen == 20 to pick which sound to play.
                loadScreen(22);

                if (screen == 22)
                {
                    Menu.pendingScreen = 20;
                    Menu.menuType = 1;
                }
                else
                {
                    Menu.pendingScreen = 1;
                    Menu.menuType = 7;
                }

                // The current vibration and sound settings are added after the row labels;
                // activateItem refreshes the same two rows when either setting is toggled.
                entries[1].subtitleBuffer.append(onOff(GameCanvas.vibrationEnabled));
                entries[2].subtitleBuffer.append(onOff(Sound.enabled));
                return;
            }

            case 13:
                // The title rows are added before loadScreen(13), so the rows from the menu file
                // come after the statistics.
                addLine("Statistics", null, 8);
                showStats(true, false, false);
                loadScreen(13);
                Sound.playJingle(9);
                // Input handling is cleared here before the statistics screen is shown.
                GameCanvas.handleInput = 0;
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = -1;
                return;

            case 15:
                addLine("ORCS & ELVES", null, 8);
                addLine("COMPLETED!", null, 8);
                // The title row with null text adds a blank row between the heading lines and the
                // totals.
                addTitle(null);
                showStats(false, false, true);
                loadScreen(13);
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = -1;
                return;

            case 16:
                Menu.menuType = 4;
                Menu.screenImage = null;
                Menu.pendingScreen = -1;
                Menu.scrollOffset = 0;
                Menu.selectedIndex = 0;
                showScore();
                return;

            case 17:
                showConfirm("Enable sounds?", 1);
                Menu.scrollOffset = 0;
                Menu.pendingScreen = -1;
                Menu.menuType = 3;
                Menu.screenImage = Menu.panelImage;
                return;

            // These screens need nothing beyond their stored rows, menu type and back screen.
            case 18:
            case 19:
            case 23:
            case 34:
            case 46:
            case 47:
            case 55:
            case 56:
            case 57:
                loadScreen(screen);
                return;

            case 20:
                // The cursor starts on row 1. Rows 1 and 5 receive flag 5 when the first lock
                // counter is positive, and row 2 receives it on map 9; otherwise their flags are
                // set to 0.
                Menu.selectedIndex = 1;
                loadScreen(screen);
                entries[1].flags = entries[5].flags = GameState.lockCounters[0] > 0 ? 5 : 0;
                entries[2].flags = MapNames.currentMap == 9 ? 5 : 0;
                return;

            case 21:
                loadScreen(screen);
                // The pause statistics show the current level section except on map 9, and always
                // show the player and overall sections.
                showStats(MapNames.currentMap != 9, true, true);
                return;

            case 25:
                Menu.menuType = 6;
                Menu.pendingScreen = 23;
                showPageWithFooter(4);
                return;

            case 26:
                // The pendingScreen left by the previous screen decides the layout: when it is 20,
                // the stored rows of screen 26 are used; otherwise a plain yes/no confirmation is
                // built. activateItem tests the same value.
                if (Menu.pendingScreen == 20)
                {
                    loadScreen(screen);
                }
                else
                {
                    showConfirm("Quit to Main Menu?", 0);
                }

                Menu.menuType = 5;
                return;

            case 27:
                Menu.menuType = 6;
                Menu.pendingScreen = 23;
                showPageWithFooter(5);
                return;

            case 28:
                Menu.menuType = 6;
                Menu.pendingScreen = 23;
                showPageWithFooter(6);
                return;

            case 29:
                Menu.menuType = 6;
                Menu.pendingScreen = 23;
                showPageWithFooter(7);
                return;

            case 30:
                Menu.menuType = 6;
                Menu.pendingScreen = 20;
                // The monster list is built row by row and returns to screen 20.
                showMonsterList();
                return;

            case 32:
                Menu.menuType = 5;
                Menu.scrollOffset = 0;
                Menu.pendingScreen = 20;
                // Default choice 1 puts the cursor on the Yes row, whose data is 1.
                showConfirm("Load Game?", 1);
                return;

            case 33:
                Menu.scrollOffset = 0;
                Menu.selectedIndex = 2;
                // Menu.selectedIndex is set before loadScreen, so the cursor starts on row 2 of
                // this screen.
                loadScreen(screen);
                return;

            case 35:
                Menu.menuType = 5;
                Menu.scrollOffset = 0;
                Menu.pendingScreen = 20;
                showConfirm("Restart Level?", 1);
                return;

            case 36:
            {
                loadScreen(screen);

                // The debug menu returns to the main menu when map 0 is current, and otherwise to
                // screen 20.
                if (MapNames.currentMap == 0)
                {
                    Menu.pendingScreen = 1;
                }
                else
                {
                    Menu.pendingScreen = 20;
                }

                // Each row from 7 to 23 shows the state of the flag that the matching case of
                // activateItem screen 36 toggles; row 12 shows the tile size number instead.
                entries[7].subtitleBuffer.append(onOff(GameState.debugOption7));
                entries[8].subtitleBuffer.append(onOff(MapNames.debugOption8));
                entries[9].subtitleBuffer.append(onOff(GameState.debugOption9));
                entries[10].subtitleBuffer.append(onOff(GameState.debugOption10));
                entries[11].subtitleBuffer.append(onOff(GameCanvas.debugOption11));
                entries[12].subtitleBuffer.append(GameCanvas.tileSize);
                entries[13].subtitleBuffer.append(onOff(GameCanvas.debugOption13));
                entries[14].subtitleBuffer.append(onOff(ItemTable.debugOption14));
                entries[15].subtitleBuffer.append(onOff(ItemTable.debugOption15));
                entries[16].subtitleBuffer.append(onOff(ItemTable.debugOption16));
                entries[17].subtitleBuffer.append(onOff(ItemTable.debugOption17));
                entries[18].subtitleBuffer.append(onOff(ItemTable.debugOption18));
                entries[19].subtitleBuffer.append(onOff(ItemTable.debugOption19));
                entries[20].subtitleBuffer.append(onOff(GameCanvas.fastTurnMode));
                entries[21].subtitleBuffer.append(onOff(ItemTable.debugOption21));
                entries[22].subtitleBuffer.append(onOff(ItemTable.debugOption22));
                entries[23].subtitleBuffer.append(onOff(ItemTable.debugOption23));
                return;
            }

            case 37:
                Menu.menuType = 1;
                Menu.pendingScreen = 36;
                // Row 0 is the Back row (data 0), which activateItem treats as leaving. The other
                // rows carry the level's array index as data, even though index 3 is skipped, so
                // picking a row loads level 1 + index.
                addTitle("Back");

                for (int i = 0; i < MapNames.levelNames.length; ++i)
                {
                    if (i != 3)
                    {
                        addRow(MapNames.levelNames[i], null, 0, i, null);
                    }
                }

                return;

            case 38:
            {
                // Garbage is collected first so that the free memory figure is read after
                // unreachable objects have been cleared.
                System.gc();
                loadScreen(screen);
                TextFormatter.begin("");
                // Each figure is rounded up to whole kilobytes: 1500 bytes gives (1500 + 1023) /
                // 1024 = 2, and 0 gives 0.
                TextFormatter.addInt((App.freeMemory() + 1023) / 1024);
                TextFormatter.writeTo(entries[0].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addString(Long.toString((App.initialFreeMemory + 1023L) / 1024L));
                TextFormatter.writeTo(entries[1].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((App.totalMemory() + 1023) / 1024);
                TextFormatter.writeTo(entries[2].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addString(Long.toString((App.usedMemory() + 1023) / 1024));
                TextFormatter.writeTo(entries[3].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addString(Long.toString((App.peakMemory() + 1023) / 1024));
                TextFormatter.writeTo(entries[4].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addString(Long.toString((App.minFreeMemory + 1023) / 1024));
                TextFormatter.writeTo(entries[5].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.dataBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[6].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.imageBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[7].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.bitmapBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[8].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.spriteBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[9].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.mapBytes + 1023) / 1024);
                // Row 10 receives two numbers, the map size and the extra map size, both added to
                // the same formatted text.
                TextFormatter.addInt((ItemTable.mapExtraBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[10].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.entityBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[11].subtitleBuffer);
                TextFormatter.begin("");
                TextFormatter.addInt((ItemTable.eventBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[12].subtitleBuffer);
                TextFormatter.begin("");
                // Row 13 shows the sum of map, extra map, entity and event bytes, rounded up once
                // after summing.
                TextFormatter.addInt((ItemTable.mapBytes + ItemTable.mapExtraBytes + ItemTable.entityBytes + ItemTable.eventBytes + 1023) / 1024);
                TextFormatter.writeTo(entries[13].subtitleBuffer);
                entries[14].subtitleBuffer.append("");
                TextFormatter.begin("");
                TextFormatter.addInt((App.cacheMemory + 1023) / 1024);
                TextFormatter.writeTo(entries[15].subtitleBuffer);
                Menu.pendingScreen = 36;
                return;
            }

            case 40:
                loadScreen(screen);

                if (MapNames.currentMap == 0)
                {
                    Menu.pendingScreen = 1;
                }
                else
                {
                    Menu.pendingScreen = 0;
                }

                // Cursor slot 5 belongs to this screen; activateItem saves it there when a row is
                // picked.
                restoreCursor(5);
                return;

            case 41:
            {
                loadScreen(screen);
                // firstRow is the index of the first row added below, so the owned-weapon flags
                // further down point at the first stock rows.
                int firstRow = Menu.entryCount;

                int slot;

                // The first four stock triplets (offsets 0, 3, 6 and 9) take four rows. Three item
                // type and id pairs get a fixed label in place of item.name.
                for (slot = 0; slot <= 9; slot += 3)
                {
                    ItemData item = ItemLookup.get(6, itemKeys[slot], itemKeys[slot + 1]);
                    String price = Integer.toString(itemPrices[slot / 3]);
                    String label;

                    if (itemKeys[slot] == 1 && itemKeys[slot + 1] == 2)
                    {
                        label = "Flaming Swd";
                    }
                    else if (itemKeys[slot] == 1 && itemKeys[slot + 1] == 3)
                    {
                        label = "Vorpal Swd";
                    }
                    else if (itemKeys[slot] == 1 && itemKeys[slot + 1] == 5)
                    {
                        label = "";
                    }
                    else
                    {
                        label = item.name;
                    }

                    addRow(label, price, 32, slot, item.tooltip);
                }

                // The next six triplets (offsets 12 to 27) are listed, except any with id 4, which
                // is shown only when weapon bit 9 (value 512) is owned.
                for (slot = 12; slot <= 27; slot += 3)
                {
                    if (itemKeys[slot + 1] != 4 || (GameState.weaponsOwned & 512) != 0)
                    {
                        ItemData item;
                        String label;

                        // Stock of type 3 and id 3 is shown with the details of item type 1, id 7,
                        // the weapon that applyItemEffect also grants with that purchase.
                        if (itemKeys[slot] == 3 && itemKeys[slot + 1] == 3)
                        {
                            item = ItemLookup.get(6, 1, 7);
                            label = "";
                        }
                        else
                        {
                            item = ItemLookup.get(6, itemKeys[slot], itemKeys[slot + 1]);
                            label = item.name;
                        }

                        String price = Integer.toString(itemPrices[slot / 3]);

                        // For a triplet that sells more than one unit, the count is added to the
                        // label through TextFormatter.
                        if (itemKeys[slot + 2] > 1)
                        {
                            TextFormatter.begin("");
                            TextFormatter.addString(label);
                            TextFormatter.addInt(itemKeys[slot + 2]);
                            label = TextFormatter.format();
                        }

                        addRow(label, price, 32, slot, item.tooltip);
                    }
                }

                // Flag value 4 is added to rows whose weapon is already owned, the same bit that
                // screens 42 and 43 add to owned armor and rings. Weapon bit 6 marks the third and
                // fourth rows; otherwise bit 5 marks only the third.
                if ((GameState.weaponsOwned & 4) != 0)
                {
                    entries[firstRow].flags |= 4;
                }

                if ((GameState.weaponsOwned & 8) != 0)
                {
                    entries[firstRow + 1].flags |= 4;
                }

                if ((GameState.weaponsOwned & 64) != 0)
                {
                    entries[firstRow + 2].flags |= 4;
                    entries[firstRow + 3].flags |= 4;
                }
                else if ((GameState.weaponsOwned & 32) != 0)
                {
                    entries[firstRow + 2].flags |= 4;
                }

                restoreCursor(6);
                return;
            }

            case 42:
                loadScreen(screen);

                // Armor stock sits at offsets 30 to 39. Flags become 36 (32 plus the owned bit 4)
                // when the current armor level is above the row's id.
                for (int slot = 30; slot <= 39; slot += 3)
                {
                    ItemData item = ItemLookup.get(6, itemKeys[slot], itemKeys[slot + 1]);
                    String price = Integer.toString(itemPrices[slot / 3]);
                    int rowFlags = 32;

                    if (itemKeys[slot] == 7 && GameState.armorLevel > itemKeys[slot + 1])
                    {
                        rowFlags = 36;
                    }

                    addRow(item.name, price, rowFlags, slot, item.tooltip);
                }

                restoreCursor(7);
                return;

            case 43:
                loadScreen(screen);

                // Ring stock sits at offsets 42 to 51; a row is marked with flag 36 when the
                // ring's bit is set in ringsOwned.
                for (int slot = 42; slot <= 51; slot += 3)
                {
                    ItemData item = ItemLookup.get(6, itemKeys[slot], itemKeys[slot + 1]);
                    int rowFlags = 32;

                    if ((GameState.ringsOwned & 1 << itemKeys[slot + 1]) != 0)
                    {
                        rowFlags = 36;
                    }

                    String price = Integer.toString(itemPrices[slot / 3]);
                    addRow(item.name, price, rowFlags, slot, item.tooltip);
                }

                restoreCursor(8);
                return;

            case 44:
                loadScreen(screen);

                // General stock sits at offsets 54 to 84, eleven triplets, with no owned marking.
                for (int slot = 54; slot <= 84; slot += 3)
                {
                    ItemData item = ItemLookup.get(6, itemKeys[slot], itemKeys[slot + 1]);
                    String price = Integer.toString(itemPrices[slot / 3]);
                    addRow(item.name, price, 32, slot, item.tooltip);
                }

                restoreCursor(9);
                return;

            case 45:
            {
                // selectedItem was set by activateItem when a shop row was picked, so this
                // confirmation names the item from that row.
                ItemData item = ItemLookup.get(6, itemKeys[selectedItem], itemKeys[selectedItem + 1]);
                TextFormatter.begin("Purchase\n%1?");
                TextFormatter.addString(item.name);
                showConfirm(TextFormatter.format(), 1);
                Menu.menuType = 5;
                Menu.scrollOffset = 0;
                return;
            }

            case 48:
                Menu.menuType = 9;
                // The title text of the picked item becomes rows first, and each of those rows
                // receives flag 8.
                Menu.setEntriesFromText(0, titleBuffer);

                for (int i = 0; i < Menu.entryCount; ++i)
                {
                    entries[i].flags |= 8;
                }

                addBufferLine(Menu.centerTitle(null), null, 73);
                Menu.setEntriesFromText(Menu.entryCount, descriptionBuffer);

                // pendingEntry is not null here, because selectItem opens screen 48 only after it
                // has set one. Weapons (subType 1), armor (subType 7) and one item (subType 0,
                // rarity 12) get an extra section below a separator.
                if (pendingEntry.type == 6)
                {
                    StringBuffer details;

                    if (pendingEntry.subType == 1)
                    {
                        addBufferLine(Menu.centerTitle(null), null, 73);
                        details = WeaponInfo.describeWeapon(pendingEntry.rarity);
                        Menu.setEntriesFromText(Menu.entryCount, details);
                    }
                    else if (pendingEntry.subType == 7)
                    {
                        addBufferLine(Menu.centerTitle(null), null, 73);
                        details = WeaponInfo.describeArmor(pendingEntry.rarity);
                        Menu.setEntriesFromText(Menu.entryCount, details);
                    }
                    else if (pendingEntry.subType == 0 && pendingEntry.rarity == 12)
                    {
                        addBufferLine(Menu.centerTitle(null), null, 73);
                        details = WeaponInfo.describeArmor(-1);
                        Menu.setEntriesFromText(Menu.entryCount, details);
                    }
                }

                return;

            case 49:
            {
                loadScreen(screen);
                Menu.menuType = 1;
                Menu.pendingScreen = 20;
                // Row 3 is replaced by the entry for the player's current armor kind and given
                // data 49, which selectItem checks before it opens the detail screen.
                ItemData item = ItemLookup.get(6, 7, GameState.player.getKind());
                entries[3].setTextWithFlags(new StringBuffer(item.description), null, 32, 49, new StringBuffer(item.tooltip));
                restoreCursor(4);
                return;
            }

            case 50:
                loadScreen(screen);
                // The cursor is restored before the weapon rows are added, so the saved row index
                // refers to the list as it was last built.
                restoreCursor(1);

                // Weapon ids 0 to 10 correspond to bits of weaponsOwned. Weapons whose slot has an
                // ammo type show that ammo count; weapons with type 0 show the unlimited glyph.
                for (int i = 0; i < 11; ++i)
                {
                    if ((GameState.weaponsOwned & 1 << i) != 0)
                    {
                        ItemData item = ItemLookup.get(6, 1, i);
                        String label;

                        if (GameState.player.weapon == i)
                        {
                            StringBuffer marked = new StringBuffer("");
                            marked.append(item.name);
                            label = marked.toString();
                        }
                        else
                        {
                            label = item.name;
                        }

                        ItemSlot slot;

                        if ((slot = BattleState.slots[i]).type() != 0)
                        {
                            addRow(label, Integer.toString(GameState.ammo[slot.type()]), 32, i, item.tooltip);
                        }
                        else
                        {
                            addRow(label, GameCanvas.unlimitedGlyph, 32, i, item.tooltip);
                        }
                    }
                }

                return;

            case 51:
                loadScreen(screen);
                restoreCursor(0);

                // Rings 0 to 8 correspond to bits of ringsOwned. Ring 0 always gets a row, which
                // stands for no ring equipped; the other rings are listed only when owned.
                for (int i = 0; i < 9; ++i)
                {
                    if (i == 0)
                    {
                        String label;

                        if (i == GameState.equippedRing)
                        {
                            label = "";
                        }
                        else
                        {
                            label = "[None]";
                        }

                        addRow(label, null, 0, i, "No ring equipped");
                    }
                    else if ((GameState.ringsOwned & 1 << i) != 0)
                    {
                        ItemData item = ItemLookup.get(6, 2, i);
                        String label;

                        if (i == GameState.equippedRing)
                        {
                            StringBuffer marked = new StringBuffer("");
                            marked.append(item.name);
                            label = marked.toString();
                        }
                        else
                        {
                            label = item.name;
                        }

                        addRow(label, null, 32, i, item.tooltip);
                    }
                }

                return;

            case 52:
                loadScreen(screen);
                restoreCursor(2);

                // Item codes 0 to 10 are listed only when their count is above zero, with the
                // count shown as the value.
                for (int i = 0; i < 11; ++i)
                {
                    byte count;

                    if ((count = GameState.itemCounts[i]) > 0)
                    {
                        String amount = Integer.toString(count);
                        ItemData item;
                        addRow((item = ItemLookup.get(6, 0, i)).name, amount, 32, i, item.tooltip);
                    }
                }

                return;

            case 53:
                loadScreen(screen);
                restoreCursor(3);

                // Item codes 11 and 12 go here instead of on screen 52.
                for (int i = 11; i < 13; ++i)
                {
                    byte count;

                    if ((count = GameState.itemCounts[i]) > 0)
                    {
                        String amount = Integer.toString(count);
                        ItemData item;
                        addRow((item = ItemLookup.get(6, 0, i)).name, amount, 32, i, item.tooltip);
                    }
                }

                // Key rows carry data 256 + key number, so activateItem and selectItem can tell
                // keys from item codes below 256.
                for (int i = 0; i < 3; ++i)
                {
                    if ((GameState.keysOwned & 1 << i) != 0)
                    {
                        ItemData item;
                        addRow((item = ItemLookup.get(6, 8, i)).name, null, 32, 256 + i, item.tooltip);
                    }
                }

                return;

            case 54:
            {
                // pendingItemCode was set by activateItem on screen 52 or 53 just before it moved
                // to this confirmation.
                ItemData item = ItemLookup.get(6, 0, pendingItemCode);
                TextFormatter.begin("Use %1?");
                TextFormatter.addString(item.name);
                showConfirm(TextFormatter.format(), 1);
                Menu.menuType = 5;
                Menu.scrollOffset = 0;
                return;
            }
        }
    }

    /**
     * Returns the screen number that follows picking row index on screen, after doing whatever
     * that row does. value is the row's data when the row has a label and 0 when it does not;
     * yes/no rows carry 1 for Yes and 0 for the other choice. The result comes from value, from a
     * fixed number or from Menu.pendingScreen, and is 0 when no case returns.
     */
    public static final int activateItem(int screen, int index)
    {
        int value = 0;

        if (Menu.entries[index].lineBuffer.length() != 0)
        {
            value = Menu.entries[index].extraFlags;
        }

        int cursorSlot = 0;

        switch (screen)
        {
            case 1:
                if (index == 0)
                {
                    // Picking row 0 on the main menu goes to screen 11 when a save exists;
                    // otherwise a new game starts at once.
                    if (MapNames.hasSavedGame())
                    {
                        return 11;
                    }

                    startGame(true);
                }
                else if (index == 1)
                {
                    return 12;
                }
                else if (index == 2)
                {
                    return 2;
                }
                else if (index == 3)
                {
                    return 3;
                }
                else if (index == 4)
                {
                    return 8;
                }

                break;

            case 2:
                switch (index)
                {
                    case 0:
                        return Menu.pendingScreen;

                    case 1:
                        return 7;

                    case 2:
                        return 4;

                    case 3:
                        return 5;

                    case 4:
                        return 6;

                    case 5:
                        // Row 5 starts state 17 and returns -1 instead of a screen number.
                        GameCanvas.start(17);
                        return -1;

                    default:
                        return 0;
                }

            case 3:
                return 1;

            case 4:
            case 5:
            case 6:
            case 7:
                return 2;

            case 8:
                // Only the Yes row (data 1) quits; any other row goes back to the main menu.
                if (value != 1)
                {
                    return 1;
                }

                App.instance.quit();
                return 8;

            case 9:
                if (value != 1)
                {
                    return 1;
                }

                // Yes on screen 9 deletes the saved game before starting a new one.
                MapNames.deleteSavedGame();
                GameCanvas.handleInput = 0;
                startGame(true);
                break;

            case 11:
                if (index == 0)
                {
                    startGame(false);
                    break;
                }

                // Row 1 on screen 11 goes through the erase confirmation (screen 9) only when
                // there is a save to erase.
                if (index == 1)
                {
                    if (MapNames.hasSavedGame())
                    {
                        return 9;
                    }

                    startGame(true);
                    break;
                }

                return Menu.pendingScreen;

            case 12:
            case 22:
                switch (index)
                {
                    case 0:
                        saveGame();
                        return Menu.pendingScreen;

                    case 1:
                        GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;

                        if (GameCanvas.vibrationEnabled)
                        {
                            // A 500 vibration is sent at once when vibration is turned on, so the
                            // player feels the new setting.
                            GameCanvas.vibrate(0, 0, 500);
                        }

                        Menu.entries[index].subtitleBuffer.setLength(0);
                        Menu.entries[index].subtitleBuffer.append(onOff(GameCanvas.vibrationEnabled));
                        break;

                    case 2:
                        Sound.enabled = !Sound.enabled;

                        if (Sound.enabled)
                        {
                            // With pendingScreen 20 the options were opened during play, so one
                            // sound is played; from the main menu a different one is played.
                            if (Menu.pendingScreen == 20)
                            {
                                Sound.play(8, 0);
                            }
                            else
                            {
                                Sound.play(10, 1);
                            }
                        }
                        else
                        {
                            Sound.stop();
                            // When sound is turned off, playback is stopped and sound resources
                            // are released.
                            Sound.release();
                        }

                        Menu.entries[index].subtitleBuffer.setLength(0);
                        Menu.entries[index].subtitleBuffer.append(onOff(Sound.enabled));
                }

                // Every options row returns Menu.screenId, including row 0, which saves first
                // through saveGame.
                return Menu.screenId;

            case 13:
                // While the credits flag is set, leaving the statistics leads to the completion
                // screen 15; otherwise nextLevel is loaded.
                if (GameCanvas.creditsActive)
                {
                    return 15;
                }

                GameCanvas.loadLevel(nextLevel, true);
                return 0;

            case 15:
                return 16;

            case 16:
                GameCanvas.start(17);
                return 0;

            case 17:
                // Only Yes (data 1) turns sound on; either choice then goes to the main menu.
                if (value == 1)
                {
                    Sound.enabled = true;
                }

                return 1;

            case 18:
                if (value == 0)
                {
                    // Resuming copies the target view position and angle into the current view
                    // before state is restored and state 3 starts.
                    GameCanvas.viewX = GameCanvas.targetX;
                    GameCanvas.viewY = GameCanvas.targetY;
                    GameCanvas.viewAngle = GameCanvas.targetAngle;
                    GameCanvas.updateInput();
                    GameState.restore();
                    GameCanvas.start(3);
                }
                else if (value == 1)
                {
                    Menu.pendingScreen = 18;
                    return 19;
                }

                break;

            case 19:
                if (value == 0)
                {
                    // Choice 0 saves before quitting, choice 2 goes back, and any other choice
                    // ends the game without saving and returns to the main menu.
                    GameCanvas.beginSave(7, (new StringBuffer("Saving Game")).append(GameCanvas.ellipsis).toString());
                    return 0;
                }

                if (value == 2)
                {
                    return Menu.pendingScreen;
                }

                GameCanvas.endGame(false);
                return 1;

            case 20:
                // Screen 20 clears pendingScreen first, so the screen that a row leads to has no
                // back screen unless a case sets one; row 10 sets it back to 20.
                Menu.pendingScreen = 0;

                if (index == 3)
                {
                    GameCanvas.beginSave(3, (new StringBuffer("Saving Game")).append(GameCanvas.ellipsis).toString());
                    return 0;
                }

                if (index == 4)
                {
                    // Loading goes through the confirmation 32 only when a saved game exists;
                    // otherwise screen 33 is shown.
                    if (MapNames.hasSavedGame())
                    {
                        return 32;
                    }

                    return 33;
                }

                if (index == 5)
                {
                    GameCanvas.start(5);
                }
                else if (index == 10)
                {
                    Menu.pendingScreen = 20;
                }

                return value;

            case 21:
                if (index == 0)
                {
                    return 20;
                }

                return 21;

            case 23:
                switch (index)
                {
                    case 0:
                        return Menu.pendingScreen;

                    case 2:
                        return 25;

                    case 3:
                        return 27;

                    case 4:
                        return 29;

                    case 5:
                        return 28;

                    case 6:
                        GameCanvas.start(17);
                        return -1;

                    default:
                        break;
                }

                break;

            case 26:
                if (Menu.pendingScreen == 20)
                {
                    // From in-game (pendingScreen 20) the three choices match screen 19: save and
                    // quit, go back, or quit. Elsewhere it is a plain yes/no.
                    if (value == 0)
                    {
                        GameCanvas.beginSave(7, (new StringBuffer("Saving Game")).append(GameCanvas.ellipsis).toString());
                        return 0;
                    }

                    if (value == 2)
                    {
                        return Menu.pendingScreen;
                    }

                    GameCanvas.endGame(false);
                }
                else
                {
                    if (value == 1)
                    {
                        GameCanvas.endGame(false);
                        return 1;
                    }

                    return Menu.pendingScreen;
                }

                return 1;

            case 25:
            case 27:
            case 28:
            case 29:
                return 23;

            case 30:
                return 20;

            case 32:
                if (value == 1)
                {
                    // Yes reloads the current save slot and shows a message; any other choice
                    // returns to screen 20.
                    GameCanvas.beginLoad(GameCanvas.saveSlot(), (new StringBuffer("Loading Game")).append(GameCanvas.ellipsis).toString());
                    HudOverlay.showMessage("Game Loaded");
                }
                else
                {
                    return 20;
                }

                break;

            case 33:
                return Menu.pendingScreen;

            case 34:
                // This screen switches on the row's data directly, without the label check that
                // value applies. Data 0 loads a save if there is one, otherwise it goes to screen
                // 33; data 1 restarts through slot 2; data 2 goes to quit screen 26.
                switch (Menu.entries[index].extraFlags)
                {
                    case 0:
                        if (MapNames.hasSavedGame())
                        {
                            GameCanvas.beginLoad(GameCanvas.saveSlot(), (new StringBuffer("Loading Game")).append(GameCanvas.ellipsis).toString());
                            break;
                        }

                        return 33;

                    case 1:
                        GameCanvas.beginLoad(2, (new StringBuffer("Restarting")).append(GameCanvas.ellipsis).toString());
                        break;

                    case 2:
                        return 26;
                }

                break;

            case 35:
                if (value == 1)
                {
                    // Restart confirmation: Yes loads slot 2, the same slot used by the restart
                    // row on screen 34.
                    GameCanvas.beginLoad(2, (new StringBuffer("Loading Game")).append(GameCanvas.ellipsis).toString());
                    HudOverlay.showMessage("Game Loaded");
                }
                else
                {
                    return 20;
                }

                break;

            case 36:
                // Picking any row past 5 sets Menu.screenId to 0 before the matching case below
                // runs.
                if (index > 5)
                {
                    Menu.screenId = 0;
                }

                switch (index)
                {
                    case 0:
                        return Menu.pendingScreen;

                    case 1:
                        return 38;

                    case 2:
                        return 37;

                    case 3:
                        return 36;

                    case 4:
                        // Grants exactly the experience still missing for the next level.
                        GameState.addXp(GameState.xpNext - GameState.xp);
                        return 36;

                    case 5:
                    {
                        // 2047 sets bits 0 to 10, the eleven weapons that screen 50 lists, and 511
                        // sets bits 0 to 8, the nine rings of screen 51.
                        GameState.weaponsOwned = 2047;
                        GameState.ringsOwned = 511;

                        // Ten of each ammo type 0 to 4 and five of each item code 0 to 12 are
                        // granted, then 1000 of type 4, the type that purchases subtract gold
                        // from.
                        for (int i = 0; i < 5; ++i)
                        {
                            GameState.grant(3, i, 10, true);
                        }

                        for (int i = 0; i < 13; ++i)
                        {
                            GameState.grant(0, i, 5, true);
                            GameCanvas.itemNoticeTimer = 0;
                        }

                        GameState.grant(4, 0, 1000, true);
                        return 36;
                    }

                    case 6:
                        // Reveals the area 0,0 to 32,32 on the map.
                        MapNames.reveal(0, 0, 32, 32);
                        return 36;

                    case 7:
                        GameState.debugOption7 = !GameState.debugOption7;
                        return 36;

                    case 8:
                        MapNames.debugOption8 = !MapNames.debugOption8;
                        return 36;

                    case 9:
                        GameState.debugOption9 = !GameState.debugOption9;
                        MapNames.refresh();
                        return 36;

                    case 10:
                        GameState.debugOption10 = !GameState.debugOption10;
                        return 36;

                    case 11:
                        GameCanvas.debugOption11 = !GameCanvas.debugOption11;
                        return 36;

                    case 12:
                    {
                        int size;

                        // Cycle the tile size from 2 up to 15
                        if ((size = GameCanvas.tileSize + 1) > 15)
                        {
                            size = 2;
                        }

                        GameCanvas.setTileSize(size);
                        MapNames.refresh();
                        return 36;
                    }

                    case 13:
                        GameCanvas.debugOption13 = !GameCanvas.debugOption13;
                        return 36;

                    case 14:
                        ItemTable.debugOption14 = !ItemTable.debugOption14;
                        return 36;

                    case 15:
                        ItemTable.debugOption15 = !ItemTable.debugOption15;
                        return 36;

                    case 16:
                        ItemTable.debugOption16 = !ItemTable.debugOption16;
                        return 36;

                    case 17:
                        ItemTable.debugOption17 = !ItemTable.debugOption17;
                        return 36;

                    case 18:
                        ItemTable.debugOption18 = !ItemTable.debugOption18;
                        return 36;

                    case 19:
                        ItemTable.debugOption19 = !ItemTable.debugOption19;
                        return 36;

                    case 20:
                        GameCanvas.fastTurnMode = !GameCanvas.fastTurnMode;
                        return 36;

                    case 21:
                        ItemTable.debugOption21 = !ItemTable.debugOption21;
                        return 36;

                    case 22:
                        ItemTable.debugOption22 = !ItemTable.debugOption22;
                        return 36;

                    case 23:
                        ItemTable.debugOption23 = !ItemTable.debugOption23;
                        return 36;

                    default:
                        break;
                }

                break;

            case 37:
                if (index == 0)
                {
                    return Menu.pendingScreen;
                }

                // Row data is the level's array index, so the row for index 4 loads level 5.
                GameCanvas.loadLevel(1 + value, false);
                return 0;

            case 38:
                return 36;
            case 40:
                saveCursor(5);
                return value;
            // The shop screens fall through to pick their own cursor slot
            case 41:
                cursorSlot = 6;
            case 42:
                // Each shop case sets its own cursor slot only if an earlier case has not set one.
                // Screen 42 enters with cursorSlot 0 and sets 7, and the 43 and 44 checks then
                // leave it alone; screen 41 keeps 6.
                if (cursorSlot == 0)
                {
                    cursorSlot = 7;
                }
            case 43:
                if (cursorSlot == 0)
                {
                    cursorSlot = 8;
                }
            case 44:
                if (cursorSlot == 0)
                {
                    cursorSlot = 9;
                }

                saveCursor(cursorSlot);

                // Row 0 leaves the shop. Any other row remembers the shop as the return screen and
                // its stock triplet offset, then opens the purchase confirmation 45.
                if (index == 0)
                {
                    return Menu.pendingScreen;
                }

                Menu.pendingScreen = screen;
                selectedItem = value;
                return 45;
            case 45:
            {
                // Choice 0 (No) goes back to the shop without buying.
                if (value == 0)
                {
                    return Menu.pendingScreen;
                }

                byte type = itemKeys[selectedItem];
                byte id = itemKeys[selectedItem + 1];
                short price = itemPrices[selectedItem / 3];

                // Not enough gold leads to screen 46 instead of buying.
                if (GameState.gold < price)
                {
                    return 46;
                }

                // Buying is refused with screen 47 when the ammo (type 3) or item (type 0) already
                // has 99.
                if (type == 3 && GameState.ammo[id] == 99 || type == 0 && GameState.itemCounts[id] == 99)
                {
                    return 47;
                }

                // applyItemEffect uses the triplet saved in selectedItem, then the shop is shown
                // again.
                applyItemEffect(selectedItem);
                return Menu.pendingScreen;
            }

            case 46:
                return Menu.pendingScreen;

            case 47:
                return Menu.pendingScreen;

            case 48:
                return Menu.pendingScreen;

            case 49:
                saveCursor(4);
                return value;

            case 50:
                saveCursor(1);

                // Rows 0 and 1 lead to the screen in their data. A weapon row selects that weapon,
                // except that on map 9 any weapon other than 0 shows a message instead.
                if (index > 1)
                {
                    if (value != 0 && MapNames.currentMap == 9)
                    {
                        ItemData message = ItemLookup.get(7, 7, 23);
                        GameCanvas.showDialog(null, new StringBuffer(message.tooltip), 1, 0);
                    }
                    else
                    {
                        GameState.selectWeapon(value);
                    }

                    return 0;
                }

                return value;

            case 51:
                saveCursor(0);

                // Equipping a ring clears Menu.screenId and returns 51, so the ring list is shown
                // again.
                if (index > 1)
                {
                    GameState.equipRing(value);
                    Menu.screenId = 0;
                    return 51;
                }

                return value;

            case 52:
                saveCursor(2);

                if (index > 1)
                {
                    // The item code is kept for confirmation 54, and this list is set as the
                    // screen to return to.
                    pendingItemCode = (byte)value;
                    Menu.pendingScreen = 52;
                    return 54;
                }

                return value;

            case 53:
                saveCursor(3);

                if (index <= 1)
                {
                    return value;
                }

                // Key rows carry 256 or more and cannot be used, so the list is simply shown
                // again.
                if (value >= 256)
                {
                    return 53;
                }

                pendingItemCode = (byte)value;
                Menu.pendingScreen = 53;
                return 54;

            case 54:
                if (value == 1)
                {
                    // The map is redrawn after the use is tried, whatever the result.
                    boolean used = GameState.useItem(pendingItemCode);
                    MapNames.redraw(true);

                    // Any game state other than 2 after the use leaves the menu by returning 0.
                    if (GameCanvas.state != 2)
                    {
                        return 0;
                    }

                    if (!used)
                    {
                        // A use that fails picks its own explanation screen: item codes 0 and 1
                        // lead to 55, code 12 to 57 and every other code to 56.
                        if (pendingItemCode != 1 && pendingItemCode != 0)
                        {
                            if (pendingItemCode == 12)
                            {
                                return 57;
                            }

                            return 56;
                        }

                        return 55;
                    }
                }

                return Menu.pendingScreen;

            case 55:
            case 56:
            case 57:
                return Menu.pendingScreen;

            default:
                break;
        }

        return 0;
    }

    /**
     * Drops both menu images. A new game resets the map, the draw counters, the game state and the
     * progress counters, then starts state 9; otherwise the current save slot is loaded.
     */
    private static final void startGame(boolean newGame)
    {
        Menu.screenImage = null;
        Menu.panelImage = null;

        if (newGame)
        {
            MapNames.currentMap = 0;
            GameCanvas.drawLoading = 0;
            GameCanvas.drawMain = 0;
            GameState.newGame();
            GameState.deaths = 0;
            GameState.questStage = 0;
            GameState.eventStage = 0;
            GameState.scriptStage = 0;
            GameCanvas.start(9);
        }
        else
        {
            GameCanvas.beginLoad(GameCanvas.saveSlot(), (new StringBuffer("Loading Game")).append(GameCanvas.ellipsis).toString());
        }
    }

    /**
     * Adds each line of message as a row with flags 9, then a blank row, a Yes row with data 1 and
     * a second row with data 0. For "Are you sure?" with default 1 there are four rows, so the
     * cursor goes to row 2, Yes; with default 0 it goes to row 3.
     */
    private static final void showConfirm(String message, int defaultChoice)
    {
        if (message.indexOf('\n') >= 0)
        {
            int start;
            int end;

            // Each newline ends one line; the text after the last newline is added below the loop,
            // so "A\nB" gives rows "A" and "B".
            for (start = 0; (end = message.indexOf('\n', start)) >= 0; start = end + 1)
            {
                addLine(message.substring(start, end), null, 9);
            }

            addLine(message.substring(start), null, 9);
        }
        else
        {
            addLine(message, null, 9);
        }

        addBufferLine(null, null, 9);
        addRow("Yes", null, 8, 1, null);
        addRow("", null, 8, 0, null);

        if (defaultChoice == 1)
        {
            Menu.selectedIndex = Menu.entryCount - 2;
        }
        else
        {
            Menu.selectedIndex = Menu.entryCount - 1;
        }
    }

    /**
     * Shows page number page of text resource 9 and sets the Back and Done soft keys.
     */
    private static final void showPageWithFooter(int page)
    {
        showText(ResourceReader.loadTexts(9)[page]);
        GameCanvas.setSoftKeys("Back", "Done");
    }

    private static final void showVersion()
    {
        String version;

        // The version comes from the MIDlet-Version attribute of the application descriptor, or
        // "1.0" when that attribute is not set.
        if ((version = App.instance.getAppProperty("MIDlet-Version")) == null)
        {
            version = "1.0";
        }

        addBufferLine(Menu.centerTitle("VERSION"), null, 8);
        addLine("Orcs & Elves", null, 0);
        TextFormatter.begin("");
        TextFormatter.addString(version);
        addLine(TextFormatter.format(), null, 0);
        addTitle(null);
        showPageWithFooter(3);
    }

    /**
     * Chooses a rank from the score, for example 12000 is at least 10500 and gives the high rank.
     * It then writes the score and rank into rows 2 and 3 of stored screen 16, adds the rank text
     * and flags every row so far with 9, before the Continue row.
     */
    private static final void showScore()
    {
        int score;
        StringBuffer rankText;
        StringBuffer rankDescription;

        if ((score = GameState.score()) >= 15500)
        {
            rankText = GameCanvas.paladinRankText;
            rankDescription = GameCanvas.perfectGameText;
        }
        else if (score >= 10500)
        {
            rankText = GameCanvas.highRankText;
            rankDescription = GameCanvas.highRankDescription;
        }
        else if (score >= 8000)
        {
            rankText = GameCanvas.midRankText;
            rankDescription = GameCanvas.raidersBeatenText;
        }
        else
        {
            rankText = GameCanvas.lowRankText;
            rankDescription = GameCanvas.lowRankDescription;
        }

        loadScreen(16);
        Menu.menuType = 8;
        Menu.entries[2].lineBuffer.setLength(0);
        Menu.entries[2].lineBuffer.append("Score: ").append(score);
        Menu.entries[3].lineBuffer.setLength(0);
        Menu.entries[3].lineBuffer.append("Rank: ").append(rankText);
        showText(rankDescription);
        addTitle(null);

        for (int i = 0; i < Menu.entryCount; ++i)
        {
            Menu.entries[i].flags |= 9;
        }

        addLine("Continue", null, 8);
    }

    private static final void showMonsterList()
    {
        // A title row is followed by a separator row with flags 73. Each seen monster then gets a
        // name row and an empty row.
        Menu.entries[Menu.entryCount++].setText(ItemTable.monsterListTitle, null, 8);
        Menu.entries[Menu.entryCount++].setText(Menu.centerTitle(null), null, 73);

        for (int i = 0; i < GameState.seenCount; ++i)
        {
            addTitle(ItemTable.monsterNames[GameState.seenMonsters[i]]);
            Menu.entries[Menu.entryCount++].setText(null, null, 0);
        }

        // Scroll so that the last page of the list is visible
        int visibleRows = (Graphics.screenBounds[3] - 26) / 12;
        Menu.selectedIndex = Menu.scrollOffset = Menu.entryCount - visibleRows;

        if (Menu.selectedIndex < 0 || Menu.scrollOffset < 0)
        {
            Menu.selectedIndex = 0;
            Menu.scrollOffset = 0;
        }
    }

    /**
     * Wraps source to Graphics.wrapWidth inside Graphics.wrapBuffer, so any earlier contents of
     * that shared buffer are lost. Each segment then becomes a plain row (flags 2) or a centered
     * heading (flags 10).
     */
    private static final void showText(StringBuffer source)
    {
        Graphics.wrapBuffer.setLength(0);
        TextFormatter.formatInto(source, Graphics.wrapWidth, Graphics.wrapBuffer);
        String text = Graphics.wrapBuffer.toString();

        int start;
        int end;

        // Lines are separated by '|'; a leading '=' marks a centered heading
        for (start = 0; (end = text.indexOf('|', start)) >= 0; start = end + 1)
        {
            String line;

            if ((line = text.substring(start, end)).length() > 0 && line.charAt(0) == '=')
            {
                addBufferLine(Menu.centerTitle(line.substring(1)), null, 10);
            }
            else
            {
                addLine(line, null, 2);
            }
        }

        // The text after the last '|' is added only if it is not empty, so a trailing '|' does not
        // add a blank row.
        if (start < text.length())
        {
            String line;

            if ((line = text.substring(start)).charAt(0) == '=')
            {
                addBufferLine(Menu.centerTitle(line.substring(1)), null, 10);
            }
            else
            {
                addLine(line, null, 2);
            }
        }
    }

    private static final void showStats(boolean showLevel, boolean showPlayer, boolean showOverall)
    {
        // levelTime is elapsed App.time since the level started, formatted later by
        // GameState.formatTime.
        int levelTime = App.time - MapNames.levelStartTime;
        StringBuffer text;

        if (showPlayer)
        {
            addBufferLine(Menu.centerTitle("PLAYER"), null, 73);
            TextFormatter.begin("%1/%2");
            TextFormatter.addInt(GameState.player.health);
            TextFormatter.addInt(GameState.player.maxHealth);
            addRow("Health:", TextFormatter.format(), 256, 0, "Curr/Max health");
            TextFormatter.begin("%1/%2");
            TextFormatter.addInt(GameState.player.armor);
            TextFormatter.addInt(GameState.player.maxArmor());
            addRow("Armor:", TextFormatter.format(), 256, 0, "Curr/Max armor");
            addRow("Gold:", Integer.toString(GameState.gold), 256, 0, "Total money");
            addRow("Level:", Integer.toString(GameState.level), 256, 0, "Current level");
            addRow("XP Curr:", Integer.toString(GameState.xp), 256, 0, "XP current");
            addRow("XP Next:", Integer.toString(GameState.xpNext), 256, 0, "XP next level");
            // Defense, strength and accuracy show the base value and the change from equipment or
            // effects. Base 5 with a current 8 shows "5+3", with a current 3 shows "5-2", and
            // equal values show only "5".
            int bonus;
            String defenseText = null;
            String statText;

            if ((bonus = GameState.player.defense - GameState.baseStats.defense) > 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.defense));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(bonus);
                defenseText = text.toString();
            }
            else if (bonus < 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.defense));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(-bonus);
                defenseText = text.toString();
            }
            else
            {
                defenseText = Integer.toString(GameState.baseStats.defense);
            }

            addRow("Defense:", defenseText, 256, 0, "Reduces injury");

            if ((bonus = GameState.player.attack - GameState.baseStats.attack) > 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.attack));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(bonus);
                statText = text.toString();
            }
            else if (bonus < 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.attack));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(-bonus);
                statText = text.toString();
            }
            else
            {
                statText = Integer.toString(GameState.baseStats.attack);
            }

            addRow("Strength:", statText, 256, 0, "Attack strength");

            if ((bonus = GameState.player.speed - GameState.baseStats.speed) > 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.speed));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(bonus);
                statText = text.toString();
            }
            else if (bonus < 0)
            {
                text = new StringBuffer(Integer.toString(GameState.baseStats.speed));

                if (bonus > 0)
                {
                    text.append("+");
                }
                else
                {
                    text.append("-");
                }

                text.append(-bonus);
                statText = text.toString();
            }
            else
            {
                statText = Integer.toString(GameState.baseStats.speed);
            }

            addRow("Accuracy:", statText, 256, 0, "Chance to hit");
        }

        if (showLevel)
        {
            addBufferLine(Menu.centerTitle("THIS LEVEL"), null, 73);
            addRow("Time:", GameState.formatTime(levelTime), 256, 0, "Time spent");
            // The secret and monster totals are counted just before being read, so they match the
            // current state of the level.
            GameState.countSecrets();
            TextFormatter.begin("%1/%2");
            TextFormatter.addInt(GameState.secrets[0]);
            TextFormatter.addInt(GameState.secrets[1]);
            addRow("Secrets:", TextFormatter.format(), 256, 0, "Secrets found");
            GameState.countMonsters();
            TextFormatter.begin("%1/%2");
            TextFormatter.addInt(GameState.monsters[0]);
            TextFormatter.addInt(GameState.monsters[1]);
            addRow("Monsters:", TextFormatter.format(), 256, 0, "Monsters killed");
            addRow("Turns:", Integer.toString(GameState.levelTurns), 256, 0, "Turns spent");
            addRow("XP Gained:", Integer.toString(GameState.levelXp), 256, 0, "XP gained");
        }

        if (showOverall)
        {
            // When only the overall section is shown its heading is STATISTICS; below other
            // sections it is OVERALL. The level row is skipped here when the player section
            // already listed it.
            if (!showLevel && !showPlayer)
            {
                addBufferLine(Menu.centerTitle("STATISTICS"), null, 73);
            }
            else
            {
                addBufferLine(Menu.centerTitle("OVERALL"), null, 73);
            }

            addRow("Time:", GameState.formatTime(GameState.playTime + (App.time - GameState.sessionStart)), 256, 0, "Total play time");

            if (!showPlayer)
            {
                addRow("Level:", Integer.toString(GameState.level), 256, 0, "Your current level");
            }

            addRow("Turns:", Integer.toString(GameState.totalTurns), 256, 0, "Total turns");
            addRow("Deaths:", Integer.toString(GameState.deaths), 256, 0, "Total deaths");
            addRow("Total Gold:", Integer.toString(GameState.stats[0]), 256, 0, "Total gold found");
            addRow("Gold Spent:", Integer.toString(GameState.stats[1]), 256, 0, "Total gold spent");
            addRow("Best Hit:", Integer.toString(GameState.stats[2]), 256, 0, "Most damaging hit");
            addRow("", Integer.toString(GameState.stats[3]), 256, 0, "Total damage dealt");
            addRow("Gibs:", Integer.toString(GameState.stats[5]), 256, 0, "Corpses gibbed");
            addRow("Drunk:", Integer.toString(GameState.stats[4]), 256, 0, "Turns spent drunk");
            addBufferLine(Menu.centerTitle("100% KILLS"), null, 73);

            // Bits 0 to 8 of perfectKills and of bonusLevels pick level names, one row each, and
            // "None" is shown when a mask is zero. An empty row with flags 73 separates the two
            // lists.
            if (GameState.perfectKills != 0)
            {
                for (int i = 0; i < 9; ++i)
                {
                    if ((GameState.perfectKills & 1 << i) != 0)
                    {
                        addLine(MapNames.levelNames[i], null, 384);
                    }
                }
            }
            else
            {
                addLine("None", null, 128);
            }

            addLine("", null, 73);

            if (GameState.bonusLevels != 0)
            {
                for (int i = 0; i < 9; ++i)
                {
                    if ((GameState.bonusLevels & 1 << i) != 0)
                    {
                        addLine(MapNames.levelNames[i], null, 384);
                    }
                }
            }
            else
            {
                addLine("None", null, 384);
            }
        }
    }

    /**
     * Carries out a purchase for the triplet at slot: it plays a sound, subtracts the price by
     * granting a negative amount of type 4, and grants count units of the item.
     */
    private static final void applyItemEffect(int slot)
    {
        byte type = itemKeys[slot];
        byte id = itemKeys[slot + 1];
        short price = itemPrices[slot / 3];
        byte count = itemKeys[slot + 2];
        Sound.play(8, 0);
        GameState.grant(4, 0, -price, false);
        GameState.grant(type, id, count, false);

        // Buying type 3, id 3 also grants weapon 7 if weapon bit 7 (value 128) is not yet owned.
        // Buying weapon 4, 5 or 6 adds 20 of ammo type 2.
        if (type == 3 && id == 3 && (GameState.weaponsOwned & 128) == 0)
        {
            GameState.grant(1, 7, 1, false);
        }
        else if (type == 1 && (id == 4 || id == 5 || id == 6))
        {
            GameState.grant(3, 2, 20, false);
        }
    }

    /**
     * Slot n takes array positions 2n and 2n + 1, so slots 0 to 9 fill the 20 entries; slot 6 uses
     * positions 12 and 13.
     */
    private static final void saveCursor(int slot)
    {
        savedCursors[slot * 2] = Menu.selectedIndex;
        savedCursors[slot * 2 + 1] = Menu.scrollOffset;
    }

    private static final void restoreCursor(int slot)
    {
        Menu.selectedIndex = savedCursors[slot * 2];
        Menu.scrollOffset = savedCursors[slot * 2 + 1];
    }

    /**
     * Finds the item behind row index on a shop, equipment or inventory screen, saves that
     * screen's cursor, and opens detail screen 48 with that screen as the return screen. Rows 0
     * and 1, and screens with no case, leave pendingEntry null, so nothing opens.
     */
    public static final void selectItem(int screen, int index)
    {
        TextBlock entry = Menu.entries[index];
        descriptionBuffer.setLength(0);
        titleBuffer.setLength(0);
        pendingEntry = null;

        switch (screen)
        {
            case 41:
                if (index > 1)
                {
                    saveCursor(6);

                    // Stock of type 3 and id 3 shows the details of weapon 7, as on screen 41.
                    if (itemKeys[entry.extraFlags] == 3 && itemKeys[entry.extraFlags + 1] == 3)
                    {
                        pendingEntry = ItemLookup.get(6, 1, 7);
                    }
                    else
                    {
                        pendingEntry = ItemLookup.get(6, itemKeys[entry.extraFlags], itemKeys[entry.extraFlags + 1]);
                    }
                }

                break;

            case 42:
                if (index > 1)
                {
                    saveCursor(7);
                    pendingEntry = ItemLookup.get(6, itemKeys[entry.extraFlags], itemKeys[entry.extraFlags + 1]);
                }

                break;

            case 43:
                if (index > 1)
                {
                    saveCursor(8);
                    pendingEntry = ItemLookup.get(6, itemKeys[entry.extraFlags], itemKeys[entry.extraFlags + 1]);
                }

                break;

            case 44:
                if (index > 1)
                {
                    saveCursor(9);
                    pendingEntry = ItemLookup.get(6, itemKeys[entry.extraFlags], itemKeys[entry.extraFlags + 1]);
                }

                break;

            case 49:
                // Only the row that openMenu case 49 gave data 49 opens the current armor's
                // details.
                if (entry.extraFlags == 49)
                {
                    saveCursor(4);
                    pendingEntry = ItemLookup.get(6, 7, GameState.player.getKind());
                }

                break;

            case 50:
                if (index > 1)
                {
                    saveCursor(1);
                    pendingEntry = ItemLookup.get(6, 1, entry.extraFlags);
                }

                break;

            case 51:
                if (index > 1)
                {
                    saveCursor(0);
                    pendingEntry = ItemLookup.get(6, 2, entry.extraFlags);
                }

                break;

            case 52:
                if (index > 1)
                {
                    saveCursor(2);
                    pendingEntry = ItemLookup.get(6, 0, entry.extraFlags);
                }

                break;

            case 53:
                if (index > 1)
                {
                    saveCursor(3);

                    // Keys are stored with an offset of 256
                    if (entry.extraFlags > 255)
                    {
                        pendingEntry = ItemLookup.get(6, 8, entry.extraFlags - 256);
                    }
                    else
                    {
                        pendingEntry = ItemLookup.get(6, 0, entry.extraFlags);
                    }
                }
        }

        if (pendingEntry != null)
        {
            // The item's description becomes the title and its tooltip the body text; openMenu
            // case 48 turns both into rows.
            titleBuffer.append(pendingEntry.description);
            descriptionBuffer.append(pendingEntry.tooltip);
            Menu.pendingScreen = screen;
            Menu.setScreen(48);
        }
    }

    /**
     * A row with only a label, flags 0 and data 0; null text gives a blank row.
     */
    private static final void addTitle(String text)
    {
        addRow(text, null, 0, 0, null);
    }

    private static final void addLine(String text, String value, int flags)
    {
        addRow(text, value, flags, 0, null);
    }

    private static final void addBufferLine(StringBuffer text, StringBuffer value, int flags)
    {
        addBufferRow(text, value, flags, 0, null);
    }

    /**
     * Fills the next row directly from the given buffers and advances Menu.entryCount.
     */
    private static final void addBufferRow(StringBuffer text, StringBuffer value, int flags, int data, StringBuffer tooltip)
    {
        Menu.entries[Menu.entryCount++].setTextWithFlags(text, value, flags, data, tooltip);
    }

    /**
     * Copies the strings into the shared label, value and tooltip buffers, with null giving empty
     * text, then fills the next row with them and advances Menu.entryCount.
     */
    private static final void addRow(String text, String value, int flags, int data, String tooltip)
    {
        labelBuffer.setLength(0);
        valueBuffer.setLength(0);
        tooltipBuffer.setLength(0);

        if (text != null)
        {
            labelBuffer.append(text);
        }

        if (value != null)
        {
            valueBuffer.append(value);
        }

        if (tooltip != null)
        {
            tooltipBuffer.append(tooltip);
        }

        Menu.entries[Menu.entryCount++].setTextWithFlags(labelBuffer, valueBuffer, flags, data, tooltipBuffer);
    }

    /**
     * Index 255 gives null, and addRow turns null into empty text. A string starting with '='
     * becomes a centered heading of the rest of the string; a lone "=" passes null to
     * Menu.centerTitle.
     */
    private static final String getString(int index)
    {
        // 255 marks an empty slot; a leading '=' marks a centered heading
        if (index == 255)
        {
            return null;
        }
        else
        {
            String text;
            return (text = stringTable.substring(stringOffsets[index], stringOffsets[index] + stringLengths[index])).charAt(0) == '=' ? Menu.centerTitle(text.length() > 1 ? text.substring(1) : null).toString() : text;
        }
    }

    /**
     * Finds the record for screen with a linear search and adds its rows in stored order. It
     * reports error 29 when no record matches, leaving the rows unchanged.
     */
    private static final void loadScreen(int screen)
    {
        int length = screenRecords.length;

        // Each screen record: id, menu type, back screen, first row, row count
        for (int offset = 0; offset < length; offset += 5)
        {
            if ((screenRecords[offset] & 255) == screen)
            {
                Menu.menuType = screenRecords[offset + 1] & 255;
                short backScreen;

                // Back screen 254 sets pendingScreen to -1, and 255 keeps whatever pendingScreen
                // the caller has already set, which openMenu cases such as 12 and 36 rely on.
                if ((backScreen = (short)(screenRecords[offset + 2] & 255)) == 254)
                {
                    Menu.pendingScreen = -1;
                }
                else if (backScreen != 255)
                {
                    Menu.pendingScreen = backScreen;
                }

                // A record with first row 3 and row count 6 adds rows 3 to 8, starting at
                // rowRecords offset 15 and moving 5 values per row.
                int row = 5 * (screenRecords[offset + 3] & 255);

                for (int i = 0; i < (screenRecords[offset + 4] & 255); ++i)
                {
                    addRow(getString(rowRecords[row] & 255), getString(rowRecords[row + 1] & 255), rowRecords[row + 4], rowRecords[row + 3], getString(rowRecords[row + 2] & 255));
                    row += 5;
                }

                return;
            }
        }

        App.reportError(29);
    }

    private static final String onOff(boolean enabled)
    {
        return enabled ? "" : "off";
    }

    /**
     * Resets the save progress counter, shows the Saving progress text and refreshes the map
     * state; the options screens call it for their row 0.
     */
    public static final void saveGame()
    {
        GameCanvas.saveProgress = 0;
        GameCanvas.showProgress("Saving");
        MapNames.refresh();
    }
}
