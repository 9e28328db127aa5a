/*
 * Shows one block of wrapped TextRenderer text as a scrollable page within the menu system.
 * activate wraps the text for the page's alignment and updateOffset sets MainCanvas.frameTick from
 * the line count. draw picks soft keys from whichever MainCanvas page is current, renders the text
 * shifted by scrollOffset, derives maxScroll in lines, and paints a scroll bar when the text is
 * taller than the area. handleKey and tick move scrollOffset in pixels through selectNext and
 * selectPrevious, clamped between zero and maxScroll lines. selectedRow and itemSpacing are
 * static, so every page shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class Page extends Menu {
    public final int itemIndex;
    public int itemCount;
    public int yPos;
    public final int thumbHeight;
    public int scrollOffset;
    public static int baseY = 58;
    public int maxScroll;
    public static int selectedRow;
    public static int itemSpacing;
    public boolean horizontal;

    public Page(int index, Menu parentMenu, int row, int spacing, int thumbHeight, boolean horizontal) {
        super(spacing, parentMenu);
        itemSpacing = spacing;
        this.thumbHeight = thumbHeight;
        this.horizontal = horizontal;
        this.scrollUp = false;
        this.scrollDown = false;
        this.itemIndex = index;
        this.scrollOffset = 0;
        this.itemCount = TextRenderer.glyphIndices[index].length;
        // Same bar-height formula as in draw, seeded here from the row count passed in.
        this.yPos = (row - 1) * (TextRenderer.getGroupHeight(index) + spacing) + TextRenderer.getGroupHeight(index) - 14;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Text area height: 160 minus 8, one line group and 1; the drawn region is 80% of it. With
        // a group height of 11, availH is 140 and the visible height is 112.
        int availH = 160 - (8 + TextRenderer.getGroupHeight(this.itemIndex) + 1);
        if (!this.horizontal) {
            if (MainCanvas.currentMenu == MainCanvas.overwritePage) {
                MainCanvas.drawSoftKeys(graphics, 4, 0);
            } else if (MainCanvas.currentMenu == MainCanvas.lockedLevelPage) {
                MainCanvas.drawSoftKeys(graphics, -100, 0);
            } else {
                MainCanvas.drawSoftKeys(graphics, 4, 2);
            }
        } else if (MainCanvas.currentMenu == MainCanvas.episodePage1 || MainCanvas.currentMenu == MainCanvas.episodePage2 || MainCanvas.currentMenu == MainCanvas.episodePage3 || MainCanvas.currentMenu == MainCanvas.episodePage4 || MainCanvas.currentMenu == MainCanvas.episodePage5) {
            MainCanvas.drawSoftKeys(graphics, 4, 0);
        } else if (MainCanvas.currentMenu != MainCanvas.sendingPage) {
            MainCanvas.drawSoftKeys(graphics, -100, 0);
        }

        if (!this.horizontal) {
            // drawWrapped's result is handled as a total line count: the code below subtracts the
            // number of visible lines from it.
            this.maxScroll = TextRenderer.drawWrapped(this.itemIndex, baseY, -this.scrollOffset, 6, y, (availH << 3) / 10, graphics, this.alignment, itemSpacing);
        } else {
            int visibleHeight = (availH << 3) / 10;
            int extent;
            // extent is the total pixel height of all lines. With 3 lines of height 11 plus
            // spacing 3, it is 42 against a visible height of 112.
            if ((extent = TextRenderer.glyphIndices[this.itemIndex].length * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing)) < visibleHeight) {
                // short text: center it vertically
                extent = visibleHeight - extent >> 1;
                // In the centered case scrollOffset is scaled by the line height and alignment is
                // forced to 1.
                this.maxScroll = TextRenderer.drawWrapped(this.itemIndex, baseY, -(this.scrollOffset * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing)), 6, extent + availH / 10, (availH << 3) / 10, graphics, 1, itemSpacing);
            } else {
                this.maxScroll = TextRenderer.drawWrapped(this.itemIndex, baseY, -this.scrollOffset, 6, availH / 10, (availH << 3) / 10, graphics, this.alignment, itemSpacing);
            }
        }

        // selectedRow ends up as the number of lines on screen, and maxScroll as the number of
        // hidden lines. With 20 lines and 112 / 14 = 8 visible, maxScroll is 12 and selectedRow is
        // 8. With 5 lines, maxScroll is clamped from -3 to 0 and selectedRow is 5.
        selectedRow = this.maxScroll;
        this.maxScroll -= (availH << 3) / 10 / (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing);
        this.maxScroll = Math.max(this.maxScroll, 0);
        selectedRow -= this.maxScroll;
        // The track height of the scroll bar follows the number of lines shown.
        this.yPos = (selectedRow - 1) * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing) + TextRenderer.getGroupHeight(this.itemIndex) - 14;
        // A bar is drawn only when some lines are hidden; this also keeps the division below from
        // being by zero.
        if (this.maxScroll > 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(120, 16, 6, this.yPos);
            graphics.setColor(0);
            graphics.drawRect(120, 16, 6, this.yPos);
            // Places the thumb in proportion to scrollOffset over the largest offset, within the
            // track minus the thumb and a 3-pixel margin.
            int thumbOffset = (this.yPos - this.thumbHeight - 3) * this.scrollOffset / (this.maxScroll * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing));
            graphics.setColor(2236962);
            graphics.fillRect(122, 16 + thumbOffset + 2, 3, this.thumbHeight);
        }
    }

    public final void handleKey(int key) {
        // Resetting scrollStep makes each new press start at the slowest speed.
        this.scrollStep = 0;
        // Keys 299, 304 and 305 leave the page; 300 scrolls up, 301 scrolls down, and any other
        // key is ignored.
        if (key != 299 && key != 304 && key != 305) {
            if (key == 300) {
                this.scrollUp = true;
                this.scrollDown = false;
                this.selectPrevious();
            } else {
                if (key != 301) {
                    return;
                }

                this.scrollUp = false;
                this.scrollDown = true;
                this.selectNext();
            }

            // Holds off auto-repeat in tick for three ticks after the first step.
            this.scrollDelay = 3;
        } else {
            this.scrollUp = false;
            this.scrollDown = false;
            MainCanvas.currentMenu = this.parent;
            // Reset so the page reopens at the top.
            this.scrollOffset = 0;
            MainCanvas.currentMenu.activate();
        }

    }

    /**
     * While a direction flag stays set and the delay has run out, this scrolls one step per tick.
     * scrollStep grows 0, 3, ... 18, 21 and then stops, so the step multiplier in selectNext and
     * selectPrevious rises from 1 (below 8) to 2 (8 to 15) to 3 (16 to 21).
     */
    public final void tick() {
        if (this.scrollUp) {
            if (this.scrollDelay <= 0) {
                this.selectPrevious();
            }
        } else if (this.scrollDown && this.scrollDelay <= 0) {
            this.selectNext();
        }

        this.scrollDelay--;
        if (this.scrollStep < 20) {
            this.scrollStep += 3;
        }

    }

    public final void selectNext() {
        // Moves by whole lines times the speed multiplier, then clamps to maxScroll lines; a
        // maxScroll of 0 pins the offset at 0.
        this.scrollOffset += (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing) * (this.scrollStep / 8 + 1);
        if (this.scrollOffset > this.maxScroll * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing)) {
            this.scrollOffset = this.maxScroll * (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing);
        }

    }

    public final void selectPrevious() {
        // Same step as selectNext, clamped at the top instead.
        this.scrollOffset -= (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing) * (this.scrollStep / 8 + 1);
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

    }

    public final void updateOffset() {
        selectedRow = TextRenderer.countLines(this.itemIndex, baseY, 114, this.alignment);
        // Centers the text block vertically. With a line height of 14 and 5 lines, the result is
        // ((160 - 14) >> 1) - (70 >> 1) = 73 - 35 = 38.
        MainCanvas.frameTick = 0 + (160 - (TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing) >> 1) - ((TextRenderer.getGroupHeight(this.itemIndex) + itemSpacing) * selectedRow >> 1);
    }

    public final void reloadTexts() {
    }

    public final void activate() {
        // The wrap width depends on alignment. With baseY 58, alignment 1 uses twice min(58, 56),
        // which is 112; alignment 8 uses baseY; alignment 4 uses the full 114.
        if (this.alignment == 1) {
            TextRenderer.wrapGlyphs(this.itemIndex, Math.min(baseY, 114 - baseY) << 1, true);
        }

        if (this.alignment == 8) {
            TextRenderer.wrapGlyphs(this.itemIndex, baseY, true);
        }

        if (this.alignment == 4) {
            TextRenderer.wrapGlyphs(this.itemIndex, 114, true);
        }

        this.scrollUp = false;
        this.scrollDown = false;
        this.updateOffset();
    }
}
