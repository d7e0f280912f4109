/*
 * A mutable x/y pair: set overwrites both values together, and clear returns to the starting pair.
 */
package com.prilelix.sadventure;

/**
 * One board position; -1, -1 when unused.
 */
public class Coordinates {
	private int x = -1;
	private int y = -1;

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void clear() {
		set(-1, -1);
	}
}
