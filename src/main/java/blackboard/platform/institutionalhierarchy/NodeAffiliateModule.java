package blackboard.platform.institutionalhierarchy;

import blackboard.persist.Id;

import java.util.List;

/**
 * Stores and loads the affiliates of one type for the hierarchy (for example the tool settings
 * of nodes).
 */
public interface NodeAffiliateModule<T extends NodeAffiliate>
{
  /**
   * The title and the entries of the action menu shown above a node's list of affiliates.
   */
  public static class ActionControlBarInfo
  {
    private final String _menuTitle;
    private final List<ActionMenuInfo> _menuItems;

    /**
     * The item list is held as passed, not copied.
     */
    public ActionControlBarInfo(String menuTitle, List<ActionMenuInfo> menuItems)
    {
      _menuTitle = menuTitle;
      _menuItems = menuItems;
    }

    public String getMenuTitle()
    {
      return _menuTitle;
    }

    public List<ActionMenuInfo> getMenuItems()
    {
      return _menuItems;
    }

    /**
     * One menu entry: the label shown and the link it opens.
     */
    public static class ActionMenuInfo
    {
      private final String _label;
      private final String _href;

      public ActionMenuInfo(String label, String href)
      {
        _label = label;
        _href = href;
      }

      public String getLabel()
      {
        return _label;
      }

      public String getHref()
      {
        return _href;
      }
    }
  }

  /**
   * Loads the affiliate that the given context ties to its node.
   */
  public T get(NodeAffiliateContext context);

  public List<T> get(List<NodeAffiliateContext> contexts);

  public T save(T affiliate, NodeAffiliateContext context, boolean isNew);

  public void delete(T affiliate);

  public void update(T affiliate, List<Id> contextIds);

  /**
   * Unlike the other methods, this one declares a checked Exception, so callers must handle it.
   */
  public List<T> getAllAffiliates() throws Exception;

  public String getAffiliateTypeIdentifier();

  public String getAffiliateTypeLabel();

  public String getAffiliateTypeDescription();

  public String getAffiliateUrl();

  public ActionControlBarInfo getActionControlBarInfo(String nodeId);
}
