package blackboard.data.navigation;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator that compares NavigationItemControl objects based upon the their display values.
 *
 */
public class ToolItemComparator implements Comparator<NavigationItemControl>, Serializable
{
  private static final long serialVersionUID = -6854504219532331486L;

  /**
   * Compare two NavigationItemControl objects for ordering.
   *
   * @param o1 A NavigationItemControl objects.
   * @param o2 Another NavigationItemControl objects.
   * @return a negative, zero or positive value as the first display label sorts before, equal to or after the second.
   */
  @Override
  public int compare(NavigationItemControl o1, NavigationItemControl o2)
  {
    // Both labels must be non-null; a null first label throws, and a null second label throws
    // inside compareTo.
    String label1 = o1.getDisplayLabel();
    String label2 = o2.getDisplayLabel();

    // Plain String ordering, so it is case sensitive and not locale aware; for example "Zoo" sorts
    // before "apple".
    return label1.compareTo(label2);
  }

}
