package com.prilelix.sadventure;

/**
 * One cell of the board. Values run from 0 to maxValue-1, content is -1 while the cell is empty.
 * userExcluded holds both the solver's excluded values and the player's pencil marks.
 */
public class Field {
	private int maxValue;
	private int content = -1;
	private boolean preSet = false;

	int alphaFade = 255;
	int alphaFade2 = 255;
	int alphaFadeDirection;
	// GameThread redraws a cell only while this is true, so every change sets it.
	boolean wasChanged = true;
	boolean[] userExcluded;

	/**
	 * x and y are the cell's place on the board; the cell itself needs only its range of values.
	 */
	public Field(int x, int y, int maxValue) {
		this.maxValue = maxValue;
		userExcluded = new boolean[maxValue];
	}

	public int getContent() {
		return content;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public boolean isSet() {
		return content >= 0;
	}

	public boolean isPreSet() {
		return preSet;
	}

	public void fill(int value) {
		content = value;
		wasChanged = true;
	}

	/**
	 * A negative value leaves the cell empty and not a given.
	 */
	public void preset(int value) {
		content = value;
		preSet = value >= 0;
		wasChanged = true;
	}

	/**
	 * Empties a value that is not a given.
	 */
	public void clear() {
		if (!preSet) {
			content = -1;
			wasChanged = true;
		}
	}

	public void wipe() {
		content = -1;
		preSet = false;
		clearUserExclude();
	}

	/**
	 * Back to the given value, or empty where there is none, without exclusions.
	 */
	public void reset() {
		clear();
		clearUserExclude();
	}

	public void userExclude(int value) {
		userExcluded[value] = true;
		wasChanged = true;
	}

	public boolean isUserExcluded(int value) {
		return userExcluded[value];
	}

	public void clearUserExclude() {
		for (int i = 0; i < maxValue; i++) {
			userExcluded[i] = false;
		}
		wasChanged = true;
	}

	public void toggleUserExclusion(int value) {
		userExcluded[value] = !userExcluded[value];
		wasChanged = true;
	}

	public boolean isPossible() {
		if (isSet()) {
			return true;
		}
		for (int i = 0; i < maxValue; i++) {
			if (!userExcluded[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty cell with exactly one value not excluded takes that value.
	 */
	public boolean setIfPossible() {
		if (isSet()) {
			return false;
		}
		int survivor = -1;
		for (int i = 0; i < maxValue; i++) {
			if (!userExcluded[i]) {
				if (survivor != -1) {
					return false;
				}
				survivor = i;
			}
		}
		if (survivor == -1) {
			return false;
		}
		fill(survivor);
		return true;
	}

	public Field copy() {
		Field field = new Field(0, 0, maxValue);
		field.copy(this);
		return field;
	}

	public void copy(Field other) {
		maxValue = other.maxValue;
		content = other.content;
		preSet = other.preSet;
		userExcluded = other.userExcluded.clone();
		alphaFade = other.alphaFade;
		alphaFade2 = other.alphaFade2;
		alphaFadeDirection = other.alphaFadeDirection;
		wasChanged = true;
	}

	/**
	 * '0' empty, 'a'+v a given, 'A'+v a player's value.
	 */
	public String toString() {
		if (!isSet()) {
			return "0";
		}
		return String.valueOf((char) ((preSet ? 'a' : 'A') + content));
	}

	public boolean fromString(String c) {
		if (c == null || c.length() != 1) {
			return false;
		}
		char code = c.charAt(0);
		if (code == '0') {
			wipe();
		} else if (code >= 'a' && code < 'a' + maxValue) {
			wipe();
			preset(code - 'a');
		} else if (code >= 'A' && code < 'A' + maxValue) {
			wipe();
			fill(code - 'A');
		} else {
			return false;
		}
		return true;
	}

	/**
	 * "+" without exclusions, else one character a value: '1' excluded, '0' not.
	 */
	public String excludesToString() {
		StringBuilder out = new StringBuilder();
		boolean any = false;
		for (int i = 0; i < maxValue; i++) {
			out.append(userExcluded[i] ? '1' : '0');
			any |= userExcluded[i];
		}
		return any ? out.toString() : "+";
	}

	public void excludesFromString(String excludes) {
		for (int i = 0; i < maxValue; i++) {
			userExcluded[i] = excludes.charAt(i) == '1';
		}
		wasChanged = true;
	}

	/**
	 * Every combination of 1 to maxCardinality values not excluded, from firstValue upward.
	 */
	public TupelList getPossibleTupels(int maxCardinality, int firstValue) {
		TupelList list = new TupelList();
		addTupels(list, new int[maxCardinality], 0, firstValue);
		return list;
	}

	private void addTupels(TupelList list, int[] members, int size, int firstValue) {
		for (int value = firstValue; value < maxValue; value++) {
			if (!userExcluded[value]) {
				members[size] = value;
				Tupel tupel = new Tupel();
				tupel.clear();
				for (int i = 0; i <= size; i++) {
					tupel.addValue(members[i]);
				}
				list.addTupel(tupel);
				if (size + 1 < members.length) {
					addTupels(list, members, size + 1, value + 1);
				}
			}
		}
	}

	private boolean contains(Tupel tupel, int value) {
		for (int i = 0; i < tupel.getCardinality(); i++) {
			if (tupel.elements[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty cell: 1 when it may take one of the tupel's values, else 0. Set cell: -1 when its
	 * value is in the tupel, else 0.
	 */
	public int isTupelPossible(Tupel tupel) {
		if (isSet()) {
			return contains(tupel, content) ? -1 : 0;
		}
		for (int i = 0; i < tupel.getCardinality(); i++) {
			if (!userExcluded[tupel.elements[i]]) {
				return 1;
			}
		}
		return 0;
	}

	public void excludeAllBut(Tupel tupel) {
		for (int value = 0; value < maxValue; value++) {
			if (!contains(tupel, value)) {
				userExclude(value);
			}
		}
	}
}
