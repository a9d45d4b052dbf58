/*
 * Exposes one wiki page's name, page GUID and content as read-only values.
 */
package blackboard.platform.wiki;

public interface LearnWikiPage
{
  public String getName();
  public String getPageGuid();
  public String getPageContent();
}
