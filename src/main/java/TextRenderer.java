/*
 * Loads bitmap fonts and localized text from the resource "r" and draws text with them onto MIDP
 * Graphics. loadResources reads the fonts, character tables and global entries once. setLanguage
 * then reads one section's entries on demand, replacing the previous section's tables, and must
 * run after loadResources because it needs sectionOffsets. Entries hold either rows of glyph
 * bytes, drawn through drawBytes by drawGlyph, drawText, drawWrapped and the label methods, or
 * decoded strings, drawn by drawString and drawWrappedText after each character is looked up in
 * the font's tables. The measuring methods repeat the drawing loops, so anchor offsets match the
 * drawn width; the drawing and measuring methods share all state through static arrays.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry ids below 1000 index the current section's tables (textStrings, glyphSetIds,
 * glyphSpacings, glyphIndices); ids of 1000 and up index the global tables at id - 1000. A glyph
 * byte of zero or more is a base glyph index, and a negative byte b names composition -b - 1, so
 * -1 is composition 0 and -3 is composition 2.
 */
public final class TextRenderer {

    public static String[][] textStrings;          // texts of the current section
    public static String[][] infoStrings;          // texts of the global entries
    public static byte[][][] glyphIndices;         // glyph rows of the current section
    public static byte[][][] wideGlyphIndices;     // glyph rows of the global entries (ids >= 1000)
    public static char[][] baseChars;              // base characters
    public static char[][] composedChars;          // composed group characters
    public static byte[][][] charCompositions;     // character compositions: base glyph, accent glyph
    public static byte[][] accentOffsetX;          // glyph position x-offset
    public static byte[][] accentOffsetY;          // glyph position y-offset
    /**
     * Per font, one image per base glyph, indexed the same way as glyphWidths and baseChars.
     */
    public static Image[][] glyphImages;
    public static byte[][] glyphWidths;
    /**
     * Per font accent images, with their sizes in accentWidths and accentHeights; null for a font
     * whose accent count is zero.
     */
    public static Image[][] accentImages;
    public static byte[][] accentWidths;
    public static byte[][] accentHeights;
    /**
     * Height of each font in pixels, shared by all its glyphs and used as the row height by the
     * multi-row drawing methods.
     */
    public static byte[] fontHeights;
    /**
     * Per-font vertical shift added by drawString and drawEncodedGlyph; loadResources allocates it
     * filled with zeros.
     */
    public static short[] fontYOffsets;
    /**
     * Font index of each current-section entry, with glyphSpacings holding its extra pixels
     * between glyphs; the alt arrays hold the same values for global entries.
     */
    public static short[] glyphSetIds;
    public static short[] altGlyphSetIds;
    public static short[] glyphSpacings;
    public static short[] altGlyphSpacings;
    /**
     * Section offsets counted from the end of the header, with one slot more than the section
     * count byte; setLanguage skips to sectionOffsets[index].
     */
    public static int[] sectionOffsets;
    /**
     * -100 matches no section, so the first setLanguage call always reads.
     */
    public static int currentSection = -100;

    /**
     * Reads the header, then the glyph and accent images of every font, then the character tables
     * and global entries unless b is true. Fields are written as they are read, so a swallowed
     * exception leaves the later tables null or partly filled; the finally block closes the stream
     * when it was opened.
     */
    public static void loadResources(final MIDlet midlet, final boolean b) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(midlet.getClass().getResourceAsStream("r"));
            dis.readByte();
            // The count byte gives N sections and N + 1 offsets follow: the first is read here and
            // the rest by the loop.
            TextRenderer.sectionOffsets = new int[dis.readByte() + 1];
            TextRenderer.sectionOffsets[0] = dis.readInt();
            for (short n = 0; n < TextRenderer.sectionOffsets.length - 1; ++n) {
                TextRenderer.sectionOffsets[n + 1] = dis.readInt();
            }
            TextRenderer.glyphImages = new Image[dis.readByte()][];
            TextRenderer.glyphWidths = new byte[TextRenderer.glyphImages.length][];
            TextRenderer.accentImages = new Image[TextRenderer.glyphImages.length][];
            TextRenderer.accentWidths = new byte[TextRenderer.glyphImages.length][];
            TextRenderer.accentHeights = new byte[TextRenderer.glyphImages.length][];
            TextRenderer.fontHeights = new byte[TextRenderer.glyphImages.length];
            for (int m = 0; m < TextRenderer.glyphImages.length; ++m) {
                // Each font block starts with the glyph count, the font height, the length of the
                // byte-triple table and one width per glyph.
                int tmpLength = dis.readShort();
                TextRenderer.glyphImages[m] = new Image[tmpLength];
                TextRenderer.glyphWidths[m] = new byte[tmpLength];
                TextRenderer.fontHeights[m] = dis.readByte();
                // From here tmpLength holds the triple table length in bytes, not the glyph count.
                tmpLength = dis.readShort();
                for (int tmpDefault = 0; tmpDefault < TextRenderer.glyphImages[m].length; ++tmpDefault) {
                    TextRenderer.glyphWidths[m][tmpDefault] = dis.readByte();
                }
                // The flat table is regrouped into rows of three bytes for
                // Scheduler.createPalette. A length of 12 gives 4 rows, and bytes beyond a
                // multiple of three are read but left out of the rows.
                byte[][] array = new byte[tmpLength / 3][3];
                final byte[] array2 = new byte[tmpLength];
                dis.readFully(array2);
                for (int tmpDefault = 0; tmpDefault < tmpLength / 3; ++tmpDefault) {
                    array[tmpDefault][0] = array2[tmpDefault * 3 + 0];
                    array[tmpDefault][1] = array2[tmpDefault * 3 + 1];
                    array[tmpDefault][2] = array2[tmpDefault * 3 + 2];
                }
                final byte[] array3 = new byte[1];
                for (int n2 = 0; n2 < TextRenderer.glyphImages[m].length; ++n2) {
                    // Each glyph's pixel data is height times width bytes, so a font of height 9
                    // with a glyph of width 5 reads 45 bytes.
                    final byte[] array4 = new byte[TextRenderer.fontHeights[m] * TextRenderer.glyphWidths[m][n2]];
                    dis.readFully(array4);
                    TextRenderer.glyphImages[m][n2] = Scheduler.createImage(TextRenderer.glyphWidths[m][n2], TextRenderer.fontHeights[m], (byte)0, array4, Scheduler.createPalette(array), array3, true, false);
                }
                int n2;
                // The accent block has the same layout, except that each accent has its own width
                // and height byte instead of the font height.
                if ((n2 = dis.readShort()) != 0) {
                    TextRenderer.accentImages[m] = new Image[n2];
                    TextRenderer.accentWidths[m] = new byte[n2];
                    TextRenderer.accentHeights[m] = new byte[n2];
                    n2 = dis.readShort();
                    for (int n3 = 0; n3 < TextRenderer.accentImages[m].length; ++n3) {
                        TextRenderer.accentWidths[m][n3] = dis.readByte();
                        TextRenderer.accentHeights[m][n3] = dis.readByte();
                    }
                    array = new byte[n2 / 3][3];
                    final byte[] array5 = new byte[n2];
                    dis.readFully(array5);
                    for (int n4 = 0; n4 < n2 / 3; ++n4) {
                        array[n4][0] = array5[n4 * 3 + 0];
                        array[n4][1] = array5[n4 * 3 + 1];
                        array[n4][2] = array5[n4 * 3 + 2];
                    }
                    for (int n5 = 0; n5 < TextRenderer.accentImages[m].length; ++n5) {
                        final byte[] array6 = new byte[TextRenderer.accentWidths[m][n5] * TextRenderer.accentHeights[m][n5]];
                        dis.readFully(array6);
                        TextRenderer.accentImages[m][n5] = Scheduler.createImage(TextRenderer.accentWidths[m][n5], TextRenderer.accentHeights[m][n5], (byte)0, array6, Scheduler.createPalette(array), array3, true, false);
                    }
                }
                else {
                    TextRenderer.accentImages[m] = null;
                }
            }
            // With b true the method stops here, so the character tables, fontYOffsets and global
            // entries keep their earlier values.
            if (b) {
                return;
            }
            TextRenderer.fontYOffsets = new short[TextRenderer.glyphImages.length];
            TextRenderer.baseChars = new char[TextRenderer.glyphImages.length][];
            TextRenderer.composedChars = new char[TextRenderer.glyphImages.length][];
            TextRenderer.charCompositions = new byte[TextRenderer.glyphImages.length][][];
            TextRenderer.accentOffsetX = new byte[TextRenderer.glyphImages.length][];
            TextRenderer.accentOffsetY = new byte[TextRenderer.glyphImages.length][];
            // For each font the base characters come as an int count followed by chars, each XORed
            // with its index in the table; decodeChars applies the same positional XOR to strings.
            for (int tmpLength = 0, m = 0; m < TextRenderer.glyphImages.length; ++m) {
                final int tmpDefault = dis.readInt();
                TextRenderer.baseChars[m] = new char[tmpDefault];
                for (tmpLength = 0; tmpLength < tmpDefault; ++tmpLength) {
                    TextRenderer.baseChars[m][tmpLength] = (char)(dis.readChar() ^ (char)tmpLength);
                }
                // Compositions come as a byte count, then for each one its character, base glyph
                // index, accent index and the accent's x and y offset from the base glyph.
                final byte b2 = dis.readByte();
                TextRenderer.composedChars[m] = new char[b2];
                TextRenderer.charCompositions[m] = new byte[b2][2];
                TextRenderer.accentOffsetX[m] = new byte[b2];
                TextRenderer.accentOffsetY[m] = new byte[b2];
                for (int n6 = 0; n6 < b2; ++n6) {
                    TextRenderer.composedChars[m][n6] = (char)(dis.readChar() ^ (char)n6);
                    TextRenderer.charCompositions[m][n6][0] = dis.readByte();
                    TextRenderer.charCompositions[m][n6][1] = dis.readByte();
                    TextRenderer.accentOffsetX[m][n6] = dis.readByte();
                    TextRenderer.accentOffsetY[m][n6] = dis.readByte();
                }
            }
            // Global entries use the same record layout as section entries in setLanguage: a UTF
            // string that is read and discarded, then a type byte.
            final byte entryCount = dis.readByte();
            TextRenderer.infoStrings = new String[entryCount][];
            TextRenderer.altGlyphSetIds = new short[entryCount];
            TextRenderer.altGlyphSpacings = new short[entryCount];
            TextRenderer.wideGlyphIndices = new byte[entryCount][][];
            for (int m = 0; m < entryCount; ++m) {
                dis.readUTF();
                int tmpLength;
                // Type 0 or 1 stores decoded strings; any other type stores glyph rows in font
                // type - 2, so type 4 uses font 2. Each entry fills only one of infoStrings[m] and
                // wideGlyphIndices[m].
                if ((tmpLength = dis.readByte()) != 0 && tmpLength != 1) {
                    TextRenderer.altGlyphSetIds[m] = (short)(tmpLength - 2);
                    TextRenderer.altGlyphSpacings[m] = dis.readByte();
                    tmpLength = dis.readInt();
                    TextRenderer.wideGlyphIndices[m] = new byte[tmpLength][];
                    for (int n7 = 0; n7 < tmpLength; ++n7) {
                        final int n8 = dis.readInt();
                        TextRenderer.wideGlyphIndices[m][n7] = new byte[n8];
                        for (int n9 = 0; n9 < n8; ++n9) {
                            TextRenderer.wideGlyphIndices[m][n7][n9] = dis.readByte();
                        }
                    }
                }
                else {
                    final int n10 = dis.readInt();
                    TextRenderer.infoStrings[m] = new String[n10];
                    for (int n11 = 0; n11 < n10; ++n11) {
                        TextRenderer.infoStrings[m][n11] = new String(decodeChars(dis.readUTF()));
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
	
	/**
	 * Loads the entries of section a_sectionIndex from "r" into the section tables, then rebuilds
	 * entry 14 with the MIDlet name and version. The early return for an unchanged index keeps the
	 * four rows added to entry 14 from being prepended a second time.
	 */
	public static void setLanguage(MIDlet a_midlet, int a_sectionIndex) {
		
		if (a_sectionIndex == currentSection) {
			return;
		}
		
		currentSection = a_sectionIndex;
		
		// The old tables are dropped before System.gc so the previous section can be reclaimed
		// before the new arrays are allocated.
		textStrings = null;
		glyphSetIds = null;
		glyphSpacings = null;
		glyphIndices = null;
		
        System.gc();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(a_midlet.getClass().getResourceAsStream("r"));
			// The header is read again only to move the stream past it: the flag byte, the count
			// byte and count + 1 offsets.
			dis.readByte();
			int count = dis.readByte();
			dis.readInt();

			for (int i = 0; i < count; i++) {
				dis.readInt();
			}

			// Only indices 0 to count - 1 have an offset. Any other index returns with the section
			// tables still null and skips the entry 14 rebuild. Because currentSection is already
			// updated, a repeat call with the same index does not retry.
			if (a_sectionIndex + 1 >= sectionOffsets.length) {
				return;
			}

			//skip to 'a_sectionIndex' section offset	
			int skip = 0;
			// safe caps the loop at offset + 1 passes, because skipBytes may skip fewer bytes than
			// asked, even none. For an offset of 500, skips of 200 and then 300 end the loop after
			// two passes with skip at 500.
			int safe = 0;
			do {
				skip += dis.skipBytes(sectionOffsets[a_sectionIndex] - skip);
				safe++;
			} while (skip < sectionOffsets[a_sectionIndex] && safe <= sectionOffsets[a_sectionIndex]);

			// When the cap is reached the method returns with the section tables still null.
			if (safe > sectionOffsets[a_sectionIndex]) {
				return;
			}

			// Each section begins with a UTF string that is read and discarded.
			dis.readUTF();

			count = dis.readInt();
			textStrings = new String[count][];
			glyphSetIds = new short[count];
			glyphSpacings = new short[count];
			glyphIndices = new byte[count][][];

			for (int m = 0; m < count; m++) {

				int tmpDefault = dis.readByte();

                // A negative type carries its spacing as an int and its font as -type - 2, and is
                // then forced to 1, so the entry is stored as strings. Type -3 gives font 1.
                if (tmpDefault < 0) {
                    glyphSpacings[m] = (short)dis.readInt();
                    glyphSetIds[m] = (short) (-tmpDefault-2);
                    tmpDefault = 1;
                }

				// Types 0 and 1 hold strings. Other types hold glyph rows in font type - 2 with a
				// one-byte spacing, so type 5 uses font 3. Each row is an int length followed by
				// that many glyph bytes.
				if (tmpDefault != 0 && tmpDefault != 1) {
					glyphSetIds[m] = (short) (tmpDefault - 2);
					glyphSpacings[m] = dis.readByte();
					int size = dis.readInt();
					glyphIndices[m] = new byte[size][];
					for (int n = 0; n < size; n++) {
						int rowSize = dis.readInt();
						glyphIndices[m][n] = new byte[rowSize];
						for (int i1 = 0; i1 < rowSize; i1++) {
							glyphIndices[m][n][i1] = dis.readByte();
						}
					}
				} 
				else {
					int textSize = dis.readInt();
					textStrings[m] = new String[textSize];
					for (int n = 0; n < textSize; n++) {
						// decodeChars reverses the positional XOR applied to each stored string.
						textStrings[m][n] = new String(decodeChars(dis.readUTF()));
					}
				}
			}
		} catch (Exception e) {}
		finally {
			try {
				if (dis != null) {
					dis.close();
				}
			}
			catch (Exception ex) {}
		}

		System.gc();
		// The part of MIDlet-Name after the first colon is kept and uppercased; without a colon
		// indexOf gives -1, so the whole name is kept.
		String midletName = MainCanvas.midlet.getAppProperty("MIDlet-Name");
		String disctrictName = midletName.substring(midletName.indexOf(":") + 1);
		disctrictName = disctrictName.toUpperCase();
		String midletVersion = MainCanvas.midlet.getAppProperty("MIDlet-Version");
		midletVersion = " " + ":" + " " + midletVersion;
		// Both strings become glyph bytes in entry 14's font, so their characters are looked up
		// only in that font's base table.
		byte[] glh = encodeString(disctrictName, glyphSetIds[14]);
		byte[] blh = encodeString(midletVersion, glyphSetIds[14]);
		// The rebuilt entry 14 has the name as row 0, entry 21's first row followed by the version
		// as row 1, empty rows 2 and 3, and then the original rows moved down by four. An entry
		// with 3 rows becomes 7 rows.
		byte[][] tmpArray = new byte[glyphIndices[14].length + 4][];
		tmpArray[0] = glh;
		tmpArray[2] = new byte[0];
		tmpArray[1] = new byte[glyphIndices[21][0].length + blh.length];
		tmpArray[3] = new byte[0];
		for (int n = 0; n < glyphIndices[21][0].length; n++) {
			tmpArray[1][n] = glyphIndices[21][0][n];
		}
		for (int n = 0; n < blh.length; n++) {
			tmpArray[1][n + glyphIndices[21][0].length] = blh[n];
		}
		for (int n = 0; n < glyphIndices[14].length; n++) {
			tmpArray[n + 4] = glyphIndices[14][n];
		}
		glyphIndices[14] = tmpArray;
	}
	
	/**
	 * Draws one row of entry ind in the entry's own font and spacing at (x, y). The anchor bits
	 * follow Graphics: 8 (RIGHT) moves x left by the full row width and 1 (HCENTER) by half, so a
	 * 30-pixel row drawn RIGHT at 100 starts at 70. fontYOffsets is not applied, and an exception
	 * ends drawing silently.
	 */
	public static void drawGlyph(int ind, int row, int x, int y, Graphics g, int anchor) {
		try {
            byte[] rowData;
			int fontId;
            // Indices of 1000 and up address global entries at ind - 1000, with their spacing from
            // altGlyphSpacings.
            if (ind >= 1000) {
                ind -= 1000;
                rowData = wideGlyphIndices[ind][row];
                fontId = altGlyphSetIds[ind];
                // ind is restored so that measureEntry and the spacing lookup below see the id
                // with its 1000 offset again.
                ind += 1000;
            } else {
                rowData = glyphIndices[ind][row];
                fontId = glyphSetIds[ind];
            }
            if ((anchor&8)>0) {
                x-=measureEntry(ind, row);
            } else if ((anchor&1)>0) {
                x-=measureEntry(ind, row)>>1;
            }
            drawBytes(ind >= 1000 ? altGlyphSpacings[ind - 1000] : glyphSpacings[ind], fontId, rowData, g, x, y);
		}
        catch (Exception ex) {
        }
	}
    
	/**
	 * Works like drawGlyph but draws in the font given by the caller instead of the entry's
	 * own font.
	 */
	private static void drawGlyphAligned(int ind, int font, int row, int x, int y, Graphics g, int anchor) {
		try {
            byte[] rowData;
            if (ind >= 1000) {
                ind -= 1000;
                rowData = wideGlyphIndices[ind][row];
                ind += 1000;
            } else {
                rowData = glyphIndices[ind][row];
            }
            // measureEntry measures with the entry's own font, so alignment uses that font's
            // widths while the glyphs are drawn in font.
            if ((anchor&8)>0) {
                x-=measureEntry(ind, row);
            } else if ((anchor&1)>0) {
                x-=measureEntry(ind, row)>>1;
            }
            drawBytes(ind >= 1000 ? altGlyphSpacings[ind - 1000] : glyphSpacings[ind], font, rowData, g, x, y);
		}
        catch (Exception ex) {
        }
	}
    
    /**
     * Draws a glyph byte row with the font and spacing given by the caller. It measures the row
     * with measureBytes for the same RIGHT and HCENTER handling as drawGlyph and adds the font's
     * fontYOffsets shift to y.
     */
    private static void drawEncodedGlyph(final byte[] glyphs, int x, final int y, final Graphics graphics, int anchor, final int font, final int spacing) {
        try {
            if ((anchor & 0x8) > 0) {
                x -= measureBytes(glyphs, font, spacing);
            }
            else if ((anchor & 0x1) > 0) {
                x -= measureBytes(glyphs, font, spacing) >> 1;
            }
            // fontYOffsets[font] moves every row of the font down by a fixed amount.
            drawBytes(spacing, font, glyphs, graphics, x, y + TextRenderer.fontYOffsets[font]);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws text one character at a time in font, with anchor handling as in drawGlyph based on
     * measureText. measureText uses the same lookup order, so the anchored width matches what is
     * drawn.
     */
    public static void drawString(final String text, int x, final int y, final int font, final int spacing, final Graphics graphics, final int anchor) {
        if ((anchor & 0x8) > 0) {
            x -= measureText(text, font, spacing);
        }
        else if ((anchor & 0x1) > 0) {
            x -= measureText(text, font, spacing) >> 1;
        }
        final int top = y + TextRenderer.fontYOffsets[font];
        for (int i = 0; i < text.length(); ++i) {
            boolean notFound = true;
            int advance = 0;
            final char char1 = text.charAt(i);
            // The base table is searched first, so a character found in both tables uses its base
            // glyph. A character in neither table draws nothing and advances only by spacing.
            for (int j = 0; j < TextRenderer.baseChars[font].length; ++j) {
                if (TextRenderer.baseChars[font][j] == char1) {
                    notFound = false;
                    advance = drawSingle(i, x, top, font, j, graphics);
                    break;
                }
            }
            if (notFound) {
                for (int k = 0; k < TextRenderer.composedChars[font].length; ++k) {
                    if (TextRenderer.composedChars[font][k] == char1) {
                        advance = drawPair(i, x, top, font, k, graphics);
                        break;
                    }
                }
            }
            // The next character starts after the drawn width plus spacing; drawSingle and
            // drawPair also shift left by the index, which gives the one-pixel overlap.
            x += advance + spacing;
        }
    }
    
    /**
     * Draws a composed character as its base glyph plus its accent image, placed by the
     * composition's x and y offsets from the base glyph's top-left corner. Only the base glyph's
     * width is returned, so an accent that reaches past the base does not widen the advance.
     */
    private static int drawPair(final int position, final int x, final int y, final int font, final int composition, final Graphics graphics) {
        final int width = TextRenderer.glyphWidths[font][TextRenderer.charCompositions[font][composition][0]];
        graphics.drawImage(TextRenderer.glyphImages[font][TextRenderer.charCompositions[font][composition][0]], x - position, y, Graphics.TOP | Graphics.LEFT);
        final int accent = TextRenderer.charCompositions[font][composition][1];
        final int accentX = TextRenderer.accentOffsetX[font][composition];
        final int accentY = TextRenderer.accentOffsetY[font][composition];
        graphics.drawImage(TextRenderer.accentImages[font][accent], x - position + accentX, y + accentY, Graphics.TOP | Graphics.LEFT);
        return width;
    }
    
    /**
     * Each glyph is drawn at x - position, its index in the string, so neighbouring glyphs
     * overlap by one pixel. This matches measureText, which adds spacing - 1 per glyph. With
     * widths 5 and 6 and spacing 2, the second glyph starts at x + 6 and the text is 12 wide.
     */
    private static int drawSingle(final int position, final int x, final int y, final int font, final int glyph, final Graphics graphics) {
        final int width = TextRenderer.glyphWidths[font][glyph];
        graphics.drawImage(TextRenderer.glyphImages[font][glyph], x - position, y, Graphics.TOP | Graphics.LEFT);
        return width;
    }
    
    /**
     * Draws each row of entry id at the same x with the anchor, moving down by the font height plus
     * spacing per row.
     */
    public static void drawText(int id, final int x, int y, final Graphics graphics, final int anchor, final int spacing) {
        int length;
        int font;
        if (id >= 1000) {
            id -= 1000;
            length = TextRenderer.wideGlyphIndices[id].length;
            font = TextRenderer.altGlyphSetIds[id];
            id += 1000;
        }
        else {
            length = TextRenderer.glyphIndices[id].length;
            font = TextRenderer.glyphSetIds[id];
        }
        for (int i = 0; i < length; ++i) {
            drawGlyph(id, i, x, y, graphics, anchor);
            // Rows step by the caller's spacing plus the font height, while drawGlyph uses the
            // entry's own spacing between glyphs. With height 12 and spacing 2, rows start at y, y
            // + 14 and y + 28.
            y += spacing + TextRenderer.fontHeights[font];
        }
    }
    
    /**
     * Works like drawText, but the font is given by the caller and sets both the glyphs and the row
     * height.
     */
    public static void drawColumn(int id, final int font, final int x, int y, final Graphics graphics, final int anchor, final int spacing) {
        int length;
        if (id >= 1000) {
            id -= 1000;
            length = TextRenderer.wideGlyphIndices[id].length;
            id += 1000;
        }
        else {
            length = TextRenderer.glyphIndices[id].length;
        }
        for (int i = 0; i < length; ++i) {
            drawGlyphAligned(id, font, i, x, y, graphics, anchor);
            y += spacing + TextRenderer.fontHeights[font];
        }
    }
    
    /**
     * Draws each row of entry id on its own line at x + dx. Rows with negative y are skipped, and
     * drawing stops before a row would pass height. The entry's total row count is returned even
     * when drawing stopped early.
     */
    public static int drawWrapped(int id, final int x, int y, final int dx, final int top, final int height, final Graphics graphics, final int anchor, final int lineSpacing) {
        byte[][] rows;
        short[] fontIds;
        short[] spacings;
        if (id >= 1000) {
            // id is rebased to id - 1000 inside the index, so fontIds[id] and spacings[id] below
            // read the same global slot.
            rows = TextRenderer.wideGlyphIndices[id -= 1000];
            fontIds = TextRenderer.altGlyphSetIds;
            spacings = TextRenderer.altGlyphSpacings;
        }
        else {
            rows = TextRenderer.glyphIndices[id];
            fontIds = TextRenderer.glyphSetIds;
            spacings = TextRenderer.glyphSpacings;
        }
        final int font = fontIds[id];
        final int spacing = spacings[id];
        final int rowCount = rows.length;
        for (int i = 0; i < rows.length; ++i) {
            // y is tested before top is added, so the bottom limit and the skipping of negative
            // rows are measured within the area, while drawing happens at y + top. With font
            // height 10, height 35 and lineSpacing 2, rows at 0, 12 and 24 are drawn, and the next
            // row at 36 ends the loop.
            if (y + TextRenderer.fontHeights[font] > height) {
                return rowCount;
            }
            if (y >= 0) {
                drawEncodedGlyph(rows[i], x + dx, y + top, graphics, anchor, font, spacing);
            }
            y += lineSpacing + TextRenderer.fontHeights[font];
        }
        return rowCount;
    }
	
	/**
	 * Wraps text to width with wrapText, splitting at '\n' and then at spaces, and draws the lines
	 * from startLine on in font fontIndex with glyph spacing d and extra line gap p. The bits of o
	 * choose the horizontal anchor (1 centre, 8 right) and the vertical placement (2 centre, 32
	 * bottom) in the width-by-height box at (x, y). Returns the index of the first line that would
	 * pass the bottom, or the line count when all lines fit.
	 */
	public static int drawWrappedText(String text, int startLine, int x, int y, int width, int height, Graphics g, int o, int p, int fontIndex, int d) {
		
		int wx = 0;

        int wy = 0;
		String[] lines = wrapText(text, width, fontIndex, d, '\n', false);
		int linesCount = lines.length;

		if ((o&1) > 0) {
            wx = width >> 1;
		}
        else if ((o&8) > 0) {
            wx = width;
        }

		if ((o&2) > 0) {
			// The block height counts only font heights, not p, and includes every line even when
			// startLine skips some. With height 60 and four lines of height 10, wy is 10.
			wy=(height-linesCount*fontHeights[fontIndex])>>1;
		}
        else if ((o&32) > 0) {
            wy = (height-linesCount*fontHeights[fontIndex]);
        }
		
		// The first drawn line is startLine, placed at the starting wy rather than at its position
		// within the block.
		for (int i = startLine; i < lines.length; i++) {			
			if (wy + fontHeights[fontIndex] > height) {
                return i;
            }
			if (wy >= 0) {
                drawString(lines[i], wx + x, wy + y, fontIndex, d, g, o);
            }
			wy += p + fontHeights[fontIndex];
		}
		return linesCount;
	}
	
    /**
     * Draws row glyphIndex2 of entry glyphIndex1 followed directly by text, aligned as one unit.
     * The combined width is subtracted for anchor 8, or half of it for 1, and both parts are then
     * drawn left-anchored (4).
     */
    public static void drawLabel(int glyphIndex1, int glyphIndex2, String text, int xOffset, int yOffset, int fontIndex, int spacing, Graphics graphics, int align) {
        if ((align&8)>0) {
            xOffset-=(measureEntry(glyphIndex1, glyphIndex2)+measureText(text, fontIndex, spacing));
        }
        else if ((align&1)>0) {
            xOffset-=(measureEntry(glyphIndex1, glyphIndex2)+measureText(text, fontIndex, spacing))>>1;
        }
        drawGlyph(glyphIndex1, glyphIndex2, xOffset, yOffset, graphics, 4);
        drawString(text, xOffset+measureEntry(glyphIndex1, glyphIndex2), yOffset, fontIndex, spacing, graphics, 4);
    }
    
    /**
     * Works like drawLabel with a second entry row after the text. The three widths are summed for
     * alignment, and each part starts where the measured width of the part before it ends.
     */
    public static void drawIconLabel(int glyphIndex1, int glyphIndex2, String text, int glyphIndex3, int glyphIndex4, int xOffset, int yOffset, int fontIndex, int spacing, Graphics graphics, int align) {
        if ((align&8)>0) {
            xOffset-=(measureEntry(glyphIndex1, glyphIndex2)+measureText(text, fontIndex, spacing)+measureEntry(glyphIndex3, glyphIndex4));
        }
        else if ((align&1)>0) {
            xOffset-=(measureEntry(glyphIndex1, glyphIndex2)+measureText(text, fontIndex, spacing)+measureEntry(glyphIndex3, glyphIndex4))>>1;
        }
        drawGlyph(glyphIndex1, glyphIndex2, xOffset, yOffset, graphics, 4);
        xOffset+=measureEntry(glyphIndex1, glyphIndex2);
        drawString(text, xOffset, yOffset, fontIndex, spacing, graphics, 4);
        drawGlyph(glyphIndex3, glyphIndex4, xOffset+measureText(text, fontIndex, spacing), yOffset, graphics, 4);
    }
    
    /**
     * Adds each character's width plus spacing - 1 and then removes the last gap, matching the
     * one-pixel overlap in drawString. With widths 4, 4 and 7 and spacing 3 the gap is 2, giving 6
     * + 6 + 9 - 2 = 19. A composed character counts with the width of its base glyph.
     */
    public static int measureText(final String text, final int font, final int spacing) {
        final int gap = spacing - 1;
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            boolean notFound = true;
            int glyphWidth = 0;
            final char char1 = text.charAt(i);
            for (int j = 0; j < TextRenderer.baseChars[font].length; ++j) {
                if (TextRenderer.baseChars[font][j] == char1) {
                    notFound = false;
                    glyphWidth = TextRenderer.glyphWidths[font][j];
                    break;
                }
            }
            if (notFound) {
                for (int k = 0; k < TextRenderer.composedChars[font].length; ++k) {
                    if (TextRenderer.composedChars[font][k] == char1) {
                        glyphWidth = TextRenderer.glyphWidths[font][TextRenderer.charCompositions[font][k][0]];
                        break;
                    }
                }
            }
            width += glyphWidth + gap;
        }
        // An empty string returns 1 - spacing, not 0. A character in neither table adds only the
        // gap.
        return width - gap;
    }
    
    /**
     * Measures one row of entry id in its own font and spacing, the same way measureText measures
     * a string but on glyph bytes. A negative byte counts with its composition's base glyph width,
     * and an empty row returns 1 - spacing.
     */
    public static int measureEntry(int id, final int row) {
        int font;
        byte[] glyphs;
        int spacing;
        if (id >= 1000) {
            id -= 1000;
            font = TextRenderer.altGlyphSetIds[id];
            glyphs = TextRenderer.wideGlyphIndices[id][row];
            spacing = TextRenderer.altGlyphSpacings[id];
        }
        else {
            font = TextRenderer.glyphSetIds[id];
            glyphs = TextRenderer.glyphIndices[id][row];
            spacing = TextRenderer.glyphSpacings[id];
        }
        int width = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i] < 0) {
                final int composition = -glyphs[i] - 1;
                width += TextRenderer.glyphWidths[font][TextRenderer.charCompositions[font][composition][0]] + spacing - 1;
            }
            else {
                width += TextRenderer.glyphWidths[font][glyphs[i]] + spacing - 1;
            }
        }
        return width - spacing + 1;
    }
    
    /**
     * Counts the rows entry n would wrap into, without changing the entry. The width limit is n3 -
     * n2 by default, n2 when n4 is 8, or twice the smaller of n2 and n3 - n2 when n4 is 1. With n2
     * 40 and n3 100 these give 60, 40 and 80.
     */
    public static int countLines(final int n, final int n2, final int n3, final int n4) {
        int length = n3 - n2;
        if (n4 == 8) {
            length = n2;
        }
        else if (n4 == 1) {
            length = Math.min(n2, n3 - n2) << 1;
        }
        return wrapGlyphs(n, length, false).length;
    }
    
    /**
     * Searches font n's base characters in order and returns the first matching index, or -1 when
     * the character is absent.
     */
    public static byte indexOfChar(final char char1, final int n) {
        for (int i = 0; i < TextRenderer.baseChars[n].length; ++i) {
            if (TextRenderer.baseChars[n][i] == char1) {
                return (byte)i;
            }
        }
        return -1;
    }
    
    /**
     * Wraps each row of section entry n to n2 pixels, splitting at the space glyph of the entry's
     * font. Pieces are joined greedily while the width of the line so far plus the next piece plus
     * one space stays within n2. A row that fits, or that has no split point, is kept as the same
     * array even when it is too wide. With b true the wrapped rows replace the entry's rows.
     */
    public static byte[][] wrapGlyphs(final int n, final int n2, final boolean b) {
        final short c = TextRenderer.glyphSetIds[n];
        final byte indexOfChar = indexOfChar(' ', c);
        final int length2 = TextRenderer.glyphIndices[n].length;
        final short spacing = TextRenderer.glyphSpacings[n];
        final byte[] space = new byte[1];
        space[0] = indexOfChar;
        final int n3 = measureBytes(space, c, spacing);
        final Vector<byte[]> vector = new Vector<byte[]>();
        for (int i = 0; i < length2; ++i) {
            if (measureBytes(TextRenderer.glyphIndices[n][i], c, spacing) <= n2) {
                vector.addElement(TextRenderer.glyphIndices[n][i]);
            }
            else {
                final byte[][] splitBytes = splitBytes(TextRenderer.glyphIndices[n][i], indexOfChar);
                if (splitBytes.length == 1) {
                    vector.addElement(TextRenderer.glyphIndices[n][i]);
                }
                else {
                    byte[] array = splitBytes[0];
                    for (int j = 1; j < splitBytes.length; ++j) {
                        if (measureBytes(array, c, spacing) + measureBytes(splitBytes[j], c, spacing) + n3 <= n2) {
                            final byte[] tmpDefault = new byte[array.length + splitBytes[j].length + 1];
                            System.arraycopy(array, 0, tmpDefault, 0, array.length);
                            tmpDefault[array.length] = indexOfChar;
                            System.arraycopy(splitBytes[j], 0, tmpDefault, array.length + 1, splitBytes[j].length);
                            final byte[] array2 = new byte[tmpDefault.length];
                            System.arraycopy(tmpDefault, 0, array2, 0, tmpDefault.length);
                            array = array2;
                        }
                        else {
                            vector.addElement(array);
                            array = splitBytes[j];
                        }
                    }
                    // The last piece being built is added after the loop, since it is only added
                    // inside the loop when a later piece does not fit.
                    if (array.length <= 0) {
                        continue;
                    }
                    vector.addElement(array);
                }
            }
        }
        final byte[][] array3 = new byte[vector.size()][];
        for (int k = 0; k < vector.size(); ++k) {
            final byte[] array4 = vector.elementAt(k);
            array3[k] = new byte[array4.length];
            array3[k] = array4;
        }
        if (b) {
            TextRenderer.glyphIndices[n] = array3;
        }
        return array3;
    }
    
    /**
     * Splits s at each c; with b true the delimiter stays at the end of its piece. Empty pieces
     * between delimiters are kept but a trailing empty piece is not, so "a\n\nb" gives "a", "",
     * "b" and "a\n" gives only "a".
     */
    private static String[] splitString(final String s, final char c, final boolean b) {
        final Vector<String> vector = new Vector<String>();
        String s2 = new String();
        for (int i = 0; i < s.length(); ++i) {
            final char char1;
            if ((char1 = s.charAt(i)) != c) {
                s2 = new StringBuffer().append(s2).append(char1).toString();
            }
            else {
                if (b) {
                    s2 = new StringBuffer().append(s2).append(char1).toString();
                }
                vector.addElement(s2);
                s2 = new String();
            }
        }
        if (s2.length() != 0) {
            vector.addElement(s2);
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = vector.elementAt(j);
        }
        return array;
    }
    
    /**
     * Splits s into pieces at c, then wraps each piece to n pixels in font n2 with glyph spacing
     * n3, joining words greedily with one space each. A piece that fits, or that holds a single
     * word, is kept whole even when it is wider than n.
     */
    public static String[] wrapText(final String s, final int n, final int n2, final int n3, final char c, final boolean b) {
        final String[] splitString = splitString(s, c, b);
        final int spaceWidth = measureText(" ", n2, n3);
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < splitString.length; ++i) {
            if (measureText(splitString[i], n2, n3) <= n) {
                vector.addElement(splitString[i]);
            }
            else {
                final String[] splitWords = splitWords(splitString[i]);
                if (splitWords.length == 1) {
                    vector.addElement(splitString[i]);
                }
                else {
                    String tmpDefault = splitWords[0];
                    for (int j = 1; j < splitWords.length; ++j) {
                        if (measureText(tmpDefault, n2, n3) + measureText(splitWords[j], n2, n3) + spaceWidth <= n) {
                            tmpDefault = new StringBuffer().append(tmpDefault).append(" ").append(splitWords[j]).toString();
                        }
                        else {
                            vector.addElement(tmpDefault);
                            tmpDefault = splitWords[j];
                        }
                    }
                    if (tmpDefault == null) {
                        continue;
                    }
                    vector.addElement(tmpDefault);
                }
            }
        }
        final String[] array = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            array[k] = vector.elementAt(k);
        }
        return array;
    }
    
    /**
     * Splits only at a space that follows a non-space; leading and repeated spaces stay at the
     * start of the next word, so "a  b" gives "a" and " b".
     */
    private static String[] splitWords(final String s) {
        int n = 0;
        final Vector<String> vector = new Vector<String>();
        String s2 = new String();
        for (int i = 0; i < s.length(); ++i) {
            final char char1;
            if ((char1 = s.charAt(i)) != ' ') {
                s2 = new StringBuffer().append(s2).append(char1).toString();
                n = 1;
            }
            else if (n != 0 && char1 == ' ') {
                vector.addElement(s2);
                n = 0;
                s2 = new String();
            }
            else {
                s2 = new StringBuffer().append(s2).append(char1).toString();
                n = 0;
            }
        }
        if (s2.length() != 0) {
            vector.addElement(s2);
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = vector.elementAt(j);
        }
        return array;
    }
    
    /**
     * Applies the splitWords rule to glyph bytes with separator b and returns each piece as its
     * own byte array.
     */
    private static byte[][] splitBytes(final byte[] array, final byte b) {
        int n = 0;
        final Vector<Vector<Byte>> vector = new Vector<Vector<Byte>>();
        Vector<Byte> vector2 = new Vector<Byte>();
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != b) {
                vector2.addElement(new Byte(array[i]));
                n = 1;
            }
            else if (n != 0 && array[i] == b) {
                vector.addElement(vector2);
                vector2 = new Vector<Byte>();
                n = 0;
            }
            else {
                vector2.addElement(new Byte(array[i]));
                n = 0;
            }
        }
        if (vector2.size() != 0) {
            vector.addElement(vector2);
        }
        final byte[][] array2 = new byte[vector.size()][];
        for (int j = 0; j < vector.size(); ++j) {
            final Vector<Byte> vector3 = vector.elementAt(j);
            array2[j] = new byte[vector3.size()];
            for (int k = 0; k < vector3.size(); ++k) {
                array2[j][k] = vector3.elementAt(k);
            }
        }
        return array2;
    }
    
    /**
     * The spacing is added after each glyph. Glyphs overlap by one pixel as described at drawSingle.
     */
    private static void drawBytes(final int spacing, final int font, final byte[] glyphs, final Graphics graphics, int x, final int y) {
        // The position passed to drawSingle and drawPair is i within this row, so the left shift
        // starts again at zero on each call.
        for (int i = 0; i < glyphs.length; ++i) {
            int advance;
            if (glyphs[i] < 0) {
                final int composition = -glyphs[i] - 1;
                advance = drawPair(i, x, y, font, composition, graphics);
            }
            else {
                advance = drawSingle(i, x, y, font, glyphs[i], graphics);
            }
            x += advance + spacing;
        }
    }
    
    /**
     * XORs each character with its index, the same transform loadResources applies to the
     * character tables. XOR is its own inverse, so the same step both encodes and decodes.
     */
    private static char[] decodeChars(final String s) {
        final char[] array = new char[s.length()];
        for (char c = '\0'; c < s.length(); ++c) {
            array[c] = (char)(s.charAt(c) ^ c);
        }
        return array;
    }
    
    /**
     * Maps each character to its index in font n's base table by a linear search; composed
     * characters are not searched.
     */
    private static byte[] encodeString(final String s, final int n) {
        final byte[] array = new byte[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            int j;
            for (j = 0; j < TextRenderer.baseChars[n].length; ++j) {
                if (TextRenderer.baseChars[n][j] == char1) {
                    break;
                }
            }
            array[i] = (byte)j;
        }
        return array;
    }
    
    public static int getFontHeight(final int n) {
        return TextRenderer.fontHeights[n];
    }
    
    /**
     * Returns the height of the font used by entry n, reading ids of 1000 and up from the global
     * font table.
     */
    public static int getGroupHeight(final int n) {
        if (n >= 1000) {
            return TextRenderer.fontHeights[TextRenderer.altGlyphSetIds[n - 1000]];
        }
        return TextRenderer.fontHeights[TextRenderer.glyphSetIds[n]];
    }
    
    /**
     * Returns the number of global entries, since wideGlyphIndices has one slot per entry whether
     * that entry holds glyph rows or strings.
     */
    public static int getLanguageCount() {
        return TextRenderer.wideGlyphIndices.length;
    }
    
    /**
     * Turns each row of the section entry back into characters and adds a space after every row,
     * the last included.
     */
    public static String textWithSpaces(final int tmpDefault) {
        String tmpDefault2 = "";
        for (int i = 0; i < TextRenderer.glyphIndices[tmpDefault].length; ++i) {
            tmpDefault2 = tmpDefault2 + decodeRow(tmpDefault, i) + " ";
        }
        return tmpDefault2;
    }
    
    /**
     * Joins the decoded rows of the section entry with no separator.
     */
    public static String textOf(final int tmpDefault) {
        String tmpDefault2 = "";
        for (int i = 0; i < TextRenderer.glyphIndices[tmpDefault].length; ++i) {
            tmpDefault2 = new StringBuffer().append(tmpDefault2).append(decodeRow(tmpDefault, i)).toString();
        }
        return tmpDefault2;
    }
    
    /**
     * Turns glyph bytes back into characters of the entry's font: a non-negative byte indexes
     * baseChars, and a negative byte b indexes composedChars at -b - 1. Only section entries are
     * read here; ids of 1000 and up get no offset handling.
     */
    private static String decodeRow(final int n, final int n2) {
        String tmpDefault2 = "";
        final short i = TextRenderer.glyphSetIds[n];
        for (int j = 0; j < TextRenderer.glyphIndices[n][n2].length; ++j) {
            if (TextRenderer.glyphIndices[n][n2][j] >= 0) {
                tmpDefault2 = tmpDefault2 + TextRenderer.baseChars[i][TextRenderer.glyphIndices[n][n2][j]];
            }
            else {
                final int c = -TextRenderer.glyphIndices[n][n2][j] - 1;
                tmpDefault2 = tmpDefault2 + TextRenderer.composedChars[i][c];
            }
        }
        return tmpDefault2;
    }
    
    /**
     * Applies the width rule of measureEntry to a glyph byte array whose font and spacing are
     * given by the caller; wrapGlyphs and drawEncodedGlyph use it as the width that drawBytes will
     * produce.
     */
    private static int measureBytes(final byte[] glyphs, final int font, final int spacing) {
        int width = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i] < 0) {
                final int composition = -glyphs[i] - 1;
                width += TextRenderer.glyphWidths[font][TextRenderer.charCompositions[font][composition][0]] + spacing - 1;
            }
            else {
                width += TextRenderer.glyphWidths[font][glyphs[i]] + spacing - 1;
            }
        }
        return width - spacing + 1;
    }
}
