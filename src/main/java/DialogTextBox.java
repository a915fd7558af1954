/*
 * Lays out and draws a paged dialog box with wrapped text, inline color tags, selectable choice
 * lines and an optional portrait. The per-page arrays (pageTexts, mapIds, objectIds, states and
 * the rest) are indexed by pageIndex. layoutText splits the current page into screens of
 * lineBuffers.length lines, resuming at nextCharPos, and moves to the next page when one is used
 * up. drawPage renders the current screen, revealing charsShown characters and growing the box in
 * at the start. The input methods react only in host.gameMode 403 or 411, which enterTextState,
 * setChoice and reset (to 401) switch between.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class DialogTextBox {
	GameState host;
	boolean active = false;
	int boxWidth;
	int boxHeight;
	int boxX;
	int boxY;
	int layoutMode;
	int anchor;
	boolean pageActionPending = true;
	short lastSpeaker = -1;
	boolean leftAligned;
	byte[] portraitKinds;
	short[] portraits;
	short[] mapIds;
	short[] objectIds;
	short[] params;
	short[] states;
	byte[] anchors;
	byte[] keepStates;
	StringBuffer[] pageTexts;
	/**
	 * Characters of the current screen revealed so far; drawPage also picks its grow-in scale from
	 * values 0 to 6, and it equals totalChars once the screen is fully shown.
	 */
	int charsShown = 0;
	/**
	 * Index into the per-page arrays such as pageTexts, mapIds and states.
	 */
	int pageIndex = 0;
	/**
	 * Number of the screen requested, counted across all pages; layoutText lays out screens until
	 * renderedPage, the last screen laid out, reaches it.
	 */
	int pageOffset = 0;
	int renderedPage = -1;
	int lineStart = 0;
	/**
	 * Position in pageTexts[pageIndex] where the next screen's layout resumes.
	 */
	int nextCharPos = 0;
	Vector tags;
	Vector tagOffsets;
	/**
	 * Color tags of the current screen, parallel to hexOffsets, which hold each tag's character
	 * offset counted across all lines of the screen; both are null when the screen has no tag.
	 */
	StringBuffer[] hexValues;
	int[] hexOffsets;
	/**
	 * 1 puts the portrait at the right edge of the box, 0 at its left edge.
	 */
	int rightAlign = 1;
	int colorCode = 0;
	int defaultColor;
	/**
	 * Per-line value of a choice line, or -1 for an ordinary line; selection indexes it.
	 */
	int[] choices;
	int selection = 0;
	int totalChars = 0;
	int lineCount = 0;
	StringBuffer[] lineBuffers;

	public DialogTextBox(GameState host) {
		this.host = host;
		this.boxWidth = this.host.screenWidth;
		// Fits visibleLines lines with spacing between them but not after the last, plus margin
		// above and below: lineHeight 14, lineSpacing 2, 3 lines and margin 4 give 16*3 - 2 + 8 =
		// 54.
		this.boxHeight = (this.host.lineHeight + this.host.lineSpacing) * this.host.visibleLines - this.host.lineSpacing + (this.host.margin << 1);
		this.layoutMode = 2;
		this.boxX = 0;
		// The box starts full width at the bottom edge; the centred position of mode 2 only
		// applies once setLayoutMode runs.
		this.boxY = this.host.screenHeight - this.boxHeight;
		this.lineBuffers = new StringBuffer[this.host.visibleLines];
	}

	/**
	 * Positions the box for the given mode without storing it in layoutMode: 0 places a bubble
	 * beside the current page's object, 1 a full-width box at the bottom, 2 a full-width box
	 * centred vertically; any other value only sets pageActionPending.
	 */
	public void setLayoutMode(int mode) {
		pageActionPending = true;
		if (mode == 0) {
			// Speech bubble placed above or below the speaking sprite
			short objectId = objectIds[pageIndex];
			int left = host.objects.xs[objectId] - host.viewX;
			int top = host.objects.ys[objectId] - host.viewY;
			boxWidth = host.screenWidth - 50;
			boxHeight = (host.lineHeight + host.lineSpacing) * host.visibleLines - host.lineSpacing + (host.margin << 1);
			// Centres the bubble horizontally on the object's screen x.
			boxX = left - (boxWidth >> 1);
			anchor = anchors[pageIndex];
			
			// Anchor 0 puts the box 12 pixels above the object's top, anchor 1 puts it 12 pixels
			// below the object's bottom; any other anchor leaves boxY as it was.
			if (anchor == 0) {
				boxY = top - boxHeight - 12;
			} else if (anchor == 1) {
				boxY = top + host.objects.heightOf(host, objectId) + 12;
			}
			System.out.println("byteDialogPos[intChapter] " + anchors[pageIndex]);
			// A box past the left edge moves to x 10, and one past the right edge is pushed back
			// flush against it.
			if (boxX < 0) {
				boxX = 10;
			} else if (boxX + boxWidth > host.screenWidth) {
				boxX = host.screenWidth - boxWidth;
			}
			// A box off the top flips below the object and one off the bottom flips above it, with
			// anchor updated so drawPage keeps the matching edge fixed.
			if (boxY < 0) {
				anchor = 1;
				boxY = top + host.objects.heightOf(host, objectId) + 12;
			} else if (boxY + boxHeight > host.screenHeight) {
				anchor = 0;
				boxY = top - boxHeight - 12;
			}
		} else if (mode == 1) {
			boxWidth = host.screenWidth;
			boxHeight = (host.lineHeight + host.lineSpacing) * host.visibleLines - host.lineSpacing + (host.margin << 1);
			boxX = 0;
			boxY = host.screenHeight - boxHeight;
		} else if (mode == 2) {
			boxWidth = host.screenWidth;
			boxHeight = (host.lineHeight + host.lineSpacing) * host.visibleLines - host.lineSpacing + (host.margin << 1);
			boxX = 0;
			// Shift binds looser than minus, so this is (screenHeight - boxHeight) / 2: a screen
			// 320 high and a box 54 high give 133.
			boxY = host.screenHeight - boxHeight >> 1;
		}
	}

	public final void drawPage() {
		if (this.pageTexts == null) {
			return;
		}
		// Every per-page array is read at pageIndex, so each must be at least as long as
		// pageTexts.
		short mapId = this.mapIds[pageIndex];
		short objectId = this.objectIds[pageIndex];
		short param = this.params[pageIndex];
		short pageState = this.states[pageIndex];
		
		// Fires once per layout, because setLayoutMode sets pageActionPending back to true.
		if (mapId >= 0 && mapId == host.currentMap && param != 0 && pageActionPending) {
			// An object of kind 3 gets a state change through its ref; any other object raises a
			// trigger event carrying its kind and param.
			if (objectId < host.objects.refs.length && host.objects.kinds[objectId] == 3) {
				host.flow.setObjectState(0, 0, host.objects.refs[objectId], 3, param);
			} else {
				host.flow.addTriggerEvent(0, 0, host.currentMap, objectId, host.objects.kinds[objectId], param);
			}
			pageActionPending = false;
		}
		int growFrames = 7;
		int scale = 100;
		// Box grows in over the first frames of a page
		if (charsShown < growFrames && pageOffset == 0 && (layoutMode != 0 && pageOffset == 0 || layoutMode == 0 && objectId != 0 && lastSpeaker != objectId)) {
			if (charsShown == 0) {
				scale = 20;
			} else if (charsShown == 1) {
				scale = 30;
			} else if (charsShown == 2) {
				scale = 50;
			} else if (charsShown == 3) {
				scale = 70;
			} else if (charsShown == 4) {
				scale = 80;
			} else if (charsShown == 5) {
				scale = 90;
			} else if (charsShown == 6) {
				scale = 100;
				// Recording the speaker once the box is full size is what skips the grow-in for
				// that speaker's next bubble.
				lastSpeaker = objectId;
			}
		}
		// The scaled box stays centred on the full box: boxWidth 240 at scale 50 gives scaledWidth
		// 120 and drawX = boxX + 120 - 60.
		int scaledWidth = scale * boxWidth / 100;
		int scaledHeight = scale * boxHeight / 100;
		int drawX = boxX + (boxWidth >> 1) - (scaledWidth >> 1);
		int drawY = boxY + (boxHeight >> 1) - (scaledHeight >> 1);
		// In bubble mode the edge nearest the object stays fixed instead: anchor 0 (above) keeps
		// the bottom edge, anchor 1 (below) keeps the top edge.
		if (layoutMode == 0) {
			if (anchor == 0) {
				drawY = boxY + boxHeight - scaledHeight;
			} else if (anchor == 1) {
				drawY = boxY;
			}
		}

		host.drawBox(drawX, drawY, scaledWidth, scaledHeight);
		short portraitId = this.portraits[pageIndex];
		byte portraitKind = this.portraitKinds[pageIndex];
		// The portrait stands on top of the box with its bottom at drawY; kind 1 is a still
		// picture, kind 2 an animated sprite, and other kinds draw nothing.
		if (portraitId >= 0) {
			if (portraitKind == 1) {
				short iconId = portraitId;
				int px = drawX;
				if (rightAlign == 1) {
					px += scaledWidth - host.pictures.widths[iconId];
				}
				host.drawIcon(host.pictures.ids[iconId], px, drawY - host.pictures.heights[iconId], Graphics.TOP | Graphics.LEFT);
			} else if (portraitKind == 2) {
				short spriteId = portraitId;
				if (spriteId >= 0) {
					int px = drawX;
					if (rightAlign == 1) {
						px += scaledWidth - host.entities.spriteWidths[spriteId];
					}
					// Cycles frames 1..entities.frameCounts[spriteId] as host.tick advances.
					host.drawAnimFrame(null, spriteId, host.tick % host.entities.frameCounts[spriteId] + 1, px, drawY - host.entities.spriteHeights[spriteId], 0, 0);
				}
			}
		}
		int textX = drawX + host.paddingX;
		int textY = drawY + host.margin;
		int textW = boxWidth - (host.paddingX << 1);
		int bufferCount = this.lineBuffers.length;
		host.setClipEnabled(false);
		// drawn counts the characters of earlier lines, so shown - drawn is what remains for this
		// line: with 10 shown and lines of 6 and 8 characters, the first line shows 6 and the
		// second 4.
		int shown = this.charsShown;
		int drawn = 0;
		// Each draw starts from defaultColor, which layoutText sets to the last tag color of the
		// previous screen, so a color carries across screen breaks.
		this.colorCode = this.defaultColor;
		int tagIndex = 0;
		int tagCount = 0;
		if (this.hexValues != null) {
			tagCount = this.hexValues.length;
		}
		
		if (layoutMode == 2) {
			// Centres the lines vertically but never nearer the top than margin; lineCount is the
			// index of the last line, so lineCount + 1 lines are measured: boxHeight 54,
			// lineHeight 14, lineSpacing 2 and lineCount 0 give (54 - 16 + 2) >> 1 = 20.
			textY = drawY + Math.max(host.margin, (boxHeight - ((host.lineHeight + host.lineSpacing) * (this.lineCount + 1)) + host.lineSpacing >> 1));
		}
		for (int lineIdx = 0; drawn < shown && lineIdx < bufferCount; lineIdx++) {
			if (layoutMode == 2 && !this.leftAligned) {
				int stringWidth = host.font.stringWidth(this.lineBuffers[lineIdx].toString());
				// Centred text starts at (boxWidth - width) / 2, never left of the padded box
				// edge.
				textX = Math.max(drawX + host.paddingX, boxWidth - stringWidth >> 1);
			}
			// Only the selected choice line gets the bar, drawn the full text width behind it.
			if (this.choices[lineIdx] >= 0 && lineIdx == this.selection) {
				host.setColor(host.choiceBarColor());
				host.fillRect(textX, textY, textW, host.lineHeight);
			}
			host.setColor(this.colorCode);
			int lineLen = this.lineBuffers[lineIdx].length();
			int lineShown = Math.min(shown - drawn, lineLen);
			if (this.hexValues != null) {
				// Draw the line in segments, switching color at each tag offset
				int segX = textX;
				int segStart = 0;
				int segEnd = 0;
				int end;
				for (int offset = 0; offset < lineShown; offset = end) {
					// tagIndex carries over between lines because the offsets count from the start
					// of the screen. With tags at 0 and 5 and "abcdefgh" fully shown, the first
					// pass takes the color at 0 and draws "abcde", the second takes the color at 5
					// and draws "fgh".
					if (this.hexOffsets[tagIndex] <= drawn + offset) {
						// Tags hold six hex digits, parsed in base 16 into the value passed to
						// setColor.
						this.colorCode = Integer.parseInt(this.hexValues[tagIndex].toString(), 16);
						if (tagIndex < tagCount - 1) {
							tagIndex++;
							// Draws up to the next tag's offset or the revealed end, whichever
							// comes first; after the last tag the rest of the line keeps that
							// color.
							end = Math.min(lineShown, this.hexOffsets[tagIndex] - drawn);
						} else {
							end = lineShown;
						}
					} else {
						end = Math.min(lineShown, this.hexOffsets[tagIndex] - drawn);
					}
					if (end - offset > 0) {
						String segment = this.lineBuffers[lineIdx].toString().substring(offset, end);
						host.setColor(this.colorCode);
						host.drawString(segment, segX, textY, Graphics.TOP | Graphics.LEFT);
						segX += host.font.stringWidth(segment);
					}
				}
			} else {
				String segment = this.lineBuffers[lineIdx].toString();
				if (lineShown < lineLen) {
					segment = segment.substring(0, lineShown);
				}
				host.drawString(segment, textX, textY, Graphics.TOP | Graphics.LEFT);
			}
			// Adds the whole line length, not just the revealed part; the loop ends once drawn
			// reaches shown.
			drawn += lineLen;
			textY += host.lineHeight + host.lineSpacing;
		}
		// The corner and marker sprites are placed with the full boxWidth and boxHeight, so they
		// are drawn only once the box has reached scale 100; a negative sprite id stops all the
		// decoration that follows.
		if (scale == 100) {
			int leftId = host.sheet.xs[51];
			if (leftId < 0) {
				return;
			}
			int rightId = host.sheet.xs[52];
			if (rightId < 0) {
				return;
			}
			host.drawAnimFrame(null, leftId, 1, drawX, drawY - 1, 0, 0);
			host.drawAnimFrame(null, rightId, 1, drawX + this.boxWidth - host.entities.spriteWidths[rightId], drawY + this.boxHeight - host.entities.spriteHeights[rightId] + 1, 0, 0);
			int closeId = host.sheet.xs[67];
			if (closeId < 0) {
				return;
			}
			// Each marker frame holds for 4 ticks: with 3 frames, ticks 0 to 3 show frame 1, 4 to
			// 7 frame 2, 8 to 11 frame 3, and then it repeats.
			host.drawAnimFrame(null, closeId, (host.tick % (host.entities.frameCounts[closeId] << 2) >> 2) + 1, drawX + this.boxWidth - 6 - host.entities.spriteWidths[closeId], drawY + this.boxHeight - 5 - host.entities.spriteHeights[closeId] + 1, 0, 0);
		}

		if (mapId >= 0 && mapId == host.currentMap && pageState != 0) {
		}
	}

	/**
	 * Lays out screens until renderedPage catches up with pageOffset, and returns false after
	 * calling reset once the last page has run out. Each screen refills lineBuffers, choices,
	 * selection, totalChars and the color tags from pageTexts[pageIndex], starting at nextCharPos.
	 */
	public boolean layoutText() {
		if (this.layoutMode == 0) {
			// Bubble mode wraps against the narrower bubble width that setLayoutMode uses for mode
			// 0.
			this.boxWidth = host.screenWidth - 50;
		} else {
			this.boxWidth = host.screenWidth;
		}
		boolean more = true;
		while (pageOffset > this.renderedPage) {
			this.active = true;
			lineCount = 0;
			int bufferCount = this.lineBuffers.length;
			this.choices = new int[bufferCount];
			this.selection = -1;
			int lineW = 0;
			// The wrapping width leaves borderSize free on each side.
			int maxW = this.boxWidth - (host.borderSize << 1);
			for (int k = 0; k < bufferCount; k++) {
				this.lineBuffers[k] = new StringBuffer();
				this.choices[k] = -1;
			}
			this.renderedPage++;
			this.lineStart = this.nextCharPos;
			int textLength = this.pageTexts[pageIndex].length();
			// A used-up page hands over to the next: its state becomes -1 unless keepStates for
			// the page is non-zero, and a page on the current map copies its state into
			// host.objects.codes for its object, as does the page that follows.
			if (this.lineStart >= textLength) {
				this.lineStart = 0;
				this.nextCharPos = 0;
				if (this.keepStates[pageIndex] == 0) {
					this.states[pageIndex] = -1;
				}
				if (this.mapIds[pageIndex] == host.currentMap) {
					host.objects.codes[this.objectIds[pageIndex]] = this.states[pageIndex];
				}
				if (pageIndex + 1 >= this.pageTexts.length) {
					more = false;
					this.reset();
					break;
				}
				pageIndex++;
				if (this.mapIds[pageIndex] == host.currentMap) {
					host.objects.codes[this.objectIds[pageIndex]] = this.states[pageIndex];
				}
				textLength = this.pageTexts[pageIndex].length();
			}
			int pos = this.lineStart;
			this.tags = new Vector();
			this.tagOffsets = new Vector();
			for (; pos < textLength; pos++) {
				char ch = this.pageTexts[pageIndex].charAt(pos);
				if (ch == '\n') {
					lineCount++;
					lineW = 0;
					// When every line is full the newline is consumed, so the next screen does not
					// open with an empty line.
					if (lineCount >= bufferCount) {
						pos++;
						break;
					}
				} else if (ch == '^') {
				} else if (ch == '|') {
					// "|value^" marks the current line as a selectable choice
					String text = this.pageTexts[pageIndex].toString();
					// The value runs from after '|' to the next '^' and the marker adds no text:
					// "|2^" gives the current line value 2, and pos lands on the '^', which the
					// loop's increment passes. A non-numeric value arrives as -1 through
					// safeParseInt.
					int close = text.indexOf("^", pos);
					String valueText = text.substring(pos + 1, close);
					setChoice(this.lineCount, safeParseInt(valueText));
					pos = close;
					lineCount++;
					lineW = 0;
					if (lineCount >= bufferCount) {
						pos++;
						break;
					}
				} else {
					// A tag needs the '#' plus six more characters; a shorter tail is laid out as
					// plain text.
					if (ch == '#' && this.pageTexts[pageIndex].length() - pos >= 7) {
						// "#RRGGBB" switches the text color from this offset on
						String tagText = this.pageTexts[pageIndex].toString().substring(pos + 1, pos + 7);
						int offset = 0;
						// The offset is the count of characters already placed on this screen, so
						// the new color starts at the next character laid out.
						for (int k = 0; k <= this.lineCount; k++) {
							offset += this.lineBuffers[k].length();
						}
						this.tagOffsets.addElement(new Integer(offset));
						this.tags.addElement(new StringBuffer(tagText));
						// Together with the loop's increment this moves past all seven characters
						// of the tag.
						pos += 6;
					} else {
						int charWidth = host.font.charWidth(ch);
						lineW += charWidth;
						// A character that overflows starts the next line: maxW 100 with
						// characters 14 wide fits 7 (98), and the 8th opens a new line with lineW
						// 14.
						if (lineW > maxW) {
							lineCount++;
							lineW = charWidth;
							if (lineCount >= bufferCount) {
								// Unlike the newline case pos is not advanced, so the overflowing
								// character opens the next screen.
								break;
							}
						}
						this.lineBuffers[this.lineCount].append(ch);
					}
				}
			}
			this.nextCharPos = pos;
			// hexValues still holds the previous screen's tags here, so its last color becomes the
			// new screen's starting color before the tags are rebuilt below.
			if (this.hexValues != null) {
				this.defaultColor = Integer.parseInt(this.hexValues[this.hexValues.length - 1].toString(), 16);
			}
			totalChars = 0;
			for (int k = 0; k < this.lineBuffers.length; k++) {
				this.totalChars += this.lineBuffers[k].length();
			}
			// a page with a choice is shown in full (setChoice ran before this page's count)
			if (this.selection >= 0) {
				this.charsShown = this.totalChars;
			}
			int size = this.tags.size();
			if (size > 0) {
				// Merge color tags that share the same offset, keeping the last one
				this.hexValues = new StringBuffer[size];
				this.hexOffsets = new int[size];
				int idx = -1;
				for (int k = 0; k < size; k++) {
					int offset = ((Integer) this.tagOffsets.elementAt(k)).intValue();
					// Offsets never decrease because tags are added in text order, so comparing
					// with the last kept offset catches every duplicate: offsets 0, 0, 5 compact
					// to 0 and 5, with the second tag at 0 kept.
					if (idx < 0 || offset != this.hexOffsets[idx]) {
						idx++;
					}
					if (idx >= 0) {
						this.hexOffsets[idx] = offset;
						this.hexValues[idx] = (StringBuffer) this.tags.elementAt(k);
					}
				}
				idx++;
				StringBuffer[] buffers = new StringBuffer[idx];
				int[] offs = new int[idx];
				for (int k = 0; k < idx; k++) {
					buffers[k] = this.hexValues[k];
					offs[k] = this.hexOffsets[k];
				}
				this.hexValues = buffers;
				this.hexOffsets = offs;
			} else {
				this.hexValues = null;
				this.hexOffsets = null;
			}
			String first = this.lineBuffers[0].toString();
			// When keepPortraitSide is set or the first line has no fullwidth colon, rightAlign
			// keeps the value from the previous screen.
			if (host.keepPortraitSide || first.indexOf("\uff1a") == -1) {
				continue;
			}
			// Lines of this speaker keep the portrait on the left
			if (first.startsWith("\u5468\u661f\u661f\uff1a") || first.indexOf("\u5468\u661f\u661f\uff1a") == 7) {
				this.rightAlign = 0;
			} else {
				this.rightAlign = 1;
			}
		}
		// reset leaves the mode at 401, so a finished dialog is not positioned again.
		if (host.gameMode != 401) {
			this.setLayoutMode(this.layoutMode);
		}
		return more;
	}

	/**
	 * The first choice line found becomes the default selection, and the state switches to 411.
	 * layoutText shows the page in full once it has counted the page's characters.
	 */
	public void setChoice(int index, int value) {
		this.charsShown = this.totalChars;
		if (this.selection < 0) {
			this.selection = index;
		}
		this.choices[index] = value;
		this.enterSelectState();
		this.anchor = 0;
		this.leftAligned = false;
	}

	/**
	 * In text mode the first press reveals the rest of the screen and a second press lays out the
	 * next one; when no text is left, layoutText calls reset.
	 */
	public void nextPage() {
		if (host.gameMode != 403) {
			return;
		}
		if (this.charsShown < this.totalChars) {
			this.charsShown = this.totalChars;
		} else {
			this.pageOffset++;
			this.charsShown = 0;
			this.layoutText();
		}
	}

	/**
	 * Same two-step behavior as nextPage, moving one screen back.
	 */
	public void prevPage() {
		if (host.gameMode != 403) {
			return;
		}
		if (this.charsShown < this.totalChars) {
			this.charsShown = this.totalChars;
		} else {
			this.pageOffset--;
			this.charsShown = 0;
			// the layout only runs forward, so the screens are laid out again from the first
			this.renderedPage = -1;
			this.pageIndex = 0;
			this.nextCharPos = 0;
			// Clearing the tags and defaultColor lets the replay start from the default color, as
			// a fresh dialog does.
			this.hexValues = null;
			this.defaultColor = 0;
			this.layoutText();
		}
	}

	public void enterSelectState() {
		host.gameMode = 411;
	}

	public void enterTextState() {
		host.gameMode = 403;
	}

	/**
	 * lines becomes null, which makes drawPage return at once. mapIds, objectIds and the other
	 * per-page arrays are kept.
	 */
	public void reset() {
		this.active = false;
		this.layoutMode = 0;
		this.anchor = 0;
		this.leftAligned = false;
		this.charsShown = 0;
		this.pageIndex = 0;
		this.pageOffset = 0;
		this.renderedPage = -1;
		this.lineStart = 0;
		this.nextCharPos = 0;
		this.tags = null;
		this.tagOffsets = null;
		this.hexValues = null;
		this.hexOffsets = null;
		this.rightAlign = 1;
		this.defaultColor = 0;
		this.portraitKinds = null;
		this.portraits = null;
		this.pageTexts = null;
		this.choices = null;
		this.selection = 0;
		this.totalChars = 0;
		this.lineCount = 0;
		// 401 marks the dialog closed: layoutText skips positioning in it, and the paging and
		// selection methods act only in 403 and 411.
		host.gameMode = 401;
	}

	/**
	 * Reads the selected value before reset sets choices to null, so it must be called while a
	 * laid-out screen has choices; the result is -1 when the selected line is not a choice.
	 */
	public int takeChoice() {
		int value = this.choices[this.selection];
		for (int idx = 0; idx < this.choices.length; idx++) {
			this.choices[idx] = -1;
		}
		this.reset();
		return value;
	}

	/**
	 * Moves to the nearest choice line below, skipping ordinary lines; at the last choice the
	 * selection stays where it is.
	 */
	public void selectNext() {
		if (host.gameMode != 411) {
			return;
		}
		int length = this.choices.length;
		for (int idx = this.selection + 1; idx < length; idx++) {
			if (this.choices[idx] >= 0) {
				this.selection = idx;
				break;
			}
		}
	}

	/**
	 * Moves to the nearest choice line above, staying put at the first choice.
	 */
	public void selectPrev() {
		if (host.gameMode != 411) {
			return;
		}
		for (int idx = this.selection - 1; idx >= 0; idx--) {
			if (this.choices[idx] >= 0) {
				this.selection = idx;
				break;
			}
		}
	}

	/**
	 * Returns -1 for null or non-numeric text, so a failure cannot be told apart from the text
	 * "-1".
	 */
	public int safeParseInt(String text) {
		int value = -1;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}
}
