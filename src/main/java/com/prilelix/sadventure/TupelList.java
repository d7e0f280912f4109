/*
 * Appends Tupel references to an array sized by GameConstants.MAXIMUM_TUPELS and counts them;
 * clearList resets the count and clears the non-null stored tuples it visits.
 */
package com.prilelix.sadventure;

public class TupelList {
	private final int MAX_ELEMENTS = GameConstants.MAXIMUM_TUPELS;
	private int numberOfElements = 0;
	Tupel[] elements = new Tupel[MAX_ELEMENTS];

	
	public TupelList() {
		for (int i=0; i<MAX_ELEMENTS; i++)
		{
			elements[i] = null;
		}
	}

	
	public void clearList() {
		numberOfElements = 0;
		
		for (int i=1; i<MAX_ELEMENTS; i++)
		{
			if (elements[i] != null)
				elements[i].clear();
		}
	}
	
	public void addTupel(Tupel tupel) {
		elements[numberOfElements] = tupel;
		numberOfElements++;
	}
	
	public int getNumberOfElements() {
		return (numberOfElements);
	}
	
}
