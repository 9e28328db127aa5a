/*
 * Multi-line form of TextEditor: the text wraps into rows no wider than fieldWidth, and lineCount
 * rows are shown from y down. Here firstVisible is the row that holds the cursor, while cursor
 * stays an index into the whole text. offsetBefore turns between the two by summing the lengths of
 * the rows above. Each key goes to handleKey, which updates the cursor and then refreshText, and
 * refreshText rebuilds lines and cursorX for paint.
 */
import javax.microedition.lcdui.Graphics;

public final class Slider extends TextEditor {
	public String[] lines;
	public int lineCount = 1;

	/**
	 * Moves y up one pixel at a time until every row ends above 160 minus image 0's height minus
	 * 5. If y reaches 3 first, one row is dropped instead.
	 */
	public Slider(int y, int lineCount) {
		super(y);
		this.lineCount = lineCount;
		while (this.y + this.lineCount
				* TextRenderer.getGroupHeight(0) > 160
				- MainCanvas.hudImages[0].getHeight() - 5) {
			if (this.y == 3) {
				this.lineCount--;
				break;
			}
			this.y--;
		}
		lines = new String[this.lineCount];
		// Longer punctuation sets than the single-line editor has.
		keyLabels = new String[] { "1@_.,?!'-:;/()", "ABC2", "DEF3", "GHI4",
				"JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "0",
				"*@_.,?!'-:;/()", "*@_.,?!'-:;/()" };
		for (int idx = 0; idx < this.lineCount; idx++) {
			lines[idx] = "";
		}
	}

	public final void paint(Graphics graphics) {
		drawBackground(graphics, lineCount, lineCount);
		drawSoftKeyHint(graphics);
		int phase = ++blinkFrame % 4;
		for (int row = 0; row < lines.length; row++) {
			TextRenderer.drawString(lines[row], innerLeft, y + row
					* TextRenderer.getGroupHeight(0), 0, 2, graphics, 0);
		}
		if (showCursor) {
			drawCursor(innerLeft, phase, graphics);
		}
	}

	/**
	 * Draws a black bar one row tall in the cursor's row, or in the last row once firstVisible
	 * reaches lineCount. It appears only on phase 0 of every 4, so it blinks.
	 */
	public final void drawCursor(int x, int mode, Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (mode == 0) {
			if (cursor == -1) {
				cursorX = 0;
			}
			graphics.setColor(0);
			if (firstVisible < lineCount) {
				graphics
						.drawLine(
								x - 2 + cursorX,
								y + firstVisible * TextRenderer.getGroupHeight(0),
								x - 2 + cursorX, y
										+ (firstVisible + 1)
										* TextRenderer.getGroupHeight(0));
			} else {
				graphics.drawLine(x - 2 + cursorX, y + (lineCount - 1)
						* TextRenderer.getGroupHeight(0), x - 2 + cursorX, y
						+ lineCount * TextRenderer.getGroupHeight(0));
			}
		}
	}

	/**
	 * Key -1 moves one row up and key -2 moves one row down, but only when the next row has text.
	 * The cursor is turned into a column within its row, moved to the new row and turned back;
	 * moving down clamps it to the text length.
	 */
	public final void handleKey(int code) {
		int found = 0;
		for (int idx = 0; idx < super.keyCodes.length; idx++) {
			if (super.keyCodes[idx] == code) {
				found = 1;
				break;
			}
		}
		if (found == 0) {
			handleSpecialKey(code);
			if (code == -1) {
				if (firstVisible != 0) {
					cursor -= offsetBefore();
					firstVisible--;
					cursor = offsetBefore() + cursor;
				}
			} else if (code == -2 && lineLength(firstVisible + 1) > 0) {
				cursor -= offsetBefore();
				firstVisible++;
				cursor += offsetBefore();
				if (cursor > text.length()) {
					cursor = text.length();
				}
			}
		} else {
			handleDigit(code);
		}
		refreshText();
	}

	/**
	 * Compares codes directly, unlike the base class, which compares absolute values.
	 */
	public final void onKey(int code) {
		if (repeating) {
			if (code == -3) {
				moveLeft();
			}
			if (code == -4) {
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

	public final void refreshText() {
		// firstVisible follows the cursor by at most one row per call.
		if (cursor > offsetBefore() + lineLength(firstVisible)) {
			firstVisible++;
		}
		if (firstVisible > 0 && cursor <= offsetBefore()) {
			firstVisible--;
		}
		for (int i = 0; i < lineCount; i++) {
			// Rows fill from the top while firstVisible is below lineCount; after that the window
			// shifts so the cursor's row comes last.
			lines[i] = firstVisible >= 0 && firstVisible < lineCount ? lineText(i)
					: lineText(i + firstVisible - (lineCount - 1));
		}
		// cursorX is the width of the row's text before the cursor plus one pixel per character.
		cursorX = cursor <= text.length() && cursor != -1 ? TextRenderer
				.measureText(
						text.toString().substring(offsetBefore(), cursor), 0, 1)
				+ (cursor - offsetBefore()) : 0;
	}

	private int lineLength(int index) {
		return lineText(index).length();
	}

	/**
	 * Character index at which row firstVisible begins.
	 */
	private int offsetBefore() {
		int sum = 0;
		for (int prev = firstVisible - 1; prev >= 0; prev--) {
			sum += lineLength(prev);
		}
		return sum;
	}

	/**
	 * Re-wraps the whole text on every call. Each row grows one character at a time until it is
	 * wider than fieldWidth, then the last character moves to the next row.
	 */
	private String lineText(int index) {
		if (text.length() > 0) {
			String full;
			// Sized as the text width divided by fieldWidth, plus lineCount, to leave room for the
			// breaks, plus one for the row after the last. Rows past the last break stay null and
			// are returned as "".
			String[] parts = new String[TextRenderer.measureText(
					full = text.toString(), 0, 2)
					/ fieldWidth + lineCount + 1];
			int count = 0;
			int start = 0;
			for (int end = 0; end <= full.length(); end++) {
				parts[count] = full.substring(start, end);
				if (TextRenderer.measureText(parts[count], 0, 2) > fieldWidth) {
					parts[count] = full.substring(start, end - 1);
					start = end - 1;
					// Example: if "abc" fits but "abcd" does not, the row keeps "abc" and the loop
					// re-measures the next row from "d".
					end--;
					count++;
				}
			}
			if (parts[index] == null) {
				return "";
			} else {
				return parts[index];
			}
		} else {
			return "";
		}
	}
}
