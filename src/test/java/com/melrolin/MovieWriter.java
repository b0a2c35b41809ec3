package com.melrolin;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

// Writes movies in the layout that ImPlayer.load reads, assembles scripts, and opens the applets
// on them. "java MovieWriter DIR" writes the sample movie into DIR.
class MovieWriter {
	/**
	 * Mnemonics sit at even places and their codes at the odd place after them. A number word is
	 * found at an odd place, or not at all (-1, and -1 % 2 is -1), so it falls through to the
	 * other cases.
	 */
	static final List OPS = Arrays.asList(("add 1 jz 3 call 4 ret 5 op 6 cat 8 dup 15 go 19 jmp 20 gt 21 mul 26"
		+ " list 29 plist 30 new 31 get 35 set 36 void 37 str 38 int 40 field 41 exit 44 sub 45"
		+ " sprite 49 arg 51 global 53 setglobal 54 item 9 chunk 11").split(" "));
	/**
	 * Chunk 0 is written right after the head records and chunk 1 comes last. A member entry is
	 * type, chunk, offset in that chunk, length.
	 */
	final ByteArrayOutputStream[] chunks = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
	final Vector members = new Vector();
	final Vector[] tables = { new Vector(), new Vector(), new Vector(), new Vector() };
	final Vector frames = new Vector();
	final int[] header;

	MovieWriter(int width, int height, int tempo, int channels) {
		header = new int[] { width, height, tempo, channels };
	}

	/**
	 * Returns the member's number, counted from 1, and files its name under that number in table
	 * 4.
	 */
	int member(int type, String name, byte[] data, int chunk) throws IOException {
		members.add(new int[] { type, chunk, chunks[chunk].size(), data.length });
		chunks[chunk].write(data);
		name(4, name, members.size());
		return members.size();
	}

	int script(String name, String code) throws IOException {
		return member(9, name, asm("0 " + code), 0);
	}

	// A parent script: its property keys and their count come before it.
	int parent(String name, String keys, String code) throws IOException {
		chunks[0].write(asm(keys + " " + keys.split(" ").length));
		return member(10, name, asm("0 " + code), 0);
	}

	void name(int table, String name, int value) {
		// Tables 2 to 5 become head records 2 to 5, as name and value pairs.
		tables[table - 2].add(name);
		tables[table - 2].add(value);
	}

	// A frame: its tempo, its script, then member, locH, locV, width, height, script a channel.
	void frame(int... values) {
		// Pads with zeros, or cuts, to 2 + 6 ints a channel: 26 with four channels, 8 with one.
		frames.add(Arrays.copyOf(values, 2 + header[3] * 6));
	}

	byte[] bytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(bytes);
		Vector directory = new Vector();
		// Eight head records: header, frames, four name tables and two left empty.
		for (int r = 0; r < 8; r++) {
			int start = head.size();
			if (r == 0) {
				for (int i = 0; i < 3; i++)
					head.writeInt(header[i]);
			} else if (r == 1) {
				head.writeInt(frames.size());
				head.writeInt(header[3]);
				for (Object frame : frames)
					for (int v : (int[]) frame)
						head.writeInt(v);
			} else if (r < 6) {
				Vector table = tables[r - 2];
				int count = table.size() / 2;
				// Names start after the count and count + 1 offset and value pairs, and the last
				// pair only marks where the last name ends. With "count" alone the name is at 20
				// and ends at 25.
				int name = 4 + (count + 1) * 8;
				head.writeInt(count);
				for (int i = 0; i <= count; i++) {
					head.writeInt(name);
					head.writeInt(i < count ? (Integer) table.get(i * 2 + 1) : 0);
					name += i < count ? ((String) table.get(i * 2)).length() : 0;
				}
				for (int i = 0; i < count; i++)
					head.writeBytes((String) table.get(i * 2));
			}
			// Head records are chunk 0 entries, with offsets from the start of the head.
			directory.add(new int[] { 0, 0, start, head.size() - start });
		}
		// Members come after the eight head records, so member n is directory entry n + 7 (member
		// 1 is entry 8), the index the tests give resources.
		for (Object member : members) {
			int[] m = ((int[]) member).clone();
			// Chunk 0 follows the head in the file, so its offsets move by the head's size. Chunk
			// 1 offsets stay counted from its own start.
			m[2] += m[1] == 0 ? head.size() : 0;
			directory.add(m);
		}
		ByteArrayOutputStream movie = new ByteArrayOutputStream();
		DataOutputStream file = new DataOutputStream(movie);
		file.writeInt(2);
		// The second int covers the head and chunk 0 together, and the third covers chunk 1 alone.
		file.writeInt(head.size() + chunks[0].size());
		file.writeInt(chunks[1].size());
		file.writeInt(directory.size());
		for (Object entry : directory)
			for (int v : (int[]) entry)
				file.writeInt(v);
		for (ByteArrayOutputStream part : new ByteArrayOutputStream[] { bytes, chunks[0], chunks[1] })
			part.writeTo(file);
		return movie.toByteArray();
	}

	// Words: a mnemonic is an opcode byte, a number a short, 'text its length and bytes ('_' a
	// space), "name:" a label and ">name" the offset of a jump to it.
	static byte[] asm(String code) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		Hashtable labels = new Hashtable();
		Vector jumps = new Vector();
		for (String word : code.trim().split("\\s+")) {
			int op = OPS.indexOf(word);
			if (op % 2 == 0) {
				out.write(Integer.parseInt((String) OPS.get(op + 1)));
			} else if (word.endsWith(":")) {
				labels.put(word.substring(0, word.length() - 1), out.size());
			} else if (word.startsWith(">")) {
				// The short is filled in once all labels are known, so a jump may point forward. A
				// label never defined makes the unboxing below throw a NullPointerException.
				jumps.add(new Object[] { word.substring(1), out.size() });
				out.writeShort(0);
			} else if (word.startsWith("'")) {
				// The length counts the bytes after the quote.
				out.writeShort(word.length() - 1);
				out.writeBytes(word.substring(1).replace('_', ' '));
			} else {
				out.writeShort(Integer.parseInt(word));
			}
		}
		byte[] bytes = buffer.toByteArray();
		for (Object jump : jumps) {
			int at = (Integer) ((Object[]) jump)[1];
			// The offset counts from the jump's own two bytes and is written high byte first: a
			// label 6 bytes further on gives 6.
			int offset = (Integer) labels.get(((Object[]) jump)[0]) - at;
			bytes[at] = (byte) (offset >> 8);
			bytes[at + 1] = (byte) offset;
		}
		return bytes;
	}

	static byte[] image(String format, Color color) throws IOException {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 40, 40);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	// Sound frames of 65 bytes, the decoder's input; and mu-law bytes (no 0x7f, the other zero).
	static byte[] noise(int length, boolean ulaw) {
		byte[] bytes = new byte[length];
		// Seeding with the length gives the same bytes on every run.
		new Random(length).nextBytes(bytes);
		for (int i = 0; ulaw && i < length; i++)
			bytes[i] = (byte) (bytes[i] == 0x7f ? 0 : bytes[i]);
		return bytes;
	}

	// Members 1 to 11; four frames, markers on three of them, a hold on the second; a global.
	static MovieWriter sample() throws IOException {
		MovieWriter movie = new MovieWriter(200, 120, 10, 4);
		movie.member(1, "red", image("gif", Color.red), 0);
		movie.member(2, "blue", image("jpeg", Color.blue), 0);
		movie.member(3, "title", "Hello".getBytes(), 0);
		movie.member(4, "voice", noise(65 * 25, false), 1);
		movie.member(5, "beep", noise(4000, true), 0);
		movie.member(6, "song", "song.snd".getBytes(), 0);
		movie.script("tick", "global 0 int 1 add setglobal 0 str 'Hello_ global 0 cat str 'title field exit");
		movie.script("hop", "int 1 sprite int 8 int 1 sprite int 8 get int 10 add set"
			+ " int 1 str 'beep op 63 2 exit");
		movie.parent("Counter", "40", "exit");
		movie.script("make", "str 'Counter new dup int 40 int 5 set int 40 get str 'title field exit");
		movie.script("leave", "void str 'second go exit");
		movie.name(2, "count", 0);
		movie.name(3, "intro", 1);
		movie.name(3, "middle", 2);
		movie.name(3, "middle-2", 3);
		movie.name(3, "end", 4);
		movie.name(5, "second", 0);
		// The channels are red (1) at 10,10 with hop (8), blue (2) at 40,10 with make (10), title
		// (3) at 10,70 with leave (11), and song (6) with an empty box.
		int[] cells = { 1, 10, 10, 40, 40, 8, 2, 40, 10, 40, 40, 10, 3, 10, 70, 140, 20, 11, 6, 0, 0, 0, 0, 0 };
		for (int frame = 1; frame <= 4; frame++) {
			int[] values = new int[26];
			// Frame 2 gets tempo -10, the hold, and frame 3 gets tick, member 7, as its frame
			// script.
			values[0] = frame == 2 ? -10 : 0;
			values[1] = frame == 3 ? 7 : 0;
			System.arraycopy(cells, 0, values, 2, 24);
			movie.frame(values);
		}
		return movie;
	}

	// Writes the movie as sample.imv, with the linked sound and the movie that "second" reaches.
	static File write(File dir, MovieWriter movie) throws IOException {
		MovieWriter second = new MovieWriter(200, 120, 10, 1);
		second.member(3, "title", "Second movie".getBytes(), 0);
		second.script("show", "str 'count_ global 1 cat str 'title field exit");
		second.script("back", "void str 'sample go exit");
		second.name(2, "other", 0);
		// Here "count" is global 1, behind "other", while in the sample it is global 0.
		second.name(2, "count", 1);
		second.name(5, "sample", 0);
		second.frame(0, 2, 1, 10, 40, 140, 20, 3);
		Files.write(new File(dir, "second.imv").toPath(), second.bytes());
		Files.write(new File(dir, "song.snd").toPath(), noise(65 * 50, false));
		File file = new File(dir, "sample.imv");
		Files.write(file.toPath(), movie.bytes());
		return file;
	}

	public static void main(String[] args) throws IOException {
		write(new File(args[0]), sample());
	}

	static <T extends Applet> T open(String applet, MovieWriter movie) throws Exception {
		// Each call writes into a fresh temporary directory.
		return open(applet, write(Files.createTempDirectory("movie").toFile(), movie).toURI().toString());
	}

	// Opens an applet on a movie through stubs/AppletViewer, as the README's commands do.
	static <T extends Applet> T open(String applet, String movie) throws Exception {
		Object viewer = Class.forName("AppletViewer").getConstructor(String[].class)
			.newInstance((Object) new String[] { "com.melrolin." + applet, "MOVIE=" + movie });
		return (T) viewer.getClass().getField("applet").get(viewer);
	}

	static void close(Applet applet) {
		applet.stop();
		((Frame) applet.getParent()).dispose();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 500 tries, about 5 s, then fails if the condition is still
		// false.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
