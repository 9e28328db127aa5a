/*
 * Loads a binary animation description and draws its animations from images held by a Scheduler. A
 * frame is a list of image parts, each with an x and y offset. An animation is a list of steps,
 * and each step names a frame plus an extra offset. The constructor reads the file first, which
 * marks in usedParts the parts that the requested animations need. It then builds the Scheduler
 * from those marks and only afterwards computes per-frame bounds and centers, because both read
 * image sizes. The cur* fields are scratch state overwritten by every draw call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Slideshow {
    public short[][] frameParts = null;
    public short[][] partX;
    public short[][] partY;
    public short[] frameCenterX;
    public short[] frameCenterY;
    public short[] frameMinX;
    public short[] frameMaxX;
    public short[] frameMaxY;
    public short[] frameMinY;
    public short[][] animFrames = null;
    public short[][] animOffsetX;
    public short[][] animOffsetY;
    public short width;
    public short height;
    private short curFrame;
    private short curOffsetX;
    private short curOffsetY;
    private int curPartCount;
    private short partIdx;
    private short curPartX;
    private short curPartY;
    private boolean doubled = false;
    public Scheduler imageSet = null;

    public Slideshow(MIDlet midlet, String animationFile, String imageFile, int width, int height, boolean[] usedAnimations, int imageMode, int scaleFactor, boolean doubled) {
        this.width = (short)width;
        this.height = (short)height;
        this.doubled = doubled;
        // Sized 256 because part indices are read as unsigned bytes.
        boolean[] usedParts = new boolean[256];
        this.loadFile(midlet, animationFile, usedAnimations, usedParts);
        // These static Scheduler settings must be set before the Scheduler is constructed on the
        // next line.
        Scheduler.scaled = scaleFactor != 0;
        Scheduler.scaleFactor = scaleFactor;
        this.imageSet = new Scheduler(midlet, imageFile, imageMode, usedParts, this.doubled);
        // Must follow the Scheduler, since bounds and centers read imageSet.images.
        this.computeBounds();
        this.computeCenters();
    }

    private void computeCenters() {
        // A frame's center is the average of its part centers. Parts with a null image add nothing
        // to the sum but still count in the divisor. Parts at x 0 with width 10 and at x 20 with
        // width 4 give (5 + 22) / 2 = 13.
        int frameCount = this.frameParts.length;
        this.frameCenterX = new short[frameCount];
        this.frameCenterY = new short[frameCount];
        int sumX = 0;
        int sumY = 0;

        for(int frame = 0; frame < frameCount; ++frame) {
            int part;
            // x ^ x is zero, so this resets the sum for each frame.
            sumX ^= sumX;

            for(part = 0; part < this.frameParts[frame].length; ++part) {
                if(this.imageSet.images[this.frameParts[frame][part]] != null) {
                    sumX += this.partX[frame][part] + (this.imageSet.images[this.frameParts[frame][part]].getWidth() >> 1);
                }
            }

            sumY ^= sumY;

            for(part = 0; part < this.frameParts[frame].length; ++part) {
                if(this.imageSet.images[this.frameParts[frame][part]] != null) {
                    sumY += this.partY[frame][part] + (this.imageSet.images[this.frameParts[frame][part]].getHeight() >> 1);
                }
            }

            // An empty frame keeps both sums at 0 and skips the division.
            if(this.frameParts[frame].length > 0) {
                sumX /= this.frameParts[frame].length;
                sumY /= this.frameParts[frame].length;
            }

            this.frameCenterX[frame] = (short)sumX;
            this.frameCenterY[frame] = (short)sumY;
        }

    }

    private void computeBounds() {
        // Computes each frame's bounding box as the lowest part offsets and the furthest part
        // offset plus image size. A null image counts as size 0, and an empty frame keeps all four
        // values at 0.
        int frameCount = this.frameParts.length;
        this.frameMinX = new short[frameCount];
        this.frameMaxX = new short[frameCount];
        this.frameMaxY = new short[frameCount];
        this.frameMinY = new short[frameCount];

        for(int frame = 0; frame < frameCount; ++frame) {
            int partCount;
            if((partCount = this.frameParts[frame].length) > 0) {
                // The first part seeds all four bounds, and the loop below only widens them.
                this.frameMinX[frame] = this.partX[frame][0];
                int size = 0;
                if(this.imageSet.images[this.frameParts[frame][0]] != null) {
                    size = this.imageSet.images[this.frameParts[frame][0]].getWidth();
                }

                this.frameMaxX[frame] = (short)(this.partX[frame][0] + size);
                size = 0;
                if(this.imageSet.images[this.frameParts[frame][0]] != null) {
                    size = this.imageSet.images[this.frameParts[frame][0]].getHeight();
                }

                this.frameMaxY[frame] = (short)(this.partY[frame][0] + size);
                this.frameMinY[frame] = this.partY[frame][0];
            }

            for(int part = 1; part < partCount; ++part) {
                if(this.partX[frame][part] < this.frameMinX[frame]) {
                    this.frameMinX[frame] = this.partX[frame][part];
                }

                int size = 0;
                if(this.imageSet.images[this.frameParts[frame][part]] != null) {
                    size = this.imageSet.images[this.frameParts[frame][part]].getWidth();
                }

                // A part at x 20 with width 30 raises maxX to 50 unless maxX is already larger.
                if(this.partX[frame][part] + size > this.frameMaxX[frame]) {
                    this.frameMaxX[frame] = (short)(this.partX[frame][part] + size);
                }

                size = 0;
                if(this.imageSet.images[this.frameParts[frame][part]] != null) {
                    size = this.imageSet.images[this.frameParts[frame][part]].getHeight();
                }

                if(this.partY[frame][part] + size > this.frameMaxY[frame]) {
                    this.frameMaxY[frame] = (short)(this.partY[frame][part] + size);
                }

                if(this.partY[frame][part] < this.frameMinY[frame]) {
                    this.frameMinY[frame] = this.partY[frame][part];
                }
            }
        }

    }

    private void loadFile(MIDlet midlet, String fileName, boolean[] usedAnimations, boolean[] usedParts) {
        boolean wideX = false;
        boolean wideY = false;
        boolean wideOffsetX = false;
        boolean wideOffsetY = false;
        InputStream stream = null;
        DataInputStream in = null;
        // Collects the frame indices used by the requested animations; those indices are later
        // turned into image parts.
        boolean[] usedFrames = new boolean[512];

        try {
            stream = midlet.getClass().getResourceAsStream(fileName);
            in = new DataInputStream(stream);
            // Header: a frame count, an animation count and a format byte. Format 3 adds one flag
            // byte.
            short frameCount = in.readShort();
            short animCount = in.readShort();
            byte format;
            if((format = in.readByte()) == 3) {
                // format 3: each bit selects short (1) or byte (0) coordinates
                byte flags;
                wideX = ((flags = in.readByte()) & 1) == 1;
                wideY = (flags >> 1 & 1) == 1;
                wideOffsetX = (flags >> 2 & 1) == 1;
                wideOffsetY = (flags >> 3 & 1) == 1;
            }

            this.frameParts = new short[frameCount][];
            this.partX = new short[frameCount][];
            this.partY = new short[frameCount][];
            this.animFrames = new short[animCount][];
            this.animOffsetX = new short[animCount][];
            this.animOffsetY = new short[animCount][];

            int col;
            int row;
            for(row = 0; row < frameCount; ++row) {
                // Each frame has at most 255 parts, each given as a part index followed by
                // coordinates in the format's encoding.
                short partCount = (short)in.readUnsignedByte();
                this.frameParts[row] = new short[partCount];
                this.partX[row] = new short[partCount];
                this.partY[row] = new short[partCount];

                for(col = 0; col < partCount; ++col) {
                    this.frameParts[row][col] = (short)in.readUnsignedByte();
                    // Format 1 uses signed bytes, format 2 uses shorts, and format 3 chooses per
                    // axis from the flags. Any other format leaves the coordinates at 0.
                    if(format == 1) {
                        this.partX[row][col] = in.readByte();
                        this.partY[row][col] = in.readByte();
                    } else if(format == 2) {
                        this.partX[row][col] = in.readShort();
                        this.partY[row][col] = in.readShort();
                    } else if(format == 3) {
                        this.partX[row][col] = wideX ? in.readShort() : in.readByte();
                        this.partY[row][col] = wideY ? in.readShort() : in.readByte();
                    } else if(format == 4) {
                        // format 4: two 12-bit signed values packed into three bytes
                        byte packedHigh = in.readByte();
                        byte lowX = in.readByte();
                        byte lowY = in.readByte();
                        // The high nibble of packedHigh gives the top bits of x and the low nibble
                        // gives the top bits of y. A high nibble of 1 with lowX 0x2C gives 0x12C =
                        // 300.
                        this.partX[row][col] = (short)((packedHigh >> 4 & 15) << 8 | lowX & 255);
                        // Values of 2048 and above are shifted down by 4096 to become negative, so
                        // 2048 becomes -2048 and 4095 becomes -1.
                        this.partX[row][col] = this.partX[row][col] >= 2048 ? (short)(this.partX[row][col] - 4096) : this.partX[row][col];
                        this.partY[row][col] = (short)((packedHigh & 15) << 8 | lowY & 255);
                        this.partY[row][col] = this.partY[row][col] >= 2048 ? (short)(this.partY[row][col] - 4096) : this.partY[row][col];
                    }

                    // Doubling shifts each coordinate left by one, so 7 becomes 14.
                    if(this.doubled) {
                        this.partX[row][col] <<= 1;
                        this.partY[row][col] <<= 1;
                    }
                }
            }

            for(row = 0; row < animCount; ++row) {
                // Each animation lists, per step, a frame index as a short followed by an offset
                // in the same encoding as the part coordinates.
                short stepCount = (short)in.readUnsignedByte();
                this.animFrames[row] = new short[stepCount];
                this.animOffsetX[row] = new short[stepCount];
                this.animOffsetY[row] = new short[stepCount];

                for(col = 0; col < stepCount; ++col) {
                    this.animFrames[row][col] = in.readShort();
                    // A null usedAnimations marks the frames of every animation as used.
                    if(usedAnimations == null || usedAnimations[row]) {
                        usedFrames[this.animFrames[row][col]] = true;
                    }

                    if(format == 1) {
                        this.animOffsetX[row][col] = in.readByte();
                        this.animOffsetY[row][col] = in.readByte();
                    } else if(format == 2) {
                        this.animOffsetX[row][col] = in.readShort();
                        this.animOffsetY[row][col] = in.readShort();
                    } else if(format == 3) {
                        this.animOffsetX[row][col] = wideOffsetX ? in.readShort() : in.readByte();
                        this.animOffsetY[row][col] = wideOffsetY ? in.readShort() : in.readByte();
                    } else if(format == 4) {
                        byte packedHigh = in.readByte();
                        byte lowX = in.readByte();
                        byte lowY = in.readByte();
                        this.animOffsetX[row][col] = (short)((packedHigh >> 4 & 15) << 8 | lowX & 255);
                        this.animOffsetX[row][col] = this.animOffsetX[row][col] >= 2048 ? (short)(this.animOffsetX[row][col] - 4096) : this.animOffsetX[row][col];
                        this.animOffsetY[row][col] = (short)((packedHigh & 15) << 8 | lowY & 255);
                        this.animOffsetY[row][col] = this.animOffsetY[row][col] >= 2048 ? (short)(this.animOffsetY[row][col] - 4096) : this.animOffsetY[row][col];
                    }

                    if(this.doubled) {
                        this.animOffsetX[row][col] <<= 1;
                        this.animOffsetY[row][col] <<= 1;
                    }
                }
            }

            in.close();
            in = null;
            stream = null;
        } catch (Exception e) {
            // The message includes the file name. Streams are then closed, and the part marking
            // below still runs over what was loaded.
            System.out.println("loadAnimationFile Exception: Błąd pliku o nazwie:  " + fileName);
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }

            if(in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }

        // mark the image parts of every frame used by a requested animation
        for(int frame = 0; frame < this.frameParts.length; ++frame) {
            // usedParts belongs to the caller, and the constructor passes it to the Scheduler so
            // that images are loaded for the marked parts.
            if(usedFrames[frame]) {
                for(int part = 0; part < this.frameParts[frame].length; ++part) {
                    usedParts[this.frameParts[frame][part]] = true;
                }
            }
        }

    }

    /**
     * Returns the step after step. Mode 0 wraps to the start, mode 1 holds the last step, and
     * other modes return step + 1 unchanged. With 4 steps and step 3: mode 0 gives 0, mode 1 gives
     * 3, and any other mode gives 4. An out-of-range anim falls back to animation 0.
     */
    public final int nextStep(int anim, int step, int mode) {
        if(anim >= this.animFrames.length) {
            anim = 0;
        }

        ++step;
        if(mode == 0) {
            if(step >= this.animFrames[anim].length) {
                step %= this.animFrames[anim].length;
            }
        } else if(mode == 1 && step >= this.animFrames[anim].length) {
            step = this.animFrames[anim].length - 1;
        }

        return step;
    }

    public final void drawFrame(int anim, int step, int x, int y, Graphics graphics) {
        if(anim >= this.animFrames.length) {
            anim = 0;
        }

        // An out-of-range step wraps around, so step 5 of a 4-step animation draws step 1.
        if(step >= this.animFrames[anim].length) {
            step %= this.animFrames[anim].length;
        }

        this.curFrame = this.animFrames[anim][step];
        this.curOffsetX = this.animOffsetX[anim][step];
        this.curOffsetY = this.animOffsetY[anim][step];
        this.curPartCount = this.frameParts[this.curFrame].length;

        for(int part = 0; part < this.curPartCount; ++part) {
            this.partIdx = this.frameParts[this.curFrame][part];
            this.curPartX = this.partX[this.curFrame][part];
            this.curPartY = this.partY[this.curFrame][part];
            // Anchor 0 is the MIDP default of top-left, so part offsets place each image's
            // top-left corner.
            graphics.drawImage(this.imageSet.images[this.partIdx], x + this.curPartX + this.curOffsetX, y + this.curPartY + this.curOffsetY, 0);
        }

    }

    /**
     * Draws only step 0, without an anim range check, and skips any part lying wholly outside the
     * rectangle from 0,0 to width,height.
     */
    public final void drawTile(int anim, int x, int y, Graphics graphics) {
        this.curFrame = this.animFrames[anim][0];
        this.curOffsetX = this.animOffsetX[anim][0];
        this.curOffsetY = this.animOffsetY[anim][0];
        this.curPartCount = this.frameParts[this.curFrame].length;

        for(int part = 0; part < this.curPartCount; ++part) {
            this.partIdx = this.frameParts[this.curFrame][part];
            this.curPartX = this.partX[this.curFrame][part];
            this.curPartY = this.partY[this.curFrame][part];
            if(x + this.curPartX + this.curOffsetX < this.width && x + this.curPartX + this.curOffsetX + this.imageSet.images[this.partIdx].getWidth() > 0 && y + this.curPartY + this.curOffsetY < this.height && y + this.curPartY + this.curOffsetY + this.imageSet.images[this.partIdx].getHeight() > 0) {
                graphics.drawImage(this.imageSet.images[this.partIdx], x + this.curPartX + this.curOffsetX, y + this.curPartY + this.curOffsetY, 0);
            }
        }

    }

    // clipMode 1 skips frames off screen, clipMode 2 also skips single parts off screen
    public final void drawClipped(int anim, int step, int x, int y, int clipMode, Graphics graphics) {
        if(anim >= this.animFrames.length) {
            anim = 0;
        }

        if(step >= this.animFrames[anim].length) {
            step %= this.animFrames[anim].length;
        }

        this.curFrame = this.animFrames[anim][step];
        this.curOffsetX = this.animOffsetX[anim][step];
        this.curOffsetY = this.animOffsetY[anim][step];
        // With clip mode 1 or 2, the frame is drawn only if its moved bounding box overlaps the
        // screen. With width 128, x 130, offset 0 and minX 0, the left edge test gives 130 - 128 =
        // 2 > 0, so nothing is drawn. Other clip modes skip this test.
        if(clipMode != 1 && clipMode != 2 || x + this.curOffsetX + (this.frameMinX[this.curFrame] - this.width) <= 0 && x + this.curOffsetX + this.frameMaxX[this.curFrame] >= 0 && y + this.curOffsetY + (this.frameMinY[this.curFrame] - this.height) <= 0 && y + this.curOffsetY + this.frameMaxY[this.curFrame] >= 0) {
            this.curPartCount = this.frameParts[this.curFrame].length;

            for(int part = 0; part < this.curPartCount; ++part) {
                this.partIdx = this.frameParts[this.curFrame][part];
                this.curPartX = this.partX[this.curFrame][part];
                this.curPartY = this.partY[this.curFrame][part];
                // In mode 2 each part is also tested against the screen using its own image size.
                if(clipMode != 2 || x + this.curPartX + this.curOffsetX + (0 - this.width) <= 0 && x + this.curPartX + this.curOffsetX + this.imageSet.images[this.partIdx].getWidth() >= 0 && y + this.curPartY + this.curOffsetY + (0 - this.height) <= 0 && y + this.curPartY + this.curOffsetY + this.imageSet.images[this.partIdx].getHeight() >= 0) {
                    graphics.drawImage(this.imageSet.images[this.partIdx], x + this.curPartX + this.curOffsetX, y + this.curPartY + this.curOffsetY, 0);
                }
            }

        }
    }

    public final int getCenterX(int anim, int step) {
        // The center at a step is the step's extra offset plus the frame's averaged center.
        // Neither argument is range-checked here.
        return this.animOffsetX[anim][step] + this.frameCenterX[this.animFrames[anim][step]];
    }

    public final int getCenterY(int anim, int step) {
        return this.animOffsetY[anim][step] + this.frameCenterY[this.animFrames[anim][step]];
    }
}
