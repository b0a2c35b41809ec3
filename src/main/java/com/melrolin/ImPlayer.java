package com.melrolin;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ImPlayer
extends Applet
implements Runnable
{
	// slots 0, 1, 2, 5: number, text, value, name; 3, 4, 6: from and to what ms a sound plays at
	// what volume; 7, 9, 11, 12: the data's length, type, offset and chunk
	static final int[] MEMBER_KEYS = { 31, 33, 16, 3, 4, 26, 6, 7, 8, 9, 10, 11, 12 };
	// the score's six values of a channel: member, locH, locV, width, height, script
	static final int[] CELL_KEYS = { 14, 8, 22, 11, 12, 25 };
	static final int[] palette = { 10, 11, 12 };
	static final int movieResource = 5;
	
	URL movieUrl;
	DataInputStream input;
	byte[][] chunkData;
	int[] chunkSizes;
	int[] chunkFill;
	ImList[] resources;
	
	int scriptIndex;
	int codePosition;
	int dataOffset;
	int scriptResource;
	/**
	 * Saved read positions, four ints for each openResource(), popped by closeResource().
	 */
	ImList cursors;
	
	ImRanto ranto;
	Thread worker;
	boolean running;
	boolean paused;
	int pendingFrame;
	int currentFrame;
	int duration;
	int runningTime;
	int tempo;
	long nextAction;
	int lockFlag;
	int[][] score;
	ImList[] sprites;
	Rectangle movieBounds;
	Hashtable cache;
	Hashtable namedValues;
	
	int mouseX;
	int mouseY;
	int modifiers;
	int buttonState;
	boolean buttonHandled;
	int keyChar;
	int keyCode;
	int lastClick;
	
	ImList[] soundChannels;
	AudioStreamBase[] soundStreams;
	Thread[] soundThreads;
	int soundLevel;
	
	public ImPlayer() {
		this.cursors = new ImList(8);
		this.cache = new Hashtable();
		this.namedValues = new Hashtable();
		this.soundChannels = new ImList[2];
		this.soundStreams = new AudioStreamBase[2];
		this.soundThreads = new Thread[2];
		this.soundLevel = 255;
		for (int i = 0; i < 2; i++) {
			// a sound channel's one property: the volume, key 21
			this.soundChannels[i] = new ImList(0, new int[] { 21 });
			this.soundChannels[i].setInt(0, 255);
		}
	}
	
	public void init() {
		if (load(getDocumentBase(), getParameter("MOVIE")))
			rewind();
	}
	
	// Reads the header and the directory; the chunks arrive later, as they are needed.
	public boolean load(URL base, String url) {
		int[] directory;
		DataInputStream in = null;
		try {
			URL movie = new URL(base, url);
			in = new DataInputStream(movie.openStream());
			// Layout: the chunk count, each chunk's size, the directory count, then four ints for
			// each resource. The chunk bytes follow in order and are read later by
			// prefetchChunk().
			int[] sizes = new int[in.readInt()];
			byte[][] data = new byte[sizes.length][];
			for (int c = 0; c < sizes.length; c++)
				data[c] = new byte[sizes[c] = in.readInt()];
			directory = new int[in.readInt() * 4];
			for (int i = 0; i < directory.length; i++)
				directory[i] = in.readInt();
			// This runs under the lock that prefetchChunk() holds, so the old stream is not closed
			// in the middle of a read.
			synchronized (this) {
				close(this.input);
				this.movieUrl = movie;
				this.input = in;
				this.chunkSizes = sizes;
				this.chunkData = data;
				this.chunkFill = new int[sizes.length];
			}
		} catch (Exception e) {
			// A failure here leaves the previous movie's state as it was.
			close(in);
			return false;
		}
		this.resources = new ImList[directory.length / 4];
		for (int r = 0; r < this.resources.length; r++) {
			ImList element = createElement(r);
			// Directory entry r holds type, chunk, offset and length; for example, resource 2 is
			// at directory[8..11].
			element.setInt(9, directory[r * 4]);
			element.setInt(12, directory[r * 4 + 1]);
			element.setInt(11, directory[r * 4 + 2]);
			element.setInt(7, directory[r * 4 + 3]);
		}
		// The cursors and the cached images and sounds belong to the old movie.
		this.cursors.size = 0;
		this.cache.clear();
		// Table 4 entry i names member countOf(4, 8 + i * 8). Going from last to first, the lowest
		// entry wins when two entries name one member.
		for (int i = countOf(4, 0); --i >= 0; )
			this.resources[countOf(4, 8 + i * 8) + 7].setObject(5, tableName(4, i));
		// Each field's text is read now, which waits for its chunk.
		for (int r = 7; r < this.resources.length; r++)
			getFieldText(r - 7);
		// Resource 0 holds width, height and tempo.
		openResource(0);
		int width = readInt();
		int height = readInt();
		this.tempo = readInt();
		closeResource();
		// A new movie gets new sprites, sized to its channel count.
		this.sprites = null;
		decodeCommands();
		applySize(width, height);
		if (this.ranto == null)
			this.ranto = new ImRanto(this);
		else
			this.ranto.globals = new ImList(countOf(2, 0));
		return true;
	}
	
	/**
	 * The stream is sequential, so earlier chunks are read first. This returns once the chunk
	 * holds length bytes or is complete.
	 */
	final synchronized void fillChunk(int chunk, int length) {
		while ((this.chunkFill[chunk] < length) && (this.chunkFill[chunk] < this.chunkSizes[chunk]))
			prefetchChunk();
	}
	
	// Reads one more piece of the movie file into the first chunk that is not complete.
	public synchronized void prefetchChunk() {
		int chunk = 0;
		while ((chunk < this.chunkFill.length) && (this.chunkFill[chunk] >= this.chunkSizes[chunk]))
			chunk++;
		// Once all chunks are complete, the stream is no longer needed.
		if (chunk == this.chunkFill.length) {
			close(this.input);
			this.input = null;
			return;
		}
		try {
			int n = this.input.read(this.chunkData[chunk], this.chunkFill[chunk],
				Math.min(4096, this.chunkSizes[chunk] - this.chunkFill[chunk]));
			// A read error or an early end marks the chunk complete so that waits end; its unread
			// bytes stay zero.
			if (n < 0)
				throw new EOFException();
			this.chunkFill[chunk] += n;
		} catch (IOException e) {
			this.chunkFill[chunk] = this.chunkSizes[chunk];
		}
	}
	
	static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * This waits until the member's bytes are in; for example, offset 100 and length 50 fill the
	 * chunk to 150.
	 */
	final byte[] memberData(ImList member) {
		int chunk = member.getInt(12);
		fillChunk(chunk, member.getInt(11) + member.getInt(7));
		return this.chunkData[chunk];
	}
	
	/**
	 * This saves the cursor, so each call needs a matching closeResource().
	 */
	final void openResource(int resource) {
		this.cursors.appendInt(this.scriptIndex);
		this.cursors.appendInt(this.codePosition);
		this.cursors.appendInt(this.dataOffset);
		this.cursors.appendInt(this.scriptResource);
		ImList element = this.resources[resource];
		this.scriptResource = resource;
		this.scriptIndex = element.getInt(12);
		this.codePosition = this.dataOffset = element.getInt(11);
		memberData(element);
	}
	
	final void closeResource() {
		int top = this.cursors.size -= 4;
		this.scriptIndex = this.cursors.ints[top];
		this.codePosition = this.cursors.ints[top + 1];
		this.dataOffset = this.cursors.ints[top + 2];
		this.scriptResource = this.cursors.ints[top + 3];
	}
	
	final int elementLength() {
		return this.resources[this.scriptResource].getInt(7);
	}
	
	final int tell() {
		return this.codePosition - this.dataOffset;
	}
	
	final void seek(int position) {
		this.codePosition = this.dataOffset + position;
	}
	
	final void skip(int n) {
		this.codePosition += n;
	}
	
	final int readByte() {
		return this.chunkData[this.scriptIndex][this.codePosition++] & 0xff;
	}
	
	/**
	 * Big-endian and signed: the bytes 0xFF 0xFE give -2.
	 */
	final int readShort() {
		byte[] data = this.chunkData[this.scriptIndex];
		int value = (data[this.codePosition] << 8) | (data[this.codePosition + 1] & 0xff);
		this.codePosition += 2;
		return value;
	}
	
	final int readInt() {
		return (readShort() << 16) | (readShort() & 0xffff);
	}
	
	/**
	 * Each byte becomes one char, from 0 to 255.
	 */
	final String readString(int length) {
		String s = new String(this.chunkData[this.scriptIndex], 0, this.codePosition, length);
		this.codePosition += length;
		return s;
	}
	
	final int resourceType(int resource) {
		return this.resources[resource].getInt(9);
	}
	
	final int countOf(int resource, int offset) {
		openResource(resource);
		seek(offset);
		int value = readInt();
		closeResource();
		return value;
	}
	
	/**
	 * Entry i has its start offset at 4 + i * 8 and its value at 8 + i * 8. The name ends where
	 * entry i + 1 starts, at 12 + i * 8.
	 */
	final String tableName(int table, int i) {
		openResource(table);
		seek(4 + i * 8);
		int start = readInt();
		skip(4);
		int end = readInt();
		seek(start);
		String name = readString(end - start);
		closeResource();
		return name;
	}
	
	/**
	 * Matching ignores case; the first match wins, or -1 if none.
	 */
	final int tableIndex(int table, String name) {
		for (int i = 0, count = countOf(table, 0); i < count; i++) {
			if (tableName(table, i).equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}
	
	/**
	 * The other tables give the matched entry's value, for example a label's frame.
	 */
	final int findResource(int table, String name) {
		if (table != 4) {
			int i = tableIndex(table, name);
			return (i < 0) ? -1 : countOf(table, 8 + i * 8);
		}
		// members are found by their current names
		for (int r = 7; r < this.resources.length; r++) {
			if ((this.resources[r] != null) && name.equalsIgnoreCase((String)this.resources[r].getValue(5)))
				return r - 7;
		}
		return -1;
	}
	
	/**
	 * An unknown label gives 0.
	 */
	final int findLabel(String name) {
		return Math.max(findResource(3, name), 0);
	}
	
	/**
	 * n counts from 1, so label 1's frame is at offset 8.
	 */
	final int labelFrame(int n) {
		return ((n < 1) || (n > countOf(3, 0))) ? 0 : countOf(3, n * 8);
	}
	
	final int findCast(String name) {
		return tableIndex(5, name);
	}
	
	// Loads the linked movie of entry index of the table: its name, the current file's extension.
	final boolean loadMovie(int table, int index) {
		if (index < 0)
			return false;
		// For example, entry "b" while playing "a.imv" loads "b.imv" beside it.
		String file = this.movieUrl.getFile();
		if (!load(this.movieUrl, tableName(table, index) + file.substring(file.lastIndexOf('.'))))
			return false;
		// This keeps the worker from advancing past the new movie's first frame.
		this.running = false;
		rewind();
		return true;
	}
	
	final ImList getElement(int resource) {
		return ((resource >= 0) && (resource < this.resources.length)) ? this.resources[resource] : null;
	}
	
	/**
	 * The array grows when needed; member numbers are resource - 7.
	 */
	final ImList createElement(int resource) {
		ImList[] resources = this.resources;
		if (resource >= resources.length)
			System.arraycopy(resources, 0, this.resources = new ImList[resource + 1], 0, resources.length);
		ImList element = this.resources[resource] = new ImList(13, MEMBER_KEYS);
		element.setInt(0, resource - 7);
		return element;
	}
	
	// A field's text, or a linked sound's location: read from the data the first time.
	final String getFieldText(int member) {
		ImList element = getElement(member + 7);
		if (element == null)
			return null;
		int type = element.getInt(9);
		if ((element.getValue(1) == null) && ((type == 3) || (type == 6)))
			element.setObject(1, new String(memberData(element), 0, element.getInt(11), element.getInt(7)));
		return (String)element.getValue(1);
	}
	
	final void setFieldText(int member, String text) {
		ImList element = this.resources[member + 7];
		element.replaceObject(33, text);
		this.cache.remove(element);
		invalidateFrame();
	}
	
	/**
	 * Returns false when the name is unchanged.
	 */
	final boolean setMemberName(int member, String name) {
		ImList element = this.resources[member + 7];
		if (name.equals(element.getValue(5)))
			return false;
		element.setObject(5, name);
		return true;
	}
	
	final void setResource(int member, int key, int value) {
		this.resources[member + 7].replaceInt(key, value);
	}
	
	final int getRate(int resource) {
		int type = resourceType(resource);
		// Sound members, types 4 to 6, play at 8000 samples a second.
		return ((type >= 4) && (type <= 6)) ? 8000 : 0;
	}
	
	/**
	 * 65 bytes give 320 samples and a trailing 33 give 160, so 65 * 25 bytes make 8000 samples,
	 * which is 1 s.
	 */
	static int frameSamples(int length) {
		return length / 65 * 320 + ((length % 65 == 33) ? 160 : 0);
	}
	
	/**
	 * The result is in ms: type 4 goes through frameSamples(), and type 5 is one byte a sample, so
	 * length / 8.
	 */
	final int getElementDuration(int resource) {
		int length = this.resources[resource].getInt(7);
		switch (resourceType(resource)) {
		case 4:
			return frameSamples(length) / 8;
		case 5:
			return length / 8;
		case 6:
			return linkedSound(this.resources[resource]).getDuration();
		}
		return 0;
	}
	
	// Reads the score: per frame its tempo and script, then six values a channel.
	final void decodeCommands() {
		openResource(1);
		int frames = readInt();
		int channels = readInt();
		int rate = this.tempo;
		// Row 0 stays unused. A row holds the tempo, the script, then channel c's six values
		// starting at c * 6 - 4.
		this.score = new int[frames + 1][channels * 6 + 2];
		this.runningTime = 0;
		for (int frame = 1; frame <= frames; frame++) {
			for (int i = 0; i < this.score[frame].length; i++)
				this.score[frame][i] = readInt();
			this.runningTime += frameTime(frame);
		}
		closeResource();
		// frameTime() changes tempo while summing, so the header's tempo is put back.
		this.tempo = rate;
		this.duration = frames;
		if (this.sprites == null) {
			this.sprites = new ImList[channels + 1];
			// Sprite slots are keyed by their own index. Slot 24 holds the bits of the keys a
			// script set, and slot 18 the rect.
			int[] keys = new int[26];
			for (int i = 0; i < keys.length; i++)
				keys[i] = i;
			for (int channel = 0; channel <= channels; channel++) {
				this.sprites[channel] = new ImList(24, keys);
				this.sprites[channel].setObject(18, newRect());
			}
		}
	}
	
	// The ms that a frame shows, at the tempo that it sets.
	final int frameTime(int frame) {
		int t = this.score[frame][0];
		if (t > 0)
			this.tempo = t;
		// A positive entry sets fps from here on (15 gives 66 ms). A negative entry counts tenths
		// of a second (-5 gives 500 ms). 0 keeps the tempo.
		return (t < 0) ? -t * 100 : 1000 / this.tempo;
	}
	
	final void applyFrameRate(int fps) {
		this.tempo = fps;
	}
	
	public void start() {
		if ((this.worker == null) && (this.resources != null)) {
			this.worker = new Thread(this);
			this.worker.start();
		}
	}
	
	public void stop() {
		this.worker = null;
		this.running = false;
		stopSound(0);
		stopSound(1);
	}
	
	public void run() {
		Thread thread = Thread.currentThread();
		while (this.worker == thread) {
			// a step at a time with the scripts, which may load another movie on the event thread
			synchronized (this.ranto) {
				this.running = true;
				// A script's jump wins. Otherwise the frame's script runs when due, and the movie
				// moves on unless it paused, jumped or loaded another; after the last frame it
				// starts over.
				if (this.pendingFrame != 0) {
					int frame = this.pendingFrame;
					this.pendingFrame = 0;
					seekTo(frame);
				} else if (!this.paused && (System.currentTimeMillis() >= this.nextAction)) {
					int frame = this.currentFrame;
					runScript(this.score[frame][1]);
					if (this.running && (this.pendingFrame == 0) && (frame == this.currentFrame))
						seekTo((frame < this.duration) ? frame + 1 : 1);
				}
				// The download goes on in the background, one piece each pass.
				prefetchChunk();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}
	
	// Shows a frame: the sprites take the score's values, but for those that a script set.
	final void seekTo(int frame) {
		this.nextAction = System.currentTimeMillis() + frameTime(frame);
		this.currentFrame = frame;
		for (int channel = 1; channel < this.sprites.length; channel++) {
			ImList sprite = this.sprites[channel];
			for (int i = 0; i < 6; i++) {
				if ((sprite.ints[24] & (1 << CELL_KEYS[i])) == 0)
					sprite.ints[CELL_KEYS[i]] = getElementValue(channel, i, frame);
			}
			sprite.setObject(13, getElement(sprite.ints[14] + 7));
		}
		positionChanged(frame);
	}
	
	final void rewind() {
		this.pendingFrame = 0;
		seekTo(1);
	}
	
	final boolean skipForward() {
		// Ends a wait that a negative tempo entry set.
		if ((this.score[this.currentFrame][0] < 0) && (this.nextAction > System.currentTimeMillis())) {
			this.nextAction = 0;
			return true;
		}
		return false;
	}
	
	void positionChanged(int frame) {
		invalidateFrame();
	}
	
	final void invalidateFrame() {
		if (this.lockFlag != 1)
			repaint();
	}
	
	final void applySize(int width, int height) {
		this.movieBounds = new Rectangle(0, 0, width, height);
		resize(width, height);
		invalidateFrame();
	}
	
	public void paint(Graphics graphics) {
		if (this.movieBounds == null)
			return;
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, this.movieBounds.width, this.movieBounds.height);
		graphics.setColor(Color.black);
		for (int channel = 1; channel < this.sprites.length; channel++) {
			ImList sprite = getSprite(channel);
			ImList member = this.resources[sprite.ints[14] + 7];
			int type = member.getInt(9);
			int x = sprite.ints[8];
			int y = sprite.ints[22];
			if ((type == 1) || (type == 2)) {
				graphics.drawImage(image(member), x, y, sprite.ints[11], sprite.ints[12], this);
			} else if (type == 3) {
				StringTokenizer lines = new StringTokenizer(getFieldText(sprite.ints[14]), "\n");
				while (lines.hasMoreTokens())
					graphics.drawString(lines.nextToken(), x, y += graphics.getFontMetrics().getHeight());
			}
		}
	}
	
	/**
	 * Skips the default clearing, since paint() fills the whole area.
	 */
	public void update(Graphics graphics) {
		paint(graphics);
	}
	
	// A bitmap member's image, made once.
	final Image image(ImList member) {
		Image image = (Image)this.cache.get(member);
		if (image == null) {
			ImageDataSource source = new ImageDataSource(this.movieUrl);
			source.stream = new ByteArrayInputStream(memberData(member), member.getInt(11), member.getInt(7));
			source.useJpeg = (member.getInt(9) == 2);
			image = createImage(source);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			try {
				// Blocks until the image has loaded.
				tracker.waitForID(0);
			} catch (InterruptedException e) {
			}
			this.cache.put(member, image);
		}
		return image;
	}
	
	// A sprite, its rect following its place and size.
	final ImList getSprite(int channel) {
		ImList sprite = this.sprites[channel];
		int left = sprite.ints[8];
		int top = sprite.ints[22];
		setRect((ImList)sprite.objects[18], left, top, left + sprite.ints[11], top + sprite.ints[12]);
		return sprite;
	}
	
	final int spriteAt(int x, int y, int from) {
		// Goes highest channel first, since that one is drawn on top. Channels at or below from,
		// and empty ones, are skipped.
		for (int channel = this.sprites.length - 1; channel > from; channel--) {
			ImList sprite = getSprite(channel);
			if ((sprite.ints[14] != 0) && containsPoint((ImList)sprite.objects[18], x, y))
				return channel;
		}
		return -1;
	}
	
	final int spriteProperty(int channel, int key) {
		return getSprite(channel).getIntByKey(key);
	}
	
	final void setElementInt(int channel, int key, int value) {
		ImList sprite = this.sprites[channel];
		sprite.setInt(key, value);
		// seekTo() keeps this key from now on; keys must stay below 32 to fit the mask.
		sprite.ints[24] |= 1 << key;
		invalidateFrame();
	}
	
	final int getFrameCount(int channel) {
		int count = 0;
		for (int frame = 1; frame <= this.duration; frame++) {
			if (getElementValue(channel, 0, frame) != 0)
				count++;
		}
		return count;
	}
	
	/**
	 * Channel 1's values are at indices 2 to 7.
	 */
	final int getElementValue(int channel, int i, int frame) {
		return this.score[frame][channel * 6 - 4 + i];
	}
	
	final ImList newRect() {
		return new ImList(18, null, 4);
	}
	
	final void setRect(ImList rect, int left, int top, int right, int bottom) {
		rect.ints[0] = left;
		rect.ints[1] = top;
		rect.ints[2] = right;
		rect.ints[3] = bottom;
	}
	
	final boolean intersect(ImList rect, ImList a, ImList b) {
		setRect(rect, Math.max(a.ints[0], b.ints[0]), Math.max(a.ints[1], b.ints[1]),
			Math.min(a.ints[2], b.ints[2]), Math.min(a.ints[3], b.ints[3]));
		// Returns false when the result is empty; the rect is written either way.
		return (rect.ints[0] < rect.ints[2]) && (rect.ints[1] < rect.ints[3]);
	}
	
	final void union(ImList rect, ImList a, ImList b) {
		setRect(rect, Math.min(a.ints[0], b.ints[0]), Math.min(a.ints[1], b.ints[1]),
			Math.max(a.ints[2], b.ints[2]), Math.max(a.ints[3], b.ints[3]));
	}
	
	final boolean containsPoint(ImList rect, int x, int y) {
		// The right and bottom edges are outside.
		return (x >= rect.ints[0]) && (x < rect.ints[2]) && (y >= rect.ints[1]) && (y < rect.ints[3]);
	}
	
	public boolean handleEvent(Event event) {
		if (this.ranto == null)
			return super.handleEvent(event);
		this.modifiers = event.modifiers;
		switch (event.id) {
		// Falls through, so a key press sets keyCode too.
		case Event.KEY_PRESS:
			this.keyChar = event.key;
		case Event.KEY_ACTION:
			this.keyCode = event.key;
			return true;
		case Event.MOUSE_UP:
			// Falls through to record the position.
			this.buttonState = 0;
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
			this.mouseX = event.x;
			this.mouseY = event.y;
			return true;
		case Event.MOUSE_DOWN:
			requestFocus();
			this.mouseX = event.x;
			this.mouseY = event.y;
			this.buttonState = 1;
			this.buttonHandled = false;
			int channel = spriteAt(event.x, event.y, 0);
			if (channel != -1) {
				this.lastClick = channel;
				int script = this.sprites[channel].ints[25];
				this.buttonHandled = (script != 0);
				// Runs on the event thread; runScript() waits for the worker's current step.
				runScript(script);
			}
			return true;
		}
		return super.handleEvent(event);
	}
	
	// Runs a frame's or a sprite's script, one script at a time; one that a "go to" or an error
	// ended early leaves no frames behind.
	final void runScript(int member) {
		if (member == 0)
			return;
		synchronized (this.ranto) {
			int depth = this.cursors.size;
			try {
				callHandler(0, member, 0, null, true);
			} catch (RuntimeException e) {
				alert(e.toString());
			}
			// Whatever the script left, the stack is cleared and the cursor depth restored.
			this.ranto.stack.size = 0;
			this.cursors.size = depth;
		}
		invalidateFrame();
	}
	
	final void callHandler(int fromMember, int member, int argCount, ImList target, boolean run) {
		ImRanto ranto = this.ranto;
		// The frame is argCount, the old frameBase, then as many null locals as the script's first
		// short says.
		ranto.pushInt(argCount);
		ranto.pushInt(ranto.frameBase);
		ranto.frameBase = ranto.stack.size;
		ranto.scriptMember = member;
		openResource(member + 7);
		for (int locals = readShort(); locals > 0; locals--)
			ranto.push(null);
		// With run false, the frame is only set up.
		if (run)
			ranto.execute();
	}
	
	final void alert(String text) {
		Component frame = this;
		while (!(frame instanceof Frame))
			frame = frame.getParent();
		MessageDialog dialog = new MessageDialog((Frame)frame, "Alert");
		dialog.addLabel(String.valueOf(text));
		dialog.addOkButton();
		dialog.centerOnParent();
	}
	
	final void setNamedValue(String name, String value) {
		this.namedValues.put(name, value);
	}
	
	public String getParameter(String name) {
		String value = (String)this.namedValues.get(name);
		// Values set by setNamedValue() override the page's.
		return (value != null) ? value : super.getParameter(name);
	}
	
	/**
	 * Uses Java Sound when it gives a line, else the older audio stream.
	 */
	static AudioStreamBase newStream() {
		try {
			JavaSoundStream stream = new JavaSoundStream();
			if (stream.line != null)
				return stream;
		} catch (RuntimeException e) {
		}
		return new SunAudioStream();
	}
	
	// Prepares a channel: startSound() starts it.
	final void playSound(int channel, int resource, boolean loop) {
		stopSound(channel);
		AudioStreamBase stream = this.soundStreams[channel] = newStream();
		ImList member = this.resources[resource];
		this.soundThreads[channel] = new Thread() {
			public void run() {
				feed(stream, member, loop, channel);
			}
		};
	}
	
	final void startSound() {
		for (int i = 0; i < 2; i++) {
			// Only threads not yet started are started, so a second call starts nothing twice.
			if ((this.soundThreads[i] != null) && (this.soundThreads[i].getState() == Thread.State.NEW))
				this.soundThreads[i].start();
		}
	}
	
	// Decodes a sound member into its stream, 40 ms at a time, at the volume set for that time.
	final void feed(AudioStreamBase stream, ImList member, boolean loop, int channel) {
		byte[] data = memberData(member);
		int offset = member.getInt(11);
		int length = member.getInt(7);
		boolean ulaw = (member.getInt(9) == 5);
		// Each step is 40 ms: 320 u-law bytes, or one 65-byte frame.
		int step = ulaw ? 320 : 65;
		// Read once, so a channel volume set later applies to the next sound.
		int volume = this.soundChannels[channel].getInt(0);
		stream.startPlayback();
		do {
			for (int p = 0; (p < length) && !stream.stopped; p += step) {
				int ms = p / step * 40;
				boolean set = (ms >= member.getInt(3)) && (ms < member.getInt(4));
				// For example, volume 200 at level 128 gives 100.
				stream.setVolume((set ? member.getInt(6) : volume) * this.soundLevel / 255);
				if (ulaw)
					stream.decodeUlaw(data, offset + p, Math.min(step, length - p));
				else
					stream.loadFrame(data, offset + p, Math.min(step, length - p));
			}
		} while (loop && !stream.stopped);
		stream.playOut();
	}
	
	final void stopSound(int channel) {
		if (this.soundStreams[channel] != null)
			this.soundStreams[channel].stop();
		// isSoundPlaying() turns false at once, and startSound() will not start this thread.
		this.soundThreads[channel] = null;
	}
	
	final boolean isSoundPlaying(int channel) {
		Thread feeder = this.soundThreads[channel];
		return (feeder != null) && feeder.isAlive();
	}
	
	final void setSoundLevel(int level) {
		this.soundLevel = level;
	}
	
	final void setElementValue(int member, int from, int to, int volume) {
		ImList element = this.resources[member + 7];
		element.setInt(3, from);
		element.setInt(4, to);
		element.setInt(6, volume);
	}
	
	// The ImVi of a linked sound member, made once.
	final ImVi linkedSound(ImList member) {
		ImVi video = (ImVi)this.cache.get(member);
		if (video == null) {
			video = new ImVi();
			try {
				// The location is the member's field text, relative to the movie.
				video.loadResource(new URL(this.movieUrl, getFieldText(member.getInt(0))), (String)member.getValue(5));
			} catch (IOException e) {
			}
			// Cached even when loading failed, with duration 0, so it is not retried.
			this.cache.put(member, video);
		}
		return video;
	}
	
	final ImVi getVideo(int channel) {
		ImList member = this.resources[this.sprites[channel].ints[14] + 7];
		return (member.getInt(9) == 6) ? linkedSound(member) : null;
	}
	
	final void setElementTime(int channel, int ms) {
		ImVi video = getVideo(channel);
		if (video != null)
			video.seekTo(ms);
	}
}
