/*
 * A single row of a Menu, either a link that opens the submenu held in owner or a selector that
 * cycles value through 0..rangeSize-1. index holds a width taken from TextRenderer.measureEntry,
 * and the painters use it to place the underline or cursor image left of the text origin. For item
 * 16, middle values are drawn as a number, the last value as entry 44, and any other as entry
 * rangeStart + value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu row: either a link to a submenu (owner) or a selector that cycles value over
 * 0..rangeSize-1.
 */
public final class MenuItem {
	public int itemId;
	public Menu owner = null;
	/**
	 * One pixel taller than the label's text group; Menu stacks rows by this height.
	 */
	public int rowHeight;
	/**
	 * Width of the label, plus the current value's entry once a selector has changed.
	 */
	public int index;
	/**
	 * When false, paintWithIcons tiles the fill image over the label.
	 */
	public boolean enabled = true;
	public boolean isSelector = false;
	public int rangeStart;
	public int rangeSize;
	public int value = 0;

	public MenuItem(int itemId, Menu owner) {
		this.itemId = itemId;
		this.owner = owner;
		rowHeight = TextRenderer.getGroupHeight(this.itemId) + 1;
		// Also asks the submenu to re-measure its rows.
		updateValue();
	}

	public MenuItem(int itemId, int rangeStart, int rangeSize) {
		this.itemId = itemId;
		rowHeight = TextRenderer.getGroupHeight(this.itemId) + 1;
		// index is measured before the range is set, so it holds only the label width until the
		// first increment or decrement.
		updateValue();
		this.rangeStart = rangeStart;
		this.rangeSize = rangeSize;
		isSelector = true;
	}

	/**
	 * Only link items open. The new current menu starts at offset 0 and recomputes its position.
	 * Returns false for selectors.
	 */
	public final boolean open(Menu target) {
		if (owner != null) {
			MainCanvas.openMenu(owner, target, 0);
			MainCanvas.currentMenu.offset = 0;
			MainCanvas.currentMenu.activate();
			return true;
		}
		return false;
	}

	/**
	 * Measures the label alone, then cascades through owner.reloadTexts, which calls updateValue
	 * on every row of the submenu.
	 */
	public final void updateValue() {
		index = TextRenderer.measureEntry(itemId, 0);
		if (owner != null) {
			owner.reloadTexts();
		}
	}

	/**
	 * Wraps, e.g. with rangeSize 3: 0, 1, 2, 0. index covers the label plus the entry at itemId +
	 * value.
	 */
	public final void increment() {
		if (++value >= rangeSize) {
			value = 0;
		}
		index = TextRenderer.measureEntry(itemId, 0)
				+ TextRenderer.measureEntry(itemId + value, 0);
	}

	/**
	 * Wraps downward, e.g. with rangeSize 3: 0 goes to 2.
	 */
	public final void decrement() {
		if (--value < 0) {
			value = rangeSize - 1;
		}
		index = TextRenderer.measureEntry(itemId, 0)
				+ TextRenderer.measureEntry(itemId + value, 0);
	}

	public final void paint(Graphics graphics, boolean selected, int align) {
		if (!isSelector) {
			TextRenderer.drawGlyph(itemId, 0, 0, 1, graphics, align);
		} else if (itemId == 16 && value != 0 && value != rangeSize - 1) {
			TextRenderer.drawLabel(itemId, 0, ": " + value, 0, 0, 0, 0,
					graphics, align);
		} else if (itemId == 16 && value == rangeSize - 1) {
			TextRenderer.drawIconLabel(itemId, 0, ": ", 44, 0, 0, 0, 0, 0,
					graphics, align);
		} else {
			TextRenderer.drawIconLabel(itemId, 0, ": ", rangeStart + value, 0,
					0, 0, 0, 0, graphics, align);
		}
		// The underline is drawn one row height below the origin.
		if (selected) {
			graphics.setColor(0);
			if (align == 1) {
				// -index >> 1 is (-index) >> 1: the line is centred for align 1, and otherwise
				// ends at x 0.
				graphics.drawLine(-index >> 1, rowHeight, index >> 1, rowHeight);
			} else {
				graphics.drawLine(-index, rowHeight, 0, rowHeight);
			}
		}
	}

	/**
	 * Unlike paint, labelWidth adds the width of the value part so that the cursor or underline
	 * reaches left past the whole row.
	 */
	public final void paintWithIcons(Graphics graphics, boolean selected,
			int align, Image fillImage, Image cursorImage) {
		int labelWidth = 0;
		if (!isSelector) {
			TextRenderer.drawGlyph(itemId, 0, 0, 0, graphics, align);
			if (!enabled && fillImage != null) {
				int startX = 0;
				int width = TextRenderer.measureEntry(itemId, 0);
				// Bit 8 puts the text left of the origin and bit 1 centres it, so tiling starts at
				// -width or -width/2.
				if ((align & 8) != 0) {
					startX = -TextRenderer.measureEntry(itemId, 0);
				} else if ((align & 1) != 0) {
					startX = -TextRenderer.measureEntry(itemId, 0) >> 1;
				}
				// Steps by whole image widths, so the last tile can run past the label's end.
				for (int x = startX; x < startX + width; x += fillImage.getWidth()) {
					graphics.drawImage(fillImage, x, -1, 0);
				}
			}
		} else if (itemId == 16 && value != 0 && value != rangeSize - 1) {
			TextRenderer.drawLabel(itemId, 0, ": " + value, 0, 0, 0, 0,
					graphics, align);
			labelWidth = TextRenderer.measureText(": " + value, 0, 0);
		} else if (itemId == 16 && value == rangeSize - 1) {
			TextRenderer.drawIconLabel(itemId, 0, ": ", 44, 0, 0, 0, 0, 0,
					graphics, align);
			labelWidth = TextRenderer.measureText(": ", 0, 0)
					+ TextRenderer.measureEntry(44, 0);
		} else {
			TextRenderer.drawIconLabel(itemId, 0, ": ", rangeStart + value, 0,
					0, 0, 0, 0, graphics, align);
			labelWidth = TextRenderer.measureText(": ", 0, 0)
					+ TextRenderer.measureEntry(rangeStart + value, 0);
		}
		if (selected) {
			if (cursorImage != null) {
				if (align == 1) {
					// Example: index 40, labelWidth 20, cursor 6 wide and blinkPhase 0 give (-60
					// >> 1) - 6 - 0 - 1 = -37.
					graphics.drawImage(cursorImage, (-index - labelWidth >> 1)
							- cursorImage.getWidth() - MainCanvas.blinkPhase - 1, 0,
							0);
				} else {
					// The cursor sits left of the full text, pulled further left by blinkPhase.
					graphics.drawImage(cursorImage, -index - labelWidth
							- cursorImage.getWidth() - MainCanvas.blinkPhase - 1, 0,
							0);
				}
			} else {
				graphics.setColor(0);
				if (align == 1) {
					// The left end covers the label and the value, while the right end uses only
					// half the label width.
					graphics.drawLine(-index - labelWidth >> 1, rowHeight,
							index >> 1, rowHeight);
				} else {
					graphics.drawLine(-index - labelWidth, rowHeight, 0,
							rowHeight);
				}
			}
		}
	}
}
