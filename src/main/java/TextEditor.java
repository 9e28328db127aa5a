/*
 * Single-line text field edited with a phone keypad by multi-tap: pressing the same digit key
 * again cycles through that key's keyLabels characters and replaces the last one entered. onKey
 * and handleHold handle held keys: holding delete clears or deletes, holding left or right
 * auto-repeats, and holding a digit key commits its keyChars character. The text is limited to 10
 * characters, and firstVisible marks the first shown character, chosen so the text up to the
 * cursor fits in fieldWidth. Each press runs handleKey, then refreshText, and paint draws the
 * result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextEditor {
	/**
	 * With left 10 this is 128 - 20 - 15 = 93 pixels.
	 */
	public int fieldWidth;
	public int left;
	public int innerLeft;
	public String[] keyLabels = { "1@.", "ABC2", "DEF3", "GHI4", "JKL5",
			"MNO6", "PQRS7", "TUV8", "WXYZ9", "0", "@*._-", "@*._-" };
	// key codes of '1'-'9', '0', '*' and '#'
	public final int[] keyCodes = { Canvas.KEY_NUM1, Canvas.KEY_NUM2,
			Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
			Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0,
			Canvas.KEY_STAR, Canvas.KEY_POUND };
	/**
	 * Characters committed by a long hold, in keyCodes order: the digits, '+' for star and a space
	 * for pound.
	 */
	public final String[] keyChars = { "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "0", "+", " " };
	/**
	 * Insertion point in characters, from -1 up to the text length; moveLeft can take it to -1,
	 * which insertChar and deleteChar treat as the start.
	 */
	public int cursor = 0;
	public StringBuffer text = new StringBuffer();
	public int firstVisible = 0;
	private String visibleText = "";
	/**
	 * Index into keyCodes of the last digit key, or -1 for none; charIndex is the position within
	 * that key's label.
	 */
	public int keyIndex = -1;
	public int charIndex = 0;
	public int y;
	public int cursorX = 0;
	/**
	 * True while another press of the same key should replace the last character.
	 */
	public boolean multiTap = false;
	public int pressCount = 0;
	public byte blinkFrame = 0;
	public int lastCode = -100;
	public boolean repeating = false;
	public boolean showCursor = true;

	public TextEditor(int y) {
		this.y = y;
		left = 10;
		innerLeft = left + 5;
		fieldWidth = 128 - 2 * left - 15;
	}

	public void paint(Graphics graphics) {
		drawBackground(graphics, 1, 3);
		drawSoftKeyHint(graphics);
		int phase = ++blinkFrame % 4;
		// The text is centred at x 64, so the cursor is measured from its left edge.
		TextRenderer.drawString(visibleText, 64, y, 0, 2, graphics, 1);
		if (showCursor) {
			drawCursor(64 - (TextRenderer.measureText(visibleText, 0, 2) >> 1),
					phase, graphics);
		}
	}

	/**
	 * The height is rows times (group height + pad). With the cursor shown, the fill is fieldWidth
	 * + 20 wide and the outline has a darker colour. Without it, fill and outline share one grey,
	 * both fieldWidth + 15 wide.
	 */
	public final void drawBackground(Graphics graphics, int rows, int pad) {
		graphics.setClip(0, 0, 128, 160);
		int boxX, boxY, boxW, boxExtra;
		if (showCursor) {
			graphics.setColor(7701643);
			graphics.fillRect(left, y - 2, fieldWidth + 15 + 5, rows
					* (TextRenderer.getGroupHeight(0) + pad));
			graphics.setColor(4607308);
			boxX = left;
			boxY = y - 2;
			boxW = fieldWidth + 15;
			boxExtra = 5;
		} else {
			graphics.setColor(13421772);
			graphics.fillRect(left, y - 2, fieldWidth + 15, rows
					* (TextRenderer.getGroupHeight(0) + pad));
			graphics.setColor(13421772);
			boxX = left;
			boxY = y - 2;
			boxW = fieldWidth;
			boxExtra = 15;
		}
		graphics.drawRect(boxX, boxY, boxW + boxExtra, rows
				* (TextRenderer.getGroupHeight(0) + pad));
	}

	public final void drawSoftKeyHint(Graphics graphics) {
		int leftIcon, rightIcon;
		// Hides the left soft key (-100) while the text is empty.
		if (text.length() == 0) {
			leftIcon = -100;
			rightIcon = 0;
		} else {
			leftIcon = 4;
			rightIcon = 2;
		}
		MainCanvas.drawSoftKeys(graphics, leftIcon, rightIcon);
	}

	/**
	 * Draws a white bar one row tall, only on every fourth frame.
	 */
	public void drawCursor(int x, int mode, Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (mode == 0) {
			if (cursor == -1) {
				cursorX = 0;
			}
			graphics.setColor(16777215);
			graphics.drawLine(x - 2 + cursorX, y - 1, x - 2 + cursorX, y
					+ TextRenderer.getGroupHeight(0));
		}
	}

	public void handleKey(int code) {
		int found = 0;
		for (int idx = 0; idx < keyCodes.length; idx++) {
			if (keyCodes[idx] == code) {
				found = 1;
				break;
			}
		}
		if (found != 0) {
			handleDigit(code);
		} else {
			handleSpecialKey(code);
		}
		refreshText();
	}

	/**
	 * Compares absolute values, so 7 acts like -7. Keys -7 and -8 delete, -3 moves left and -4
	 * moves right, and each ends multi-tap.
	 */
	public final void handleSpecialKey(int code) {
		if (Math.abs(code) == Math.abs(-7)
				|| Math.abs(code) == Math.abs(-8)) {
			multiTap = false;
			deleteChar();
			keyIndex = -1;
		} else if (Math.abs(code) == Math.abs(-3)) {
			multiTap = false;
			moveLeft();
		} else if (Math.abs(code) == Math.abs(-4)) {
			multiTap = false;
			moveRight();
		}
	}

	/**
	 * Example with "ABC2": three presses give A, then B, then C. Characters for which
	 * TextRenderer.indexOfChar returns -1 are skipped. A new key's code must be in keyCodes for
	 * the search to stop.
	 */
	public final void handleDigit(int code) {
		if (keyIndex != -1 && keyCodes[keyIndex] == code && multiTap) {
			do {
				charIndex++;
				if (charIndex == keyLabels[keyIndex].length()) {
					charIndex = 0;
				}
			} while (TextRenderer.indexOfChar(keyLabels[keyIndex]
					.charAt(charIndex), 0) == -1);
			replaceChar(keyLabels[keyIndex].charAt(charIndex));
		} else {
			keyIndex = 0;
			while (keyCodes[keyIndex] != code) {
				keyIndex++;
			}
			charIndex = 0;
			insertChar(keyLabels[keyIndex].charAt(charIndex));
		}
	}

	public void onKey(int code) {
		if (repeating) {
			if (Math.abs(code) == Math.abs(-3)) {
				moveLeft();
			}
			if (Math.abs(code) == Math.abs(-4)) {
				moveRight();
			}
			refreshText();
		}
		if (lastCode == code) {
			if (handleHold(code) && code != -100) {
				refreshText();
				return;
			}
		} else {
			repeating = false;
			lastCode = code;
			pressCount = 0;
		}
	}

	/**
	 * pressCount goes up by three per call. Holding delete acts on the sixth call, an arrow starts
	 * repeating on the fourth call, and a digit commits its keyChars character on the sixth call.
	 */
	public final boolean handleHold(int code) {
		pressCount++;
		if (pressCount > 15
				&& (Math.abs(code) == Math.abs(-7) || Math.abs(code) == Math
						.abs(-8))) {
			if (Math.abs(code) == Math.abs(-7)) {
				clear();
			} else {
				deleteChar();
			}
			pressCount = 0;
			return true;
		}
		pressCount++;
		if (pressCount > 8 && (Math.abs(code) == Math.abs(-3)
				|| Math.abs(code) == Math.abs(-4))) {
			repeating = true;
			pressCount = 0;
		}
		// The pressCount is not reset here, so each later call replaces the character again. Code
		// -100 ends multi-tap instead.
		if (++pressCount > 15 && multiTap) {
			if (code != -100) {
				replaceChar(keyChars[keyIndex].charAt(0));
				return true;
			}
			multiTap = false;
			pressCount = 0;
		}
		return false;
	}

	public final void resetRepeat() {
		pressCount = 0;
		repeating = false;
	}

	/**
	 * firstVisible becomes the first index from which the text up to the cursor is narrower than
	 * fieldWidth. cursorX is one pixel plus the width of the visible text before the cursor.
	 */
	public void refreshText() {
		if (cursor == -1) {
			cursorX = 0;
			visibleText = computeVisibleText();
		} else {
			String full;
			if ((full = text.toString()).length() == 0) {
				cursorX = 0;
				visibleText = "";
			} else {
				for (int idx = 0; idx < text.length(); idx++) {
					if (TextRenderer.measureText(full.substring(idx, cursor),
							0, 2) < fieldWidth) {
						firstVisible = idx;
						break;
					}
				}
				visibleText = computeVisibleText();
				if (cursor <= full.length()) {
					cursorX = 1 + TextRenderer.measureText(visibleText
							.substring(0, cursor - firstVisible), 0, 2);
				}
			}
		}
	}

	/**
	 * Longest part starting at firstVisible that fits fieldWidth.
	 */
	public final String computeVisibleText() {
		String full = text.toString();
		for (int end = firstVisible; end <= full.length(); end++) {
			if (TextRenderer.measureText(full.substring(firstVisible, end), 0,
					2) > fieldWidth) {
				return full.substring(firstVisible, end - 1);
			}
		}
		return full.substring(firstVisible, full.length());
	}

	public final void moveRight() {
		if (cursor < text.length()) {
			cursor++;
		}
	}

	public final void moveLeft() {
		if (cursor >= 0) {
			cursor--;
		}
	}

	/**
	 * Replaces the buffer; cursorX stays -1 until the next refresh.
	 */
	public final void clear() {
		cursor = 0;
		firstVisible = 0;
		text = new StringBuffer();
		cursorX = -1;
	}

	/**
	 * Overwrites the character just before the cursor, so cursor must be at least 1.
	 */
	public final void replaceChar(char ch) {
		multiTap = true;
		cursor--;
		text.setCharAt(cursor, ch);
		cursor++;
	}

	public final void deleteChar() {
		if (text.length() > 0) {
			// At the start, the first character is deleted.
			if (cursor == 0 || cursor == -1) {
				text.deleteCharAt(0);
			} else {
				cursor--;
				text.delete(cursor, cursor + 1);
			}
		}
	}

	public final void insertChar(char ch) {
		// At most 10 characters. A press on a full field is ignored and ends multi-tap, so a second
		// press of the same key cannot replace the last character, which came from another key.
		if (text.length() >= 10) {
			multiTap = false;
			return;
		}
		multiTap = true;
		if (cursor == text.length()) {
			text.append(ch);
		} else {
			// An insertion at -1 happens at index 0.
			if (cursor == -1) {
				cursor++;
			}
			text.insert(cursor, ch);
		}
		cursor++;
	}

	/**
	 * Empties the buffer in place, unlike clear, and recomputes visibleText as "".
	 */
	public final void reset() {
		text.delete(0, text.length());
		cursor = 0;
		cursorX = 0;
		firstVisible = 0;
		keyIndex = -1;
		charIndex = 0;
		multiTap = false;
		pressCount = 0;
		lastCode = -100;
		repeating = false;
		visibleText = computeVisibleText();
	}
}
