/*
 * Paints a tiled game view from the shared GameState, using one of two paths chosen by
 * `game.platform`. On most platforms the scenery lives in an off-screen back buffer that wraps
 * around like a torus. `drawFrame` compares the camera with the last tile-aligned origin, redraws
 * only the tile strips that scrolled in, and copies the buffer to the screen in up to four clipped
 * pieces. On platforms 9 and 6 every frame clears the screen and draws scenery objects directly.
 * Both paths then draw sorted objects, floating texts, movers, the info panel and the title, in
 * that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{

	/**
	 * Shared game state read and written by every method here, including the back buffer and the
	 * last tile origin that survive between frames.
	 */
	GameState game = null;


	/**
	 * Keeps a reference to the state without copying it, so later changes to the state are seen on
	 * the next paint.
	 */
	public Renderer(GameState game)
	{
		
		this.game = game;
	}



	/**
	 * Full repaint: on buffered platforms it creates the buffer if missing and clears it to black,
	 * then redraws the whole view through `updateViewport`.
	 */
	public void paint()
	{
		// Platforms 9 and 6 paint straight to the offscreen graphics, all others use the wrapping back buffer
		if ((game.platform != 9) && (game.platform != 6))
		{
			if (game.backBuffer == null)
			{
				// Collects garbage before allocating the buffer, which is a full buffer-sized
				// image.
				System.gc();
				game.backBuffer = Image.createImage(game.bufferWidth, game.bufferHeight);
			}
			Graphics g = game.backBuffer.getGraphics();
			g.setColor(0);
			g.setClip(0, 0, game.bufferWidth, game.bufferHeight);

			g.fillRect(0, 0, game.bufferWidth, game.bufferHeight);
		}
		
		updateViewport();
	}

	/**
	 * Resets the incremental-scroll reference point so `drawFrame` measures later camera moves
	 * from this tile origin, then redraws a buffer-sized region starting at the view.
	 */
	public void updateViewport()
	{
		// Determine starting tile
		int startX = (game.viewX / game.tileWidth) * game.tileWidth;
		int startY = (game.viewY / game.tileHeight) * game.tileHeight;
		// Update top-left tile
		game.lastTileX = startX;
		game.lastTileY = startY;
		// Draw all tiles
		drawRegion(game.viewX, game.viewY, game.bufferWidth, game.bufferHeight);
	}
	
	/**
	 * Maps any coordinate into `0..mapDimension-1` for the wrapping buffer. For example,
	 * `wrapCoord(130, 128)` gives 2 and `wrapCoord(-10, 128)` gives 118.
	 */
	public final int wrapCoord(int coord, int mapDimension) {
	    int ret;
	    ret = Math.abs(coord) % mapDimension;
	    if (coord < 0) {
	        ret = (mapDimension - Math.abs(coord)) % mapDimension;
	    }
	    return ret;
	}	

	/**
	 * Draws the objects whose positions fall inside the given region, after snapping the region to
	 * the tile grid. On buffered platforms they go into the wrapped buffer; otherwise they go
	 * straight to the screen.
	 */
	public final void drawRegion(int viewportX, int viewportY, int w, int h)
	{
		// Integer division truncates, so with `tileWidth` 16 a `viewportX` of 37 snaps to 32.
		int startX = (viewportX / game.tileWidth) * game.tileWidth;
		int startY = (viewportY / game.tileHeight) * game.tileHeight;
		
		if ((game.platform != 9) && (game.platform != 6))
		{
			// Position of the region inside the wrapping back buffer
			int sx1 = wrapCoord(startX, game.bufferWidth);
			int sy1 = wrapCoord(startY, game.bufferHeight);
			Graphics g = game.backBuffer.getGraphics();
			// Up to four rectangles (x, y, w, h) covering the region once it wraps around the buffer edges
			int mapRegionsLen = 16;
			int mapRegions[] = new int[mapRegionsLen];
			// Zeroed entries leave any wrap rectangle that is not needed with zero width and
			// height, so the fill loop below draws nothing for it.
			fillIntArray(mapRegions, 0);
			mapRegions[0] = sx1;
			mapRegions[1] = sy1;
			mapRegions[2] = Math.min(w, game.bufferWidth - mapRegions[0]);
			mapRegions[3] = Math.min(h, game.bufferHeight - mapRegions[1]);
			// Example: with `bufferWidth` 128, `sx1` 112 and `w` 32, the first rectangle is 16
			// wide at x 112, and this one is (112+32)%128 = 16 wide at x 0.
			if (sx1 + w > game.bufferWidth)
			{
				mapRegions[4] = 0;
				mapRegions[5] = sy1;
				mapRegions[6] = (( sx1 + w) % game.bufferWidth);
				mapRegions[7] = mapRegions[3];
			}
			if (sy1 + h > game.bufferHeight)
			{
				mapRegions[8] = sx1;
				mapRegions[9] = 0;
				mapRegions[10] = mapRegions[2];
				mapRegions[11] = (( sy1 + h) % game.bufferHeight);
			}
			// The fourth rectangle covers the corner that wraps on both axes, reusing the widths
			// and heights of the two edge pieces.
			if ((sx1 + w > game.bufferWidth) && (sy1 + h > game.bufferHeight))
			{
				mapRegions[12] = 0;
				mapRegions[13] = 0;
				mapRegions[14] = mapRegions[6];
				mapRegions[15] = mapRegions[11];
			}
			g.setColor(0);       	
			g.setClip(0, 0, game.bufferWidth, game.bufferHeight);
			for (int i=0; i< mapRegionsLen; i+=4)
			{
				g.fillRect(mapRegions[i], mapRegions[i+1], mapRegions[i+2], mapRegions[i+3]);
			}
			// The loop stops at the first entry whose depth is positive, so it relies on every
			// depth-zero-or-below object coming before those entries in the arrays.
			short count = game.objects.count;
			for (int i = 0; i < count; i++)
			{
				short sprite = game.objects.links[i];

				// Stop if object is not active for current state
				if (game.objects.depths[i] > 0)
				{
					return;
				}

				// Paint visible objects that fall within the region
				if ((game.objects.links[i] >= 0) && (!game.objects.hidden[i]) && (game.objects.kinds[i] != 3) &&
						(game.objects.xs[i] >= startX) && (game.objects.xs[i] < startX + w) &&
						(game.objects.ys[i] >= startY) && (game.objects.ys[i] < startY + h))
				{
					// Converts map position to buffer position. With `startX` 32, `sx1` 112 and
					// object x 48, the result is (16+112)%128 = 0.
					game.drawMapObject(g, sprite, (game.objects.xs[i] - startX + sx1) % game.bufferWidth, (game.objects.ys[i] - startY + sy1) % game.bufferHeight, w, h);
				}
			}
			return;
		}
		// Unbuffered path: clears the whole view and draws each qualifying object relative to the
		// camera instead of the buffer.
		Graphics g = game.graphics;
		g.setColor(0);
		game.setClipEnabled(false);
		g.fillRect(0, 0, game.viewWidth, game.viewHeight);
		short count = game.objects.count;
		for (int i = 0; i < count; i++)
		{
			short sprite = game.objects.links[i];

			// Break if object is not active for current state
			if (game.objects.depths[i] > 0)
			{
				break;
			}

			// Ignore invisible objects
			if ((game.objects.links[i] < 0) || (game.objects.hidden[i]) || (game.objects.kinds[i] == 3))
			{
				continue;
			}

			// Paint object sprite at screen position if it falls within the region
			if ((game.objects.xs[i] >= startX) && (game.objects.xs[i] < startX + w) &&
					(game.objects.ys[i] >= startY) && (game.objects.ys[i] < startY + h))
			{
				// On these two platforms there is no wrapping buffer, so positions are plain screen
				// coordinates relative to the view.
				game.drawMapObject(g, sprite, game.objects.xs[i] - game.viewX, game.objects.ys[i] - game.viewY, w, h);
			}


			// Paint object hitbox if enabled
			if (game.showHitboxes)
			{
				// Indices 0–3 of the box are used as left, top, right and bottom, so width and
				// height are differences of corners.
				int hitbox[] = game.objects.computeCollisionBox(game, sprite);
				if ((hitbox[5] > 0) && (hitbox[4] + hitbox[5] > 0))
				{
					game.setClipEnabled(false);
					game.setColor(0x003300);
					game.fillRect(hitbox[0] - game.viewX, hitbox[1] - game.viewY, hitbox[2] - hitbox[0], hitbox[3] - hitbox[1]);
				}
			}
		}
	}

	// Draw all objects

	public final void drawObjects(int startX, int startY, int w, int h)
	{
		// Draw the current animation frame of all game objects based on their
		// current state
		if ((game.drawOrder == null) || (game.objects == null))
		{
			return;
		}
		// Walks `drawOrder`, so painting order and overlap follow that array rather than the
		// object arrays.
		int numObjects = game.drawOrder.length;
	    for (int i = 0; i < numObjects; i++)
	    {
	        // Fetch object from draw order
	        short obj = game.drawOrder[i];

	        // Ignore inactive objects
	        if ((game.objects.links[obj] < 0) || (game.objects.hidden[obj]) || (game.objects.depths[obj] == 0))
	        {
	            continue;
	        }
	        short sprite = game.objects.links[obj];
	        // Calculate draw position
	        int x = game.objects.xs[obj] - startX;
	        // Subtracting `zs` lifts an object on screen by its height value.
	        int y = game.objects.ys[obj] - startY - game.objects.zs[obj];
	
	        int objectWidth = game.objects.widthOf(game, sprite);
	        int objectHeight = game.objects.heightOf(game, sprite);
	
	        // Accepts partly visible objects: an object 20 wide at x = -19 still has one column on
	        // screen and is drawn.
	        if ((game.objects.depths[obj] != 0) && (x >= -objectWidth) && (x < w) && (y >= -objectHeight) && (y < h))
	        {
		      	if (game.objects.codes[obj] > 0)
		      	{
			      	short overlay = game.objects.codes[obj];
			    	// The animation frame cycles from 1 to entities.frameCounts[overlay] using game.tick; the
			    	// overlay is centred horizontally over the object and raised by its frame
			    	// height.
			    	game.drawAnimFrame(null, overlay, game.tick % game.entities.frameCounts[overlay] + 1, game.objects.xs[obj] - game.viewX + (game.objects.widthOf(game, obj) >> 1), game.objects.ys[obj] - game.viewY + game.objects.lookupQuaternary(game, obj) + 2 - game.entities.spriteHeights[overlay] - game.objects.zs[obj], 0, 0);
		      	}
		      	// The overlay is drawn before the object sprite, so the sprite is painted over any
		      	// part of the overlay they share.
		      	game.drawMapObject(null, game.objects.links[obj], x, y, objectWidth, objectHeight);
	        }
	         // Paint object hitbox if enabled
	         if (game.showHitboxes)
	         {
	         	int hitbox[] = game.objects.computeCollisionBox(game, game.objects.links[obj]);
	         	if ((hitbox != null) && (hitbox[5] > 0) && (hitbox[4] + hitbox[5] > 0))
	         	{
	           		game.setClipEnabled(false);
                 	game.graphics.setColor(0x003300);
	           		game.graphics.fillRect(hitbox[0] - game.viewX, hitbox[1] - game.viewY, hitbox[2] - hitbox[0], hitbox[3] - hitbox[1]);
	         	}
	         }
	    }
	}

	public final void drawFrame()
	{
		// Does nothing until both the state and its object table exist.
		if ((game == null) || (game.objects == null))
		{
			return;
		}
		if ((game.platform != 9) && (game.platform != 6))
		{
			int startX;
			int startY;
            // Detect first call to this method
            if (game.backBuffer == null)
            {
            	// On the first frame the buffer does not exist yet, so the reference origin is set
            	// to the current tile and no strip redraw is triggered by a stale origin.
            	game.lastTileX = (game.viewX / game.tileWidth) * game.tileWidth;
            	game.lastTileY = (game.viewY / game.tileHeight) * game.tileHeight;
            }
            startX = (game.viewX / game.tileWidth) * game.tileWidth;
            startY = (game.viewY / game.tileHeight) * game.tileHeight;
            // 1 means the view moved before the last origin on that axis, 2 means past it, and 0
            // means no strip needs drawing.
            int moveX = 0;
            int moveY = 0;
            // Determine camera movement since last offscreen update
            if (game.viewX < game.lastTileX)
            {
                moveX = 1;
            }
            else if (game.viewX - game.lastTileX > game.tileWidth)
            {
                moveX = 2;
            }
            
            if (game.viewY < game.lastTileY)
            {
                moveY = 1;
            }
            else if (game.viewY + game.viewHeight > game.lastTileY + game.bufferHeight)
            {
                moveY = 2;
            }
            if ((moveX > 0) || (moveY > 0))
            {
                // A jump larger than one tile cannot be covered by a single strip, so the whole
                // buffer is redrawn instead.
                if ((Math.abs(startX - game.lastTileX) > game.tileWidth) || (Math.abs(startY - game.lastTileY) > game.tileHeight))
                {
                    updateViewport();
                }
                else
                {
                    if (moveX == 1)
                    {
                        // A single tile-wide strip at the new left edge spans the full buffer
                        // height; the origin then advances to the new tile.
                        drawRegion(game.viewX, game.lastTileY, game.tileWidth, game.bufferHeight);
                        game.lastTileX = startX;
                    }
                    else if (moveX == 2)
                    {
                        drawRegion(game.viewX + game.scrollStepX, game.lastTileY, game.tileWidth, game.bufferHeight);
                        game.lastTileX = startX;
                    }
                    if (moveY == 1)
                    {
                        drawRegion(game.lastTileX, game.viewY, game.bufferWidth, game.tileHeight);
                        game.lastTileY = startY;
                    }
                    else if (moveY == 2)
                    {
                        drawRegion(game.lastTileX, game.viewY + game.scrollStepY, game.bufferWidth, game.tileHeight);
                        game.lastTileY = startY;
                    }
                }
            }
            // Copies the wrapped buffer to the screen. The part from `sx`,`sy` to the buffer edge
            // goes top-left, and the wrapped remainder fills the right, bottom and corner.
            game.setClipEnabled(false);
            int sx = wrapCoord(game.viewX, game.bufferWidth);
            int sy = wrapCoord(game.viewY, game.bufferHeight);
            int sw = Math.min(game.viewWidth, game.bufferWidth - sx);
            int sh = Math.min(game.viewHeight, game.bufferHeight - sy);
            game.setClipRect(0, 0, sw, sh);
            // 20 is the value of `Graphics.TOP | Graphics.LEFT`.
            game.drawBackBuffer(game.backBuffer, -sx, -sy, 20);
            int remainW = game.viewWidth - sw;
            int remainH = game.viewHeight - sh;
            // Example: `bufferWidth` 128, `viewWidth` 100, `sx` 60 gives `sw` 68 and `remainW` 32,
            // so buffer columns 0–31 appear at screen x 68–99.
            if (remainW != 0 && sh != 0) {
	            game.setClipRect(sw, 0, remainW, sh);
	            game.drawBackBuffer(game.backBuffer, sw, -sy, 20);
            }
            if (sw != 0 && remainH != 0) {
	            game.setClipRect(0, sh, sw, remainH);
	            game.drawBackBuffer(game.backBuffer, -sx, sh, 20);
            }
            if (remainW != 0 && remainH != 0) {
	            game.setClipRect(sw, sh, remainW, remainH);
	            game.drawBackBuffer(game.backBuffer, sw, sh, 20);
            }
		}
		else
		{
            // Draw backdrop image
	    	drawRegion(game.viewX, game.viewY, game.viewWidth + game.tileWidth, game.viewHeight + game.tileHeight);
		}
		// Objects, texts, movers, panel and title are drawn after the scenery in this order, so
		// each later layer paints over earlier ones.
		drawObjects(game.viewX, game.viewY, game.viewWidth, game.viewHeight);
        updateFloatingText();
        drawMovers();
        // Draw info panel
        if (!game.infoPanel.hidden)
		{
        	game.drawInfoPanel(game.viewWidth - 2, game.viewHeight - game.getInfoPanelHeight() - 2);
        	game.setInfoPanelOffset(2, 2);
        }
        // Draw title at the top right
        int titleWidth = game.font.stringWidth(game.title);
		game.drawBorderedString(game.title, game.viewWidth - titleWidth, 0, 0, 0xffffff);

	}
	
	/**
	 * Draws each mover in list order with the camera offset; nothing is drawn unless `hasMovers`
	 * is set.
	 */
	public void drawMovers()
	{
		/***** Movers (moving animations) *****/
		if (game.hasMovers)
		{
			game.setClipEnabled(false);
		    Mover mover;
			for (int i = 0; i < game.movers.size(); i++)
			{
				mover = (Mover) game.movers.elementAt(i);
				mover.draw(game, game.viewX, game.viewY);
			}
		}
	}

	/**
	 * Ages every floating text by one step per call, moves it right by one pixel, and removes it
	 * once its life reaches -2.
	 */
	public void updateFloatingText()
	{
		// Update and draw all active floating texts
        GameState.FloatingText floatText;
        int colorR, colorG, colorB;
		for (int i = 0; i < game.floatingTexts.size(); i++)
		{
		    floatText = (GameState.FloatingText) game.floatingTexts.elementAt(i);
		    floatText.life--;
		    floatText.x++;
		    if (floatText.life <= -2)
            {
                // Stepping the index back makes the element that shifted into this slot get
                // processed next.
                game.floatingTexts.removeElementAt(i);
                i--;
                continue;
            }
			// Splits the duration into four bands that control vertical motion. For duration 40,
			// `quarter` is 10: life 35 rises 5 pixels, and life 15 rises (15-10)>>1 = 2.
			int quarter = floatText.duration >> 2;
			if (floatText.life < floatText.duration)
			{
				// Grows by 2 per frame as life falls below the duration.
				int anim = ((floatText.duration - floatText.life) << 1);
				// Faded text and white colours; computed but not applied
	            colorR = Math.max(((floatText.color >> 16) & 0xff) - anim, 0);
	            colorG = Math.max(((floatText.color >> 8) & 0xff) - anim, 0);
	            colorB = Math.max(((floatText.color) & 0xff) - anim, 0);
	            int fadedColor = ((colorR << 16) | (colorG << 8) | (colorB));
	            colorR = Math.max(((0xffffff >> 16) & 0xff) - anim, 0);
	            colorG = Math.max(((0xffffff >> 8) & 0xff) - anim, 0);
	            colorB = Math.max(((0xffffff) & 0xff) - anim, 0);
	            int fadedWhite = ((colorR << 16) | (colorG << 8) | (colorB));

				// Move the text depending on the remaining life
				if (floatText.life > (quarter * 3))
				{
					// Both top bands use the same offset, so in the second band life minus 3*quarter
					// is not positive and the text does not rise.
					floatText.y -= (floatText.life - (quarter * 3));
				} else if (floatText.life > (quarter << 1))
				{
					floatText.y -= (floatText.life - (quarter * 3));
				} else if (floatText.life > quarter)
				{
					floatText.y -= (floatText.life - quarter) >> 1;
				} else if (floatText.life > 0)
				{
					// In the bottom band life minus quarter is not positive, so the arithmetic shift
					// does not move the text up.
					floatText.y -= (floatText.life - quarter) >> 1;
				}

				int x = floatText.x - game.viewX;
            	String printText = floatText.text;
		        // Texts starting with the speaker prefix are drawn black after an animated icon,
		        // with the prefix stripped; all others are drawn red.
		        if (printText.startsWith(game.speakerPrefix))
		        {
		        	// Speaker texts get an icon in front of them
                    int iconId = game.sheet.xs[49];
		            game.drawAnimFrame(null, iconId, game.tick % game.entities.frameCounts[iconId] + 1, x, floatText.y - game.viewY + 10 + ((game.bubbleHeight - game.entities.spriteHeights[iconId]) >> 1), 0, 0);

		        	x += game.entities.spriteWidths[iconId];
		            printText = printText.substring(game.speakerPrefix.length());
		            game.setColor(0);
		        } else {
		        	game.setColor(0xff0000);
		        }
		        game.setClipEnabled(false);
	        	game.drawString(printText, x, floatText.y - game.viewY + 10, 20);
			}
	        
		    game.floatingTexts.setElementAt(floatText, i);
		}
	}



	/**
	 * Returns -1 when parsing fails for any reason, so a failure cannot be told apart from the
	 * text "-1".
	 */
	public int parseIntSafe(String s)
	{
		int i = -1;
		try
		{
			i = Integer.parseInt(s);
		}
		catch (Exception e)
		{}
		return i;
	}
	
	public void fillIntArray(int a[], int v)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = v;
		}
	}

	public void fillStringArray(String a[], String v)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = v;
		}
	}


	/**
	 * Values are narrowed by the cast, so only the low 16 bits are stored.
	 */
	public void fillShortArray(short a[], int v)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = (short) v;
		}
	}

	/**
	 * Narrowing keeps the low 8 bits; for example 300 is stored as 44.
	 */
	public void fillByteArray(byte a[], int v)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = (byte) v;
		}
	}

}
