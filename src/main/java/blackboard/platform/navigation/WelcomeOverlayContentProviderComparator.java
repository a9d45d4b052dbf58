package blackboard.platform.navigation;

import java.util.Comparator;

/**
 * Orders welcome overlay providers by priority, smaller numbers first.
 */
public class WelcomeOverlayContentProviderComparator implements Comparator<WelcomeOverlayContentProvider>
{
  @Override
  public int compare(WelcomeOverlayContentProvider p1, WelcomeOverlayContentProvider p2)
  {
    // Integer.compare, unlike subtraction, cannot overflow when priorities of opposite sign lie
    // far apart.
    return Integer.compare(p1.getPriority(), p2.getPriority());
  }
}
