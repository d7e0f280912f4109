/*
 * Groups up to fieldsPerSet Field objects added through addField and runs elimination passes over
 * them. hint removes placed values from the other fields, soleSurvivorHint pins a value that only
 * one field can still take, and tupelSurvivorHint narrows fields to a tuple that fits exactly.
 * isConsistent and hasConflict share foundValues, checkIndex and consistent, so both are
 * synchronized.
 */
package com.prilelix.sadventure;

public class FieldSet 
{
	public int type;
	public int startX;
	public int startY;

	/**
	 * Filled in order by addField; every pass reads all fieldsPerSet slots, so the set must be
	 * full first.
	 */
	Field[] content;
	private boolean consistent = true;
	private int numberOfFieldsContained;
	/**
	 * Indexed by value; holds the index of the first field seen with that value, or -1.
	 */
	private int[] foundValues;
	private int checkIndex;
	int fieldsPerSet;
	
	public FieldSet(int fieldsPerSet)
	{
		this.fieldsPerSet = fieldsPerSet;
		content = new Field[fieldsPerSet];
		numberOfFieldsContained = 0;
		foundValues = new int[fieldsPerSet];		
		clearSet();
	}
	
	public void clearSet()
	{
		for (int i=0; i<fieldsPerSet; i++)
		{
			content[i] = null;
		}
	}
	
	public void hint()
	{
		for (int i=0; i<fieldsPerSet; i++)
		{
			if (content[i].isSet())
			{
				for (int j=0; j<fieldsPerSet; j++)
				{
					if (!content[j].isSet()) 
					{content[j].userExclude(content[i].getContent());}
				}
			}
		}
	}
	
	/**
	 * A value survives in an unset field if it is allowed there and every other field is set or
	 * excludes it. Exactly one survivor pins the field to it; a second clears hit for good, since
	 * survivor stays set. Example: if value 2 is open only in field 1, field 1 loses every other
	 * value.
	 */
	public void soleSurvivorHint()
	{
		for (int i=0; i<fieldsPerSet; i++)
		{
			if (!content[i].isSet())
			{
				int survivor = -1;
				boolean hit = false;
				for (int k=0; k<numberOfFieldsContained; k++)
				{
					if (!content[i].isUserExcluded(k)) 
					{
						// value k survives only if no other unset field may still hold it
						int candidate = k;
						for (int j=0; j<fieldsPerSet; j++)
						{
							if ((i!=j) && (!content[j].isUserExcluded(k)) && (!content[j].isSet()))
							{candidate = -1;}
						}
						if (candidate>-1)
						{
							if (survivor == -1)
							{
								hit = true;
								survivor = candidate;
							}
							else
							{hit = false;}
						}
					}
				}
				if (hit)
				{
					for (int k=0; k<numberOfFieldsContained; k++)
					{
						if (k!=survivor) 
						{content[i].userExclude(k);}
					}
				}
			}
		}		
	}
	
	/**
	 * Sums isTupelPossible over the unset fields for each tuple of the first unset field that
	 * yields a match, and any -1 rejects the tuple. A sum equal to the cardinality picks the
	 * tuple, with the last such tuple winning. Each field reporting 1 then keeps only the tuple's
	 * values.
	 */
	public boolean tupelSurvivorHint(int maxCardinality)
	{
		Tupel t = new Tupel();
		// A tuple list may hold at most MAXIMUM_TUPELS entries.
		int[] possibleTupels = new int[GameConstants.MAXIMUM_TUPELS];
		boolean solutionFound = false;

		for (int i=0; ((i<fieldsPerSet) && (!solutionFound)); i++)
		{
			if (!content[i].isSet())
			{
				TupelList tl = content[i].getPossibleTupels(maxCardinality, 0);
				for (int j=0; j<tl.getNumberOfElements(); j++) 
				{
					possibleTupels[j] = 0;
					for (int k=0; ((k<fieldsPerSet) && (possibleTupels[j]!=-1)); k++)
					{
						if (!content[k].isSet())
						{  
							int fits = content[k].isTupelPossible(tl.elements[j]);
							if ((fits==-1)||(possibleTupels[j]==-1))
								{possibleTupels[j] = -1;}
							else
								{possibleTupels[j] = possibleTupels[j] + fits;}
						}
					}
				}
			
				for (int j=0; j<tl.getNumberOfElements(); j++) 
				{
					if (tl.elements[j].getCardinality()==possibleTupels[j])
					{
						t = tl.elements[j];
						solutionFound = true;
					}
				}
				if (solutionFound)
 					{
 						for (int j=0; j<fieldsPerSet; j++)
 						{
 							if (content[j].isTupelPossible(t)==1)
 							{
 								content[j].excludeAllBut(t);
 							}
 						}
 					}
			}
		}
		return solutionFound;			
	}
	
	/**
	 * Reads checkIndex as its argument, so the caller must set it first. The game thread and the
	 * UI thread both check sets, so the two checks that set it are synchronized.
	 */
	private boolean contentIsInBounds()
	{
		return ((content[checkIndex].getContent() >= 0) && (content[checkIndex].getContent() < fieldsPerSet));
	}
	
	/**
	 * True only if every field is set and no in-range value repeats; values outside
	 * 0..fieldsPerSet-1 are skipped.
	 */
	public synchronized boolean isConsistent()
	{
		consistent = true;
		for (checkIndex=0; checkIndex<fieldsPerSet; checkIndex++) 
		{
			foundValues[checkIndex] = -1;
		}

		for (checkIndex=0; ((checkIndex<fieldsPerSet)); checkIndex++)
		{
			if (!content[checkIndex].isSet())
			{consistent = false;}
			else
			{
				if (contentIsInBounds())
				{
					if (foundValues[content[checkIndex].getContent()]==-1)
					{foundValues[content[checkIndex].getContent()] = checkIndex;}
					else
					{consistent = false;}
				}
			}
		}		
		return consistent;
	}
	
	/**
	 * Ignores unset fields and returns true when two placed fields share a value.
	 */
	public synchronized boolean hasConflict()
	{
		consistent = true;

		for (checkIndex=0; checkIndex<fieldsPerSet; checkIndex++)
		{foundValues[checkIndex] = -1;}

		for (checkIndex=0; checkIndex<fieldsPerSet; checkIndex++)
		{
			if (contentIsInBounds() && content[checkIndex].isSet())
			{
				if (foundValues[content[checkIndex].getContent()]==-1)
				{foundValues[content[checkIndex].getContent()] = checkIndex;}
				else
				{consistent = false;}
			}
		}
		
		return !consistent;
	}

	/**
	 * Each call beyond fieldsPerSet throws ArrayIndexOutOfBoundsException.
	 */
	public void addField(Field field) 
	{
		content[numberOfFieldsContained++] = field; 
	}
}
