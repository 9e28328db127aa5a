/*
 * Loads a level from a binary map resource into per-section tile, object, height, solidity, effect
 * and prop arrays, and then loads the tile sheets. It builds a sky gradient and draws each frame
 * as a parallax horizon followed by the tile world. All level data, camera state and sprite state
 * live in static fields shared by every method. The constructor sets the view size. resetState
 * must run before loadLevel, because loadMap writes into the effect arrays that allocEffects
 * creates. Inside loadLevel, loadMap must come before loadSheets, which consumes the usedTiles
 * flags that loadMap sets. World, camera and sprite positions are fixed point with 10 fraction
 * bits, so 1024 units make one pixel.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileScene
{
	public boolean debugFlag = false;
	public boolean gridVisible = false;
	public boolean crosshairVisible = false;
	
	/**
	 * Limits for the horizon band heights in drawHorizon: shadowMaxA caps the first band,
	 * shadowMaxB the second and shadowMaxC the two lower ones. shadowBase is added to each band
	 * after capping, and shadowScale scales the raw size computed from the horizon's screen
	 * position.
	 */
	public static int shadowBase = 1;
	public static int shadowMaxA = 10;
	public static int shadowMaxB = 10;
	public static int shadowMaxC = 16;
	public static int shadowScale = 18;
	/**
	 * Vertical gaps in pixels that drawHorizon uses to place the first and second scrolling strips
	 * and their filled bands.
	 */
	public static int hudMargin = 10;
	public static int hudPadding = 12;
	/**
	 * The two lowest horizon bands are filled only when their height exceeds this value, and the
	 * filled height is their height minus this value.
	 */
	public static int shadowThreshold = 10;	
	public static boolean useAlpha = false;
	public static boolean fastMode = false;
	
	public static Image backImage = null;
	public static Graphics bufferGraphics = null;
	public static Graphics screenGraphics = null;
	
	public static Yamakasi midlet;
	
	/**
	 * View size in pixels. The Fixed variants are the same sizes shifted left by 10, so they can
	 * be compared directly with camera and world coordinates.
	 */
	public static int viewWidth;
	public static int viewHeight;
	public static int viewWidthFixed;
	public static int viewHeightFixed;
	public static boolean viewFlag = false;
	public static int viewOffsetX = 0;
	public static int viewOffsetY = 0;
	/**
	 * Sky cover heights as percentages shifted left by 10, animated toward their targets by
	 * updateSky and drawn by drawSkyBackground. The Rising flags record which direction each value
	 * moves, so updateSky can stop overshoot.
	 */
	public static int skyTop = 0;
	public static int skyTopTarget = 0;
	public static int skyBottom = 0;
	public static int skyBottomTarget = 0;
	public static boolean skyTopRising = false;
	public static boolean skyBottomRising = false;
	public static int skyColor = 0;
	public static boolean skyAnimating = false;
	public static int skyFrames = 0;
	/**
	 * Added to the player sprite's centre point when drawWorld picks the tile cell in which the
	 * player is drawn.
	 */
	public static int targetOffsetX = 0;
	public static int targetOffsetY = 0;
	public static boolean cameraSmoothing = false;
	/**
	 * frameDelay holds the delay most recently passed to repaintWithDelay, and frameDelayAccum
	 * sums the delays it replaced.
	 */
	public static int frameDelay = 0;
	public static int frameCounter = 0;
	public static int frameDelayAccum = 0;
	public long startTime = System.currentTimeMillis();
	public long elapsedTime = 0L;
	/**
	 * Elapsed time for the current frame. advanceTicks turns each 10 units of it into one tick,
	 * and updateCamera and updateSky scale their steps by it.
	 */
	public static int deltaTime = 0;	
	public static int tickCount;
	public static boolean cameraMoving = false;
	public static boolean cameraHasNext = false;
	/**
	 * The camera offset cameraX/Y moves toward cameraTargetX/Y while cameraTimer counts down. The
	 * nextPan values hold a queued second move, which runs only while cameraHasNext is set.
	 */
	public static int cameraTimer;
	public static int nextPanX;
	public static int nextPanY;
	public static int nextPanTime;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraX;
	public static int cameraY;
	/**
	 * focusX/Y plus cameraX/Y gives viewX/Y, the top-left corner of the view in world units, which
	 * clampCamera then limits when clampToWorld is set.
	 */
	public static int focusX;
	public static int focusY;
	public static int viewX;
	public static int viewY;
	public static boolean clampToWorld;
	
	/**
	 * skyPalette holds paletteSize RGB triples from initSky, and each triple is drawn as a stripe
	 * bandHeight pixels tall.
	 */
	public static int paletteSize = 0;
	public static int bandHeight = 0;
	public static int[][] skyPalette;
	public static int hudColor1 = 0;
	public static int hudColor2 = 0;
	public static int hudSpriteA = 0;
	public static int hudSpriteB = 0;
	public static int hudSpriteC = 0;
	public static int groundColor;
	public static int bandColorA;
	public static int bandColorB;
	
	/**
	 * Map geometry read by loadMap. tileWidth and tileHeight are in pixels. The Step and
	 * chunkPixel values are the same sizes in fixed point. shadeLevels is the number of pixels per
	 * height level, because a tile has 16 levels, and shadeStep is that amount in fixed point.
	 */
	public static int chunkW;
	public static int chunkH;
	public static short tileWidth;
	public static short tileHeight;
	public static int tileStepX;
	public static int tileStepY;
	public static int shadeLevels;
	public static int shadeStep;
	public static int chunkPixelW;
	public static int chunkPixelH;
	public static byte spriteXOffset;
	
	public static byte mapWidthChunks;
	public static byte mapHeightChunks;
	
	/**
	 * chunkSection is indexed by chunk coordinates and holds the section index plus one, where 0
	 * means no section covers that chunk. sectionX and sectionY map each section back to its chunk
	 * coordinates.
	 */
	public static byte[][] chunkSection;
	public static byte sectionCount;
	public static byte[] sectionX;
	public static byte[] sectionY;
	
	/**
	 * Per-section cell data indexed [section][x][y]. Tile ids are stored 1-based, with 0 meaning
	 * empty, and the Offset arrays hold vertical pixel shifts already multiplied by shadeLevels.
	 */
	public static byte[][][] tileHeights;
	public static boolean[][][] tileSolid;
	public static byte[][][] tileIds;
	public static byte[][][] tileIdsB;
	public static byte[][][] tileIdsC;
	public static byte[][][] tileOffsetA;
	public static byte[][][] tileOffsetB;
	public static byte[][][] tileOffsetC;
	
	/**
	 * Per-section object lists. Ids are stored one lower than in the file, X/Y are cell
	 * coordinates within the chunk, and the offsets are pixel shifts.
	 */
	public static byte[][] objIdsA;
	public static byte[][] objIdsB;
	public static byte[][] objXA;
	public static byte[][] objXB;
	public static byte[][] objYA;
	public static byte[][] objYB;
	public static short[][] objOffsetXA;
	public static short[][] objOffsetXB;
	public static short[][] objOffsetYA;
	public static short[][] objOffsetYB;
	
	public static int layerCount;
	public static Slideshow[] layers;
	/**
	 * Flags for the sheet frames a level uses, set by loadMap and handed to the matching Slideshow
	 * in loadSheets, which then drops them. usedTilesA covers layers B and C, usedTilesB covers
	 * objects and usedTilesC covers the base layer.
	 */
	public static boolean[] usedTilesA;
	public static boolean[] usedTilesB;
	public static boolean[] usedTilesC;
	
	/**
	 * World bounds in fixed point computed by calcLayout. clampCamera uses worldBottom, worldLeft
	 * and worldRight, and drawHorizon uses skyLimit.
	 */
	public static int worldBottom;
	public static int worldLeft;
	public static int worldRight;
	public static int skyLimit = 0;
	
	/**
	 * Sprite tables have room for exactly one sprite (see allocLevelArrays), and index 0 is the
	 * player that drawWorld places among the tiles.
	 */
	public static int spriteCount;
	public static boolean[] spriteHidden;
	public static boolean[] spriteActive;
	public static int[] spriteFrame;
	public static byte[] spriteAction;
	public static int[] spriteAnim;
	public static int[] spriteX;
	public static int[] spriteY;
	public static Slideshow[] sprites;
	
	/**
	 * effectIndex holds, per cell, the global effect number assigned by loadMap, with 0 meaning
	 * none. The other effect arrays are indexed by that number and have 100 slots.
	 */
	public static byte[][][] effectIndex;
	public static byte[] effectTypes;
	public static byte[] effectTimers;
	public static byte[] effectArgCount;
	public static short[][] effectArgs;
	public static boolean[] effectDone;
	public static int lastEffect = 0;
	public static byte effectCount;
	
	public static byte[][] propIds;
	public static byte[][] propFlagsA;
	public static byte[][] propFlagsB;
	public static byte[][] propFlagsC;
	
	public static Slideshow overlay = null;

	/**
	 * Scratch values that drawWorld overwrites on every pass. They stay readable after the call,
	 * for example the player's cell in playerTileX/Y.
	 */
	public static int tileIndexX;
	public static int chunkLocalX;
	public static int drawX;
	public static int tileIndexY;
	public static int chunkLocalY;
	public static int sectionIndex;
	public static int playerTileX;
	public static int playerOffsetX;
	public static int playerTileY;
	public static int playerOffsetY;

	/**
	 * Called by triggerEffect with the effect number each time a different effect than the
	 * previous one fires.
	 */
	public abstract void onEffectChanged(int triggerIndex);

	/**
	 * Stores the view size in pixels and in fixed point. For example, a width of 240 gives
	 * viewWidthFixed = 240 << 10 = 245760.
	 */
	public TileScene(Yamakasi midlet, int width, int height)
	{
		TileScene.midlet = midlet;
		viewWidth = width;
		viewHeight = height;
		viewWidthFixed = viewWidth << 10;
		viewHeightFixed = viewHeight << 10;
	}

	/**
	 * Resets the tick counter and reallocates the one-slot sprite tables and the 100-slot effect
	 * tables. Must run before loadLevel, because loadMap writes into the effect tables.
	 */
	public final void resetState()
	{
		tickCount = 0;
		allocLevelArrays();
		allocEffects();
	}
	
	/**
	 * Drops references to the graphics buffers and to all per-level map, object, effect-cell,
	 * prop, layer and sprite-sheet arrays. The XOR sets layerCount to 0. The effect tables, sprite
	 * position tables and overlay are kept.
	 */
	public static void releaseImages()
	{
		screenGraphics = null;
		bufferGraphics = null;
		backImage = null;
		tickCount = 0;
		chunkSection = null;
		sectionX = null;
		sectionY = null;
		tileHeights = null;
		tileSolid = null;
		tileIds = null;
		tileIdsB = null;
		tileIdsC = null;
		tileOffsetA = null;
		tileOffsetB = null;
		tileOffsetC = null;
		objIdsA = null;
		objIdsB = null;
		objXA = null;
		objXB = null;
		objYA = null;
		objYB = null;
		objOffsetXA = null;
		objOffsetXB = null;
		objOffsetYA = null;
		objOffsetYB = null;
		effectIndex = null;
		propIds = null;
		propFlagsA = null;
		propFlagsB = null;
		propFlagsC = null;
		layers = null;
		layerCount ^= layerCount;
		sprites = null;
	}
	
	/**
	 * Reads the map first so the usedTiles flags are ready for loadSheets, then loads the sheets
	 * and builds the sky palette, repainting in between. The overlay sheet is created only while
	 * overlay is null, so later calls keep the existing one.
	 */
	public final void loadLevel(String mapFile, String buff1, String spec1, String buff2, 
			String spec2, String buff3, String spec3, String bgBuff, String bgSpec, 
			String spriteBuff, String spriteSpec, int topColor, int bottomColor, 
			int hudColor1, int hudSpriteA, int hudColor2, int hudSpriteB, 
			int hudSpriteC, int palette, String propBuff, String propSpec)
	{
		tickCount = 0;
		loadMap(mapFile);
		loadSheets(buff1, spec1, buff2, spec2, buff3, spec3, spriteBuff, spriteSpec, 
				palette, propBuff, propSpec);
		initSky(topColor, bottomColor, hudColor1, hudSpriteA, hudColor2, hudSpriteB, 
				hudSpriteC, palette);
		repaintWithDelay(100);
		if (overlay == null)
			overlay = new Slideshow(midlet, bgBuff, bgSpec, viewWidth, viewHeight, 
					null, 0, 10, useAlpha);
	}

	/**
	 * Effect numbers from loadMap start at 1, so these 100-slot tables hold up to 99 effects per
	 * level.
	 */
	private static void allocEffects()
	{
		effectTimers = new byte[100];
		effectDone = new boolean[100];
		effectTypes = new byte[100];
		effectArgCount = new byte[100];
		effectArgs = new short[100][];
	}

	/**
	 * Setting lastEffect to -1 makes the next triggerEffect call fire for any index, including 0.
	 */
	public static void resetEffects()
	{
		for (int i = 0; i < 100; i++)
		{
			effectTimers[i] = 0;
			effectDone[i] = false;
		}
		lastEffect = -1;
	}

	/**
	 * A repeated index is ignored until a different index fires or resetEffects runs. Each firing
	 * increments that effect's byte counter, marks it done and calls onEffectChanged.
	 */
	public final void triggerEffect(int index)
	{
		if (index != lastEffect)
		{
			effectDone[index] = true;
			effectTimers[index]++;
			lastEffect = index;
			onEffectChanged(index);
		}
	}

	/**
	 * The filled length is width * percent / 100, so a width of 50 at 40 percent fills 20 pixels.
	 * When leftAligned is false, x is the right edge and the bar grows leftward from it.
	 */
	public static void fillBar(Graphics g, int x, int y, int width, int height, 
			int color, int percent, boolean leftAligned)
	{
		g.setColor(color);
		if (leftAligned)
			g.fillRect(x, y, width * percent / 100, height);
		else
			g.fillRect(x - width * percent / 100, y, width * percent / 100, height);
	}

	/**
	 * Draws one 1-pixel row per step and interpolates each channel linearly by row. Red 0 to 100
	 * over height 4 gives 0, 25, 50 and 75, so the last row stops one step short of endColor. A
	 * height of 0 draws nothing.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, 
			int startColor, int endColor, int percent, boolean leftAligned)
	{
		int r1 = (startColor & 0xFF0000) >> 16;
		int g1 = (startColor & 0xFF00) >> 8;
		int b1 = startColor & 0xFF;
		int r2 = (endColor & 0xFF0000) >> 16;
		int g2 = (endColor & 0xFF00) >> 8;
		int b2 = endColor & 0xFF;
		
		for (int i = 0; i < height; i++)
		{
			g.setColor(r1 + (r2 - r1) * i / height, g1 + (g2 - g1) * i / height, 
					b1 + (b2 - b1) * i / height);
			if (leftAligned)
				g.fillRect(x, y + i, width * percent / 100, 1);
			else
				g.fillRect(x - width * percent / 100, y + i, width * percent / 100, 1);
		}
	}

	/**
	 * Every sprite table gets one slot, so addSprite accepts only a single sprite.
	 */
	private static void allocLevelArrays()
	{
		sprites = new Slideshow[1];
		spriteFrame = new int[1];
		spriteAction = new byte[1];
		spriteAnim = new int[1];
		spriteHidden = new boolean[1];
		spriteActive = new boolean[1];
		spriteX = new int[1];
		spriteY = new int[1];
	}
	
	/**
	 * Sheet slots are: 0, the sprite sheet whose frames drawHorizon draws; 1, layers B and C; 2,
	 * objects; 3, the base layer; 4, the prop sheet used for the lower horizon strips. Each
	 * usedTiles array is nulled once its sheet is built, so a second load needs a fresh loadMap.
	 */
	private void loadSheets(String buff1, String spec1, String buff2, String spec2, 
			String buff3, String spec3, String spriteBuff, String spriteSpec, int tileData, 
			String propBuff, String propSpec)
	{
		layerCount = 4;
		layers = new Slideshow[layerCount + 1];	//0=skyLayer
		repaintWithDelay(200);
		layers[2] = new Slideshow(midlet, buff2, spec2, viewWidth, viewHeight, 
				usedTilesB, 0, 10, useAlpha);
		usedTilesB = null;
		repaintWithDelay(200);
		layers[1] = new Slideshow(midlet, buff1, spec1, viewWidth, viewHeight, 
				usedTilesA, 0, 10, useAlpha);
		usedTilesA = null;
		repaintWithDelay(100);
		layers[3] = new Slideshow(midlet, buff3, spec3, viewWidth, viewHeight, 
				usedTilesC, 0, 10, useAlpha);
		usedTilesC = null;
		repaintWithDelay(200);
		layers[0] = new Slideshow(midlet, spriteBuff, spriteSpec, viewWidth, viewHeight, 
				null, tileData, 10, useAlpha);
		layers[4] = new Slideshow(midlet, propBuff, propSpec, viewWidth, viewHeight, 
				null, tileData, 10, useAlpha);
	}

	/**
	 * Stores the HUD colours and frame numbers, builds a 16-step linear gradient from topColor to
	 * bottomColor, and picks the three ground colours by palette number.
	 */
	private static void initSky(int topColor, int bottomColor, int hudColor1, 
			int hudSpriteA, int hudColor2, int hudSpriteB, int hudSpriteC, int palette)
	{
		TileScene.hudColor2 = hudColor2;
		TileScene.hudColor1 = hudColor1;
		TileScene.hudSpriteB = hudSpriteB;
		TileScene.hudSpriteA = hudSpriteA;
		TileScene.hudSpriteC = hudSpriteC;
		
		
		int r1 = (topColor & 0xFF0000) >> 16;
		int g1 = (topColor & 0xFF00) >> 8;
		int b1 = topColor & 0xFF;
		int r2 = (bottomColor & 0xFF0000) >> 16;
		int g2 = (bottomColor & 0xFF00) >> 8;
		int b2 = bottomColor & 0xFF;
		paletteSize = 16;
		// Works out the stripe height. For a view height of 320: 320 / 16 = 20, 20 / 3 = 6,
		// doubled gives 12, and adding 3 gives 15 pixels.
		bandHeight = viewHeight / paletteSize / 3;
		bandHeight <<= 1;
		
		bandHeight += 2;
		bandHeight++;
		skyPalette = new int[paletteSize][3];
		
		for (int i = 0; i < paletteSize; i++)
		{
			skyPalette[i][0] = r1 + (r2 - r1) * i / paletteSize;
			skyPalette[i][1] = g1 + (g2 - g1) * i / paletteSize;
			skyPalette[i][2] = b1 + (b2 - b1) * i / paletteSize;
		}
		
		// Palette 1 and any unknown value share the default colours.
		switch (palette)
		{
			case 0:
				groundColor = 7763571;
				bandColorA = 9079429;
				bandColorB = 9866633;
				break;
			case 1:
			default:
				groundColor = 7040885;
				bandColorA = 7763571;
				bandColorB = 8947843;
				break;
			case 2:
				groundColor = 7368818;
				bandColorA = 7632510;
				bandColorB = 8488584;
		}
	}
	
	/**
	 * Finds the extreme sections and the extreme used rows and columns inside them, then turns
	 * them into fixed-point world bounds. When several sections tie at an extreme, the last one in
	 * the list decides. A section with no matching tiles leaves the earlier row or column value in
	 * place.
	 */
	public static void calcLayout(String mapBuff)
	{
		byte visMaxX = 0;
		byte visMinY = 100;
		byte visMaxY = 0;
		int skyY = 0;
		int groundY = 0;
		int horizonX = 0;
		int skipX = 0;
		int topMinX = mapWidthChunks;
		
		boolean obsoleteFlag = false;
		
		for (int s = 0; s < sectionCount; s++)
		{
			// Until some qualifying section contains a base tile, every section counts as the top
			// candidate. Because break leaves only the inner loop, skyY ends as the smallest row
			// holding a base tile.
			if (sectionY[s] <= visMinY || !obsoleteFlag)
			{
				visMinY = sectionY[s];
				for (int y = chunkH - 1; y >= 0; y--)
				{
					for (int x = 0; x < chunkW; x++)
					{
						if (tileIds[s][x][y] != 0)
						{
							skyY = y;
							obsoleteFlag = true;
							break;
						}
					}
				}
			}
			// Scanning rows upward with only the inner loop broken leaves groundY at the largest
			// row holding a base tile.
			if (sectionY[s] >= visMaxY)
			{
				visMaxY = sectionY[s];
				for (int y = 0; y < chunkH; y++)
				{
					for (int x = 0; x < chunkW; x++)
					{
						if (tileIds[s][x][y] != 0)
						{
							groundY = y;
							break;
						}
					}
				}
			}
			// horizonX ends as the largest column holding a B or C tile in the rightmost section,
			// and skipX below ends as the smallest such column in the leftmost section.
			if (sectionX[s] >= visMaxX)
			{
				visMaxX = sectionX[s];
				for (int x = 0; x < chunkW; x++)
				{
					for (int y = 0; y < chunkH; y++)
					{
						if (tileIdsB[s][x][y] != 0 || tileIdsC[s][x][y] != 0)
						{
							horizonX = x;
							break;
						}
					}
				}
			}
			if (sectionX[s] <= topMinX)
			{
				topMinX = sectionX[s];
				for (int x = chunkW - 1; x >= 0; x--)
				{
					for (int y = 0; y < chunkH; y++)
					{
						if (tileIdsB[s][x][y] != 0 || tileIdsC[s][x][y] != 0)
						{
							skipX = x;
							break;
						}
					}
				}
			}
		}
		
		// Adding one gives the far edge of the last used row. With 16-pixel tiles and chunkH 16,
		// visMaxY 2 and groundY 9 give 2*262144 + 10*16384 = 688128, which is 672 pixels.
		groundY++;
		worldBottom = visMaxY * chunkPixelH + groundY * tileStepY;
		horizonX++;
		worldRight = visMaxX * chunkPixelW + horizonX * tileStepX;
		skipX++;
		worldLeft = topMinX * chunkPixelW + skipX * tileStepX;
		// The listed map resource names shift the top row used for skyLimit.
		if (mapBuff.compareTo("y05") == 0)
			skyY++;
		else if (mapBuff.compareTo("y07") == 0)
			skyY++;
		else if (mapBuff.compareTo("y08") == 0)
			skyY ++;
		else if (mapBuff.compareTo("y13") == 0)
			skyY = 3;
		else if (mapBuff.compareTo("y14") == 0)
			skyY = 6;

		skyY++;
		skyLimit = visMinY * chunkPixelH + skyY * tileStepY;
	}

	/**
	 * Reads the map format, section by section, from the resource named by buff. A failed read
	 * stops parsing where it is, keeps whatever was filled, and still runs calcLayout.
	 */
	public final void loadMap(String buff)
	{
		InputStream is = null;
		DataInputStream in = null;
		byte secVersion = 0;
		short tileOrder = 0;
		short objectCount = 0;
		short effectCountLocal = 0;
		short visibleTileCount = 0;
		int b = 0;
		effectCount = 0;

		// Each array has one flag per possible byte id, and is cleared before the sections mark
		// the ids they use.
		usedTilesA = new boolean[256];
		usedTilesB = new boolean[256];
		usedTilesC = new boolean[256];
		for (int i = 0; i < 256; i++) {usedTilesC[i] = false; usedTilesA[i] = false; usedTilesB[i] = false;}
		try
		{
			is = (midlet.getClass().getResourceAsStream(buff));
			in = new DataInputStream(is);

			// The header holds two ignored bytes, the map size in chunks, the chunk size in cells
			// and the tile size, which is halved. A tile height of 64 becomes 32, so shadeLevels
			// is 2 and shadeStep is 2048.
			secVersion = in.readByte();
			secVersion = in.readByte();
			mapWidthChunks = in.readByte();
			mapHeightChunks = in.readByte();
			chunkW = in.readByte();
			chunkH = in.readByte();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			tileWidth >>= 1;
			tileHeight >>= 1;
			shadeLevels = tileHeight >> 4;
			shadeStep = shadeLevels * 1024;
			secVersion = in.readByte();
			spriteXOffset = in.readByte();
			secVersion = in.readByte();
			// The section count is read as a short but kept as a byte.
			sectionCount = (byte) in.readShort();
			tileStepX = tileWidth * 1024;
			tileStepY = tileHeight * 1024;
			chunkPixelW = tileWidth * chunkW * 1024;
			chunkPixelH = tileHeight * chunkH * 1024;
			// Every cell array is sized sectionCount × chunkW × chunkH, and the object and prop
			// lists are sized per section as they are read.
			chunkSection = new byte[mapWidthChunks][mapHeightChunks];
			sectionX = new byte[sectionCount];
			sectionY = new byte[sectionCount];
			tileHeights = new byte[sectionCount][chunkW][chunkH];
			tileSolid = new boolean[sectionCount][chunkW][chunkH];
			tileIds = new byte[sectionCount][chunkW][chunkH];
			tileIdsB = new byte[sectionCount][chunkW][chunkH];
			tileIdsC = new byte[sectionCount][chunkW][chunkH];
			tileOffsetA = new byte[sectionCount][chunkW][chunkH];
			tileOffsetB = new byte[sectionCount][chunkW][chunkH];
			tileOffsetC = new byte[sectionCount][chunkW][chunkH];
			
			objIdsA = new byte[sectionCount][];
			objIdsB = new byte[sectionCount][];
			objXA = new byte[sectionCount][];
			objXB = new byte[sectionCount][];
			objYA = new byte[sectionCount][];
			objYB = new byte[sectionCount][];
			objOffsetXA = new short[sectionCount][];
			objOffsetXB = new short[sectionCount][];
			objOffsetYA = new short[sectionCount][];
			objOffsetYB = new short[sectionCount][];
			effectIndex = new byte[sectionCount][chunkW][chunkH];
			propIds = new byte[sectionCount][];
			propFlagsA = new byte[sectionCount][];
			propFlagsB = new byte[sectionCount][];
			propFlagsC = new byte[sectionCount][];

			for (int s = 0; s < sectionCount; s++)
			{
				secVersion = in.readByte();
				secVersion = in.readByte();

				byte secX = in.readByte();
				byte secY = in.readByte();
				// Stores s + 1 so that 0 can mean no section.
				chunkSection[secX][secY] = (byte) (s + 1);
				sectionX[s] = secX;
				sectionY[s] = secY;

				// Each entry is an id byte followed by a cell number packed as y*chunkW + x. With
				// chunkW 16, cell 37 is x 5, y 2. The used flag goes at id - 1 because ids are
				// 1-based.
				visibleTileCount = in.readShort();
				for (int t = 0; t < visibleTileCount; t++)
				{
					byte tileIdA = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secX = (byte) (tileOrder % chunkW);
					secY = (byte) (tileOrder / chunkW);
					tileIds[s][secX][secY] = tileIdA;
					usedTilesC[(tileIdA & 0xFF) - 1] = true;					
				}

				// Vertical offsets come packed two per byte, low nibble first, for the non-empty
				// cells in row-major order, and each is scaled by shadeLevels. Byte 0x52 gives
				// 2*shadeLevels for one cell and 5*shadeLevels for the next. With an odd count,
				// the last high nibble is unused.
				tileOrder = 0;
				for (int y = 0; y < chunkH; y++)
					for (int x = 0; x < chunkW; x++) if (tileIds[s][x][y] != 0)
					{
						if (tileOrder == 0)
						{
							b = in.readUnsignedByte();
							tileOffsetA[s][x][y] = (byte) ((b & 0xF) * shadeLevels);
							tileOrder = 1;
						}
						else
						{
							tileOffsetA[s][x][y] = (byte) (((b & 0xF0) >> 4) * shadeLevels);
							tileOrder = 0;
						}
					}
				// Layer B uses the same id list and nibble-packed offset layout as the base layer.
				visibleTileCount = in.readShort();
				for (int t = 0; t < visibleTileCount; t++)
				{
					byte tileIdB = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secX = (byte) (tileOrder % chunkW);
					secY = (byte) (tileOrder / chunkW);
					tileIdsB[s][secX][secY] = tileIdB;
					usedTilesA[(tileIdB & 0xFF) - 1] = true;
				}
				tileOrder = 0;
				for (int y = 0; y < chunkH; y++)
					for (int x = 0; x < chunkW; x++) if (tileIdsB[s][x][y] != 0)
					{
						if (tileOrder == 0)
						{
							b = in.readUnsignedByte();
							tileOffsetB[s][x][y] = (byte) ((b & 0xF) * shadeLevels);
							tileOrder = 1;
						}
						else
						{
							tileOffsetB[s][x][y] = (byte) (((b & 0xF0) >> 4) * shadeLevels);
							tileOrder = 0;
						}
					}
				// Layer C uses the same layout again and marks its ids in the same flag array as
				// layer B.
				visibleTileCount = in.readShort();
				for (int t = 0; t < visibleTileCount; t++)
				{
					byte tileIdB = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secX = (byte) (tileOrder % chunkW);
					secY = (byte) (tileOrder / chunkW);
					tileIdsC[s][secX][secY] = tileIdB;
					usedTilesA[(tileIdB & 0xFF) - 1] = true;
				}
				tileOrder = 0;
				for (int y = 0; y < chunkH; y++)
					for (int x = 0; x < chunkW; x++) if (tileIdsC[s][x][y] != 0)
					{
						if (tileOrder == 0)
						{
							b = in.readUnsignedByte();
							tileOffsetC[s][x][y] = (byte) ((b & 0xF) * shadeLevels);
							tileOrder = 1;
						}
						else
						{
							tileOffsetC[s][x][y] = (byte) (((b & 0xF0) >> 4) * shadeLevels);
							tileOrder = 0;
						}
					}
				// A fourth list of four bytes per entry is read and discarded.
				visibleTileCount = in.readShort();
				for (int t = 0; t < visibleTileCount; t++)
				{
					secVersion = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secVersion = in.readByte();
					tileOrder = in.readByte();
				}
				// Object ids are stored one lower than in the file, and that lowered value indexes
				// usedTilesB. The two offset bytes are halved with a sign-preserving shift.
				objectCount = in.readShort();
				objIdsA[s] = new byte[objectCount];
				objXA[s] = new byte[objectCount];
				objYA[s] = new byte[objectCount];
				objOffsetXA[s] = new short[objectCount];
				objOffsetYA[s] = new short[objectCount];					
				for (int o = 0; o < objectCount; o++)
				{
					byte objIdA = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secX = (byte) (tileOrder % chunkW);
					secY = (byte) (tileOrder / chunkW);
					objIdA--;
					objIdsA[s][o] = objIdA;
					usedTilesB[objIdsA[s][o] & 0xFF] = true;
					objXA[s][o] = secX;
					objYA[s][o] = secY;
					objOffsetXA[s][o] = (short) (in.readByte() >> 1);
					objOffsetYA[s][o] = (short) (in.readByte() >> 1);
				}
				// The second object list uses the same layout as the first.
				objectCount = in.readShort();
				objIdsB[s] = new byte[objectCount];
				objXB[s] = new byte[objectCount];
				objYB[s] = new byte[objectCount];
				objOffsetXB[s] = new short[objectCount];
				objOffsetYB[s] = new short[objectCount];					
				for (int o = 0; o < objectCount; o++)
				{
					byte objIdB = in.readByte();
					tileOrder = (short) in.readUnsignedByte();
					secX = (byte) (tileOrder % chunkW);
					secY = (byte) (tileOrder / chunkW);
					objIdB--;
					objIdsB[s][o] = objIdB;
					usedTilesB[objIdsB[s][o] & 0xFF] = true;
					objXB[s][o] = secX;
					objYB[s][o] = secY;
					objOffsetXB[s][o] = (short) (in.readByte() >> 1);
					objOffsetYB[s][o] = (short) (in.readByte() >> 1);
				}
				// Reads 128 bytes of two 4-bit heights each, low nibble first, row by row. This
				// fills 256 cells, so the format expects chunkW*chunkH to be 256 and chunkW to be
				// even.
				int tileColumn = 0;
				int tileRow = 0;
				for (int i = 0; i < 128; i++)
				{
					int heightA = in.readUnsignedByte();
					int heightB = heightA & 0xF;
					int heightC = heightA >> 4 & 0xF;
					tileHeights[s][tileColumn++][tileRow] = (byte) heightB;
					tileHeights[s][tileColumn++][tileRow] = (byte) heightC;
					if (tileColumn == chunkW)
					{
						tileColumn = 0;
						tileRow++;
					}
				}

				// Reads 32 bytes of 8 solidity bits each, lowest bit first, covering 256 cells. A
				// row change is checked only after a whole byte, so chunkW must be a multiple of
				// 8.
				int solidColumn = 0;
				int solidRow = 0;
				for (int i = 0; i < 32; i++)
				{
					int solidMask = in.readUnsignedByte();
					for (int bit = 0; bit < 8; bit++)
					{
						if ((solidMask & 1 << bit) != 0) tileSolid[s][solidColumn++][solidRow] = true;
						else tileSolid[s][solidColumn++][solidRow] = false;
					}
					if (solidColumn == chunkW)
					{
						solidColumn = 0;
						solidRow++;
					}
				}
				// Effects are numbered globally across all sections with a pre-increment, so the
				// first one is 1 and 0 stays free to mean no effect in effectIndex. The argument
				// shorts follow the four header bytes.
				effectCountLocal = in.readShort();
				for (int iEffect = 0; iEffect < effectCountLocal; iEffect++)
				{
					byte effectType = in.readByte();
					byte effectX = in.readByte();
					byte effectY = in.readByte();
					byte argCount = in.readByte();
					
					++effectCount;
					effectTimers[effectCount] = 0;
					effectDone[effectCount] = false;
					effectTypes[effectCount] = effectType;
					effectArgCount[effectCount] = argCount;
					if (argCount > 0) effectArgs[effectCount] = new short[argCount];
					effectIndex[s][effectX][effectY] = effectCount;
					for (int i = 0; i < argCount; i++) 
						effectArgs[effectCount][i] = in.readShort();
				}
				// Each prop record holds an id, two flag bytes and a count, followed by that many
				// shorts that are read and discarded.
				objectCount = in.readShort();
				propIds[s] = new byte[objectCount];
				propFlagsB[s] = new byte[objectCount];
				propFlagsC[s] = new byte[objectCount];
				propFlagsA[s] = new byte[objectCount];
				for (int p = 0; p < objectCount; p++)
				{
					propIds[s][p] = in.readByte();
					propFlagsB[s][p] = in.readByte();
					propFlagsC[s][p] = in.readByte();
					secY = in.readByte();
					for (byte i = 0; i < secY; i++)
					{
						tileOrder = in.readShort();
					}
				}
			}

			in.close();
			in = null;
			is = null;
		}
		catch (Exception e)
		{
			if (is != null) try { is.close(); } catch (Exception ignored) {}
			if (in != null) try { in.close(); } catch (Exception ignored) {}
		}
		calcLayout(buff);
	}
	
	/**
	 * Returns the effect number at a fixed-point world position, or 0 when no section covers it.
	 * With 16-pixel tiles and chunkW 16, worldX 300000 falls in chunk 1 and cell 18 % 16 = 2.
	 */
	public static int getTile(int worldX, int worldY)
	{
		byte chunkSecA = chunkSection[worldX / chunkPixelW][worldY / chunkPixelH];
		if ((chunkSecA == 0) || (chunkSecA > effectIndex.length)) return 0;
		return effectIndex[chunkSecA - 1][worldX / tileStepX % chunkW][worldY / tileStepY % chunkH];
	}
	
	/**
	 * A tile is solid at a point only if its solid flag is set and its height reaches that point.
	 * Take tileHeight 32 and shadeLevels 2, with the point 20 pixels into the tile: 15 - 20/2
	 * gives 5, so heights 5 to 15 count as solid there. Lower points need less height.
	 */
	public static boolean isSolid(int worldX, int worldY)
	{
		int chunkX = worldX / chunkPixelW;
		int chunkY = worldY / chunkPixelH;
		int tileX = worldX / tileStepX % chunkW;
		int tileY = worldY / tileStepY % chunkH;
		int sec = chunkSection[chunkX][chunkY];
		if (sec == 0) return false;
		sec--;
		int layerCheck = 15 - (worldY >> 10) % tileHeight / shadeLevels;
		int solidTop = tileHeights[sec][tileX][tileY];
		if ((tileSolid[sec][tileX][tileY]) && (solidTop >= layerCheck)) return true;
		return false;
	}
	
	/**
	 * Counts consecutive solid samples starting at worldY and stepping toward smaller y by one
	 * height level (shadeStep) each time. Returns 0 when the start point is not solid.
	 */
	public final int countSolidBelow(int worldX, int worldY)
	{
		int depth = 0;
		while (isSolid(worldX, worldY))
		{
			depth++;
			worldY -= shadeStep;
		}
		return depth;
	}
	
	/**
	 * Carries leftover time between advanceTicks calls so that no fraction of a tick is lost.
	 */
	private static int tickRemainder = 0;

	/**
	 * Converts accumulated time into whole 10-unit ticks. From a remainder of 0, a deltaTime of 25
	 * gives two ticks and leaves 5.
	 */
	public static int advanceTicks()
	{
		int newTicks = 0;
		tickRemainder += deltaTime;
		while (tickRemainder >= 10)
		{
			tickRemainder -= 10;
			tickCount++;
			newTicks++;
		}
		return newTicks;
	}
	
	/**
	 * Records the new delay, zeroes frameCounter and Scheduler.counter with XOR, and forces an
	 * immediate repaint. serviceRepaints blocks until the paint is done, so a progress screen can
	 * show between the load steps.
	 */
	public static void repaintWithDelay(int delay)
	{
		frameDelayAccum += frameDelay;
		frameDelay = delay;
		frameCounter ^= frameCounter;
		Scheduler.counter ^= Scheduler.counter;
		midlet.mainCanvas.repaint();
		midlet.mainCanvas.serviceRepaints();
	}

	/**
	 * An interruption just ends the sleep early.
	 */
	public static void sleepMs(int ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}
	
	/**
	 * Positions are in fixed point, 1024 units per pixel.
	 */
	public static void setSpritePos(int index, int x, int y)
	{
		spriteX[index] = x;
		spriteY[index] = y;
	}
	
	/**
	 * Only the first call after allocLevelArrays creates a sprite. Later calls do nothing until
	 * clearSprites resets the count. The active and hidden flags are not set here.
	 */
	public static void addSprite(final String buff, final String spec, final int palette)
	{
		if (spriteCount < 1)
		{
			spriteFrame[spriteCount] = 0;
			spriteAction[spriteCount] = 0;
			spriteAnim[spriteCount] = 0;
			sprites[spriteCount++] = new Slideshow(midlet, buff, spec, viewWidth, 
					viewHeight, null, palette, 10, useAlpha);
		}

	}
	
	/**
	 * Zeroes the count and reallocates the tables, which resets positions, frames and active flags
	 * to their defaults.
	 */
	public final void clearSprites()
	{
		spriteCount ^= spriteCount;
		sprites = null;
		allocLevelArrays();
	}

	// Centres the view on the given sprite's position.
	public static void centerOnSprite(int index)
	{
		// The focus is the view's top-left corner, so subtracting half the fixed-point view size
		// puts the sprite point mid-screen once clampCamera adds the camera offset.
		focusX = spriteX[index] - (viewWidthFixed >> 1);
		focusY = spriteY[index] - (viewHeightFixed >> 1);
	}
	
	/**
	 * A duration of 0 or less jumps straight to the target and stops the motion. Otherwise
	 * updateCamera glides there over that many time units. Either way, any queued second move is
	 * dropped.
	 */
	public static void moveCamera(int x, int y, int duration)
	{
		if (duration <= 0)
		{
			cameraX = x;
			cameraTargetX = x;
			cameraY = y;
			cameraTargetY = y;
			cameraTimer ^= cameraTimer;
			cameraMoving = false;
		}
		else
		{
			cameraTargetX = x;
			cameraTargetY = y;
			cameraTimer = duration;
			cameraMoving = true;
		}
		cameraHasNext = false;
	}

	/**
	 * Starts a move and queues a second one, which updateCamera begins when the first ends.
	 */
	public static void panCamera(int x, int y, int duration, int nextX, int nextY, 
			int nextDuration)
	{
		if (duration <= 0)
		{
			cameraX = x;
			cameraTargetX = x;
			cameraY = y;
			cameraTargetY = y;
			cameraTimer ^= cameraTimer;
			// With the timer at 0, updateCamera starts the queued pan on its next frame.
			cameraMoving = true;
		}
		else
		{
			cameraTimer = duration;
			cameraMoving = true;
			cameraTargetX = x;
			cameraTargetY = y;
		}
		nextPanX = nextX;
		nextPanY = nextY;
		nextPanTime = nextDuration;
		cameraHasNext = true;
	}

	/**
	 * Percentages are of the view size. With a view width of 240, 50 percent is 245760 * 50 / 100
	 * = 122880, which is 120 pixels.
	 */
	public final void panCameraPercent(int startXP, int startYP, int duration, 
			int nextXP, int nextYP, int nextDuration)
	{
		panCamera(viewWidthFixed * startXP / 100, viewHeightFixed * startYP / 100, duration, 
				viewWidthFixed * nextXP / 100, viewHeightFixed * nextYP / 100, nextDuration);
	}
	
	/**
	 * Each frame with positive deltaTime, the timer drops by deltaTime, and the camera moves by
	 * the remaining distance divided by the remaining frames, so the gap closes in even steps. For
	 * a distance of 1000, a timer of 100 and a delta of 20, the timer becomes 80, frames is 4 and
	 * the step is 250. When no frames remain, the camera snaps to the target and either starts the
	 * queued move or stops.
	 */
	private void updateCamera()
	{
		if (MainCanvas.gameState == 0) return;
		if (cameraMoving)
		{
			if (deltaTime > 0)
			{
				if (cameraTimer <= 0)
				{
					cameraX = cameraTargetX;
					cameraY = cameraTargetY;
					if (cameraHasNext)
					{
						// moveCamera decides the final moving flag: with a next duration of 0 or
						// less it snaps and clears the flag.
						cameraMoving = true;
						cameraHasNext = false;

						moveCamera(nextPanX, nextPanY, nextPanTime);
					}
					else
					{
						cameraMoving = false;
						cameraSmoothing = false;
					}
				}
				else
				{
					cameraTimer -= deltaTime;
					int frames = cameraTimer / deltaTime;
					if (frames > 0)
					{
						cameraX += (cameraTargetX - cameraX) / frames;
						cameraY += (cameraTargetY - cameraY) / frames;
					}
					else
					{
						cameraX = cameraTargetX;
						cameraY = cameraTargetY;
						if (cameraHasNext)
						{
							cameraMoving = true;
							cameraHasNext = false;

							moveCamera(nextPanX, nextPanY, nextPanTime);
						}
						else
						{
							cameraMoving = false;
							cameraSmoothing = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The camera is updated and clamped before drawing, so both passes use this frame's view. The
	 * horizon is painted first as the backdrop.
	 */
	public final void render(Graphics g)
	{
		g.setClip(0, 0, viewWidth, viewHeight);

		updateCamera();
		clampCamera();
		drawHorizon(g);
		drawWorld(g);
	}

	/**
	 * Scans from one cell past the right and bottom edges back to cell -1, so partly visible tiles
	 * are drawn on every side. The passes run in order: base tiles, layer B, first objects, layer
	 * C with the player placed among its tiles, second objects, then the optional grid and
	 * crosshair.
	 */
	public final void drawWorld(Graphics g)
	{
		int visibleColumns = viewWidth / tileWidth + 1;
		int visibleRows = viewHeight / tileHeight + 1;
		// Converts the view corner to a cell. viewX 102400 is 100 pixels, so with 16-pixel tiles
		// the first column is 6.
		int tileBaseX = (viewX >> 10) / tileWidth;
		int tileBaseY = (viewY >> 10) / tileHeight;
		for (int col = visibleColumns; col >= -1; col--)
		{
			tileIndexX = tileBaseX + col;
			if (tileIndexX >= 0 && tileIndexX < mapWidthChunks * chunkW)
			{
				chunkLocalX = tileIndexX % chunkW;
				drawX = tileIndexX * tileWidth - (viewX >> 10);
				for (int row = visibleRows; row >= -1; row--)
				{
					tileIndexY = tileBaseY + row;
					if (tileIndexY >= 0 && tileIndexY < mapHeightChunks * chunkH)
					{
						sectionIndex = chunkSection[tileIndexX / chunkW][tileIndexY / chunkH] - 1;
						if (sectionIndex > -1)
						{
							chunkLocalY = tileIndexY % chunkH;
							// Stored ids are 1-based, so id - 1 masked to a byte gives the frame
							// number 0 to 255.
							if (tileIds[sectionIndex][chunkLocalX][chunkLocalY] != 0)
								layers[3].drawTile(
										(tileIds[sectionIndex][chunkLocalX][chunkLocalY] - 1 & 0xFF), 
										drawX, 
										tileIndexY * tileHeight - (viewY >> 10) + 
										tileOffsetA[sectionIndex][chunkLocalX][chunkLocalY], 
										g);
						}
					}
				}
			}
		}
		for (int col = visibleColumns; col >= -1; col--)
		{
			tileIndexX = tileBaseX + col;
			if (tileIndexX >= 0 && tileIndexX < mapWidthChunks * chunkW)
			{
				chunkLocalX = tileIndexX % chunkW;
				drawX = tileIndexX * tileWidth - (viewX >> 10);
				for (int row = visibleRows; row >= -1; row--)
				{
					tileIndexY = tileBaseY + row;
					if (tileIndexY >= 0 && tileIndexY < mapHeightChunks * chunkH)
					{
						sectionIndex = chunkSection[tileIndexX / chunkW][tileIndexY / chunkH] - 1;
						if (sectionIndex > -1)
						{
							chunkLocalY = tileIndexY % chunkH;
							if (tileIdsB[sectionIndex][chunkLocalX][chunkLocalY] != 0)
								layers[1].drawTile(
										(tileIdsB[sectionIndex][chunkLocalX][chunkLocalY] - 1 & 0xFF), 
										drawX, 
										tileIndexY * tileHeight - (viewY >> 10) + 
										tileOffsetB[sectionIndex][chunkLocalX][chunkLocalY], 
										g);
						}
					}
				}
			}
		}

		for (int s = 0; s < sectionCount; s++) drawObjectsA(g, s);

		// The player's cell comes from the sprite's centre point plus targetOffset. The column is
		// shifted left by one. The row is computed twice: the second time it subtracts the layer C
		// offset of the first cell, so a raised C tile moves the player into a different row.
		playerOffsetX = sprites[0].getCenterX(spriteAction[0], spriteFrame[0]);
		playerOffsetY = sprites[0].getCenterY(spriteAction[0], spriteFrame[0]);
		playerOffsetX += targetOffsetX;
		playerOffsetY += targetOffsetY;
		playerTileX = (spriteX[0] >> 10) + playerOffsetX;
		playerTileX /= tileWidth;
		playerTileX--;
		playerTileY = (spriteY[0] >> 10) + playerOffsetY;
		playerTileY /= tileHeight;
		playerTileY = (spriteY[0] >> 10) + playerOffsetY - (getHeight(playerTileX, playerTileY));
		playerTileY /= tileHeight;
		
		for (int col = visibleColumns; col >= -1; col--)
		{
			tileIndexX = tileBaseX + col;
			if (tileIndexX >= 0 && tileIndexX < mapWidthChunks * chunkW)
			{
				chunkLocalX = tileIndexX % chunkW;
				drawX = tileIndexX * tileWidth - (viewX >> 10);
				for (int row = visibleRows; row >= -1; row--)
				{
					tileIndexY = tileBaseY + row;
					// The player is drawn just before the C tile of its own cell, so that tile and
					// every cell drawn later, further up or left, cover it. If the cell lies
					// outside the scanned window, the player is not drawn in this pass.
					if ((tileIndexX == playerTileX) && (tileIndexY == playerTileY)) drawSprite(0, g);
					if (tileIndexY >= 0 && tileIndexY < mapHeightChunks * chunkH)
					{
						sectionIndex = chunkSection[tileIndexX / chunkW][tileIndexY / chunkH] - 1;
						if (sectionIndex > -1)
						{
							chunkLocalY = tileIndexY % chunkH;
							if (tileIdsC[sectionIndex][chunkLocalX][chunkLocalY] != 0)
								layers[1].drawTile(
										(tileIdsC[sectionIndex][chunkLocalX][chunkLocalY] - 1 & 0xFF), 
										drawX, 
										tileIndexY * tileHeight - (viewY >> 10) + 
										tileOffsetC[sectionIndex][chunkLocalX][chunkLocalY], 
										g);
						}
					}
				}
			}
		}
		for (int s = 0; s < sectionCount; s++) drawObjectsB(g, s);

		// Starts the alternating fill colour from the parity of the first column and flips it on
		// every cell. The grid scan reaches extra rows above and extra columns to the left.
		boolean shadowPhase = tileBaseX % 2 == 0;
		if (gridVisible)
		{
			for (int row = -2; row < visibleRows; row++)
			{
				for (int col = visibleColumns; col >= -5; col--)
				{
					drawShadow(g, tileBaseX + col, tileBaseY + row, shadowPhase);
					shadowPhase = !shadowPhase;
				}
			}
		}
		// The first cross marks the sprite's position, and the second marks it shifted by
		// playerOffset, the point used to pick the player's cell.
		if (crosshairVisible)
		{
			g.setColor(-256);
			g.setStrokeStyle(1);
			g.drawLine((spriteX[0] - viewX >> 10), (spriteY[0] - viewY >> 10) - 20, 
					(spriteX[0] - viewX >> 10), (spriteY[0] - viewY >> 10) + 20);
			g.drawLine((spriteX[0] - viewX >> 10) - 20, (spriteY[0] - viewY >> 10), 
					(spriteX[0] - viewX >> 10) + 20, (spriteY[0] - viewY >> 10));
			g.setColor(-65536);
			g.drawLine((spriteX[0] - viewX >> 10) + playerOffsetX, 
					(spriteY[0] - viewY >> 10) - 20 + playerOffsetY, 
					(spriteX[0] - viewX >> 10) + playerOffsetX, 
					(spriteY[0] - viewY >> 10) + 20 + playerOffsetY);
			g.drawLine((spriteX[0] - viewX >> 10) - 20 + playerOffsetX, 
					(spriteY[0] - viewY >> 10) + playerOffsetY, 
					(spriteX[0] - viewX >> 10) + 20 + playerOffsetX, 
					(spriteY[0] - viewY >> 10) + playerOffsetY);
		}
	}
	/**
	 * Heights are percentages of the view, shifted left by 10. skyTop 25600 (25 percent) on a
	 * 320-pixel view fills 25600*320/100 >> 10 = 80 pixels. The bottom rectangle's height reaches
	 * past the view, which the clip trims.
	 */
	public static void drawSkyBackground(Graphics g)
	{
		if ((skyBottom == 0) && (skyTop == 0)) return;
		g.setColor(skyColor);
		g.fillRect(0, 0, viewWidth, skyTop * viewHeight / 100 >> 10);
		g.fillRect(0, viewHeight - (skyBottom * viewHeight / 100 >> 10), viewWidth, viewHeight);
	}
	
	/**
	 * Percentages are shifted left by 10 to match skyTop and skyBottom, and frames is counted in
	 * deltaTime units.
	 */
	public static void setSkyTarget(int fillPercentTop, int fillPercentBottom, int frames)
	{
		skyFrames = frames;
		skyTopTarget = fillPercentTop << 10;
		skyBottomTarget = fillPercentBottom << 10;
		skyAnimating = true;
		skyTopRising = skyTopTarget > skyTop;
		skyBottomRising = skyBottomTarget > skyBottom;
	}
	
	/**
	 * The step is divided before it is multiplied. From 0 toward 51200 over 100 frames with a
	 * delta of 20, each call adds 512*20 = 10240 and frames drops to 80. Overshoot is clamped in
	 * the recorded direction. Once frames run out, the values snap to their targets, and animation
	 * stops only when both are 0.
	 */
	public static void updateSky()
	{
		if (skyFrames > 0)
		{
			skyBottom += (skyBottomTarget - skyBottom) / skyFrames * deltaTime;
			skyTop += (skyTopTarget - skyTop) / skyFrames * deltaTime;
			skyFrames -= deltaTime;
			if (skyBottomRising ? skyBottom > skyBottomTarget : skyBottom < skyBottomTarget)
				skyBottom = skyBottomTarget;
			if (skyTopRising ? skyTop > skyTopTarget : skyTop < skyTopTarget)
				skyTop = skyTopTarget;
		}
		else
		{
			skyTop = skyTopTarget;
			skyBottom = skyBottomTarget;
			if ((skyTop == 0) && (skyBottom == 0)) skyAnimating = false;
		}
	}
	
	/**
	 * Subtraction binds tighter than >>, so the fixed-point offset from the view is converted to
	 * pixels. Inactive sprites are skipped.
	 */
	public static void drawSprite(int spriteIndex, Graphics g)
	{
		if (spriteActive[spriteIndex])
			sprites[spriteIndex].drawFrame(spriteAction[spriteIndex], spriteFrame[spriteIndex], 
					spriteX[spriteIndex] - viewX >> 10, 
					spriteY[spriteIndex] - viewY >> 10, 
					g);
	}
	
	/**
	 * Only the bottom, right and left edges are limited. When the world is narrower than the view,
	 * the right-edge rule wins and the view is aligned to worldRight.
	 */
	public static void clampCamera()
	{
		viewX = focusX + cameraX;
		viewY = focusY + cameraY;
		if (clampToWorld)
		{
			if (viewY + viewHeightFixed > worldBottom) viewY = worldBottom - viewHeightFixed;
			if (viewX + viewWidthFixed > worldRight)
				viewX = worldRight - viewWidthFixed;
			else if (viewX < worldLeft) viewX = worldLeft;
		}
	}
	
	public final void moveCameraPercent(int xPercent, int yPercent, int duration)
	{
		moveCamera(viewWidthFixed * xPercent / 100, viewHeightFixed * yPercent / 100, duration);
	}
	/**
	 * drawHeight is the screen row where skyLimit appears. It is the full view height when
	 * skyLimit lies below the view, and 0 when skyLimit lies above it. Band sizes grow as the
	 * horizon drops on screen. For 160 pixels below the view top with 16-pixel tiles and
	 * shadowScale 18, horizonSize is 163840*18/163840 = 18, giving band heights 11, 11, 17 and 17
	 * and totalH 56.
	 */
	public static void drawHorizon(Graphics g)
	{
		int drawHeight = 0;
		int overflow = viewY + viewHeightFixed - skyLimit;
		if (overflow < 0) drawHeight = viewHeight;
		else if (overflow > viewHeightFixed) drawHeight = 0;
		else drawHeight = skyLimit - viewY >> 10;
		int horizonSize = (skyLimit - viewY) * shadowScale / (tileStepY * 10);
		int range1 = horizonSize;
		int range2 = horizonSize;
		int range3 = horizonSize;
		if (range2 > shadowMaxA) range2 = shadowMaxA;
		if (range1 > shadowMaxB) range1 = shadowMaxB;
		if (range3 > shadowMaxC) range3 = shadowMaxC;
		range3 += shadowBase;
		range2 += shadowBase;
		range1 += shadowBase;
		int totalH = range3 * 2 + range2 + range1;

		// Palette stripes are drawn from the top and stop after the stripe that reaches the top of
		// the band stack.
		for (int i = 0; i < paletteSize; i++)
		{
			g.setColor(skyPalette[i][0], skyPalette[i][1], skyPalette[i][2]);
			g.fillRect(0, i * bandHeight, viewWidth, bandHeight);
			if (i * (bandHeight + 1) > drawHeight - totalH - hudMargin) break;
		}
		
		layers[0].drawFrame(hudSpriteC, 0, viewWidth >> 1, drawHeight - totalH - hudMargin + (range3 >> 2), g);
		
		// Sets the strip count as viewWidth/88 plus viewWidth%88, which is 66 for a 240-pixel
		// view.
		int tileCount = viewWidth / 88;
		tileCount += viewWidth % 88;

		// The strips are 88 pixels wide, and 90112 is 88 << 10, so each strip's scroll wraps every
		// 88 pixels. Its speed is 10/60 of the camera's. The strips below use divisors of 44, 32,
		// 24 and 16, so lower strips scroll faster.
		for (int i = -1; i < tileCount; i++)
			layers[0].drawFrame(hudSpriteA, 0, 88 - (10 * viewX / 60 % 90112 >> 10) + i * 88, 
					drawHeight - totalH - hudMargin, g);
		g.setColor(hudColor1);
		g.fillRect(0, drawHeight - totalH - hudMargin, viewWidth, range2 + hudMargin);
		totalH -= range2;

		for (int i = -1; i < tileCount; i++)
			layers[0].drawFrame(hudSpriteB, 0, 88 - (10 * viewX / 44 % 90112 >> 10) + i * 88, 
					drawHeight - totalH - hudPadding, g);
		g.setColor(hudColor2);
		g.fillRect(0, drawHeight - totalH - hudPadding, viewWidth, range1 + hudPadding);
		totalH -= range1;

		for (int i = -1; i < tileCount; i++)
			layers[4].drawFrame(2, 0, 88 - (10 * viewX / 32 % 90112 >> 10) + i * 88, 
					drawHeight - totalH, g);
		// A band is filled below its strip only when range3 exceeds shadowThreshold.
		if (range3 > shadowThreshold)
		{
			g.setColor(bandColorB);
			g.fillRect(0, drawHeight - totalH, viewWidth, range3 - shadowThreshold);
		}
		totalH -= range3;

		for (int i = -1; i < tileCount; i++)
			layers[4].drawFrame(1, 0, 88 - (10 * viewX / 24 % 90112 >> 10) + i * 88, 
					drawHeight - totalH, g);
		if (range3 > shadowThreshold)
		{
			g.setColor(bandColorA);
			g.fillRect(0, drawHeight - totalH, viewWidth, range3 - shadowThreshold);
		}
		totalH -= range3;

		for (int i = -1; i < tileCount; i++)
			layers[4].drawFrame(0, 0, 88 - (10 * viewX / 16 % 90112 >> 10) + i * 88, 
					drawHeight - totalH, g);
		// The ground colour fills from the last strip's row to the bottom of the view.
		g.setColor(groundColor);
		g.fillRect(0, drawHeight - totalH, viewWidth, viewHeight - (drawHeight - totalH));
	}
	
	/**
	 * Fills a bar over a solid cell, rising from the cell's bottom edge to its height level, and
	 * picks one of two colours by loneDraw. With tileHeight 32, height 5 gives a 12-pixel bar
	 * starting 20 pixels into the cell. Cells outside the map or in empty chunks are skipped.
	 */
	public static void drawShadow(Graphics g, int tileIndex, int depthBias, boolean loneDraw)
	{
		if ((tileIndex >= 0) && (tileIndex < mapWidthChunks * chunkW) && (depthBias >= 0) && 
				(depthBias < mapHeightChunks * chunkH))
		{
			int s = chunkSection[tileIndex / chunkW][depthBias / chunkH] - 1;
			if (s == -1) return;
			int tileX = tileIndex % chunkW;
			int tileY = depthBias % chunkH;
			if (tileSolid[s][tileX][tileY])
			{
				if (loneDraw) g.setColor(6299824);
				else g.setColor(8396976);
				byte height = tileHeights[s][tileX][tileY];
				g.fillRect(tileIndex * tileWidth - (viewX >> 10), 
						depthBias * tileHeight - (viewY >> 10) + (tileHeight >> 4) * (15 - height), 
						tileWidth, 
						(tileHeight >> 4) * (height + 1));
			}
		}
	}

	/**
	 * Returns the layer C pixel offset of a cell. Returns 0 outside the map, for empty chunks and
	 * for cells without a C tile.
	 */
	public static int getHeight(int tileIndex, int depthBias)
	{
		if ((tileIndex >= 0) && (tileIndex < mapWidthChunks * chunkW) && (depthBias >= 0) && (depthBias < mapHeightChunks * chunkH))
		{
			int s = chunkSection[tileIndex / chunkW][depthBias / chunkH] - 1;
			if (s == -1) return 0;
			int tileX = tileIndex % chunkW;
			int tileY = depthBias % chunkH;
			return tileIdsC[s][tileX][tileY] != 0 ? tileOffsetC[s][tileX][tileY] : 0;
		}
		return 0;
	}
	/**
	 * Walks the list backward and skips entries whose stored, already lowered id is 0. The screen
	 * position is the chunk origin plus the cell and offset, minus the view, plus spriteXOffset on
	 * x. tickCount is passed through to drawClipped.
	 */
	public static void drawObjectsA(Graphics g, int section)
	{
		for (int obj = objIdsA[section].length - 1; obj >= 0; obj--)
		{
			if (objIdsA[section][obj] != 0)
			{
				layers[2].drawClipped(objIdsA[section][obj] & 0xFF, tickCount, 
						sectionX[section] * chunkW * tileWidth + objXA[section][obj] * tileWidth + objOffsetXA[section][obj] - (viewX >> 10) + spriteXOffset, 
						sectionY[section] * chunkH * tileHeight + objYA[section][obj] * tileHeight + objOffsetYA[section][obj] - (viewY >> 10), 2, g);
			}
		}
	}
	/**
	 * Walks the list backward like drawObjectsA but draws every entry, including stored id 0,
	 * through drawFrame.
	 */
	public static void drawObjectsB(Graphics g, int section)
	{
		for (int obj = objIdsB[section].length - 1; obj >= 0; obj--)
		{
			layers[2].drawFrame(objIdsB[section][obj] & 0xFF, tickCount, 
					sectionX[section] * chunkW * tileWidth + objXB[section][obj] * tileWidth + objOffsetXB[section][obj] - (viewX >> 10) + spriteXOffset, 
					sectionY[section] * chunkH * tileHeight + objYB[section][obj] * tileHeight + objOffsetYB[section][obj] - (viewY >> 10), g);
		}
	}
}
