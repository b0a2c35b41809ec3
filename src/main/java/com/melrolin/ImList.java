package com.melrolin;

/**
 * Each entry is an int in ints or an object in objects: an int entry has a null object, an object
 * entry a 0 int. When keys is set, it gives each entry's key by position, so it must stay as long
 * as size.
 */
class ImList {
	
	int[] ints;
	Object[] objects;
	int[] keys;
	int size;
	int keyBase;
	
	ImList() {
		this(1);
	}
	

	
	ImList(int capacity) {
		this.ints = new int[capacity];
		this.objects = new Object[capacity];
	}
	

	
	ImList(int base, int[] keyList) {
		this(base, keyList, (keyList == null) ? 0 : keyList.length);
	}
	

	
	ImList(int base, int[] keyList, int count) {
		this.ints = new int[count];
		this.size = count;
		this.objects = new Object[count];
		this.keys = keyList;
		this.keyBase = base;
	}
	

	
	/**
	 * An entry and its key line up only while keys.length equals size.
	 */
	final void appendIntEntry(int key, int value) {
		appendKey(key);
		appendInt(value);
	}
	

	
	final void appendObjectEntry(int key, Object value) {
		appendKey(key);
		appendObject(value);
	}
	

	
	/**
	 * Clearing the object stops a slot reused after size was cut back from keeping an old object.
	 */
	final void appendInt(int value) {
		int i = this.size;
		ensureCapacity(i + 1);
		this.ints[i] = value;
		this.objects[i] = null;
	}
	

	
	final void appendObject(Object o) {
		int i = this.size;
		ensureCapacity(i + 1);
		setObject(i, o);
	}

	
	final void appendFrom(ImList other, int i) {
		int j = this.size;
		ensureCapacity(j + 1);
		this.ints[j] = other.ints[i];
		this.objects[j] = other.objects[i];
	}
	
	final void copyFrom(int i, ImList other, int j) {
		this.ints[i] = other.ints[j];
		this.objects[i] = other.objects[j];
	}
	
	final void removeAt(int index) {
		if ((index >= 0) && (index < this.size)) {
			int i = this.size - index - 1;
			if (i != 0) {
				System.arraycopy(this.ints, index + 1, this.ints, index, i);
				System.arraycopy(this.objects, index + 1, this.objects, index, i);
			}
			if (this.keys != null) {
				int[] keys = this.keys;
				System.arraycopy(keys, 0, this.keys = new int[this.size - 1], 0, index);
				System.arraycopy(keys, index + 1, this.keys, index, i);
			}
			this.size -= 1;
		}
	}
	
	/**
	 * Objects compare by identity, not by equals().
	 */
	final boolean contentEquals(ImList other) {
		if (this.size != other.size) {
			return false;
		}
		for (int i = 0; i < this.size; i++) {
			if ((this.ints[i] != other.ints[i]) || (this.objects[i] != other.objects[i]))
				return false;
		}
		return true;
	}
	
	final int getInt(int i) {
		return this.ints[i];
	}
	
	final ImList getTable(int i) {
		return (ImList)this.objects[i];
	}
	
	/**
	 * An int 0 with no object reads as null.
	 */
	final Object getValue(int i) {
		if ((this.objects[i] == null) && (this.ints[i] != 0)) {
			return new Integer(this.ints[i]);
		}
		return this.objects[i];
	}
	
	final int getIntByKey(int i) {
		int j = indexOfKey(i);
		if (j != -1) {
			return this.ints[j];
		}
		return 0;
	}
	
	final Object getValueByKey(int i) {
		int j = indexOfKey(i);
		if (j != -1) {
			if ((this.objects[j] == null) && (this.ints[j] != 0)) {
				return new Integer(this.ints[j]);
			}
			return this.objects[j];
		}
		return null;
	}
	

	
	final void appendKey(int i) {
		int j;
		if (this.keys == null) {
			this.keys = new int[1];
			j = 0;
		} else {
			j = this.keys.length;
			System.arraycopy(this.keys, 0, this.keys = new int[j + 1], 0, j);
		}
		this.keys[j] = i;
	}

	final int indexOfKey(int key) {
		if (this.keys != null) {
			int i = this.keys.length;
			for (int j = 0; j < i; j++) {
				if (this.keys[j] == key) {
					return j;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * This sets size as well. Growth goes 10 past the need: length 1 and newSize 2 give 12 slots,
	 * with the old size's entries copied across.
	 */
	final void ensureCapacity(int newSize) {
		if (newSize > this.ints.length) {
			int i = newSize + 10;
			System.arraycopy(this.ints, 0, this.ints = new int[i], 0, this.size);
			System.arraycopy(this.objects, 0, this.objects = new Object[i], 0, this.size);
		}
		this.size = newSize;
	}
	
	final void setInt(int i, int j) {
		this.ints[i] = j;
		this.objects[i] = null;
	}
	
	/**
	 * An Integer is kept as an int, so an Integer 0 reads back as null.
	 */
	final void setObject(int i, Object value) {
		if ((value instanceof Integer)) {
			setInt(i, ((Integer)value).intValue());
		} else {
			this.ints[i] = 0;
			this.objects[i] = value;
		}
	}
	
	final boolean replaceInt(int key, int value) {
		int i = indexOfKey(key);
		if ((i >= 0) && (this.ints[i] != value)) {
			this.ints[i] = value;
			this.objects[i] = null;
			return true;
		}
		return false;
	}
	
	final boolean replaceObject(int key, Object value) {
		int i = indexOfKey(key);
		if ((i >= 0) && (this.objects[i] != value)) {
			this.objects[i] = value;
			this.ints[i] = 0;
			return true;
		}
		return false;
	}
}
