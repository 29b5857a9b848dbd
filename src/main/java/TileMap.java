/*
 * Stores a wrapping tile map and renders it, either through an off-screen ring buffer that is
 * redrawn only where scrolling exposes new tiles, or by drawing every visible tile straight to the
 * screen when buffering is off. It also answers collision queries for sprites and runs map-placed
 * object triggers. load must run first, because it fills the row table, tile bytes, attribute
 * table and object list. init then sizes the view in tiles and the scroll limits, and createBuffer
 * allocates the buffer. After that, scrollTo and draw are called each frame. Every collision
 * method reads tile attributes through testTile and getTile, and most of them OR what they find
 * into the shared static tFlags.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Attribute bits held in tileAttr: bit 0 blocks, bit 1 is ground, bit 2 is water, bit 4 is
     * object and bit 5 is sub. Bits 6 and 7 are not collision bits; drawTile reads them as the
     * draw transform.
     */
    private static final int BLOCKTILE = 1 << 0;
    private static final int GROUNDTILE = 1 << 1;
    private static final int WATERTILE = 1 << 2;
    private static final int OBJECTTILE = 1 << 4;
    private static final int SUBTILE = 1 << 5;
    private static final int SOLIDTILE = SUBTILE | BLOCKTILE;
    private static final int COLLISIONFLAGS = SUBTILE | WATERTILE | BLOCKTILE;

    private boolean blnEnable = true;
    /**
     * Tile edge in pixels. It is static, so every map shares it and it feeds every pixel-to-tile
     * division in this class.
     */
    public static int sTile = 22;
    /**
     * Attribute bits ORed together by every testTile call since a caller last cleared it. Callers
     * set it to 0 before a group of probes and read it afterwards, for example to spot water. A
     * negative attribute byte sign-extends here, but only bits 0 to 5 are ever tested.
     */
    private static int tFlags;
    public int sizeX;
    public int sizeY;
    /**
     * Packed rows. Each row starts with a four-byte header (see getTile), followed by its stored
     * tiles.
     */
    private byte[] tileData;
    private int iMapW;
    private int iMapH;
    byte version;
    /**
     * Start of each row in tileData, with the table's own size already subtracted in load.
     */
    private short[] linePos;
    private byte[] tileAttr;
    /**
     * One packed int per object, laid out as described in checkObjects. An entry set to -1 has
     * already fired and is skipped.
     */
    private int[] objectData;
    /**
     * Object size. The high nibble is the width in tiles and the low nibble is the height.
     */
    private byte[] objectSizes;
    private int iTmpX;
    private int iTmpY;
    private int minLeftTile;
    private int minTopTile;
    private int maxLeftTile;
    private int maxTopTile;
    /**
     * Sprite-sheet frame for each tile id from 3 upward, indexed by id minus 3 and stored as the
     * file value minus 3.
     */
    private int[] nonBlock;
    public Image tiles_pic;
    /**
     * Ring buffer of iTilesX by iTilesY tiles. Its cell origin is shifted by iOffsetX/iOffsetY, so
     * scrolling only redraws the exposed edge.
     */
    private Image dbuff;
    private Graphics dbuffG;
    public int tiles_pic_nC;
    private int viewWidth;
    private int viewHeight;
    /**
     * Map tile shown at the view's top-left, kept inside minLeftTile..maxLeftTile and
     * minTopTile..maxTopTile.
     */
    private int leftVisibleTiles;
    private int topVisibleTiles;
    /**
     * Buffer column and row that currently hold leftVisibleTiles and topVisibleTiles. Both lie in
     * 0..iTilesX-1 and 0..iTilesY-1.
     */
    private int iOffsetX;
    private int iOffsetY;
    /**
     * View size in tiles. This is one more than is needed to cover the view, so a partly scrolled
     * edge still has tiles, and it is capped at the map size in init.
     */
    private int iTilesX;
    private int iTilesY;
    public int iStartX;
    public int iStartY;
    /**
     * Cached header of row iCurrentRow: first stored column, tile used to its left, stored count,
     * tile used to its right.
     */
    private int inCol1;
    private int inColFill;
    private int inColMore;
    private int inCol2;
    /**
     * Row whose header is cached in inCol1..inCol2. load sets it to -1000 so the first lookup
     * reads a real header.
     */
    private int iCurrentRow;
    private int rowDataPos;
    private int objStartX;
    private int objStartY;
    private int objTileX;
    private int objTileY;
    /**
     * Pixel x of the centre of the last triggered object's start column, set just before
     * GameWorld.startScript runs.
     */
    public static int CentreTileX;

    /**
     * Allocates the ring buffer once, with one spare tile per axis plus one more for a partial
     * tile. For example, width 176 and tile 22 give 8 + 1 + 0 = 9 columns (198 px), while width
     * 240 gives 10 + 1 + 1 = 12. Later calls keep the first buffer even if the size differs.
     * Nothing is allocated when buffering is off.
     */
    public final void createBuffer(int width, int height)
    {
        int cols;
        int rows;
        if(blnEnable)
        {
            cols = width / sTile + 1 + (width % sTile != 0 ? 1 : 0);
            rows = height / sTile + 1 + (height % sTile != 0 ? 1 : 0);
            if(dbuff == null)
            {
                dbuff = Image.createImage(cols * sTile, rows * sTile);
                dbuffG = dbuff.getGraphics();
            }

        }
    }

    /**
     * Brings value into 0..size-1 for negative and positive inputs alike, so columns past either
     * edge map back onto the map. For example, wrap(-3, 10) = 7 and wrap(23, 10) = 3. size must be
     * positive.
     */
    private static int wrap(int value, int size)
    {
        for(; value < 0; value += size);
        if(value >= size)
        {
            value %= size;
        }
        return value;
    }

    public TileMap(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Moves the view to pixel position x, y and brings the ring buffer up to date. It returns true
     * if any tiles were drawn and false if the tile position did not change or buffering is off.
     * The pixel remainder inside a tile is applied later by draw, not here.
     */
    public final boolean scrollTo(int x, int y)
    {
        if(blnEnable)
        {
            // Old tile position, kept so the step in tiles can be measured after clamping.
            int nLeftVisibleTilesOld = leftVisibleTiles;
            int nTopVisibleTilesOld = topVisibleTiles;
            leftVisibleTiles = x / sTile;
            topVisibleTiles = y / sTile;
            if(leftVisibleTiles < minLeftTile)
			{
                leftVisibleTiles = minLeftTile;
			}
            if(topVisibleTiles < minTopTile)
			{
                topVisibleTiles = minTopTile;
			}
            if(leftVisibleTiles > maxLeftTile)
			{
                leftVisibleTiles = maxLeftTile;
			}
            if(topVisibleTiles > maxTopTile)
			{
                topVisibleTiles = maxTopTile;
			}

            // Tile step after clamping, so pushing against a map edge yields 0 and skips
            // redrawing.
            int nX = leftVisibleTiles - nLeftVisibleTilesOld;
            int nY = topVisibleTiles - nTopVisibleTilesOld;

            if(nX == 0 && nY == 0)
			{
                return false;
			}
            int iX2 = leftVisibleTiles + iTilesX;
            int iY2 = topVisibleTiles + iTilesY;

            // a jump of more than one tile redraws the whole buffer
            if(Math.abs(nX) >= 2 || Math.abs(nY) >= 2)
            {
                // A full redraw restarts the ring at 0. init leaves leftVisibleTiles at a large
                // negative value, which makes the first scroll take this path.
                iOffsetX = 0;
                iOffsetY = 0;
                for(int col = leftVisibleTiles; col < iX2; col++)
                {
                    for(int row = topVisibleTiles; row < iY2; row++)
					{
                        drawTile(col, row);
					}

                }

                return true;
            }
            // otherwise only the newly exposed row and column are drawn into the ring buffer
            iOffsetX = wrap(iOffsetX + nX, iTilesX);
            iOffsetY = wrap(iOffsetY + nY, iTilesY);
            if(nY > 0)
            {
                // Scrolling down exposes the bottom row, iY2 - 1, which drawTile places in the
                // buffer row just vacated at the top.
                for(int col = leftVisibleTiles; col < iX2; col++)
				{
                    drawTile(col, iY2 - 1);
				}

            }
            if(nY < 0)
            {
                for(int col = leftVisibleTiles; col < iX2; col++)
				{
                    drawTile(col, topVisibleTiles);
				}

            }
            if(nX > 0)
            {
                for(int row = topVisibleTiles; row < iY2; row++)
				{
                    drawTile(iX2 - 1, row);
				}

            }
            if(nX < 0)
            {
                for(int row = topVisibleTiles; row < iY2; row++)
				{
                    drawTile(leftVisibleTiles, row);
				}

            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the map with its top-left at pixel x, y, where x, y are the same coordinates passed to
     * scrollTo. offX/offY is the pixel remainder inside the top-left tile.
     */
    public final void draw(int x, int y)
    {
        if(blnEnable)
        {
            int offX = x - leftVisibleTiles * sTile;
            int offY = y - topVisibleTiles * sTile;
            // w1 is how far the buffer extends, from the ring origin to its right edge, on screen.
            // For example, iTilesX 9, iOffsetX 3, tile 22 and offX 5 give 6*22 - 5 = 127, so 127
            // px come from the right part of the buffer and w2 = 49 px come from its left edge.
            // The same applies to h1 and h2 vertically.
            int w1 = Math.min(viewWidth, (iTilesX - iOffsetX) * sTile - offX);
            int h1 = Math.min(viewHeight, (iTilesY - iOffsetY) * sTile - offY);
            int w2 = viewWidth - w1;
            int h2 = viewHeight - h1;
            // the buffer wraps around, so it is drawn in up to four parts
            if(w1 > 0 && h1 > 0)
            {
                GMIDlet.graphics.setClip(0, 0, w1, h1);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The shift puts buffer column
                // iOffsetX, less the pixel remainder, at screen x 0.
                GMIDlet.graphics.drawImage(dbuff, -(offX + iOffsetX * sTile), -(offY + iOffsetY * sTile), 20);
            }
            if(w2 > 0 && h1 > 0)
            {
                GMIDlet.graphics.setClip(w1, 0, w2, h1);
                // Past w1 the ring wraps, so buffer x 0 is drawn starting at screen x w1.
                GMIDlet.graphics.drawImage(dbuff, w1, -(offY + iOffsetY * sTile), 20);
            }
            if(w1 > 0 && h2 > 0)
            {
                GMIDlet.graphics.setClip(0, h1, w1, h2);
                GMIDlet.graphics.drawImage(dbuff, -(offX + iOffsetX * sTile), h1, 20);
            }
            if(w2 > 0 && h2 > 0)
            {
                GMIDlet.graphics.setClip(w1, h1, w2, h2);
                GMIDlet.graphics.drawImage(dbuff, w1, h1, 20);
            }
        } else
        {
            // Unbuffered mode repeats the same clamping as scrollTo and then draws every visible
            // tile straight onto the screen graphics each call.
            leftVisibleTiles = x / sTile;
            topVisibleTiles = y / sTile;

            if(leftVisibleTiles < minLeftTile)
			{
                leftVisibleTiles = minLeftTile;
			}
            if(topVisibleTiles < minTopTile)
			{
                topVisibleTiles = minTopTile;
			}
            if(leftVisibleTiles > maxLeftTile)
			{
                leftVisibleTiles = maxLeftTile;
			}
            if(topVisibleTiles > maxTopTile)
			{
                topVisibleTiles = maxTopTile;
			}
            int iX2 = leftVisibleTiles + iTilesX;
            int iY2 = topVisibleTiles + iTilesY;
            // drawTile always draws through dbuffG, so here it is pointed at the screen. With
            // offset 0, each tile lands at its plain view position.
            dbuffG = GMIDlet.graphics;
            iOffsetX = 0;
            iOffsetY = 0;
            int offX = x - leftVisibleTiles * sTile;
            int offY = y - topVisibleTiles * sTile;
            // The translate applies the pixel remainder for the tile loop. It is undone afterwards
            // so that later drawing on the shared graphics is not shifted.
            GMIDlet.graphics.translate(-offX, -offY);
            for(int col = leftVisibleTiles; col < iX2; col++)
            {
                for(int row = topVisibleTiles; row < iY2; row++)
				{
                    drawTile(col, row);
				}

            }
            GMIDlet.graphics.translate(offX, offY);
        }
    }

    // each row holds: first stored column, tile left of it, stored count, tile right of it, then the stored tiles
    private int getTile(int col, int row)
    {
        // Only a row change reloads the header. Consecutive lookups on one row, as in the drawing
        // loops, reuse it.
        if(row != iCurrentRow)
        {
            rowDataPos = linePos[row];
            inCol1 = tileData[rowDataPos++] & 255;
            inColFill = tileData[rowDataPos++] & 255;
            inColMore = tileData[rowDataPos++] & 255;
            inCol2 = tileData[rowDataPos++] & 255;
            iCurrentRow = row;
        }
        int tile;
        if(col < inCol1)
		{
            tile = inColFill;
		} else
		{
            if(col >= inCol1 + inColMore)
			{
                tile = inCol2;
			} else
			{
                // For example, with inCol1 = 5 and inColMore = 3, column 2 returns inColFill,
                // column 6 reads the stored byte at rowDataPos + 1, and column 8 returns inCol2.
                tile = tileData[rowDataPos + (col - inCol1)] & 255;
			}
		}
        return tile;
    }

    /**
     * Draws map tile col, row into its ring-buffer cell, or into its view cell in unbuffered mode.
     * Coordinates outside the map wrap, so the map repeats.
     */
    private void drawTile(int col, int row)
    {
        int tile = getTile(wrap(col, iMapW), wrap(row, iMapH));
        // The top two attribute bits choose a Sprite transform. 64 (bit 6) gives TRANS_MIRROR (2),
        // 128 (bit 7) gives TRANS_MIRROR_ROT180 (1, a vertical flip), and both give TRANS_ROT180
        // (3).
        int transform = tileAttr[tile] & 0xc0;
        switch(transform)
        {
        case 64:
            transform = 2;
            break;

        case 128:
            transform = 1;
            break;

        case 192:
            transform = 3;
            break;

        default:
            transform = 0;
            break;
        }
        int px;
        int py;
        // In unbuffered mode, tile 0 is skipped so whatever is already on screen shows through. In
        // buffered mode, the cell is still clipped to, but tile 0 is not drawn either (see below).
        if(blnEnable || tile != 0)
        {
            px = wrap(col - leftVisibleTiles + iOffsetX, iTilesX) * sTile;
            py = wrap(row - topVisibleTiles + iOffsetY, iTilesY) * sTile;
        } else
        {
            return;
        }
        // Tiles 1 and 2 use frames 0 and 1. Ids 3 and up look up nonBlock and add 2, so their
        // frame is the stored file value minus 1. For example, a stored 10 is kept as 7 and drawn
        // as frame 9.
        int frame = tile - 1;
        if(tile == 0)
		{
            return;
		}
        if(tile > 2)
		{
            frame = nonBlock[tile - 3] + 2;
		}
        dbuffG.setClip(px, py, sTile, sTile);
        // Frames are laid out row by row, tiles_pic_nC per row. For example, with 8 per row, frame
        // 10 is cut from x 44, y 22.
        dbuffG.drawRegion(tiles_pic, frame % tiles_pic_nC * sTile, frame / tiles_pic_nC * sTile, sTile, sTile, transform, px, py, 20);
    }

    /**
     * Reads a map in a fixed field order: header, row offsets, tile bytes, frame table,
     * attributes, objects. Every read must stay in this order or all later fields shift.
     */
    public final void load(DataInputStream dis)
        throws IOException
    {
        version = dis.readByte();
        sTile = dis.readByte();
        // The tile size byte is read to advance the stream, but the edge stays 22.
        sTile = 22;
        dis.readByte();
        iMapW = dis.readShort();
        iMapH = dis.readShort();
        blnEnable = dis.readByte() != 0;
        dis.readByte();
        dis.readByte();
        iStartX = dis.readShort();
        iStartY = dis.readShort();
        // stored offsets count the row offset table itself
        int iBytesUsed = iMapH + 1 << 1;
        linePos = new short[iMapH];
        int count = 0;
        do
        {
            if(count >= iMapH)
			{
                break;
			}
            linePos[count] = (short)(dis.readShort() - iBytesUsed);
            count++;
        } while(true);
        // The short after the row table is the end offset of the tile data, measured the same way,
        // so subtracting gives the byte count.
        count = dis.readShort() - iBytesUsed;
        tileData = new byte[count];
        dis.readFully(tileData);
        count = dis.readByte() & 255;
        // The highest tile id appears to be the byte read here, so the nonBlock slot for id 3 + k
        // is k. This assumes every listed id is at least 3.
        int tileCount = (dis.readByte() & 255) + 1;
        nonBlock = new int[tileCount];
        int frame;
        for(; count > 0; count--)
        {
            frame = dis.readShort() - 3;
            nonBlock[(dis.readByte() & 255) - 3] = frame;
        }

        byte defaultAttr = dis.readByte();
        // The three extra slots cover ids 0 to 2. Those are set to 0 below, so they never block,
        // are never water and are never transformed.
        tileAttr = new byte[tileCount + 3];
        for(int n = tileAttr.length - 1; n >= 0; n--)
		{
            tileAttr[n] = defaultAttr;
		}

        tileAttr[0] = 0;
        tileAttr[1] = 0;
        tileAttr[2] = 0;
        for(int n = dis.readShort(); n > 0; n--)
        {
            // Overrides come as (tile id, attribute) byte pairs, and the id is read as unsigned 0
            // to 255.
            tileAttr[dis.readByte() & 255] = dis.readByte();
        }

        dis.readShort();
        dis.readByte();
        short objCount = dis.readShort();
        objectData = new int[objCount];
        objectSizes = new byte[objCount];
        for (int i = 0; i < objCount; i++) {
          int data = dis.readInt();
          byte size = dis.readByte();
          objectData[i] = data;
          objectSizes[i] = size;
        }

        // Invalidates the cached row so getTile reads the new map's header.
        iCurrentRow = -1000;
    }

    /**
     * Sets the world size for a map repeated x1 times across and y1 down, and the scroll limits.
     * It must run after load and before scrollTo or createBuffer use iTilesX and iTilesY. For
     * example, iMapW 100, x1 1 and iTilesX 9 give maxLeftTile 91.
     */
    public final void init(int tx, int ty, int x1, int y1)
    {
        int mapW = x1 * iMapW;
        int mapH = y1 * iMapH;
        sizeX = mapW * sTile;
        sizeY = mapH * sTile;
        iTilesX = viewWidth / sTile + 1 + (viewWidth % sTile != 0 ? 1 : 0);
        iTilesY = viewHeight / sTile + 1 + (viewHeight % sTile != 0 ? 1 : 0);
        if(iTilesX > mapW)
		{
            iTilesX = mapW;
		}
        if(iTilesY > mapH)
		{
            iTilesY = mapH;
		}
        minLeftTile = 0 * iMapW;
        minTopTile = 0 * iMapW;
        maxLeftTile = x1 * iMapW - iTilesX;
        maxTopTile = y1 * iMapH - iTilesY;
        // forces a full redraw on the next scroll
        leftVisibleTiles = 0xc0000000;
    }

    /**
     * Any attribute bit except the transform bits counts here, including ground and object, which
     * the movement probes below mostly ignore.
     */
    public final boolean isBlockedAt(int x, int y)
    {
        return testTile(x / sTile, y / sTile, SUBTILE | OBJECTTILE | WATERTILE | GROUNDTILE | BLOCKTILE);
    }

    /**
     * Looks up the attribute of tile x, y, with the coordinates reduced by the map size so
     * repeated maps share one data set. It ORs the attribute into tFlags so callers can later see
     * which kinds of tile a group of probes touched.
     */
    private boolean testTile(int x, int y, int testBits)
    {
        iTmpX = x % iMapW;
        iTmpY = y % iMapH;
        byte attr = tileAttr[getTile(iTmpX, iTmpY)];
        tFlags |= attr;
        return (attr & testBits) != 0;
    }

    /**
     * Moves a sprite under gravity and against walls, using its 8.8 fixed-point position and
     * velocity. The vertical pass runs first and may change fixedVelY, which the horizontal pass
     * then uses. The result is a bit set: 1 means ceiling, 2 means floor, 4 means wall on the
     * left, and 8 means wall on the right. The method returns 0x10 early on water and returns 0
     * after a climb.
     */
    public final byte moveSprite(AnimatedSprite sprite, int nInput)
    {
        byte nReturnCode = 0;
        if(sprite.fixedVelY >= 0)
        {
            int x = sprite.x;
            // fixedY and fixedVelY are 8.8 fixed point; the sum is shifted to get the next pixel row.
            int y = sprite.fixedY + sprite.fixedVelY >> 8;
            // The feet probes are pulled one pixel inside each box edge, so a sprite exactly flush
            // with a neighbouring column does not catch on it.
            int iFloorLeftTileX = (x - sprite.halfWidth + 1) / sTile;
            int iFloorRightTileX = (x + sprite.halfWidth - 1) / sTile;
            int iFloorTileY = y / sTile;
            tFlags = 0;
            boolean hitLeft = testTile(iFloorLeftTileX, iFloorTileY, BLOCKTILE);
            boolean hitRight = testTile(iFloorRightTileX, iFloorTileY, BLOCKTILE);
            if(hitLeft || hitRight)
            {
                if(sprite.fixedVelY > 0)
                {
                    sprite.fixedVelY = 0;
                    if(sprite.mode == 1)
					{
                        sprite.delay = 14;
					}
                } else
                if(sprite.mode == 1 && !(testTile(iFloorLeftTileX, iFloorTileY, SOLIDTILE) && testTile(iFloorRightTileX, iFloorTileY, SOLIDTILE)) && sprite.sequenceId != 26 && sprite.sequenceId != 27)
                {
                    if(sprite.directionOverride == 1)
                    {
                        if(!hitRight)
						{
                            sprite.delay = 26;
						}
                    } else
                    if(!hitLeft)
                    {
                        sprite.delay = 26;
                    }
                }
                // Snaps the feet to the top of the tile row that was hit and resyncs the
                // fixed-point copy.
                sprite.y = iFloorTileY * sTile;
                sprite.fixedY = sprite.y << 8;
                nReturnCode = 2; // 2 = hit ground
            } else
            {
                if((tFlags & WATERTILE) != 0)
				{
                    return 0x10;
				}
                // Downward speed is capped at 4956, except that exactly 5368 is left alone.
                if(sprite.fixedVelY > 4956)
                {
                    if(sprite.fixedVelY != 5368)
					{
                        sprite.fixedVelY = 4956;
					}
                } else
                {
                    sprite.fixedVelY += 413;
                    // fixedVelY must not rest on 0, since 0 would mean neither rising nor falling for
                    // the next call.
                    if(sprite.fixedVelY == 0)
					{
                        sprite.fixedVelY = 1;
					}
                }
            }
        } else
        if(sprite.fixedVelY < 0)
        {
            // While rising, the velocity is eased towards zero before the head is probed, so the
            // probe uses the next position.
            sprite.fixedVelY += 413;
            if(sprite.fixedVelY == 0)
			{
                sprite.fixedVelY = 1;
			}
            int x = sprite.x;
            int y = (sprite.fixedY + sprite.fixedVelY >> 8) - sprite.boxHeight;
            int iCeilingLeftTileX = (x - sprite.halfWidth + 1) / sTile;
            int iCeilingRightTileX = (x + sprite.halfWidth - 1) / sTile;
            int iCeilingTileY = y / sTile;
            tFlags = 0;
            if(testTile(iCeilingLeftTileX, iCeilingTileY, SOLIDTILE) || testTile(iCeilingRightTileX, iCeilingTileY, SOLIDTILE))
            {
                sprite.fixedVelY = 1;
                // Puts the head one pixel below the hit tile's bottom edge. fixedVelY 1 turns the
                // sprite into a faller on the next call.
                sprite.y = (iCeilingTileY + 1) * sTile + sprite.boxHeight + 1;
                sprite.fixedY = sprite.y << 8;
                nReturnCode = 1;
            } else
            if(sprite.y < sprite.boxHeight + 1)
            {
                sprite.fixedVelY = 1;
                sprite.y = sprite.boxHeight;
                sprite.fixedY = sprite.y << 8;
                nReturnCode = 1;
            }
            if((tFlags & WATERTILE) != 0)
            {
                sprite.fixedVelY = 1;
                return 0x10;
            }
        }
        if(sprite.fixedVelX != 0 || nInput != 0)
        {
            int iSidePixelX = 0;
            // A sprite facing right by directionOverride probes its right edge even when it is not
            // moving.
            if(sprite.fixedVelX > 0 || sprite.directionOverride == 1)
            {
                iSidePixelX = (sprite.fixedX + sprite.fixedVelX >> 8) + sprite.halfWidth;
                // At or past the last pixel column of the scroll range, the probe is pulled back
                // half a tile so it stays on the map.
                if(iSidePixelX >= (maxLeftTile + iTilesX) * sTile)
				{
                    iSidePixelX -= sTile >> 1;
				}
            } else
            {
                iSidePixelX = (sprite.fixedX + sprite.fixedVelX >> 8) - sprite.halfWidth - 1;
            }
            int y = sprite.fixedY + sprite.fixedVelY >> 8;
            int iSideTileX = iSidePixelX / sTile;
            // Side probes sit 4/5 and 1/5 of the box height above the feet. For example, with
            // boxHeight 30 they sit at y - 24 and y - 6, so low steps under the bottom probe do
            // not stop the sprite.
            int iSideTopTileY = (y - (sprite.boxHeight << 2) / 5) / sTile;
            int iSideBottomTileY = (y - sprite.boxHeight / 5) / sTile;
            tFlags = 0;
            boolean hitTop = testTile(iSideTileX, iSideTopTileY, COLLISIONFLAGS);
            // tFlags is saved per probe so the climb logic can tell which of the two probes
            // touched blocking or water.
            int topProbeFlags = tFlags;
            tFlags = 0;
            boolean hitBottom = testTile(iSideTileX, iSideBottomTileY, COLLISIONFLAGS);
            int bottomProbeFlags = tFlags;
            if(hitTop || hitBottom)
            {
                boolean climbed = false;
                if(sprite.mode == 1)
                {
                    if(((topProbeFlags | bottomProbeFlags) & WATERTILE) != 0)
					{
                        return 0x10;
					}
                    int iFeetX = sprite.x / sTile;
                    int iFeetY = (sprite.y - 1 + (sprite.fixedVelY >> 8) + sTile) / sTile;
                    // The ledge and climb handling applies only while rising, or when neither the
                    // tile under the feet nor the one below it blocks. Otherwise the sprite is on
                    // the ground and any climb state is reset.
                    if(sprite.fixedVelY < 0 || !testTile(iFeetX, iFeetY, BLOCKTILE) && !testTile(iFeetX, iFeetY + 1, BLOCKTILE))
                    {
                        if((topProbeFlags & BLOCKTILE) != 0 && (bottomProbeFlags & BLOCKTILE) != 0)
                        {
                            if((nInput & 1) != 0)
                            {
                                int iHitPixelX = sprite.x + (sprite.directionOverride != 1 ? -sTile : sTile);
                                int iHitTileX = iHitPixelX / sTile;
                                int iHitTileY = (sprite.y - sprite.boxHeight - 2) / sTile;
                                // A climb starts only if the tile above the head is clear at both
                                // the sprite's own column and the wall column. Otherwise a smaller
                                // upward velocity is set.
                                if(!testTile(iFeetX, iHitTileY, BLOCKTILE) && !testTile(iHitTileX, iHitTileY, COLLISIONFLAGS))
                                {
                                    sprite.fixedVelY = -2753;
                                    sprite.moveSteps = -1;
                                    sprite.delay = 28;
                                    climbed = true;
                                } else
                                {
                                    sprite.fixedVelY = -1267;
                                    sprite.moveSteps = -1;
                                    sprite.delay = 8;
                                }
                            } else
                            if((nInput & 0xc) != 0)
                            {
                                sprite.fixedVelY = 154;
                                sprite.moveSteps = 99;
                                sprite.delay = 7;
                            } else
                            if(sprite.fixedVelY > 309)
                            {
                                sprite.fixedVelY = 309;
                                if(sprite.moveSteps == -1)
                                {
                                    sprite.moveSteps = 99;
                                    sprite.delay = 7;
                                } else
                                if(sprite.moveSteps == 0)
								{
                                    climbed = true;
                                    sprite.delay = 4;
                                }
                            }
                        }
                    } else
                    {
                        sprite.moveSteps = -1;
                        if(sprite.delay == 7)
						{
                            sprite.delay = 4;
						}
                    }
                }
                // Puts the sprite flush against the wall: on the right it sits at the tile's left
                // edge minus halfWidth, and on the left it sits at the tile's right edge plus
                // halfWidth. A climb leaves it one pixel further off the wall.
                if(sprite.directionOverride == 1)
                {
                    sprite.x = iSideTileX * sTile;
                    sprite.x -= sprite.halfWidth;
                    sprite.x -= (!climbed ? 0 : 1);
                    nReturnCode |= 8;
                } else
                {
                    sprite.x = (iSideTileX + 1) * sTile;
                    sprite.x += sprite.halfWidth;
                    sprite.x += (!climbed ? 0 : 1);
                    nReturnCode |= 4;
                }
                sprite.fixedX = sprite.x << 8;
                sprite.fixedVelX = 0;
                if(climbed)
				{
                    nReturnCode = 0;
				}
            }
        }
        return nReturnCode;
    }

    /**
     * Runs one gravity step for a sprite, testing its predicted feet row at the left and right box
     * edges. It returns 2 when landing and 16 when in water, and in both cases vertical speed
     * stops. It returns 0 while still falling.
     */
    public final byte applyGravity(AnimatedSprite enemy)//applies gravity
    {
        byte bTest = 0;
        int pixelX = enemy.x;
        int iPixelY = enemy.fixedY + enemy.fixedVelY >> 8;
        int iLeftX = (pixelX - enemy.halfWidth) / sTile;
        int iRightX = (pixelX + enemy.halfWidth - 1) / sTile;
        int iFeetY = iPixelY / sTile;
        tFlags = 0;
        if(testTile(iLeftX, iFeetY, SOLIDTILE) || testTile(iRightX, iFeetY, SOLIDTILE))
        {
            bTest = 2;
            enemy.y = iFeetY * sTile;
            enemy.fixedY = enemy.y << 8;
            enemy.fixedVelY = 0;
        } else
        if((tFlags & WATERTILE) != 0)
        {
            bTest = 16;
            // In water, the next animation sequence id is switched to and its animation is
            // advanced once.
            enemy.setSequence(enemy.sequenceId + 1);
            enemy.updateAnimation();
            enemy.fixedVelY = 0;
        } else
        {
            // The compare is done before adding, so fixedVelY may reach 4956 + 413 for one step.
            enemy.fixedVelY = enemy.fixedVelY <= 4956 ? enemy.fixedVelY + 413 : 4956;
        }
        return bTest;
    }

    /**
     * Probes the tile column just ahead of the sprite in its direction of travel at three rows.
     * The rows are one tile above the point half a tile over the feet, that point itself, and one
     * tile below it. It returns 12 (both wall bits) if the way is blocked or there is no solid
     * floor. A velocity of 0 counts as moving left.
     */
    public final byte checkLedge(AnimatedSprite enemy)
    {
        byte bTest = 0;
        int dirX = enemy.fixedVelX > 0 ? 1 : -1;
        // Subtracting one pixel in the travel direction before adding the predicted move keeps the
        // probe just behind the front edge. For example, x 100, halfWidth 8 and velocity +256 give
        // 100 + 16 = 116 and tile (116 - 8 + 1) / 22 = 4.
        int pixelX = enemy.fixedX + (enemy.fixedVelX + ((-dirX) << 8)) >> 8;
        pixelX += enemy.halfWidth;
        pixelX += dirX * enemy.halfWidth;
        int pixelY = enemy.y - (sTile >> 1);
        int tileX = (pixelX - enemy.halfWidth + 1) / sTile;
        int iAboveY = (pixelY - sTile) / sTile;
        int iAtY1 = pixelY / sTile;
        int iBelowY = (pixelY + sTile) / sTile;
        tFlags = 0;
        // blocked ahead, or no floor ahead
        if(testTile(tileX, iAboveY, COLLISIONFLAGS)
                || testTile(tileX, iAtY1, COLLISIONFLAGS)
                || !testTile(tileX, iBelowY, SOLIDTILE))
        {
            bTest = 12;
        }
        return bTest;
    }

    /**
     * Tests the box at its predicted next position with eight points: four corners, pulled in by a
     * quarter of halfWidth and an eighth of boxHeight, and the four edge midpoints. Because
     * isBlockedAt is used, ground and object tiles count too.
     */
    public final boolean checkCorners(AnimatedSprite sprite)//checks if corners and edge midpoints are colliding
    {
        int x1 = sprite.x - sprite.halfWidth + (sprite.fixedVelX >> 8);
        int x2 = sprite.x + sprite.halfWidth + (sprite.fixedVelX >> 8);
        int middleX = sprite.x + (sprite.fixedVelX >> 8);
        int y1 = sprite.y - sprite.boxHeight + (sprite.fixedVelY >> 8);
        int y2 = sprite.y + (sprite.fixedVelY >> 8);
        int middleY = sprite.y - (sprite.boxHeight >> 1) + (sprite.fixedVelY >> 8);
        int insetX = sprite.halfWidth >> 2;
        int insetY = sprite.boxHeight >> 3;

        return isBlockedAt(x1 + insetX, y1 + insetY)
                 || isBlockedAt(x1 + insetX, y2 - insetY)
                 || isBlockedAt(x2 - insetX, y1 + insetY)
                 || isBlockedAt(x2 - insetX, y2 - insetY)
                 || isBlockedAt(middleX, y1)
                 || isBlockedAt(middleX, y2)
                 || isBlockedAt(x1, middleY)
                 || isBlockedAt(x2, middleY);
    }

    /**
     * Only the wall in the direction of motion is tested, and only blocking tiles count. Water is
     * checked on all four corners only if no wall stopped the sprite. The result is 4 for a left
     * wall, 8 for a right wall, 16 for water (which also stops vertical speed), or 0.
     */
    public final int checkWalls(AnimatedSprite sprite)// checks left and right walls, then water
    {
        int iBits = 0;
        int iLeftX = (sprite.x - sprite.halfWidth) / sTile;
        int iRightX = (sprite.x + sprite.halfWidth) / sTile;
        int iTopY = (sprite.y - sprite.boxHeight) / sTile;
        int iBottomY = sprite.y / sTile;
        if(sprite.fixedVelX < 0
                && (testTile(iLeftX, iTopY, BLOCKTILE)
                        || testTile(iLeftX, iBottomY, BLOCKTILE)))
        {
            iBits = 4;
            sprite.fixedVelX = 0;
        } else
        if(sprite.fixedVelX > 0
                   && (testTile(iRightX, iTopY, BLOCKTILE)
                           || testTile(iRightX, iBottomY, BLOCKTILE)))
        {
            iBits = 8;
            sprite.fixedVelX = 0;
        } else
        if(testTile(iLeftX, iTopY, WATERTILE)
           || testTile(iLeftX, iBottomY, WATERTILE)
           || testTile(iRightX, iTopY, WATERTILE)
           || testTile(iRightX, iBottomY, WATERTILE))
        {

            iBits = 16;
            sprite.fixedVelX = 0;
            sprite.fixedVelY = 0;
        }
        return iBits;
    }

    /**
     * Moves a projectile in iSteps sub-steps of velocity / nMultiplier and reflects it off solid
     * tiles. It returns 3 after a vertical flip, 12 after a horizontal flip, 4 on water, or 0 if
     * nothing was hit. It can call itself once with a step four times finer to get out of corners.
     */
    public final byte moveBouncing(AnimatedSprite sprite, int nMultiplier, int iSteps, int iReflections)
    {
        byte bTest = 0;
        int prevXP = sprite.fixedX;
        int prevYP = sprite.fixedY;
        for(int step = 0; step < iSteps; step++) // steps
        {
            sprite.fixedX += sprite.fixedVelX / nMultiplier;
            sprite.fixedY += sprite.fixedVelY / nMultiplier;
            int pixelX = sprite.fixedX >> 8;
            int pixelY = sprite.fixedY >> 8;
            int tileX = pixelX / sTile;
            int tileY = pixelY / sTile;
            tFlags = 0;
            if(testTile(tileX, tileY, SOLIDTILE))
            {
                int iTileCenterX = (tileX * sTile) + (sTile >> 1);
                int iTileCenterY = (tileY * sTile) + (sTile >> 1);
                iTileCenterX <<= 8;
                iTileCenterY <<= 8;
                // The axis nearer the tile centre was not the one crossed. For example, with the
                // centre at pixel 33,33 and the projectile at 30,24, distX is 3 and distY is 9, so
                // it entered through the top face and fixedVelY flips.
                int distX = Math.abs(sprite.fixedX - iTileCenterX);
                int distY = Math.abs(sprite.fixedY - iTileCenterY);
                // on an exact diagonal, nudge the position to pick a side
                if(distX == distY)
                {
                    if(sprite.fixedVelY > 0)
                    {
                        sprite.fixedY--;
                    } else
                    if(sprite.fixedVelY < 0)
                    {
                        sprite.fixedY++;
                    } else
                    if(sprite.fixedVelX > 0)
                    {
                        sprite.fixedX--;
                    } else
                    {
                        sprite.fixedX++;
                    }
                    distX = Math.abs(sprite.fixedX - iTileCenterX);
                    distY = Math.abs(sprite.fixedY - iTileCenterY);
                }
                if(distX < distY)
                {
                    sprite.fixedVelY = -sprite.fixedVelY;
                    bTest = 3;
                } else
                {
                    sprite.fixedVelX = -sprite.fixedVelX;
                    bTest = 12;
                }
                int iNextX = sprite.fixedX + (sprite.fixedVelX / nMultiplier);
                int iNextY = sprite.fixedY + (sprite.fixedVelY / nMultiplier);
                // If the reflected path is still solid, the flip is undone and the last sub-step
                // is taken back. Then either four finer sub-steps are retried or, from the second
                // reflection on, the other axis is flipped. Both axes are flipped if that target
                // is also solid.
                if(testTile((iNextX >> 8) / sTile, (iNextY >> 8) / sTile, SOLIDTILE))
                {
                    if(bTest == 3)
					{
                        sprite.fixedVelY = -sprite.fixedVelY;
					} else
					{
                        sprite.fixedVelX = -sprite.fixedVelX;
					}
                    sprite.fixedX -= sprite.fixedVelX / nMultiplier;
                    sprite.fixedY -= sprite.fixedVelY / nMultiplier;
                    iReflections++;
                    if(iReflections < 2)
					{
                        // nMultiplier << 2 with 4 steps covers the same total distance as one
                        // sub-step at the current scale.
                        bTest = moveBouncing(sprite, nMultiplier << 2, 4, iReflections);
					} else
                    {
                        int iBackX = iNextX - (sprite.fixedVelX / nMultiplier);
                        int iBackY = iNextY - (sprite.fixedVelY / nMultiplier);
                        if(bTest == 3)
						{
                            sprite.fixedVelX = -sprite.fixedVelX;
						} else
						{
                            sprite.fixedVelY = -sprite.fixedVelY;
						}
                        tileX = (iBackX + (sprite.fixedVelX / nMultiplier)) >> 8;
                        tileY = (iBackY + (sprite.fixedVelY / nMultiplier)) >> 8;
                        tileX /= sTile;
                        tileY /= sTile;
                        if(testTile(tileX, tileY, SOLIDTILE))
						{
                            if(bTest == 3)
							{
                                sprite.fixedVelY = -sprite.fixedVelY;
							} else
							{
                                sprite.fixedVelX = -sprite.fixedVelX;
							}
						}
                    }
                }
            } else
            if((tFlags & WATERTILE) != 0)
            {
                if(sprite.mode == 4)
				{
                    GameWorld.stopBullet();
				}
                return 4;
            }
        }

        // With no bounce, the sub-step sum is replaced by one whole velocity step, so rounding in
        // the division cannot shorten the move. For example, velocity 1000 in 3 steps sums to 999,
        // but this moves exactly 1000.
        if(bTest == 0)
        {
            sprite.fixedY = prevYP;
            sprite.fixedX =  prevXP;
            sprite.fixedX += sprite.fixedVelX;
            sprite.fixedY += sprite.fixedVelY;
        }
        sprite.x = sprite.fixedX >> 8;
        sprite.y = sprite.fixedY >> 8;
        return bTest;
    }

    /**
     * Finds map objects whose tile rectangle overlaps the sprite's box, checks their trigger
     * condition, and starts the object's script via GameWorld.startScript. Objects without the
     * keep flag are removed so they fire once. A failed trigger condition, or a frame equal to
     * GameWorld.startObjFrame, ends the whole scan for this call.
     */
    public final void checkObjects(AnimatedSprite sprite, boolean isOnGround)//checks objects
    {
        int iLeftX = (sprite.x - sprite.halfWidth) / sTile;
        int iRightX = ( sprite.x + sprite.halfWidth) / sTile;
        int iTopY = (sprite.y - sprite.boxHeight) / sTile;
        // The bottom edge extends two pixels below the feet, so objects lying on the floor under a
        // standing sprite are reached.
        int iBottomY = (sprite.y + 2) / sTile;
        for(int iIndex = 0; iIndex < objectData.length; iIndex++)
        {
            int packedObject = objectData[iIndex];
            if(packedObject == -1)
			{
                continue;
			}
            // packed object: x in bits 0-8, y in bits 9-17, frame in bits 18-24, keep flag in bit 25, trigger in bits 29-30
            objStartX = packedObject & 511;
            objStartY = packedObject >> 9 & 511;
            objTileX = objStartX + (objectSizes[iIndex] >> 4 & 15);
            objTileY = objStartY + (objectSizes[iIndex] & 15);
            // Object extents are half-open; size nibbles in objectSizes give width in the high four
            // bits and height in the low four.
            if((iLeftX >= objTileX) || (iRightX < objStartX) || (iTopY >= objTileY) || (iBottomY < objStartY))
			{
                continue;
			}
            // Trigger 1 needs a mode-1 sprite on the ground, 2 needs any other mode, 3 needs any
            // sprite on the ground, and 0 has no condition.
            int nTriggerByte = packedObject >> 29 & 3;
            if(nTriggerByte != 0)
            {
                if(nTriggerByte == 1 && (sprite.mode != 1 || !isOnGround))
                {
                    return;
                }
                if(nTriggerByte == 2 && sprite.mode == 1)
                {
                    return;
                }
                if(nTriggerByte == 3 && !isOnGround)
                {
                    return;
                }
            }
            int iFrame = packedObject >> 18 & 127;
            if(iFrame == GameWorld.startObjFrame)
			{
                return;
			}
            if((packedObject >> 25 & 1) == 0)
			{
                objectData[iIndex] = -1;
			}
            // With 22-pixel tiles, start column 4 gives 4 * 22 + 11 = 99.
            CentreTileX = objStartX * 22 + 11;
            GameWorld.startScript(iFrame, (short)objStartX, (short)objStartY);
        }
    }

}
