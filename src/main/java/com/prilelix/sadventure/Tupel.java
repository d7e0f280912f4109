/*
 * Holds up to sixteen ints appended in order with a count; clear sets every slot to -1 and resets
 * the count to zero.
 */
package com.prilelix.sadventure;

public class Tupel {
	private final int MAX_ELEMENTS = 16;
	int[] elements = new int[MAX_ELEMENTS];
	private int cardinality = 0;
	
	public Tupel() {
	}
	
	public void clear() {
		for (int i=0; i<MAX_ELEMENTS; i++) {
			elements[i] = -1;
		}
		cardinality = 0;
	}
	
	public void addValue(int value) {
		elements[cardinality++] = value;
	}
	
	public int getCardinality() {
		return cardinality;
	}
}
