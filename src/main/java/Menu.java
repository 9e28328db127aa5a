/*
 * Keeps an ordered list of MenuItem rows, tracks the selected row, and scrolls the list vertically
 * through offset so that the selection stays inside a 160-pixel-tall area. handleKey moves the
 * selection or changes a selector item's value. It also sets a scroll flag and a delay, and tick
 * counts that delay down to repeat the move while the key stays held. updateOffset writes the
 * menu's starting vertical position into MainCanvas.frameTick, and draw paints the rows one below
 * the other.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {
	public Vector items = new Vector();
	public boolean scrollUp, scrollDown;
	public int scrollDelay = 0;
	public int scrollStep = 0;
	public int selectedIndex = 0;
	/**
	 * Sum of the rowHeight of every item added through addItem.
	 */
	public int totalHeight = 0;
	public Menu parent;
	/**
	 * Vertical shift in pixels for the rows; it goes negative as the selection moves below the
	 * visible area.
	 */
	public int offset = 10;
	public int alignment;

	public Menu(int alignment, Menu parent) {
		this.alignment = alignment;
		this.parent = parent;
	}

	public final void addItem(MenuItem item) {
		totalHeight += item.rowHeight;
		items.addElement(item);
	}

	/**
	 * Uses the total height of MainCanvas.currentMenu, not of this menu, against 160 minus this
	 * menu's first row height. Example: with rows 20 high, totals above 140 scroll. An empty menu
	 * returns false.
	 */
	public final boolean needsScroll() {
		return !items.isEmpty()
				&& MainCanvas.currentMenu.totalHeight > 160 - ((MenuItem) items
						.elementAt(0)).rowHeight;
	}

	/**
	 * When no scrolling is needed the menu is centred. Example: offset 10 and total height 60 give
	 * 10 + 77 - 30 = 57.
	 */
	public void updateOffset() {
		MainCanvas.frameTick = needsScroll() ? offset : offset + 77
				- (MainCanvas.currentMenu.totalHeight >> 1);
	}

	/**
	 * Returns null only for an empty menu; otherwise selectedIndex must be in range.
	 */
	public final MenuItem getSelectedItem() {
		if (items.size() > 0)
			return (MenuItem) items.elementAt(selectedIndex);
		else
			return null;
	}

	public void activate() {
		updateOffset();
	}

	public void reloadTexts() {
		for (int idx = 0; idx < items.size(); idx++) {
			((MenuItem) items.elementAt(idx)).updateValue();
		}
	}

	public void draw(Graphics graphics, int x, int y) {
		int softKeyA;
		int softKeyB;
		if (MainCanvas.currentMenu == MainCanvas.recordsMenu) {
			softKeyA = 4;
			softKeyB = 0;
		} else if (MainCanvas.currentMenu != MainCanvas.levelMenu
				&& MainCanvas.currentMenu != MainCanvas.playMenu
				&& MainCanvas.currentMenu != MainCanvas.settingsMenu
				&& MainCanvas.currentMenu != MainCanvas.optionsMenu
				&& MainCanvas.currentMenu != MainCanvas.worldMenu
				&& MainCanvas.currentMenu != MainCanvas.overwritePage
				&& MainCanvas.currentMenu != MainCanvas.helpMenu) {
			// Only the language menu, when it is not opened from settings, moves the second soft key
			// off-screen (-100); every other case draws both soft keys.
			if (MainCanvas.currentMenu != MainCanvas.languageMenu
					|| MainCanvas.currentMenu.parent == MainCanvas.settingsMenu) {
				softKeyA = 4;
				softKeyB = 0;
			} else {
				softKeyA = 4;
				softKeyB = -100;
			}
		} else {
			softKeyA = 4;
			softKeyB = 0;
		}
		// The translate calls are not undone, so the origin ends below the last row.
		MainCanvas.drawSoftKeys(graphics, softKeyA, softKeyB);
		graphics.translate(x, y);
		for (int idx = 0; idx < items.size(); idx++) {
			MenuItem item = (MenuItem) items.elementAt(idx);
			// Once hudImages is loaded, rows get images 6 and 7 as fill and cursor.
			if (MainCanvas.hudImages != null) {
				item.paintWithIcons(graphics, selectedIndex == idx, alignment,
						MainCanvas.hudImages[6], MainCanvas.hudImages[7]);
			} else {
				item.paint(graphics, selectedIndex == idx, alignment);
			}
			graphics.translate(0, item.rowHeight);
		}
	}

	/**
	 * Key 301 moves down and key 300 moves up, and each arms a delay of 4 for tick's auto-repeat.
	 * For selector items, key 302 decrements and keys 303, 299 and 304 increment. An empty menu
	 * ignores all keys.
	 */
	public void handleKey(int key) {
		if (!items.isEmpty()) {
			if (key == 301) {
				scrollUp = false;
				scrollDown = true;
				selectNext();
				scrollDelay = 4;
			} else if (key == 300) {
				scrollUp = true;
				scrollDown = false;
				selectPrevious();
				scrollDelay = 4;
			} else if (getSelectedItem().isSelector) {
				if (key == 302) {
					getSelectedItem().decrement();
				} else if (key == 303 || key == 299 || key == 304) {
					getSelectedItem().increment();
				}
			}
		}
	}

	/**
	 * After a delay of 4, the first repeated move happens on the fifth tick and later moves come
	 * every second tick.
	 */
	public void tick() {
		if (scrollUp) {
			if (scrollDelay <= 0) {
				selectPrevious();
				scrollDelay = 2;
			}
		} else if (scrollDown && scrollDelay <= 0) {
			selectNext();
			scrollDelay = 2;
		}
		scrollDelay--;
		if (scrollStep < 20) {
			scrollStep += 10;
		}
	}

	/**
	 * Assumes that all rows share the selected row's height. Example: with rowHeight 20, image 4
	 * height 15 and offset 0, index 7 gives 140 > 124, so offset becomes -20.
	 */
	public void selectNext() {
		if (++selectedIndex > items.size() - 1) {
			selectedIndex = 0;
			// Wrapping back to the first row restores the top position.
			if (needsScroll()) {
				offset = 0;
				updateOffset();
			}
		}
		if (selectedIndex
				* ((MenuItem) items.elementAt(selectedIndex)).rowHeight
				+ offset > 160
				- MainCanvas.hudImages[4].getHeight()
				- ((MenuItem) items.elementAt(selectedIndex)).rowHeight - 1) {
			offset -= getSelectedItem().rowHeight;
			activate();
		}
	}

	/**
	 * Wrapping to the last row pushes offset up one whole row at a time until the full list ends
	 * above 160 minus image 0's height minus 2.
	 */
	public void selectPrevious() {
		if (--selectedIndex < 0) {
			selectedIndex = items.size() - 1;
			if (needsScroll()) {
				int step = 0;
				while (offset + items.size() * getSelectedItem().rowHeight > 160
						- MainCanvas.hudImages[0].getHeight() - 2) {
					offset = 0 - step * getSelectedItem().rowHeight;
					step++;
				}
				activate();
			}
		}
		// A row that scrolled above the top brings the list back down by one row.
		if (selectedIndex
				* ((MenuItem) items.elementAt(selectedIndex)).rowHeight
				+ offset < 0) {
			offset += getSelectedItem().rowHeight;
			activate();
		}
	}

	/**
	 * A scrollStep of 1 restarts its ramp: 1, 11, 21.
	 */
	public final void reset() {
		scrollUp = false;
		scrollDown = false;
		scrollStep = 1;
	}
}
