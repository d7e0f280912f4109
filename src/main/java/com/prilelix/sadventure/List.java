package com.prilelix.sadventure;

import java.util.Random;

/**
 * Fixed pool of 256 preallocated Coordinates; adding copies values into existing objects, so at
 * most 256 adds fit between clears.
 */
public class List {
	private final int MAX_ELEMENTS = 256;
	private final Random random= new Random();
	private int numberOfElements = 0;
	Coordinates[] elements = new Coordinates[MAX_ELEMENTS];

	public List() {
		for (int i=0; i<MAX_ELEMENTS; i++)
		{
			elements[i] = new Coordinates();
		}
	}
	
	public void clearList()
	{
		numberOfElements = 0;
		
		for (int i=1; i<MAX_ELEMENTS; i++) {
			elements[i].clear();
		}
	}
	
	public void addCoordinates(int x, int y) {
		elements[numberOfElements].set(x, y);
		numberOfElements++;
	}
		
	public int getNumberOfElements() {
		return (numberOfElements);
	}
	
	public void shuffleList() {
		int i;
		int i1;
		int i2;
		Coordinates temp = new Coordinates();

		// Performs 5*n swaps of two distinct random slots, e.g. 50 swaps for 10 elements; with
		// fewer than two elements nothing happens.
		for (i=0; (numberOfElements>1) && (i<5*numberOfElements); i++) {
			// random integer between 0 and numberOfElements-1
			i1 = Math.abs (random.nextInt () % numberOfElements);
			i2 = i1;

			// pick a second index different from the first
			while (i2 == i1)
			{
				i2 = Math.abs (random.nextInt () % numberOfElements);
			}

			temp.set(elements[i1].getX(), elements[i1].getY());
			elements[i1].set(elements[i2].getX(), elements[i2].getY());
			elements[i2].set(temp.getX(), temp.getY());
		}
	}
}
