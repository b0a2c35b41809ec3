package com.melrolin;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

/**
 * Player with a 24-pixel control strip below the movie. The strip holds five 16-pixel buttons
 * (restart, previous marker, pause, next marker, mute) and a "current/total" marker counter.
 */
public class ImPlayerConsole
extends ImPlayer
{
	int selectedButton;
	int[] buttonX;
	Color backgroundColor;
	Color foregroundColor;
	int[] markerPositions;
	boolean muted;
	Image buffer;
	int textWidth;
	
	public ImPlayerConsole() {
		// Left edges of the buttons inside the strip. The last one is moved to 12 pixels from the
		// right edge once the width is known.
		this.buttonX = new int[] { 12, 40, 68, 96, 124 };
		
		this.backgroundColor = Color.black;
		this.foregroundColor = Color.gray;
	}
	
	final Color getColorParam(String name, Color color) {
		String str = getParameter(name);
		if (str != null) {
			color = new Color(Integer.parseInt(str, 16));
		}
		return color;
	}
	
	final void positionChanged(int time) {
		super.positionChanged(time);
		// drawPosition paints into the strip buffer, so nothing is drawn before the strip exists.
		if ((this.buffer == null) || (this.movieBounds == null))
			return;
		for (int i = 0; i < this.markerPositions.length; i++) {
			// The counter is 1-based, so reaching the first marker shows "1/N".
			if (this.markerPositions[i] == time)
				drawPosition(i + 1);
		}
	}
	
	public final boolean handleEvent(Event event) {
		switch (event.id) {
		case Event.MOUSE_DOWN:
		case Event.MOUSE_UP:
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
			if (this.movieBounds == null)
				break;
			int redraw = 0;
			int hovered = -1;
			int barTop = this.movieBounds.height + 4;
			// Buttons start 4 pixels below the movie and are 16 pixels tall. The hit test excludes
			// the top and bottom edges and the right edge.
			if ((event.y > barTop) && (event.y < barTop + 16)) {
				for (int button = 0; button < 5; button++) {
					int x = this.buttonX[button];
					if ((event.x < x) || (event.x >= x + 16))
						continue;
					int y = 4;
					if (event.id == Event.MOUSE_UP) {
						redraw = 1;
						switch (button) {
						case 0:
							clearHold();
							stop();
							rewind();
							start();
							break;
						case 1:
							clearHold();
							// Searches backwards for the last marker before the current frame,
							// which starts the section being played, then steps one more back.
							// With markers {0, 100, 200} at frame 150 it lands on 0. Nothing
							// happens when no marker lies before the frame.
							for (int marker = this.markerPositions.length - 1; marker >= 0; marker--) {
								if (this.markerPositions[marker] >= this.currentFrame)
									continue;
								if (marker > 0)
									--marker;
								// While a worker is active the jump is queued instead of seeking
								// directly.
								if (this.worker != null) {
									this.pendingFrame = this.markerPositions[marker];
									break;
								}
								stop();
								seekTo(this.markerPositions[marker]);
								start();
								break;
							}
							break;
						case 2:
							this.paused = (!this.paused);
							break;
						case 3:
							clearHold();
							// Markers are only used when skipForward reports that it did not move.
							if (skipForward()) {
								break;
							}
							for (int marker = 0; marker < this.markerPositions.length; marker++) {
								if (this.markerPositions[marker] <= this.currentFrame)
									continue;
								this.pendingFrame = this.markerPositions[marker];
								break;
							}
							break;
						case 4:
							this.muted = (!this.muted);
							if (this.muted)
								setSoundLevel(0);
							else {
								setSoundLevel(255);
							}
						}
					}
					else if (event.id == Event.MOUSE_DOWN) {
						redraw = 1;
						hovered = button;
						// A pressed button is drawn one pixel down and to the right.
						++x;
						++y;
					} else {
						hovered = button;
					}
					if (redraw == 0)
						break;
					drawButton(button, x, y); break;
				}
			}

			// Leaving a button, by moving off it or releasing, redraws the previous one in its
			// normal position.
			if (hovered != this.selectedButton) {
				if (this.selectedButton >= 0) {
					drawButton(this.selectedButton, this.buttonX[this.selectedButton], 4);
				}
				this.selectedButton = hovered;
			}
			// Events on or below the strip are not passed to the superclass handler.
			if (event.y >= barTop) {
				return false;
			}
		}
		return super.handleEvent(event);
	}

	
	public final void init() {
		super.init();
		this.backgroundColor = getColorParam("COLOR0", this.backgroundColor);
		this.foregroundColor = getColorParam("COLOR1", this.foregroundColor);
	}

	
	public final boolean load(URL base, String url) {
		if (super.load(base, url)) {
			// Resource 3 holds a count, then the start offset of the first name, then a frame and
			// a name end offset for each marker. Each name ends where the next one begins.
			openResource(3);
			int count = readInt();
			int limit = elementLength();
			// The count is clamped to 0..elementLength() so a bad header cannot size the array
			// past the resource.
			if (count < 0) {
				count = 0;
			} else if (count > limit) {
				count = limit;
			}
			this.markerPositions = new int[count];
			int kept = 0;
			int nameStart = readInt();
			for (int marker = 0; marker < count; marker++) {
				int frame = readInt();
				int end = readInt();
				int length = end - nameStart;
				// Name bytes are read out of line, and the saved position returns to the frame/end
				// table.
				int savedPosition = tell();
				seek(nameStart);
				int afterDash = 0;
				int number = 0;
				// Markers whose name carries a positive number after a '-' are not listed.
				for (int p = 0; p < length; p++) {
					int ch = readByte();
					if (ch == '-') {
						afterDash = 1;
					} else if (afterDash != 0) {
						if ((ch >= '0') && (ch <= '9')) {
							number = number * 10 + (ch - '0');
						} else {
							number = -1;
						}
					}
				}
				if (number <= 0)
					this.markerPositions[(kept++)] = frame;
				seek(savedPosition);
				nameStart = end;
			}
			closeResource();

			// Drops the unused tail left by skipped markers.
			if (kept < count) {
				System.arraycopy(this.markerPositions, 0, this.markerPositions = new int[kept], 0, kept);
			}
			return true;
		}
		return false;
	}

	
	public final void paint(Graphics graphics) {
		drawControls(graphics);
		super.paint(graphics);
	}

	
	private void drawControls(Graphics graphics) {
		if ((this.buffer == null) && (this.movieBounds != null)) {
			int width = this.movieBounds.width;
			// For example, a width of 320 puts the mute button at 292.
			this.buttonX[4] = (width - 16 - 12);
			this.buffer = createImage(width, 24);
			Graphics bufferGraphics = this.buffer.getGraphics();
			bufferGraphics.setColor(this.backgroundColor);
			bufferGraphics.fillRect(0, 0, width, 24);
			bufferGraphics.dispose();
			for (int b = 0; b < 5; b++) {
				drawButton(b, this.buttonX[b], 4);
			}
			this.selectedButton = -1;
			// The buffer is built lazily because the movie size is known only after loading. The
			// selection is reset because all buttons were just drawn unpressed.
			drawPosition(1);
		}
		if (this.buffer != null) {
			int height = this.movieBounds.height;
			graphics.drawImage(this.buffer, 0, height, null);
		}
	}
	
	private void drawButton(int button, int x, int y) {
		if (this.buffer == null)
			return;
		Graphics graphics = this.buffer.getGraphics();
		graphics.setColor(this.backgroundColor);
		// Clears 19 pixels from x-1 so both the normal outline and the one-pixel-shifted pressed
		// outline are erased.
		graphics.fillRect(x - 1, y - 1, 19, 19);
		graphics.setColor(this.foregroundColor);
		graphics.drawRect(x, y, 16, 16);
		switch (button) {
		case 0:
			graphics.fillRect(x + 3, y + 3, 3, 11);
			drawArrow(graphics, x + 16 - 3 - 1, y, true);
			break;
		case 1:
			graphics.fillRect(x + 16 - 6 + 1, y + 3, 3, 11);
			drawArrow(graphics, x + 16 - 9 + 1, y, true);
			break;
		case 2:
			if (this.paused)
				drawArrow(graphics, x + 6, y, false);
			else {
				graphics.fillRect(x + 8 - 3 - 1, y + 3, 3, 11);
				graphics.fillRect(x + 8 + 1, y + 3, 3, 11);
			}
			break;
		case 3:
			graphics.fillRect(x + 3, y + 3, 3, 11);
			drawArrow(graphics, x + 9 - 1, y, false);
			break;
		case 4:
			graphics.fillRect(x + 3, y + 8 - 1, 3, 4);
			drawArrow(graphics, x + 16 - 3 - 2 - 2, y, true);
			if (this.muted) {
				graphics.drawLine(x, y, x + 16, y + 16);
				graphics.drawLine(x + 16, y, x, y + 16);
			} else {
				graphics.drawLine(x + 16 - 5, y + 8, x + 16 - 2, y + 8);
				graphics.drawLine(x + 16 - 5, y + 8 - 2, x + 16 - 2, y + 8 - 5);

				graphics.drawLine(x + 16 - 5, y + 8 + 2, x + 16 - 2, y + 8 + 5);
			}
			break;
		}
		graphics.dispose();
		// The buffer is drawn below the movie, so its coordinates shift down by the movie height.
		repaint(x - 1, this.movieBounds.height + y - 1, 19, 19);
	}
	
	private void drawPosition(int position) {
		if (this.markerPositions == null)
			return;
		Graphics graphics = this.buffer.getGraphics();
		graphics.setColor(this.backgroundColor);
		String str = Integer.toString(position) + '/' + Integer.toString(this.markerPositions.length);

		FontMetrics fontMetrics = graphics.getFontMetrics();
		int width = fontMetrics.stringWidth(str) + 6;
		// The width only grows, so a shorter label fully covers a longer earlier one.
		if (width > this.textWidth) {
			this.textWidth = width;
		}
		int right = this.movieBounds.width - 16 - 12;
		int left = right - this.textWidth;
		graphics.fillRect(left, 0, this.textWidth, 24);
		graphics.setColor(this.foregroundColor);
		graphics.drawString(str, right - width, 17);
		graphics.dispose();
		repaint(left, this.movieBounds.height, this.textWidth, 24);
	}

	
	public final void resize(int width, int height) {
		// Forces drawControls to rebuild the strip at the new width. The applet grows by 24 pixels
		// to make room for it.
		this.buffer = null;
		this.buttonX[4] = (width - 16 - 12);
		repaint(0, height, width, 24);
		super.resize(width, height + 24);
	}

	
	/**
	 * Draws an 11-row triangle, 6 pixels at its widest, starting 3 pixels below y. With pointsLeft
	 * the right edge stays at x and the tip points left; otherwise the left edge stays at x.
	 */
	private void drawArrow(Graphics graphics, int x, int y, boolean pointsLeft) {
		int width = 1;
		int rows = 5;
		y += 3;
		while (rows != 0) {
			graphics.fillRect(x, y++, width, 1);
			if (pointsLeft)
				--x;
			width++;
			rows--;
		}
		while (width != 0) {
			graphics.fillRect(x, y++, width, 1);
			if (pointsLeft)
				x++;
			--width;
		}
	}

	
	private void clearHold() {
		// Unpauses and redraws the pause button so its icon matches the state.
		if (this.paused) {
			this.paused = false;
			drawButton(2, this.buttonX[2], 4);
		}
	}

	
	public final void update(Graphics graphics) {
		drawControls(graphics);
		super.update(graphics);
	}
}
