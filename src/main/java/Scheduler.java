import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Image set: the images of one sheet, built from palette-index pixels. The resource holds a byte
 * palette count, an unsigned byte colour count, the palettes as RGB triples, a byte count of
 * transparent indices and those indices, a short image count, and per image a short width, a
 * short height and width * height index bytes.
 */
public final class Scheduler {
	public static boolean scaled = false;
	public static int scaleFactor = 0;
	// Images created since TileScene.repaintWithDelay last zeroed it, for the loading bar.
	public static int counter = 0;
	public Image[] images = new Image[256];

	public Scheduler(MIDlet midlet, String file, int palette, boolean[] used, boolean doubled) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(midlet.getClass().getResourceAsStream(file));
			// The palette count is a signed byte and the colour count an unsigned byte, so a sheet
			// can have up to 255 colours per palette.
			byte[][][] palettes = new byte[in.readByte()][in.readUnsignedByte()][3];
			for (int p = 0; p < palettes.length; p++) {
				for (int c = 0; c < palettes[p].length; c++) {
					in.readFully(palettes[p][c]);
				}
			}
			byte[] transparent = new byte[in.readByte()];
			in.readFully(transparent);
			// A palette number past the last palette falls back to palette 0.
			int[] colours = createPalette(palettes[palette < palettes.length ? palette : 0]);
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				int w = in.readShort();
				int h = in.readShort();
				// used must have at least count entries. A shorter array, or more than 256 images,
				// throws, which ends reading and leaves later slots null.
				if (used[i]) {
					byte[] pixels = new byte[w * h];
					in.readFully(pixels);
					images[i] = createImage(w, h, (byte) 0, pixels, colours, transparent, true, doubled);
				} else {
					// Skipping an unused image's index bytes keeps the stream at the next image's
					// width.
					in.skipBytes(w * h);
				}
			}
		} catch (Exception e) {
			// Any read failure keeps the images built so far; the rest stay null.
			System.out.println("Scheduler: cannot read " + file);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static Image createImage(int w, int h, byte transform, byte[] pixels, int[] palette,
			byte[] transparent, boolean alpha, boolean doubled) {
		int scale = doubled ? 2 : 1;
		// For example, a 10 x 8 image doubled gives 20 x 16 = 320 pixels.
		int[] rgb = new int[w * h * scale * scale];
		for (int y = 0; y < h * scale; y++) {
			for (int x = 0; x < w * scale; x++) {
				// Each source pixel fills a scale x scale block. The & 0xFF turns the signed byte
				// into an index from 0 to 255.
				int index = pixels[(y / scale) * w + x / scale] & 0xFF;
				// An index past the palette's end is drawn opaque black.
				int colour = index < palette.length ? palette[index] : 0xFF000000;
				// Transparent indices are honoured only when alpha is set; they become fully
				// transparent 0.
				for (int t = 0; alpha && t < transparent.length; t++) {
					if ((transparent[t] & 0xFF) == index) {
						colour = 0;
					}
				}
				// The row stride is the scaled width, w * scale.
				rgb[y * w * scale + x] = colour;
			}
		}
		counter++;
		Image image = Image.createRGBImage(rgb, w * scale, h * scale, alpha);
		if (transform != 0) {
			// The transform is applied by copying the whole image as a region.
			image = Image.createImage(image, 0, 0, w * scale, h * scale, transform);
		}
		return image;
	}

	public static int[] createPalette(byte[][] rgb) {
		int[] colours = new int[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			// For example, the bytes 0x12, 0x34, 0x56 give 0xFF123456. Without & 0xFF, a byte of
			// 0x80 or above would sign-extend over the higher channels.
			colours[i] = 0xFF000000 | (rgb[i][0] & 0xFF) << 16 | (rgb[i][1] & 0xFF) << 8
					| rgb[i][2] & 0xFF;
		}
		return colours;
	}
}
