package com.melrolin;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

public class ImPlayerConsole
extends ImPlayer
{
	int selectedButton;
	int[] buttonX;
	Color backgroundColor;
	Color foregroundColor;
	int[] markerPositions;
	boolean filled;
	Image buffer;
	int textWidth;
	
	public ImPlayerConsole() {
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
		if ((this.buffer == null) || (this.movieBounds == null))
			return;
		for (int i = 0; i < this.markerPositions.length; i++) {
			if (this.markerPositions[i] == time)
				drawPosition(i + 1);
		}
	}
	
	public final boolean handleEvent(Event event) {
		switch (event.id) {
		case 501:
		case 502:
		case 503:
		case 506:
			if (this.movieBounds == null)
				break;
			int i = 0;
			int j = -1;
			int k = this.movieBounds.height + 4;
			if ((event.y > k) && (event.y < k + 16)) {
				for (int m = 0; m < 5; m++) {
					int n = this.buttonX[m];
					if ((event.x < n) || (event.x >= n + 16))
						continue;
					int top = 4;
					if (event.id == 502) {
						i = 1;
						switch (m) {
						case 0:
							clearHold();
							stop();
							rewind();
							start();
							break;
						case 1:
							clearHold();
							for (int marker = this.markerPositions.length - 1; marker >= 0; marker--) {
								if (this.markerPositions[marker] >= this.currentFrame)
									continue;
								if (marker > 0)
									--marker;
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
							this.filled = (!this.filled);
							if (this.filled)
								setSoundLevel(0);
							else {
								setSoundLevel(255);
							}
						}
					}
					else if (event.id == 501) {
						i = 1;
						j = m;
						++n;
						++top;
					} else {
						j = m;
					}
					if (i == 0)
						break;
					drawButton(m, n, top); break;
				}
			}

			if (j != this.selectedButton) {
				if (this.selectedButton >= 0) {
					drawButton(this.selectedButton, this.buttonX[this.selectedButton], 4);
				}
				this.selectedButton = j;
			}
			if (event.y >= k) {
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
			openResource(3);
			int i = readInt();
			int limit = elementLength();
			if (i < 0) {
				i = 0;
			} else if (i > limit) {
				i = limit;
			}
			this.markerPositions = new int[i];
			int j = 0;
			int k = readInt();
			for (int m = 0; m < i; m++) {
				int n = readInt();
				int end = readInt();
				int length = end - k;
				int savedPosition = tell();
				seek(k);
				int afterDash = 0;
				int number = 0;
				// Markers whose name carries a positive number after a '-' are not listed.
				for (int p = 0; p < length; p++) {
					int ch = (char)readByte();
					if (ch == 45) {
						afterDash = 1;
					} else if (afterDash != 0) {
						if ((ch >= 48) && (ch <= 57)) {
							number = number * 10 + (ch - 48);
						} else {
							number = -1;
						}
					}
				}
				if (number <= 0)
					this.markerPositions[(j++)] = n;
				seek(savedPosition);
				k = end;
			}
			closeResource();

			if (j < i) {
				System.arraycopy(this.markerPositions, 0, this.markerPositions = new int[j], 0, j);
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
			this.buttonX[4] = (width - 16 - 12);
			this.buffer = createImage(width, 24);
			Graphics bufferGraphics = this.buffer.getGraphics();
			bufferGraphics.setColor(this.backgroundColor);
			bufferGraphics.fillRect(0, 0, width, 24);
			bufferGraphics.dispose();
			int i = 12;
			for (int b = 0; b < 5; b++) {
				drawButton(b, this.buttonX[b], 4);
				i += 28;
			}
			this.selectedButton = -1;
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
			if (this.filled) {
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
		repaint(x - 1, this.movieBounds.height + y - 1, 19, 19);
	}
	
	private void drawPosition(int position) {
		if (this.markerPositions == null)
			return;
		Graphics graphics = this.buffer.getGraphics();
		graphics.setColor(this.backgroundColor);
		String str = Integer.toString(position) + '/' + Integer.toString(this.markerPositions.length);

		FontMetrics fontMetrics = graphics.getFontMetrics();
		int i = fontMetrics.stringWidth(str) + 6;
		if (i > this.textWidth) {
			this.textWidth = i;
		}
		int j = this.movieBounds.width - 16 - 12;
		int k = j - this.textWidth;
		graphics.fillRect(k, 0, this.textWidth, 24);
		graphics.setColor(this.foregroundColor);
		graphics.drawString(str, j - i, 17);
		graphics.dispose();
		repaint(k, this.movieBounds.height, this.textWidth, 24);
	}

	
	public final void resize(int width, int height) {
		this.buffer = null;
		this.buttonX[4] = (width - 16 - 12);
		repaint(0, height, width, 24);
		super.resize(width, height + 24);
	}

	
	private void drawArrow(Graphics graphics, int x, int y, boolean pointsLeft) {
		int i = 1;
		int j = 5;
		y += 3;
		while (j != 0) {
			graphics.fillRect(x, y++, i, 1);
			if (pointsLeft)
				--x;
			i++;
			j--;
		}
		while (i != 0) {
			graphics.fillRect(x, y++, i, 1);
			if (pointsLeft)
				x++;
			--i;
		}
	}

	
	private void clearHold() {
		if (this.paused) {
			this.paused = false;
			drawButton(2, 68, 4);
		}
	}

	
	public final void update(Graphics graphics) {
		drawControls(graphics);
		super.update(graphics);
	}
}
