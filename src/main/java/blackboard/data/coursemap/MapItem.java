package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for map tree item. Supports unified treatment of course toc and content items.
 */
public class MapItem
{
  /** The linkRefTo data. See {@link Link} for more information */
  protected Link.ReferredToType _referredToType;
  protected Id _referredToId;


  protected String _iconUrl;

  protected String _title;

  protected String _viewUrl;

  protected String _editUrl;

  protected boolean _isAvailable;

  protected boolean _isExplicitlyAvailable;
  
  protected boolean _isLesson;
  
  protected boolean _isOpenInParentWindow;
  
  protected List<MapItem> _children;

  public MapItem(final String title, final String iconUrl, final String viewUrl, final String editUrl,
      final boolean isAvailable, final boolean isLesson)
  {
    _title = title;
    _iconUrl = iconUrl;
    _viewUrl = viewUrl;
    _editUrl = editUrl;
    _isAvailable = isAvailable;
    // Keeps the constructor value; addChild can later clear _isAvailable but never changes this
    // field.
    _isExplicitlyAvailable = isAvailable;
    _isLesson = isLesson;

    // Starts as an empty list; subclasses may set it to null afterwards.
    _children = new ArrayList<MapItem>();
  }

  public MapItem(final String title, final String iconUrl, final String viewUrl, final String editUrl,
      final boolean isAvailable, final boolean isLesson, boolean isOpenInParentWindow)
  {
    this(title, iconUrl, viewUrl, editUrl, isAvailable, isLesson);
    _isOpenInParentWindow = isOpenInParentWindow;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getIconUrl()
  {
    return _iconUrl;
  }

  public String getViewUrl()
  {
    return _viewUrl;
  }

  public String getEditUrl()
  {
    return _editUrl;
  }

  public boolean isAvailable()
  {
    return _isAvailable;
  }

  public boolean isLesson()
  {
    return _isLesson;
  }

  public List<MapItem> getChildren()
  {
    return _children;
  }

  public void setChildren(List<MapItem> children)
  {
    _children = children;
  }

  public void setAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  public Id getReferredToId() {
    return _referredToId;
  }

  public Link.ReferredToType getReferredToType() {
    return _referredToType;
  }

  /**
   * This method only works for items that contain content and {@link CourseTocItem} that points to a
   * URL. In all other cases, it defaults to false.
   * 
   * @return true if this should launch in new window/tab, false otherwise.
   */
  public boolean getLaunchInNewWindow()
  {
    if (this instanceof ContainsContent) {
      // Content items open in a new window when their content says so. Toc items do so only when
      // they point to a URL.
      if ((((ContainsContent) this).getContent() != null) && (((ContainsContent) this).getContent().getLaunchInNewWindow())) {
        return true;
      }
    } 
    if (this instanceof CourseTocItem) {
      if (((CourseTocItem) this).getCourseToc().getTargetType() == CourseToc.Target.URL) {
        if (((CourseTocItem) this).getCourseToc().getLaunchInNewWindow()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds an item to the children list; the child stays available only if this item is.
   * @param item - new MapItem
   */
  public void addChild(MapItem item)
  {
    // Children may be null for folder and toc content items built with a null list.
    if (_children == null) {
      // children may have been cleared when constructing this item
      _children = new ArrayList<MapItem>();
    }
    _children.add(item);
    // Availability passes down from the parent, so adding a child to an unavailable parent makes
    // the child unavailable too. Children already added are not updated by a later setAvailable on
    // the parent.
    item.setAvailable(item.isAvailable() && _isAvailable);
  }
  
  public void setLinkInfo(Link.ReferredToType referredToType, Id referredToId) {
	  _referredToType = referredToType;
	  _referredToId = referredToId;
  }
}
