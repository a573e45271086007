/*
 * Runs the game's menu screens from a fixed, reused table of 75 entries and a set of static fields
 * that every method shares. setScreen switches screens and has MenuActions.openMenu fill the
 * entries, moveSelection keeps the cursor and scroll window on selectable rows, render draws the
 * visible rows, and select, activate and goBack hand the chosen entry to MenuActions. init must
 * run first, because the table slots hold null until then. render sets visibleRows, which the
 * paging and scrolling methods read, so scrolling depends on an earlier render.
 */
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * Slots are reused across screens and never reallocated; only the first entryCount of them are
     * live.
     */
    public static TextBlock[] entries = new TextBlock[75];
    public static int entryCount;
    public static Image menuImage;
    public static Image screenImage;
    public static Image panelImage;
    /**
     * Zero means the menu is closed; setScreen(0) clears the entries and hands control back to the
     * game.
     */
    public static int screenId;

    // Screen to return to on back; -1 means there is none.
    public static int pendingScreen;

    // Currently-highlighted entry index (the cursor position within `entries`).
    public static int selectedIndex;

    // Index of the first entry currently drawn at the top of the list; only
    // differs from 0 when the list is scrolled.
    public static int scrollOffset;

    // Layout type of the current menu.
    public static int menuType;

    /**
     * Set by render as the usable height divided by 12; while it is 0, moveSelection leaves
     * scrollOffset alone and the page moves do nothing.
     */
    private static int visibleRows;
    /**
     * Decimal digits gathered by handleCheat; it is cleared by a matched code, activate, select
     * and setScreen.
     */
    private static int keyBuffer;
    public static int pageCount;

    // Create the entries and reset the menu state.
	public static final boolean init() {

		// Setup TextBlock instances
		for (int idx = 0; idx < entries.length; idx++) {
			// Every later access to an entry assumes this slot is filled, so render and
			// moveSelection must not run before init.
			entries[idx] = new TextBlock();
		}

		entryCount = 0;
		screenImage = null;
		screenId = 0;
		pendingScreen = -1;
		selectedIndex = 0;
		scrollOffset = 0;
		menuType = 0;
		visibleRows = 0;
		keyBuffer = 0;
		return true;
	}

    public static final StringBuffer centerTitle(String s) {
        // The result is the shared Graphics.scratch buffer, so the caller must use it before
        // anything else writes to scratch.
        Graphics.scratch.setLength(0);
        // For "Menu", (15 - 6) / 2 = 4, which gives 4 fill chars, " Menu " and 4 more, 14 in all.
        // For null, pad is 6 and three fill chars stand in the middle, 15 in all. A title over 13
        // chars makes pad zero or negative, so no fill is added.
        int pad = (15 - ((s != null ? s.length() : 0) + 2)) / 2;
        for (int n = 0; n < pad; n++) {
            Graphics.scratch.append((char) 128);
        }
        if (s != null) {
            Graphics.scratch.append(' ').append(s).append(' ');
        } else {
            Graphics.scratch.append((char) 128).append((char) 128).append((char) 128);
        }
        for (int n = 0; n < pad; n++) {
            Graphics.scratch.append((char) 128);
        }
        return Graphics.scratch;
    }

    // Accumulates typed digits and applies a cheat when a known code is entered.
    public static final boolean handleCheat(int digit) {
        // Typing 4, 3, 3, 2 builds 4, 43, 433 and then 4332. The buffer only resets on a match or
        // on navigation, so a code matches only when it is typed right after a reset.
        keyBuffer *= 10;
        keyBuffer += digit;
        if (keyBuffer == 3366) {
            keyBuffer = 0;
            // On any other screen the code is still consumed and returns true without any effect.
            if (screenId >= 20) {
                setScreen(0);
                Graphics.setVisible(false);
            } else if (screenId == 1) {
                Graphics.setVisible(true);
            }
            return true;
        }
        if (keyBuffer == 43629) {
            keyBuffer = 0;
            HudOverlay.showMessage("Health!");
            GameState.player.setMaxHealth(999);
            GameState.player.setHealth(999);
            return true;
        }
        if (keyBuffer == 4332) {
            keyBuffer = 0;
            HudOverlay.showMessage("Weapons & Ammo!");
            // Assigns rather than ORs first, so the owned set becomes exactly 1921 | 12 | 64 =
            // 1997 and earlier bits are dropped.
            GameState.weaponsOwned = 1921;
            GameState.weaponsOwned |= 12;
            GameState.weaponsOwned |= 64;
            for (int slot = 0; slot < 5; slot++) {
                GameState.grant(3, slot, 99, false);
            }
            return true;
        }
        if (keyBuffer == 3666) {
            keyBuffer = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            // The cursor and scroll are reset before the switch, so screen 36 opens at its top.
            setScreen(36);
            return true;
        }
        return false;
    }

    // Scroll down / up through entries.
    public static final void moveDown() {
        moveSelection(1);
    }

    public static final void moveUp() {
        moveSelection(-1);
    }

    // Jump down/up a visible page of rows, same idea as moveDown/moveUp but
    // repeated until a visible-row-sized step has been covered or the list
    // runs out, whichever comes first.
    public static final void moveDownPage() {
        int old = selectedIndex;
        // Stops on the last entry. moveSelection wraps at the end, so an index below its start
        // means a wrap happened and one step is undone.
        for (int i = 0; i < visibleRows && selectedIndex != entryCount - 1; i++) {
            moveSelection(1);
            if (selectedIndex < old) {
                moveSelection(-1);
                return;
            }
        }
    }

    public static final void moveUpPage() {
        int old = selectedIndex;
        for (int i = 0; i < visibleRows && selectedIndex != 0; i++) {
            moveSelection(-1);
            // This mirrors moveDownPage: an index at or above the start means the move wrapped
            // past 0, so it is undone.
            if (selectedIndex >= old) {
                moveSelection(1);
                return;
            }
        }
    }

    // Opens the screen linked to the selected entry unless the entry is disabled.
    public static final boolean activate() {
        keyBuffer = 0;
        // Flag 4 marks a disabled entry, which render overdraws with char 137. Both paths return
        // false.
        if ((entries[selectedIndex].flags & 4) != 0) return false;
        int target;
        // A negative result or the current screen id means stay put, so the screen is not
        // reopened.
        if ((target = MenuActions.activateItem(screenId, selectedIndex)) >= 0 && target != screenId) {
            setScreen(target);
        }
        return false;
    }

    // Confirms the selected entry: runs its action or opens its target screen.
    public static final void select() {
        // List-only layouts have no cursor, so confirming does nothing there.
        if (menuType == 9 || menuType == 4 || menuType == 8 || menuType == 6) return;
        keyBuffer = 0;
        // Entries with flag 32 run an action in place through selectItem; all others go through
        // activate, which may change the screen.
        if ((entries[selectedIndex].flags & 32) == 0) {
            activate();
            return;
        }
        MenuActions.selectItem(screenId, selectedIndex);
    }

    // Returns to the previous screen, if one is set.
	public static final void goBack() {

		if (pendingScreen != -1) {

			// Leaving screen 22 or 12 saves the game before the switch.
			if (screenId == 22 || screenId == 12) {
				MenuActions.saveGame();
			}

			setScreen(pendingScreen);
		}
	}

    // Moves the cursor by dir, skipping empty or disabled entries and wrapping
    // at the ends; list-only menu types scroll the view instead.
    private static final void moveSelection(int dir) {
        // In these layouts the cursor is pinned to the top visible row, and scrollOffset stays
        // within [0, entryCount - visibleRows].
        if (menuType == 4 || menuType == 6 || menuType == 9) {
            if (dir < 0 && scrollOffset > 0) {
                scrollOffset += dir;
            } else if (dir > 0 && scrollOffset < entryCount - visibleRows) {
                scrollOffset += dir;
            }
            selectedIndex = scrollOffset;
            return;
        }
        // Steps past entries with an empty label or flag 1, which cannot be selected.
        do {
            selectedIndex += dir;
            if (selectedIndex >= entryCount || selectedIndex < 0) break;
        } while (entries[selectedIndex].lineBuffer.length() == 0 || (entries[selectedIndex].flags & 1) != 0);

        // Wraps to the other end. With 5 entries and the cursor on 4, moving down gives 5, which
        // becomes 0, and then skips forward to the first selectable entry.
        if (selectedIndex >= entryCount || selectedIndex < 0) {
            if (selectedIndex < 0) {
                selectedIndex = entryCount - 1;
            } else {
                selectedIndex = 0;
            }
            while (entries[selectedIndex].lineBuffer.length() == 0 || (entries[selectedIndex].flags & 1) != 0) {
                selectedIndex += dir;
            }
        }
        // Keeps the cursor inside the window. With visibleRows 4, a wrap up to index 9 and
        // scrollOffset 0, 9 - 4 + 1 = 6 > 0, so rows 6 to 9 are shown.
        if (visibleRows != 0 && dir < 0) {
            if (selectedIndex - visibleRows + 1 > scrollOffset) {
                scrollOffset = selectedIndex - visibleRows + 1;
            } else if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
        } else if (visibleRows != 0) {
            if (selectedIndex > scrollOffset + visibleRows - 1) {
                scrollOffset = selectedIndex - visibleRows + 1;
            } else if (scrollOffset > selectedIndex) {
                scrollOffset = selectedIndex;
            }
        }
    }

    // Switches to the given screen; 0 closes the menu.
    public static final void setScreen(int id) {
        keyBuffer = 0;
        // Loaded once on first use by screens 1 or 17 and kept afterwards.
        if ((id == 1 || id == 17) && panelImage == null) {
            panelImage = App.loadImage(2);
        }
        // Leaving screens 1 to 12 for the closed state or a screen above 14 blacks out all but the
        // bottom 14 pixels. Entering screens 1 to 12 from the closed state or a screen above 14
        // clears the whole screen.
        if (id == 0 || id >= 14 || (screenId != 0 && screenId <= 14)) {
            if ((id <= 14 && id != 0) || screenId == 0 || screenId >= 14 || screenId >= 13) {
            } else {
                Graphics.setColor(-16777216);
                Graphics.fillRect(-Graphics.origin[0], -Graphics.origin[1], Graphics.clipRect[2], Graphics.clipRect[3] - 14);
                Graphics.flush();
            }
        } else if (id < 13) {
            Graphics.clearScreen();
        }
        // Set before openMenu so that the callbacks see the new screen id.
        screenId = id;
        if (screenId != 0) {
            MenuActions.openMenu(screenId);
            // openMenu may reload the entries, so the selection is checked again afterwards.
            if (selectedIndex >= entryCount) {
                // Placing the cursor one past the end and stepping back lands it on the last
                // selectable entry.
                selectedIndex = entryCount;
                moveSelection(-1);
            } else if (entries[selectedIndex].lineBuffer.length() == 0 || (entries[selectedIndex].flags & 1) != 0) {
                moveSelection(1);
            }
            // The menu runs canvas mode 2. Closing leaves mode 2 for mode 3 and refreshes the game
            // state.
            GameCanvas.start(2);
        } else {
            Graphics.setColor(-16777216);
            Graphics.fillRect(-Graphics.origin[0], -Graphics.origin[1], Graphics.clipRect[2], Graphics.clipRect[3]);
            // Closing empties the list and any pending HUD message, so stale entries are never
            // drawn.
            entryCount = 0;
            HudOverlay.pendingText.setLength(0);
            if (GameCanvas.state == 2) {
                GameCanvas.start(3);
                GameState.refresh();
            }
        }
    }

	public static final void render() {
		Graphics.setColor(-16777216);
		Graphics.fillRect(-Graphics.origin[0], -Graphics.origin[1], Graphics.screenSize[2], Graphics.screenSize[3]);
		// Taken before the loop for the description line at the bottom.
		TextBlock entry = entries[selectedIndex];
		int rowTop = 0;
		int textLeft = 0;
		boolean coinsShown = false;
		boolean descriptionShown = false;

		// Background for the current screen range
		if ((screenId >= 39 && screenId <= 47) || (pendingScreen >= 39 && pendingScreen <= 47)) {
			// Screen 49 passes false as the last panel flag; every other screen in this range
			// passes true.
			Graphics.drawPanel(-Graphics.origin[0], -Graphics.origin[1], Graphics.screenSize[2], Graphics.screenSize[3], true, screenId != 49);
			rowTop = 1 - Graphics.origin[1];
		} else if (screenId >= 20) {
			Graphics.setColor(0);
			Graphics.fillRect(-Graphics.origin[0], -Graphics.origin[1], Graphics.screenSize[2], Graphics.screenSize[3]);
			rowTop = 1 - Graphics.origin[1];
		} else if (screenImage != null) {
			Graphics.drawImage(screenImage, Graphics.centerX, 30, 48);
		}

		// Status line with the player's health and armor
		int availableHeight = Graphics.screenSize[3];
		// The health and armor line takes 15 pixels from the top on screens 49 to 57.
		if (screenId >= 49 && screenId <= 57) {
			rowTop += 15;
			Graphics.scratch.setLength(0);
			Graphics.scratch.append((char) 133).append(GameState.player.health).append("/").append(GameState.player.maxHealth).append(" ").append((char) 134).append(GameState.player.armor).append("/").append(GameState.player.maxArmor());
			Graphics.drawText(Graphics.scratch, Graphics.centerX, rowTop - 6 - 3, 48);
			Graphics.setColor(-1);
			Graphics.drawLine(-Graphics.origin[0], rowTop - 3, Graphics.screenSize[2], rowTop - 3);
			rowTop--;
			availableHeight -= 15;
		}

		// Text column and top of the list for each menu type
		if (menuType == 2) {
			textLeft = 90;
		} else if (menuType == 1) {
			textLeft = 9;
		} else if (menuType != 4 && menuType != 8) {
			if (menuType == 6 || menuType == 9) {
				textLeft = 1;
			} else if (menuType == 5) {
				textLeft = 0;
				// Centres the rows in the panel: with a panel height of 120 and 5 entries, 14 +
				// (120 - 60) / 2 = 44.
				rowTop = 14 + (Graphics.panelSize[3] - (entryCount * 12)) / 2;
			} else if (menuType == 7) {
				textLeft = 13;
				rowTop = 70;
			} else {
				textLeft = Graphics.screenSize[2] / 2;
				rowTop = 60;
			}
		} else {
			textLeft = 1;
			rowTop = (-Graphics.origin[1]) + 2;
		}

		// Description line at the bottom for the selected entry
		if (screenId != 15 && screenId != 13 && screenId != 12 && (entry.bodyBuffer.length() > 0 || (entry.flags & 128) != 0)) {
			descriptionShown = true;
		}

		if ((screenId >= 39 && screenId <= 47) || screenId == 49) {
			coinsShown = true;
			availableHeight -= 15;
		}
		if (descriptionShown) {
			availableHeight -= 15;
		} else if (screenId >= 20) {
			availableHeight -= 2;
		}

		// Rows are 12 pixels high
		visibleRows = availableHeight / 12;
		rowTop += (availableHeight - (visibleRows * 12)) / 2;

		if (visibleRows > 0 && entryCount > visibleRows) {
			// The scrollbar appears only when the entries outnumber the visible rows.
			Graphics.drawScrollbar(-Graphics.origin[0] + Graphics.screenSize[2], rowTop, visibleRows * 12, scrollOffset, scrollOffset + visibleRows, entryCount, visibleRows);
		}
		for (int entryIndex = scrollOffset; entryIndex < entryCount; entryIndex++) {
			TextBlock currentEntry = entries[entryIndex];
			int labelRight = -Graphics.origin[0] + Graphics.screenSize[2] - 2;

			int textX = 0;

			if (currentEntry.lineBuffer.length() > 0) {

				// Centred entry: shift left by half the estimated text width
				if ((currentEntry.flags & 8) != 0) {
					// Estimates the text width as length * 7 / 2 pixels, half of a 7-pixel char,
					// so the line is centred on centerX.
					textX = (currentEntry.lineBuffer.length() << 16) / 512;
					textX = (textX * 7) >> 8;
					if (visibleRows != 0 && entryCount > visibleRows) {
						// Shifts 6 pixels further left to keep clear of the scrollbar.
						textX = Graphics.centerX - 6 - textX;
					} else {
						textX = Graphics.centerX - textX;
					}
				} else {
					textX = textLeft - Graphics.origin[0];
					if (currentEntry.subtitleBuffer.length() > 0) {
						if (visibleRows > 0 && entryCount > visibleRows) {
							// Moves the right-aligned subtitle 7 pixels left so it clears the
							// scrollbar.
							labelRight -= 7;
						}
						Graphics.drawText(entries[entryIndex].subtitleBuffer, labelRight - 2, rowTop, 9);
					}
				}

				// Draw the animated cursor marker left of the selected entry
				if (menuType != 4 && menuType != 6 && menuType != 9 && entryIndex == selectedIndex) {
					// frameCounter / 100 % 4 cycles through four x offsets from markerFrames,
					// which makes the cursor marker bob.
					drawSprite(textX + Graphics.markerFrames[(App.frameCounter / 100) % 4], rowTop + 6, 40);
					textX += 4;
				}
				if (entries[entryIndex].lineBuffer.length() > 0) {
					Graphics.drawText(entries[entryIndex].lineBuffer, textX, rowTop, 0);
					if ((entries[entryIndex].flags & 4) != 0) {
						Graphics.scratch.setLength(0);
						for (int k = 0; k < entries[entryIndex].lineBuffer.length(); k++) {
							// One char 137 per label char is drawn over a disabled entry's label.
							Graphics.scratch.append((char) 137);
						}
						Graphics.drawText(Graphics.scratch, textX, rowTop, 0);
					}
				}
			}
			rowTop += 12;
			// Stops after the last visible row; when visibleRows is 0, every entry from
			// scrollOffset on is drawn.
			if (visibleRows != 0 && entryIndex == (scrollOffset + visibleRows) - 1) {
				break;
			}
		}

		if (coinsShown) {
			TextFormatter.begin("[ Gold: %1 ]");
			TextFormatter.addInt(GameState.gold);
			Graphics.drawText(TextFormatter.format(), Graphics.origin[2] / 2, -Graphics.origin[1] + Graphics.screenSize[3] - 12 - 3, 18);
		}
		if (descriptionShown) {
			textLeft = 1 - Graphics.origin[0];
			rowTop = -Graphics.origin[1] + Graphics.screenSize[3] - 12 - 4;
			Graphics.setColor(-1);
			Graphics.drawLine(-Graphics.origin[0], rowTop + 1, Graphics.screenSize[2], rowTop + 1);
			MenuActions.labelBuffer.setLength(0);
			// wrapText puts only the first wrapped line into the shared labelBuffer and adds a 127
			// marker when more text follows.
			entry.wrapText(MenuActions.labelBuffer);
			Graphics.drawText(MenuActions.labelBuffer, textLeft, rowTop + 4, 0);
		}

	}

    // Fills entries starting at index from '|'-separated text.
    public static final void setEntriesFromText(int index, StringBuffer d) {
        // Entries below index are kept. Each '|'-separated piece of the wrapped text fills the
        // next slot with flag 2, so it is stored as given and not formatted again. "A|B" starting
        // at 3 fills entries 3 and 4 and sets entryCount to 5. An empty piece still takes a slot,
        // which moveSelection then skips.
        entryCount = index;
        Graphics.wrapBuffer.setLength(0);
        TextFormatter.formatInto(d, Graphics.wrapWidth, Graphics.wrapBuffer);
        String wrapResult = Graphics.wrapBuffer.toString();
        int pos = 0;
        int nextPos;
        while ((nextPos = wrapResult.indexOf('|', pos)) >= 0) {
            Graphics.scratch.setLength(0);
            Graphics.scratch.append(wrapResult.substring(pos, nextPos));
            entries[index++].setTextWithFlags(Graphics.scratch, null, 2, 0, null);
            pos = nextPos + 1;
        }
        Graphics.scratch.setLength(0);
        Graphics.scratch.append(wrapResult.substring(pos));
        entries[index++].setTextWithFlags(Graphics.scratch, null, 2, 0, null);
        entryCount = index;
    }

    // Draws the cursor marker sprite at the given position.
	public static final void drawSprite(int x, int y, int frame) {
		// Every call draws the shared Graphics.spriteId; the third argument is passed through
		// unchanged.
		Graphics.drawSprite(Graphics.spriteId, x, y, frame);
	}
}
