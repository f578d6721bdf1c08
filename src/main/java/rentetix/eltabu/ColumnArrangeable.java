/*
 * Base for items covering an inclusive range anfang..ende that are laid out side by side in
 * columns. calculateColumns sorts the items by end, fills each column greedily with items that
 * start after the previous item in that column ends, and repeats until every item has a column.
 * Items in column 0 then span all columns if nothing in the other columns overlaps them. The
 * method returns the column count, which is at least 1.
 */
package rentetix.eltabu;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ColumnArrangeable implements Comparable<ColumnArrangeable> {
	private int anfang;
	private int ende;
	private int column;
	private int colspan;

	public ColumnArrangeable(int a, int e) {
		anfang = a;
		ende = e;
		column = -1;
		colspan = 1;
	}

	public int getAnfang() {
		return anfang;
	}

	public int getEnde() {
		return ende;
	}
	
	public int getColumn() {
		return column;
	}
	
	public int getColspan() {
		return colspan;
	}

	public int getDauer() {
		// Both ends are inclusive, so a range from 3 to 5 gives 3.
		return (ende - anfang + 1);
	}

	@Override
	public int compareTo(ColumnArrangeable another) {
		if (this.getEnde() == another.getEnde())
			return (0);
		else if (this.getEnde() < another.getEnde())
			return (-1);
		else
			return (1);
	}

	public static int calculateColumns(ArrayList<? extends ColumnArrangeable> l1) {
		// Sorts the caller's list in place by end; the loop below relies on that order when it
		// packs each column.
		Collections.sort(l1);
		int iColumn = 0;
		ColumnArrangeable ca;
		do {
			ca = null;
			for (ColumnArrangeable ces1 : l1) {
				if (ces1.column < 0) {
					ca = ces1;
					break;
				}
			}
			if (ca != null) {
				int i = ca.getEnde();
				ca.column = iColumn;
				for (ColumnArrangeable ces : l1) {
					if (ces.column >= 0)
						continue;
					// Strictly greater, so an item starting at the same unit where the previous
					// one ends is put in a later column. Example: 1-2, 2-3 and 4-5 give column 0 =
					// {1-2, 4-5} and column 1 = {2-3}.
					if (ces.getAnfang() > i) {
						ces.column = iColumn;
						i = ces.getEnde();
					}
				}
				iColumn++;
			}
		} while (ca != null);
		
		// An empty list still reports one column.
		iColumn = Math.max(1, iColumn);

		if(iColumn > 1) {
			for (ColumnArrangeable ces : l1) {
				if(ces.column == 0) {
					for (int j = 1; j < iColumn; j++) {
						boolean bFound = true;
						int u = ces.getAnfang();
						// Walks each unit of the item's range and stops at the first unit that an
						// item in column j also covers.
						while (u <= ces.getEnde()) {
							bFound = true;
							for (ColumnArrangeable ces2 : l1) {
								if (ces2.column == j
										&& ces2.getAnfang() <= u
										&& u <= ces2.getEnde()) {
									bFound = false;
									break;
								}
							}
							if (!bFound)
								break;
							u++;
						}
						if (!bFound)
							break;
						ces.colspan++;
					}
				}
				// Partial widening is undone, so in the example 1-2 keeps span 1 (2-3 clashes at
				// unit 2) and 4-5 gets span 2.
				if(ces.colspan != iColumn)
					ces.colspan = 1;
			}
		}
		return(iColumn);
	}
}
