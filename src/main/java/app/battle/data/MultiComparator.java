/*
 * Comparator whose mode picks the ordering: mode 0 ranks CellOwner entries, and any other mode
 * orders byte arrays.
 */
package app.battle.data;

import java.util.Comparator;

public final class MultiComparator implements Comparator {
  public final int mode;

  public MultiComparator(int mode) { this.mode = mode; }
  @SuppressWarnings("unchecked")
  @Override public int compare(Object left, Object right) {
    switch (mode) {
      case 0: {
        CellOwner a = (CellOwner) left;
        CellOwner b = (CellOwner) right;
        // The swapped arguments give descending area; ties fall to descending claimed cells and
        // then to the name in ascending order, ignoring case.
        int compare = Double.compare(b.ownedAreaSqMeters, a.ownedAreaSqMeters);
        if (compare == 0) compare = Integer.compare(b.claimedCells, a.claimedCells);
        if (compare == 0) compare = a.ownerName.compareToIgnoreCase(b.ownerName);
        return compare;
      }
      default: {
        byte[] p1 = (byte[]) left;
        byte[] p2 = (byte[]) right;
        // Shorter arrays sort first, and bytes compare as signed values, so 0x80 (-128) sorts
        // before 0x01.
        if (p1.length != p2.length) return p1.length - p2.length;
        for (int i = 0; i < p1.length; i++) {
          if (p1[i] != p2[i]) return p1[i] - p2[i];
        }
        return 0;
      }
    }
  }
}
