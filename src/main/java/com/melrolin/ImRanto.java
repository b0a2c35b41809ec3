/*
 * Runs compiled script bytecode on one operand stack whose ImList slots hold either a raw int in
 * ints or a value in objects; a null object over a zero int reads as void. execute fetches opcodes
 * from the player's current chunk and handles stack, comparison, arithmetic, text-chunk, list and
 * control-flow operations itself, passing built-in function calls to executeOp. Call frames share
 * the same stack: first the arguments, then the argument count and the saved frameBase, then the
 * locals from frameBase up; unwindFrame removes them on return. Globals are kept in a positional
 * list and copied by name into a Hashtable, so callScript can carry them across a movie change.
 * toText and parseValue turn values, nested lists included, into a bracketed text form and back.
 */
package com.melrolin;

import java.awt.Event;
import java.util.Date;
import java.util.Hashtable;

public class ImRanto {
    private ImPlayer player;
	/**
	 * Index of the running handler's first local; the two slots below it hold the argument count
	 * and the saved frameBase, and the arguments sit below those.
	 */
	int frameBase;
	/**
	 * Member serial of the running script; unwindFrame resets it to the player's scriptResource
	 * minus 7, and reportError appends it to messages.
	 */
	int scriptMember;
	/**
	 * Globals keyed by name, filled by loadVariables and read back by callScript after a movie
	 * load, so values outlive the rebuilt positional list.
	 */
	private Hashtable variables;
	/**
	 * Globals by position: opcode 53 reads them and opcode 54 writes them, using serials taken
	 * from the bytecode.
	 */
	ImList globals;
	/**
	 * Millisecond origin for the tick counter of functions 79 and 136; function 74 resets it.
	 */
	private long startTime;
	/**
	 * Operand and call stack in one; stack.size is the next free slot.
	 */
	ImList stack;
	/**
	 * Built on first use by opcode 50 and then shared, so every push hands out the same instance
	 * and changes to it persist.
	 */
	ImList tempList;
	/**
	 * Shared boxed zero, pushed in place of a raw 0 so that peekAt does not read the slot as void.
	 */
	private Integer zero;

    public ImRanto(ImPlayer player) {
        this.player = player;
        variables = new Hashtable();
        globals = new ImList(player.countOf(2, 0));
        stack = new ImList(50);
        zero = new Integer(0);
        startTime = System.currentTimeMillis();
	}

	/**
	 * Used by function 84; null or empty text gives 0.
	 */
	private final int firstChar(String s) {
		if (s == null || s.length() == 0) return 0;
		return s.charAt(0);
	}

	/**
	 * Pops the text, then an item count, then a field count, and locates the range of a comma,
	 * line or word chunk. Each separator lowers both counters: when the field counter reaches 1
	 * the start moves past that separator, and when the item counter reaches 0 the end stops
	 * before it. For "a,b,c" with both counts 2, the comma at 1 sets start 3, the comma at 3 sets
	 * end 3, and the result is the one-based range 3..3, "b".
	 */
	private final void selectField(char separator) {
		String s = popString();
		int itemSerial = popInt();
		int fieldSerial = popInt();
		
		// Defaults select from the first character to the end of the text, so a count larger than
		// the number of chunks runs to the end.
		int start = 1;
		int last = s.length() - 1;
		int end = s.length();
		
		for (int i = 0; i <= last; i++) {
			char c = s.charAt(i);

			// With a space separator, every space counts, and any other character at or below
			// space counts only when a character above space follows it.
			if (c == separator || c <= ' ' && separator == ' ' && i < last && s.charAt(i + 1) > ' ') {
				if (--fieldSerial == 1) {
					// i + 2 turns the zero-based separator position into the one-based index just
					// after it.
					start = i + 2;
				}
				
				if (--itemSerial == 0) {
					end = i;
					break;
				}
			}
		}
		
		// Pushed in this order so opcodes 11 and 12 pop the text, then the end, then the start.
		pushInt(start);
		pushInt(end);
		push(s);
	}

	/**
	 * index is one-based and count is the end position, not a length: ("hello", 2, 4) becomes
	 * substring(1, 4), "ell". The end is clamped to the length, and a start past the end gives
	 * null.
	 */
	private final String safeSubstring(String s, int index, int count) {
		index--;
		if (s == null) return null;
		int length = s.length();
		if (count > length) count = length;
		if (index >= length) return null;
		return s.substring(index, count);
	}

	/**
	 * Pops two operands and returns negative, zero or positive for first versus second. Integer
	 * pairs subtract, numbers (null counts as one) compare as doubles, two lists give only 0 for
	 * equal content or -1 otherwise, and anything else compares as text, ignoring case.
	 */
	private final int compare() {
		if (popIntPair()) {
			// popIntPair already dropped one slot, and this second decrement removes the other
			// operand.
			int result = stack.ints[stack.size - 1] - stack.ints[stack.size];
			stack.size--;
			return result;
		}
		// isNumberAt also turns numeric strings into Doubles in place, so popDouble reads them
		// without parsing again.
		if (isNumberAt(stack.size - 2) && isNumberAt(stack.size - 1)) {
			double b = popDouble();
			double a = popDouble();
			if (a == b) return 0;
			if (a < b) return -1;
			return 1;
		}
		if (isListAt(stack.size - 2) && isListAt(stack.size - 1)) {
			if (popList().contentEquals(popList())) {
				return 0;
			}
			return -1;
		}
		String b = popString();
		String a = popString();
		// Two nulls count as equal, and null sorts before any text.
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		return a.toUpperCase().compareTo(b.toUpperCase());
	}

	private final void reportError(String message) {
		reportErrorAt(message, this.scriptMember);
	}

	/**
	 * Every error goes to the player's alert, with a number appended.
	 */
	private final void reportErrorAt(String message, int number) {
        player.alert(message + " " + number);
	}

	/**
	 * Loops over the current chunk, advancing player.codePosition; it returns only when
	 * unwindFrame empties the stack or when opcode 19 leaves the player not running.
	 */
	final void execute() {
		byte code[] = player.chunkData[player.scriptIndex];
		while (true) {
			int opcode = code[player.codePosition++];
			switch (opcode) {
			case 6:
			case 7:
				// Both opcodes call a built-in; the operands are the function code, then the
				// argument count.
				executeOp(player.readShort(), player.readShort());
				break;
			case 58:
				push(this.zero);
				break;
			case 51:
				// Pushes a copy of an argument slot; opcode 55 does the same for a local.
				pushCopy(absoluteIndex(player.readShort()));
				break;
			case 55:
				pushCopy(frameBase + player.readShort());
				break;
			case 56:
				// Pops into a local, then clears the vacated slot so it keeps no reference.
				copySlot(frameBase + player.readShort(), --stack.size);
				stack.ints[stack.size] = 0;
				stack.objects[stack.size] = null;
				break;
			case 53:
				{
				int serial = player.readShort(); 
				// Copies global slot serial onto the top of the stack; opcode 54 pops the top back
				// into it.
				stack.appendFrom(globals, serial);
				break;
				}
			case 54:
				{
				int serial = player.readShort();
				globals.copyFrom(serial, stack, --stack.size);
				break;
				}
			case 52:
				copySlot(absoluteIndex(player.readShort()), --stack.size);
				break;
			case 37:
				push(null);
				break;
			case 24:
				// The six comparison opcodes each map compare's sign to a pushed 1 or zero.
				pushBool(compare() < 0);
				break;
			case 28:
				pushBool(compare() != 0);
				break;
			case 16:
				pushBool(compare() == 0);
				break;
			case 23:
				pushBool(compare() <= 0);
				break;
			case 21:
				pushBool(compare() > 0);
				break;
			case 18:
				pushBool(compare() >= 0);
				break;
			case 33:
				pushBool(!popBool());
				break;
			case 2:
				{
				// Both operands are popped before combining, so neither side is skipped.
				boolean a = popBool();
				boolean b = popBool();
				pushBool(a && b);
				break;
				}
			case 34:
				{
				boolean a = popBool();
				boolean b = popBool();
				pushBool(a || b);
				break;
				}
			case 41:
				// The member index is on top, above the new text.
				player.setFieldText(popIndex(), popString());
				break;
			case 42:
				{
				int serial = popIndex();
				int end = popInt();
				int start = popInt();
				// An end of 0 means a single character; positions here are zero-based, unlike the
				// chunk opcodes.
				if (end == 0) end = start + 1;
				String insertion = popString();
				String field = player.getFieldText(serial);
				player.setFieldText(serial, field.substring(0, start) + insertion + field.substring(end));
				break;
				}
			case 26:
				if (popIntPair()) {
					// Fast path: popIntPair left both operands as raw ints, and the result
					// overwrites the lower one.
					stack.ints[stack.size - 1] *= stack.ints[stack.size];
					normalizeTop();
				} else {
					pushDouble(popDouble() * popDouble());
				}
				break;
			case 29: // buildlist
				buildList(player.readShort());
				break;
			case 1:
				if (popIntPair()) {
					stack.ints[stack.size - 1] += stack.ints[stack.size];
					normalizeTop();
					break;
				}
				pushDouble(popDouble() + popDouble());
				break;
			case 45:
				if (popIntPair()) {
					stack.ints[stack.size - 1] -= stack.ints[stack.size];
					normalizeTop();
					break;
				}
				// The right operand is on top, so it is popped first for subtraction, division and
				// remainder.
				double b = popDouble();
				pushDouble(popDouble() - b);
				break;
			case 14:
				if (popIntPair()) {
					// Integer division truncates toward zero: 7 / 2 leaves 3.
					stack.ints[stack.size - 1] /= stack.ints[stack.size];
					normalizeTop();
					break;
				}
				b = popDouble();
				pushDouble(popDouble() / b);
				break;
			case 25:
				if (popIntPair()) {
					stack.ints[stack.size - 1] %= stack.ints[stack.size];
					normalizeTop();
					break;
				}
				b = popDouble();
				pushDouble(popDouble() % b);
				break;
			case 27:
				// Negates in place when the top slot can become a raw int; otherwise it goes
				// through a double.
				if (coerceTop()) {
					stack.ints[stack.size - 1] = -stack.ints[stack.size - 1];
					normalizeTop();
					break;
				}
				pushDouble(-popDouble());
				break;
			case 8:
				{
				String tail = popString();
				String head = popString();
				// A null side is ignored, so concatenating with void returns the other text.
				if (head == null) {
					head = tail;
				} else if (tail != null) {
					head = head.concat(tail);
				}
				push(head);
				break;
				}
			case 9:
				selectField(',');
				break;
			case 10:
				selectField('\n');
				break;
			case 13:
				selectField(' ');
				break;
			case 11:
				{
				String s = popString();
				int end = popInt();
				// Pops text, end and start as left by selectField, then pushes the selected chunk.
				push(safeSubstring(s, popInt(), end));
				break;
				}
			case 12:
				{
				String s = popString();
				int end = popInt();
				int start = popInt();
				// The new text sits below the range. With s "a,b,c", range 3..3 and "X", the
				// prefix "a," and the remainder ",c" give "a,X,c".
				String result = popString();
				if (result == null) {
					result = s;
				} else if (s != null) {
					if (start > 0) {
						result = s.substring(0, start - 1) + result;
					}
					if (end < s.length()) {
						result = result + s.substring(end);
					}
				}
				push(result);
				break;
				}
			case 4:	// call
				{
				int member = player.readShort();
				int argCount = player.readShort();
				ImList target = null;
				// When the first argument is a list, it is passed as the target of the call.
				if (argCount != 0 && isListAt(stack.size - argCount)) {
					target = (ImList) stack.objects[stack.size - argCount];
				}
				player.callHandler(this.scriptMember, member, argCount, target, false);
				break;
				}
			case 3: // jz
				{
				int index = player.readShort();
				// Pops the condition and jumps only on zero; the offset is reduced by 2 before
				// skipping.
				if (popInt() == 0) player.skip(index - 2);
				break;
				}
			case 20: // jmp
				player.skip(player.readShort() - 2);
				break;
			case 5: // ret
				{
				// Remembers the return value's slot above the new size; unwindFrame clears only
				// slots below that size, so the value is still there to copy back after the frame
				// is gone.
				int result = --stack.size;
				if (unwindFrame()) return;
				pushCopy(result);
				break;
				}
			case 44:
				// Returns without a value.
				if (unwindFrame()) return;
				break;
			case 19:
				{
				// Pops the handler name, then a frame number or, failing that, a label name.
				String handlerName = popString();
				int frame;
				String labelName;
				if (coerceTop()) {
					frame = popInt();
					labelName = null;
				} else {
					frame = 0;
					labelName = popString();
				}
				callScript(frame, labelName, handlerName);
				// A movie load through callScript can stop the player, and then execution ends
				// here.
				if (!player.running) return;
				break;
				}
			case 38:
				// Opcode 38 pushes a string constant read by the player, and opcode 40 pushes a
				// short literal.
				push(player.readString(player.readShort()));
				break;
			case 40:
				pushInt(player.readShort());
				break;
			case 49:
				push(player.getSprite(popInt()));
				break;
			case 15:
				// Duplicates the top slot.
				pushCopy(stack.size - 1);
				break;
			case 35: // [key]
				{
				// Looks the key up in the list, and if it is missing, follows the list stored
				// under key 37 from level to level until a hit or a null. An unresolved key pushes
				// -1, and it is reported unless the key is 31.
				int key = popInt();
				Object list = pop();
				ImList info = null;
				int serial = -1;
				if (list instanceof ImList) {
					info = (ImList) list;
					serial = info.indexOfKey(key);
					while (serial == -1) {
						info = (ImList) info.getValueByKey(37);
						if (info == null) {
							break;
						}
						serial = info.indexOfKey(key);
					}
				}
				if (serial == -1) {
					if (key != 31) {
						reportErrorAt("Unknown property", key);
					}
					stack.appendInt(-1);
				} else {
					stack.appendFrom(info, serial);
				}
				break;
				}
			case 30: // build a property list
				{
				int count = player.readShort();
				// Pairs are popped from the top down, so each is filled from the last index back
				// and keeps the order in which it was pushed.
				ImList list = new ImList(0, new int[count]);
				while (count != 0) {
					count--;
					list.setObject(count, pop());
					list.keys[count] = popInt();
				}
				push(list);
				break;
				}
			case 31:
				{
				int serial = popIndex();
				// Member serials map to resources by adding 7. Only resource type 10 builds an
				// object, whose keys are read backwards from the current position.
				int resource = serial + 7;
				if (player.resourceType(resource) == 10) {
					player.openResource(resource);
					player.seek(player.tell() - 2);
					int count = player.readShort();
					// The new list is tagged with the negated serial as its keyBase.
					ImList object = new ImList(-serial, new int[count]);
					// property keys are stored backwards, four bytes apart
					while (count-- != 0) {
						player.skip(-4);
						object.keys[count] = player.readShort();
					}
					player.closeResource();
					push(object);
					break;
				}
				reportError("new");
				break;
				}
			case 36: // set
				{
				boolean overwritePreviousField;
				Object value;
				int key;
				ImList list;
				// An int on top is stored raw with replaceInt; any other value is stored as an
				// object.
				if (coerceTop()) {
					value = null;
					int serial = popInt();
					key = popInt();
					list = popList();
					overwritePreviousField = list.replaceInt(key, serial);
				} else {
					value = pop();
					key = popInt();
					list = popList();
					overwritePreviousField = list.replaceObject(key, value);
				}
				// Side effects run only when the replace call reports true, and they depend on the
				// list's keyBase.
				if (overwritePreviousField) {
					switch (list.keyBase) {
					case 24:
						if (value != null && key != 10 && key != 18 && key != 13) {
							list.setInt(key, toInt(value));
						}
						// ints[24] gathers one bit per changed key.
						list.ints[24] |= 1 << key;
						switch (key) {
						case 8:
						case 22:
							list.ints[20] = 1;
							// 1048576 is 1 << 20, matching the ints[20] set just above, and 16384
							// below is 1 << 14, matching ints[14].
							list.ints[24] |= 1048576;
							break;
						case 13:
							list.ints[14] = (value == null) ? list.ints[13] : ((ImList) value).getIntByKey(31);
							list.ints[24] |= 16384;
							break;
						}
						break;
					case 13:
						// For lists tagged 13, keys 33 and 26 also push the change to the member
						// serial held under key 31.
						switch (key) {
						case 33:
							{
							Object text = list.getValueByKey(33);
							player.setFieldText(list.getIntByKey(31), toText(text));
							break;
							}
						case 26:
							player.setMemberName(list.getIntByKey(31), (String) list.getValueByKey(26));
							break;
						}
						break;
					}
				}
				break;
				}
			case 43:
				{
				// takes the first element of a local list
				int index = player.readShort();
				ImList list = (ImList) peekAt(frameBase + index);
				// An empty list pushes only 0. Otherwise the element is removed from the list, so
				// repeated runs consume it, and the 1 pushed above the element serves as the loop
				// test.
				if (list.size == 0) {
					pushInt(0);
					break;
				}
				push(list.getValue(0));
				list.removeAt(0);
				pushInt(1);
				break;
				}
			case 46:
				// rotates the top three stack slots
				copySlot(stack.size, stack.size - 3);
				copySlot(stack.size - 3, stack.size - 2);
				copySlot(stack.size - 2, stack.size - 1);
				copySlot(stack.size - 1, stack.size);
				break;
			case 47:
				{
				int serial = popIndex();
				ImList resource;
				try {
					// A serial past the end of the resource table yields null instead of failing.
					resource = player.resources[serial + 7];
				} catch (ArrayIndexOutOfBoundsException e) {
					resource = null;
				}
				push(resource);
				break;
				}
			case 48:
				{
				int channel = popChannel();
				push(player.soundChannels[channel]);
				break;
				}
			case 50:
				if (tempList == null) {
					tempList = new ImList();
					// The shared list starts with key 76 set to 8.
					tempList.appendIntEntry(76, 8);
				}
				push(tempList);
				break;
			default:
				// Bytes are signed, so masking gives 0..255, and codes above 58 are small
				// literals: byte 60 pushes 2.
				if (opcode < 0) opcode &= 255;
				if (opcode > 58) {
					pushInt(opcode - 58);
					break;
				}
				reportErrorAt("opcode", opcode);
				break;
			}
		}
	}

	/**
	 * An Integer target is matched against the raw ints column, and any other value by equals on
	 * the objects column; -1 means no match.
	 */
	private int findIndex(ImList objects, Object target) {
		if (target instanceof Integer) {
			int targetNumber = toInt(target);
			for (int index = 0; index < objects.size; index++) {
				if (objects.ints[index] == targetNumber) {
					return index;
				}
			}
			return -1;
		}
		for (int index = 0; index < objects.size; index++) {
			if (target.equals(objects.objects[index])) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Resource 2 holds a count and then name records. Each global is copied under its name, and a
	 * null global removes the name, so the table reflects the current globals.
	 */
	final Hashtable loadVariables() {
        player.openResource(2);
		int count = player.readInt();
		for (int serial = 0; serial < count; serial++) {
            // Record serial starts at 4 + serial * 8, and its name runs from that record's start
            // offset to the next one's. Serial 0 reads the offsets at bytes 4 and 12.
            player.seek(4 + serial * 8);
			int start = player.readInt();
            player.skip(4);
			int stop = player.readInt();
            player.seek(start);
			String key = player.readString(stop - start);
			Object value = globals.getValue(serial);
			if (value == null) {
				variables.remove(key);
			} else {
				variables.put(key, value);
			}
		}
        player.closeResource();
		return variables;
	}

	private final void callScript(int frame, String labelName, String handlerName) {
        // Only one jump can be pending; later requests are dropped until pendingFrame is back at
        // 0.
        if (player.pendingFrame != 0) return;

		if (handlerName != null) {
			// Saves the globals by name before the movie changes.
			loadVariables();
			String dcrName = handlerName;
			int dot = dcrName.length() - 4;
			// A trailing ".dir", in any case, is stripped before the cast lookup.
			if (dot > 0 && dcrName.substring(dot).toLowerCase().equalsIgnoreCase(".dir")) {
				dcrName = dcrName.substring(0, dot);
			}

            int castRef = player.findCast(dcrName);
            // A failed load returns before pendingFrame is set.
            if (player.loadMovie(player.movieResource, castRef) == false) return;

			// The old stack is discarded, and the globals are rebuilt from the new movie's name
			// table. Names unknown to the table become null.
			stack.size = 0;
            player.openResource(2);
			int count = player.readInt();
			globals.ensureCapacity(count);
			for (int i = 0; i < count; i++) {
                player.seek(4 + i * 8);
				int start = player.readInt();
                player.skip(4);
				int stop = player.readInt();
                player.seek(start);
				String key = player.readString(stop - start);
				Object value = variables.get(key);
				globals.setObject(i, value);
			}
            player.closeResource();
		}

		if (labelName != null) {
            frame = player.findLabel(labelName);
			// A missing label is reported, but pendingFrame is still set to the returned 0.
			if (frame == 0) reportError("label not found " + labelName);
		}

		player.pendingFrame = frame;
	}
	
	/**
	 * Truncates: 2.6 gives 2, whereas popInt rounds it to 3.
	 */
	private int toInt(Object value) {
		return (int) toDouble(value);
	}

	/**
	 * True when both top slots can be raw ints. It then drops the top slot, leaving the right
	 * operand at stack.size and the left at stack.size - 1.
	 */
	private boolean popIntPair() {
		if (coerceIntAt(stack.size - 1) && coerceIntAt(stack.size - 2)) {
			stack.size--;
			return true;
		}
		return false;
	}

	/**
	 * Null counts as a number, read as 0 by popDouble.
	 */
	private boolean isNumberAt(int slot) {
		Object value = stack.objects[slot];
		if (value == null) return true;
		if (value instanceof Double) return true;
		if (value instanceof Integer) return true;
		if (value instanceof String) {
			try {
				Double converted = Double.valueOf((String)value);
				stack.objects[slot] = converted;
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Turns an Integer or integer string into a raw int with a null object; a null object is
	 * already raw. Doubles and lists fail.
	 */
	private boolean coerceIntAt(int slot) {
		Object value = stack.objects[slot];
		if (value == null) return true;
		if (value instanceof Integer) {
			stack.ints[slot] = ((Integer)value).intValue();
			stack.objects[slot] = null;
			return true;
		}
		if (value instanceof String) {
			try {
				stack.ints[slot] = Integer.parseInt((String)value);
				stack.objects[slot] = null;
				return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	private boolean coerceTop() {
		return coerceIntAt(stack.size - 1);
	}

	private boolean isListAt(int slot) {
		return (stack.objects[slot] instanceof ImList);
	}

	private final void buildList(int count) {
		// Tagged 109, which function 110 accepts as a list.
		ImList items = new ImList(109, null, count);
		while (count != 0) {
			count--;
			// Filled from the last index down, so the first pushed item becomes element 0.
			items.setObject(count, pop());
		}
		push(items);
	}

	/**
	 * Null and empty text give 0; non-numeric text throws NumberFormatException, and a type other
	 * than these makes the cast throw.
	 */
	private static double toDouble(Object value) {
		if (value == null) return 0;
		if (value instanceof String) {
			String s = (String) value;
			if (s.length() == 0) return 0;
			return Double.valueOf(s).doubleValue();
		}
		if (value instanceof Integer) return ((Integer)value).doubleValue();
		return ((Double)value).doubleValue();
	}

	private static String charString(int c) {
		return new Character((char) c).toString();
	}
	
	private final Object valueAtIndex(int i) {
		return peekAt(absoluteIndex(i));
	}

	private final int argCount() {
		// The argument count sits two slots below frameBase.
		return stack.ints[frameBase - 1 - 1];
	}

	private final int absoluteIndex(int i) {
		// With frameBase 10 and 3 arguments, the count is at 8 and the arguments occupy 5, 6 and
		// 7, so index 0 maps to 5.
		return frameBase - 1 - 1 - argCount() + i;
	}

	final Object pop() {
		// The slot is cleared after reading so the stack holds no stale reference.
		stack.size--;
		Object v = peekAt(stack.size);
		stack.objects[stack.size] = null;
		return v;
	}

	/**
	 * Accepts a number or a name looked up as resource type 4. Out-of-range results become 0.
	 */
	private final int popIndex() {
		int serial;
		if (coerceTop()) {
			serial = popInt();
		} else {
			String scriptName = popString();
			serial = player.findResource(4, scriptName);
		}
		if (serial < 0 || serial >= player.resources.length) {
			serial = 0;
		}
		return serial;
	}

	private final int popChannel() {
		// Channels are 1 or 2 in scripts and 0 or 1 here; anything else is reported and replaced
		// by 0.
		int channel = popInt() - 1;
		if (channel < 0 || channel >= 2) {
            reportErrorAt("sound", channel + 1);
			channel = 0;
		}
		return channel;
	}

	private final int popInt() {
		stack.size--;
		Object value = stack.objects[stack.size];
		if (value == null) return stack.ints[stack.size];
		// Doubles are rounded, and strings must parse as integers.
		if (value instanceof Double) return (int) Math.round(((Double)value).doubleValue());
		if (value instanceof Integer) return ((Integer)value).intValue();
		if (value instanceof String) return Integer.parseInt((String)value);
        reportError("Expected integer");
		return 0;
	}

	private final boolean popBool() {
		stack.size--;
		Object value = stack.objects[stack.size];
		if (value != null) {
			if (value instanceof Integer) {
				return ((Integer)value).intValue() != 0;
			}
			if (value instanceof Double) {
				return ((Double)value).doubleValue() != 0;
			}
			// Any non-numeric object, such as text or a list, counts as true.
			return true;
		}
		return stack.ints[stack.size] != 0;
	}

	private final double popDouble() {
		// Reads through pop, so raw ints arrive boxed and void arrives as 0.
		Object value = pop();
		if (value == null) return 0;
		if (value instanceof Double) return ((Double)value).doubleValue();
		if (value instanceof Integer) return ((Integer)value).doubleValue();
		if (value instanceof String) return Double.valueOf((String)value).doubleValue();
        reportError("Expected number");
		return 0;
	}

	private final ImList popList() {
		Object value = pop();
		if (value instanceof ImList) return (ImList) value;
        reportError("Expected list or object");
		return new ImList();
	}

	private final String popString() {
		return toText(pop());
	}

	final void push(Object value) {
		stack.appendObject(value);
	}

	private final void pushBool(boolean value) {
		if (value) {
			pushInt(1);
		} else {
			push(zero);
		}
	}

	final void pushInt(int value) {
		// Zero is pushed as the shared zero object, because a raw 0 with no object reads as void.
		if (value == 0) {
			stack.appendObject(zero);
		} else {
			stack.appendInt(value);
		}
	}

	private final void pushDouble(double value) {
		// A zero result is pushed as null instead of a Double.
		if (value == 0) {
			push(null);
		} else {
			push(new Double(value));
		}
	}

	private final void copySlot(int dst, int src) {
		stack.ints[dst] = stack.ints[src];
		stack.objects[dst] = stack.objects[src];
	}

	private final Object peekAt(int slot) {
		Object value = stack.objects[slot];
		// A raw non-zero int is boxed on read, and a raw zero with no object is returned as null.
		if (value == null && stack.ints[slot] != 0) {
			value = new Integer(stack.ints[slot]);
		}
		return value;
	}

	private final void pushCopy(int slot) {
		int copy = stack.size;
		// Writes a copy of the slot's int and object into index stack.size, after
		// ensureCapacity(copy + 1).
		stack.ensureCapacity(copy + 1);
		copySlot(copy, slot);
	}

	/**
	 * Recursion pops the last argument first but prints them in call order, each followed by a
	 * space.
	 */
	private final void printArgs(int argCount) {
		if (argCount != 0) {
			String a = popString();
			argCount--;
			printArgs(argCount);
			System.out.print(a);
			System.out.print(' ');
		}
	}

	private final boolean unwindFrame() {
        // Drops locals down to frameBase, restores the saved frameBase and pops the argument count
        // and arguments. True means the outermost frame has returned and execute should stop.
        player.closeResource();
		while (stack.size > frameBase) {
			stack.size--;
			stack.objects[stack.size] = null;
		}
        scriptMember = player.scriptResource - 7;
		frameBase = popInt();
		int argCount = popInt();
		while (argCount-- != 0) {
			stack.size--;
			stack.objects[stack.size] = null;
		}
		return (stack.size == 0);
	}

	private final void sortList(ImList items) {
		// Bubble sort using compare through the stack, repeated until a full pass makes no swap.
		// Afterwards it tags the list 71, so function 49 sorts again after each append.
		int size = items.size - 1;
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < size; i++) {
				Object a = items.getValue(i);
				Object b = items.getValue(i + 1);
				push(a);
				push(b);
				if (compare() > 0) {
					changed = true;
					items.setObject(i, b);
					items.setObject(i + 1, a);
				}
			}
		}
		items.keyBase = 71;
	}

	final String toText(Object value) {
		// Lists become bracketed text, with "key:" prefixes when keys exist, quoted strings and
		// "void" for null. A keyless list holding 1 and "a" gives [1,"a"], which parseValue reads
		// back.
		if (value == null) return null;
		if (value instanceof Integer)	return ((Integer)value).toString();
		if (value instanceof String) return (String)value;
		if (value instanceof Double) return ((Double)value).toString();
		if (value instanceof ImList) {
			ImList list = (ImList) value;
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			for (int i = 0; i < list.size; i++) {
				if (i != 0) sb.append(',');
				if (list.keys != null) {
					sb.append(list.keys[i]);
					sb.append(':');
				}
				Object o = list.getValue(i);
				if (o == null) {
					sb.append("void");
				} else if (o instanceof String) {
					sb.append('"');
					sb.append((String)o);
					sb.append('"');
				} else {
					sb.append(toText(o));
				}
			}
			sb.append(']');
			return sb.toString();
		}
        reportError("Cannot convert to string");
		return null;
	}

	/**
	 * Runs built-in functionCode with its argCount arguments already on the stack, the last
	 * argument on top; results are pushed.
	 */
	final void executeOp(int functionCode, int argCount) {
        switch (functionCode) {
		case 18:
		{
			ImList r = player.newRect();
			if (argCount == 4) {
				// Four numbers fill the rect from the last argument down. With two points, the
				// first gives slots 0 and 1 and the second gives slots 2 and 3.
				for (int i = 3; i >= 0; i--) {
					r.ints[i] = popInt();
				}
			} else if (argCount == 2) {
				ImList a = popList();
				ImList b = popList();
				r.ints[0] = b.ints[0];
				r.ints[1] = b.ints[1];
				r.ints[2] = a.ints[0];
				r.ints[3] = a.ints[1];
			} else {
				reportError("rect");
			}
			push(r);
			break;
		}
		case 33:
			push(player.getFieldText(popIndex()));
			break;
		case 49:
		{
			Object item = pop();
			ImList list = popList();
			list.appendObject(item);
			// A list tagged sorted by sortList is re-sorted after each append.
			if (list.keyBase == 71) {
				sortList(list);
			}
			break;
		}
		case 50:
		{
			Object item = pop();
			int key = popInt();
			ImList list = popList();
			list.appendObjectEntry(key, item);
			break;
		}
		case 51:
            player.alert(popString());
			break;
		case 52:
		{
			Object item = pop();
			ImList list = popList();
			list.appendObject(item);
			break;
		}
		case 54:
			player.lockFlag = 0;
			break;
		case 55:
            pop();
			break;
		case 53:
			// Clears the globals by name and by position together.
			variables.clear();
			for (int i = 0; i < globals.size; i++) {
				globals.setObject(i, null);
			}
			break;
		case 57:
		{
			String value = popString();
			player.setNamedValue(popString(), value);
			break;
		}
		case 58:
			popInt();
			reportErrorAt("syscall", functionCode);
			break;
		case 59:
		{
			// Scripts use one-based positions.
			int index = popInt() - 1;
			ImList list = popList();
			list.removeAt(index);
			break;
		}
		case 61:
			player.lockFlag = 1;
			break;
		case 72:
			popInt();
			// The extra top argument is popped and ignored before the channel.
			int channel = popChannel();
            player.stopSound(channel);
			break;
		case 73:
			channel = popChannel();
			player.stopSound(channel);
			break;
		case 74:
			startTime = System.currentTimeMillis();
			break;
		case 75:
			player.nextAction = 0;
			player.rewind();
			break;
		case 70:
			popInt();
			popChannel();
			break;
		case 71:
			sortList(popList());
			break;
		case 63:
		{
			int soundChannel;
			int member;
			Object memberValue = pop();
			// A void top means a single argument: the member, played on channel 0. Otherwise the
			// member is on top and the channel below it. Member 0 stops the channel.
			if (memberValue == null) {
				soundChannel = 0;
				member = popIndex();
			} else {
				push(memberValue);
				member = popIndex();
				soundChannel = popChannel();
			}

			if (member != 0) {
                player.playSound(soundChannel, member + 7, false);
                player.startSound();

			} else {
                player.stopSound(soundChannel);
			}
			break;
		}
		case 64:
		{
			int value = popInt();
			int member = popInt();
            player.setResource(member, 16, value);
			break;
		}
		case 100:
		case 99:
		{
			Object item = pop();

			ImList list = popList();
			int serial = findIndex(list, item);
			// Function 100 returns the one-based position, so a miss gives 0. Function 99 returns
			// the key at that position when the list has keys.
			if (functionCode != 99 || list.keys == null || serial < 0) {
				serial++;
			} else {
				serial = list.keys[serial];
			}
			pushInt(serial);
			break;
		}
		case 97:
		{
			int key = popInt();
			ImList objectList = popList();
			if (objectList.keys == null) {
				// A keyless list uses the key directly as a position.
				push(objectList.getValue(key));
			} else {
				push(objectList.getValueByKey(key));
			}
			break;
		}
		case 67:
		{
			Object item = pop();
			int key = popInt();
			ImList list = popList();
			int serial = list.indexOfKey(key);
			if (serial == -1) {
				// A missing key appends the value without adding a key.
				list.appendObject(item);
			} else {
				list.setObject(serial, item);
			}
			break;
		}
		case 68:
		{
			Object item = pop();
			int index = popInt() - 1;
			ImList list = popList();
			// Pads with nulls so a one-based position past the end can be set.
			while (index >= list.size) {
				list.appendObject(null);
			}
			list.setObject(index, item);
			break;
		}
		case 98:
		{
			int index = popInt() - 1;
			ImList list = popList();
			if (index < 0 || index >= list.size) {
				reportErrorAt("getAt out of range", index);
				push(null);
			} else {
				push(list.getValue(index));
			}
			break;
		}
		case 56:
		case 60:
			break;
		case 90:
			pushInt(player.lastClick);
			break;
		case 62:
			printArgs(argCount);
			System.out.println();
			break;
		case 128:
		{
			int sprite = popInt();
            ImList rect = (ImList) player.getSprite(sprite).getValueByKey(18);
            boolean result = player.containsPoint(rect,
					player.mouseX, player.mouseY);
			pushInt(result ? 1 : 0);
			break;
		}
		case 115:
		{
			boolean result = (player.buttonState != 0 && !player.buttonHandled);
			pushInt(result ? 1 : 0);
			break;
		}
		case 112:
		{
			int index;
			if (stack.objects[stack.size - 1] instanceof String) {
				String label = popString();
				index = player.findLabel(label);
			} else {
				int serial = popInt();
				index = player.labelFrame(serial);
			}
			pushInt(index);
			break;
		}
		case 87:
		case 86:
			// Functions 86 and 87 both test the control modifier.
			pushBool((player.modifiers & Event.CTRL_MASK) != 0);
			break;
		case 129:
			pushBool((player.modifiers & Event.SHIFT_MASK) != 0);
			break;
		case 121:
			pushBool((player.modifiers & Event.ALT_MASK) != 0);
			break;
		case 131:
			channel = popChannel();
            pushBool(player.isSoundPlaying(channel));
			break;
		case 79:
		case 136:
			// Ticks at 60 per second: 2500 ms gives 150.
			pushInt((int) ((System.currentTimeMillis() - startTime) * 60 / 1000));
			break;
		case 94:
			String parameter = null;
			try {
				parameter = player.getParameter(popString());
			} catch (Throwable e) {
			}
			push(parameter);
			break;
		case 118:
			pushInt(player.mouseY);
			break;
		case 102:
		{
			ImList a = popList();
			ImList b = popList();
            // The rect is the last argument, and the point is the first.
            pushBool(player.containsPoint(a, b.ints[0], b.ints[1]));
			break;
		}
		case 110:
		{
			Object value = pop();
			int c = (value instanceof ImList)	? ((ImList)value).keyBase	: 0;
			// Lists tagged by buildList (109), sortList (71) and the rgb builder (125) count, as
			// does tag 18.
			pushBool(c == 109 || c == 71 || c == 18 || c == 125);
			break;
		}
		case 81:
			// Takes the absolute value in place when the top is a raw int.
			if (coerceIntAt(stack.size - 1)) {
				int a = stack.ints[stack.size - 1];
				if (a < 0) {
					stack.ints[stack.size - 1] = -a;
				}
			} else {
				double a = popDouble();
				if (a < 0) a = -a;
				pushDouble(a);
			}
			break;
		case 111:
			pushInt(0);
			break;
		case 78:
			pushInt(0);
			break;
		case 96:
		{
			// A pending jump target takes precedence over the current frame.
			int frame = player.pendingFrame;
			if (frame == 0) {
                frame = player.currentFrame;
			}
			pushInt(frame);
			break;
		}
		case 116:
			pushInt(player.mouseX);
			break;
		case 95:
			pushDouble(popDouble());
			break;
		case 103:
			pushInt(((int)Math.round(popDouble())));
			break;
		case 84:
			pushInt(firstChar(popString()));
			break;
		case 91:
			push(new Date().toString());
			break;
		case 106:
			pushInt(player.keyChar);
			break;
		case 107:
			push(charString(player.keyChar));
			break;
		case 105:
			push(charString(player.keyChar));
			break;
		case 108:
			String s = popString();
			int count;
			if (s == null) {
				count = 0;
			} else {
				count = s.length();
			}
			pushInt(count);
			break;
		case 109:
			buildList(argCount);
			break;
		case 85:
			pushInt(player.keyCode);
			break;
		case 133:
			push(popString());
			break;
		case 83:
		{
			int b = popInt();
			int a = popInt();
			push(safeSubstring(popString(), a, b));
			break;
		}
		case 135:
			pushDouble(Math.tan(popDouble()));
			break;
		case 82:
			pushDouble(Math.atan(popDouble()));
			break;
		case 104:
		{
			ImList r = player.newRect();
			if (!player.intersect(r, popList(), popList())) {
                player.setRect(r, 0, 0, 0, 0);
			}
			push(r);
			break;
		}
		case 134: // union()
		{
			ImList dst = player.newRect();
			ImList a = popList();
			ImList b = popList();
            player.union(dst, a, b);
			push(dst);
			break;
		}
		case 117:
			int spritenum = player.spriteAt(player.mouseX, player.mouseY, 0);
			if (spritenum != -1) {
                // A hit is mapped through sprite property 14, and a miss stays -1.
                spritenum = player.spriteProperty(spritenum, 14);
			}
			pushInt(spritenum);
			break;
		case 119:
			push(charString(popInt()));
			break;
		case 123:
			pushInt(argCount());
			break;
		case 124:
			pushInt(player.lockFlag);
			break;
		case 113: // max()
			if (argCount == 2) {
				if (popIntPair()) {
					int a = stack.ints[stack.size - 1];
					int b = stack.ints[stack.size];
					if (a < b) stack.ints[stack.size - 1] = b;
					normalizeTop();
				} else {
					double b = popDouble();
					double a = popDouble();
					double max = Math.max(b, a);
					pushDouble(max);
				}
			} else {
                reportError("max");
			}
			break;
		case 89:
			pushInt(popList().size);
			break;
		case 125: // rgb
		{
            ImList color = new ImList(125, player.palette);
			// Arguments are popped last first, so the first goes under key 10 and the last under
			// key 12.
			color.replaceInt(12, popInt());
			color.replaceInt(11, popInt());
			color.replaceInt(10, popInt());
			push(color);
			break;
		}
		case 122:
			// Argument positions are one-based.
			push(valueAtIndex(popInt() - 1));
			break;
		case 130:
			pushDouble(Math.sin(popDouble()));
			break;
		case 132:
			pushDouble(Math.sqrt(popDouble()));
			break;
		case 88:
			pushDouble(Math.cos(popDouble()));
			break;
		case 126:
		{
			double b = popDouble();
			pushDouble(Math.pow(popDouble(), b));
			break;
		}
		case 93:
			push(parseValue(popString()));
			break;
		case 137:
			push(parseValue(popString()));
			break;
		case 127:
			int limit = popInt();
			// floor(random * limit) + 1 yields 1..limit: limit 6 gives 1 to 6.
			pushInt((int) Math.round(Math.floor(Math.random() * limit)) + 1);
			break;
		case 138:
			pushBool(pop() == null);
			break;
		case 76:
		case 80:
		case 92:
			pushInt(0);
			// falls through to the error report
		default:
			reportErrorAt("undefined handler", functionCode);
            break;
		}
	}

	/**
	 * Text not starting with '[' becomes an Integer, then a Double, and otherwise stays as text.
	 * Lists are parsed with outer lists parked on the stack above the saved top. "[1,[2,3]]" parks
	 * the outer list at '[', closes the inner one at the first ']', pops the outer list and
	 * appends to it, and then ends at the last ']'.
	 */
	final Object parseValue(String value) {
		int top = stack.size;
		if (value.charAt(0) != '[') {
			try {
				return new Integer(Integer.parseInt(value));
			} catch (NumberFormatException nfe) {
				try {
					return new Double(toDouble(value));
				} catch (NumberFormatException e) {
					return value;
				}
			}
		}

		ImList object = new ImList();
		int p = 1;
		int end = value.length();
		while (p < end) {
			char c = value.charAt(p);
			if (c == '"') {
				int q = value.indexOf('"', p + 1);
				// An unclosed quote runs to the last character.
				if (q == -1) q = end - 1;
				object.appendObject(value.substring(p + 1, q));
				p = q + 1;
			} else if (c == '[') {
				push(object);
				object = new ImList();
				p++;
				continue;
			} else if (c == ']') {
			} else {
				// An optional "key:" prefix adds an integer key for the following value.
				int a = value.indexOf(':', p);
				if (a != -1) {
					object.appendKey(Integer.parseInt(value.substring(p, a)));
					p = a + 1;
				}
				int q = value.indexOf(',', p);
				int r = value.indexOf(']', p);
				// The value ends at whichever of ',' or ']' comes first.
				if ((q == -1) || ((r != -1) && (r < q))) q = r;
				String v = value.substring(p, q);
				if (v.equals("void")) {
					object.appendObject(null);
				} else {
					try {
						object.appendInt(Integer.parseInt(v));
					} catch (Exception e) {
						object.appendObject(v);
					}
				}
				p = q;
			}
			c = value.charAt(p++);
			if (c == ']') {
				// The closing ']' of the outermost list ends parsing.
				if (stack.size <= top) break;
				ImList inner = object;
				object = popList();
				object.appendObject(inner);
				if (value.charAt(p) == ',') p++;
				continue;
			}
			if (c != ',') {
                reportError("Expected ',' or ']'");
			}
		}
		// Drops any lists still parked, for input whose brackets do not balance.
		stack.size = top;
		return object;
	}
	
	private void normalizeTop() {
		// Keeps an int result of zero from reading as void.
		int top = stack.size - 1;
		if (stack.ints[top] == 0 && stack.objects[top] == null) {
			stack.objects[top] = zero;
		}
	}
}
