/*
 * Collects form values for a course link item and turns them into a saved content item plus the
 * Link row that points from it to its target. Most values sit in a scratch CourseLink
 * (_linkHolder). persistCourseLink either creates a new item (when isAdd is true) or loads the
 * existing one by course link id. It then copies the held values onto that item through
 * updateCourseLink, saves it, fixes sibling positions and saves the Link. getCourseLink caches its
 * result in _link, so setIsAdd, setIsContent, setLinkType and setCourseLinkId must be called
 * before its first call. initfromContent fills the held values from an existing Content item.
 */
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.ExtendedData;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * Bean for handling CourseLink CRUD operations
 *
 * 
 */
@SuppressWarnings("deprecation")
public class CourseLinkController
{
  /**
   * Chooses creation over update in persistCourseLink and getCourseLink; it defaults to false, so
   * the controller updates unless told otherwise.
   */
  private boolean _isAdd = false;
  private boolean _isContent;
  /**
   * Id used to load the existing item for update and to delete it.
   */
  private Id _courseLinkId;
  private String _linkTitle;
  private boolean _isAvailable;
  private String _contentHandler;
  private Map<String, String> _extendedData;
  private String _linkType;
  private Id _referredToId;
  private Link.ReferredToType _referredToType;
  private boolean _referredIsCourseLink;
  /**
   * Scratch item holding title, color, dates, flags, parent, position and body; in this class it
   * is only read through the getters and copied onto the real item by updateCourseLink.
   */
  private CourseLink _linkHolder = new CourseLink();
  /**
   * Cached result of getCourseLink; if setLink presets it, getCourseLink returns it without
   * loading or creating.
   */
  private CourseLink _link = null;

  /**
   * Deletes the content row whose id was set through setCourseLinkId, using the given connection.
   */
  public void deleteCourseLink(Connection con) throws KeyNotFoundException, PersistenceException
  {
    ContentDbPersister.Default.getInstance().deleteById(getCourseLinkId(), con);
  }

  /**
   * Both branches return the saved item. On update, the Link already referring from this content
   * is loaded and overwritten with the held target and link title.
   */
  public CourseLink persistCourseLink(Connection con) throws PersistenceException, ValidationException
  {
    CourseLink cLink = null;
    if (isAdd())
    {
      cLink = createCourseLink(con);
    }
    else
    {
      CourseLink courseLink = getCourseLink();
      updateCourseLink(courseLink);
      // The content save uses the one-argument overload, which persists without the supplied
      // connection; only the Link save uses con.
      this.persistCourseLink(courseLink);
      Link link = null;
      // Finds the Link whose referrer is this content item with referrer type CONTENT, so the
      // update rewrites that row rather than adding a second one.
      link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(courseLink.getId(), Link.ReferrerType.CONTENT);
      this.persistLink(link, courseLink, con);
      cLink = courseLink;
    }
    return cLink;
  }

  /**
   * For an item that already has a valid id, the stored parent is read before saving. If the saved
   * parent differs, meaning the item was moved, the old parent's children are renumbered. The new
   * parent's children are always renumbered around this item.
   */
  private void persistCourseLink(CourseLink courseLink) throws PersistenceException, ValidationException
  {
    CourseContentManager manager = CourseContentManagerFactory.getInstance();

    Id originalParentId = null;

    // A new item has no valid PkId yet, so there is no original parent to compare and only the new
    // parent is corrected.
    if (PkId.isValidPkId(courseLink.getId()))
    {
      originalParentId = ContentDbLoader.Default.getInstance().loadById(courseLink.getId()).getParentId();
    }

    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    contentPersister.persist(courseLink);

    if (originalParentId != null && !originalParentId.equals(courseLink.getParentId()))
    {
      manager.correctOriginalParentChildrenPositions(originalParentId);
    }

    manager.correctChildrenPositions(courseLink.getParentId(), courseLink);
  }

  /**
   * Course id and held values are set before the first save, and the content handler is set only
   * here, on creation. The Link is saved after the item because persistLink takes its referrer id
   * from the saved item.
   */
  private CourseLink createCourseLink(Connection conn) throws PersistenceException, ValidationException
  {
    CourseLink courseLink = getCourseLink();
    courseLink.setCourseId(getCourseId());
    updateCourseLink(courseLink);
    courseLink.setContentHandler(getContentHandler());
    persistCourseLink(courseLink);

    Link link = new Link();
    persistLink(link, courseLink, conn);

    return courseLink;
  }

  /**
   * Held target id and type are applied only when non-null, so on update a missing value keeps the
   * Link's current target. Referrer type is always CONTENT, availability is forced to true, and
   * the title comes from the link title, not the course link title.
   */
  private void persistLink(Link link, CourseLink courseLink, Connection con) throws PersistenceException,
      ValidationException
  {
    Id referredToId = getReferredToId();

    if (referredToId != null)
    {
      link.setReferredToId(referredToId);
    }

    Link.ReferredToType referredToType = getReferredToType();
    if (referredToType != null)
    {
      link.setReferredToType(referredToType);
    }

    link.setReferrerType(Link.ReferrerType.CONTENT);
    link.setIsAvailable(true);
    link.setReferrerId(courseLink.getId());
    link.setTitle(getLinkTitle());
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    linkPersister.persist(link, con);
  }

  /**
   * Lazily resolves the item to edit and caches it. A new item in content context gets the held
   * course link title. Otherwise its title is looked up in the tool_links bundle under "type."
   * plus the link type; for example, link type URL gives key type.URL. An existing item is loaded
   * by course link id. updateCourseLink later sets the title again from the held course link
   * title.
   */
  public CourseLink getCourseLink() throws PersistenceException
  {
    if (_link == null)
    {
      if (isAdd())
      {
        _link = new CourseLink();

        // If in content context, CourseLink name MUST be set.
        if (isContent())
        {
          _link.setTitle(getCourseLinkTitle());
          return _link;
        }

        // On the other hand, we need to do a bit of magic to set the
        // appropriate CourseLink name based on the type of
        // link that clicked.
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
        BbResourceBundle bundle = bundleMgr.getBundle("tool_links");
        String title = bundle.getString("type." + this.getLinkType());
        _link.setTitle(title);
        return _link;
      }
      else
      {
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        // The cast throws ClassCastException if the id names content that is not a CourseLink.
        _link = (CourseLink) contentLoader.loadById(getCourseLinkId());
        return _link;
      }
    }
    else
    {
      return _link;
    }
  }

  // Copies the properties of an existing content item into this controller.
  public void initfromContent(Content content)
  {
    this.setCourseId(content.getCourseId());
    this.setIsContent(true);
    this.setParentId(content.getParentId());
    this.setContentHandler(content.getContentHandler());
    this.setCourseLinkTitle(content.getTitle());
    this.setLinkNameColor(content.getTitleColor());
    this.setCourseLinkId(content.getId());
    this.setShortDescription(content.getShortDescription());
    this.setIsGroupContent(content.getIsGroupContent());
    this.setIsTracked(content.getIsTracked());
    this.setExtendedData(content.getExtendedData().getValues());
    this.setAllowGuests(content.getAllowGuests());
    this.setAllowObservers(content.getAllowObservers());
    this.setBody(content.getBody());
    this.initVisibilityFromContent(content);
    this.setPosition(content.getPosition());
  }

  /**
   * Availability goes to the controller's own _isAvailable field, while partial visibility and
   * dates go to the scratch holder.
   */
  public void initVisibilityFromContent(Content content) {
    this.setIsAvailable(content.getIsAvailable());
    this.setIsPartiallyVisible(content.getIsPartiallyVisible());
    this.setStartDate(content.getStartDate());
    this.setEndDate(content.getEndDate());
  }

  /**
   * Parent id is copied only when valid, so an unset parent keeps the item's current parent. Body
   * is copied only when non-null. Extended data is merged, not replaced. Position is copied before
   * the save so that correctChildrenPositions places the item there. Returns the same item it was
   * given.
   */
  private CourseLink updateCourseLink(CourseLink courseLink)
  {
    courseLink.setTitle(this.getCourseLinkTitle());
    courseLink.setTitleColor(this.getLinkNameColor());
    courseLink.setShortDescription(this.getShortDescription());
    courseLink.setIsGroupContent(this.getIsGroupContent());
    courseLink.setPosition(getPosition());

    if (Id.isValid(getParentId())) {
      courseLink.setParentId(getParentId());
    }

    if (null != this.getBody())
    {
      courseLink.setBody(this.getBody());
    }

    courseLink.setIsAvailable(isAvailable());
    courseLink.setIsPartiallyVisible(getIsPartiallyVisible());
    courseLink.setIsTracked(this.isTracked());
    courseLink.setAllowObservers(this.allowObservers());
    courseLink.setAllowGuests(this.allowGuests());
    courseLink.setStartDate(this.getStartDate());
    courseLink.setEndDate(this.getEndDate());

    if (null != this.getExtendedData())
    {
      updateExtendedData(courseLink, this.getExtendedData());
    }

    return courseLink;
  }

  public void setIsPartiallyVisible(boolean isPartiallyVisible) {
    _linkHolder.setIsPartiallyVisible(isPartiallyVisible);
  }

  private boolean getIsPartiallyVisible() {
    return _linkHolder.getIsPartiallyVisible();
  }


  /**
   * Each entry in the new map overwrites or adds that key in the item's existing extended data.
   * Keys absent from the map keep their old values, so an empty map changes nothing.
   */
  private void updateExtendedData(CourseLink courseLink, Map<String, String> newExtendedData)
  {
    ExtendedData oldExtendData = courseLink.getExtendedData();

    Set<Map.Entry<String, String>> entries = newExtendedData.entrySet();

    for (Map.Entry<String, String> entry : entries)
    {
      oldExtendData.setValue(entry.getKey(), entry.getValue());
    }
  }

  public String getContentHandler()
  {
    return _contentHandler;
  }

  public void setContentHandler(String contentHandler)
  {
    _contentHandler = contentHandler;
  }

  /**
   * Title of the content item itself, held in the scratch holder and distinct from the link title
   * written to the Link row.
   */
  public String getCourseLinkTitle()
  {
    return _linkHolder.getTitle();
  }

  public void setCourseLinkTitle(String courseLinkTitle)
  {
    _linkHolder.setTitle(courseLinkTitle);
  }

  public Id getCourseId()
  {
    return _linkHolder.getCourseId();
  }

  public void setCourseId(Id courseId)
  {
    _linkHolder.setCourseId(courseId);
  }

  /**
   * @return the courseLinkId
   */
  public Id getCourseLinkId()
  {
    return _courseLinkId;
  }

  /**
   * @param courseLinkId
   *          the courseLinkId to set
   */
  public void setCourseLinkId(Id courseLinkId)
  {
    _courseLinkId = courseLinkId;
  }

  /**
   * @return the endDate
   */
  public Calendar getEndDate()
  {
    return _linkHolder.getEndDate();
  }

  /**
   * @param endDate
   *          the endDate to set
   */
  public void setEndDate(Calendar endDate)
  {
    _linkHolder.setEndDate(endDate);
  }

  /**
   * @return the extendedData
   */
  public Map<String, String> getExtendedData()
  {
    return _extendedData;
  }

  /**
   * @param extendedData
   *          the extendedData to set
   */
  public void setExtendedData(Map<String, String> extendedData)
  {
    _extendedData = extendedData;
  }

  /**
   * @return the linkNameColor
   */
  public String getLinkNameColor()
  {
    return _linkHolder.getTitleColor();
  }

  /**
   * @param linkNameColor
   *          the linkNameColor to set
   */
  public void setLinkNameColor(String linkNameColor)
  {
    _linkHolder.setTitleColor(linkNameColor);
  }

  /**
   * @return the linkTitle
   */
  public String getLinkTitle()
  {
    return _linkTitle;
  }

  /**
   * @param linkTitle
   *          the linkTitle to set
   */
  public void setLinkTitle(String linkTitle)
  {
    _linkTitle = linkTitle;
  }

  /**
   * @return the linkType
   */
  public String getLinkType()
  {
    return _linkType;
  }

  /**
   * @param linkType
   *          the linkType to set
   */
  public void setLinkType(String linkType)
  {
    _linkType = linkType;
  }

  /**
   * @return the isAvailable
   */
  public boolean isAvailable()
  {
    return _isAvailable;
  }

  /**
   * @param isAvailable
   *          the isAvailable to set
   */
  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  /**
   * @return the parentId
   */
  public Id getParentId()
  {
    // Only applied to the item when Id.isValid accepts it.
    return _linkHolder.getParentId();
  }

  /**
   * @param parentId
   *          the parentId to set
   */
  public void setParentId(Id parentId)
  {
    _linkHolder.setParentId(parentId);
  }

  /**
   * @return the referredToId
   */
  public Id getReferredToId()
  {
    return _referredToId;
  }

  /**
   * @param referredToId
   *          the referredToId to set
   */
  public void setReferredToId(Id referredToId)
  {
    _referredToId = referredToId;
  }

  /**
   * @return the referredToType
   */
  public Link.ReferredToType getReferredToType()
  {
    return _referredToType;
  }

  /**
   * @param referredToType
   *          the referredToType to set
   */
  public void setReferredToType(Link.ReferredToType referredToType)
  {
    _referredToType = referredToType;
  }

  /**
   * @return the startDate
   */
  public Calendar getStartDate()
  {
    return _linkHolder.getStartDate();
  }

  /**
   * @param startDate
   *          the startDate to set
   */
  public void setStartDate(Calendar startDate)
  {
    _linkHolder.setStartDate(startDate);
  }

  /**
   * @return the isTracked
   */
  public boolean isTracked()
  {
    return _linkHolder.getIsTracked();
  }

  /**
   * @param isTracked
   *          the isTracked to set
   */
  public void setIsTracked(boolean isTracked)
  {
    _linkHolder.setIsTracked(isTracked);
  }

  /**
   * @return the allowGuests
   */
  public boolean allowGuests()
  {
    return _linkHolder.getAllowGuests();
  }

  /**
   * @param allowGuests
   *          the allowGuests to set
   */
  public void setAllowGuests(boolean allowGuests)
  {
    _linkHolder.setAllowGuests(allowGuests);
  }

  /**
   * @return the allowObservers
   */
  public boolean allowObservers()
  {
    return _linkHolder.getAllowObservers();
  }

  /**
   * @param allowObservers
   *          the allowObservers to set
   */
  public void setAllowObservers(boolean allowObservers)
  {
    _linkHolder.setAllowObservers(allowObservers);
  }

  public FormattedText getBody()
  {
    return _linkHolder.getBody();
  }

  public void setBody(FormattedText body)
  {
    _linkHolder.setBody(body);
  }

  /**
   * Returns the cache as is, without loading; this is null before getCourseLink runs unless
   * setLink was called.
   */
  public CourseLink getLink()
  {
    return _link;
  }

  public void setLink(CourseLink link)
  {
    _link = link;
  }

  /**
   * @return the isAdd
   */
  public boolean isAdd()
  {
    return _isAdd;
  }

  /**
   * @param isAdd
   *          the isAdd to set
   */
  public void setIsAdd(boolean isAdd)
  {
    _isAdd = isAdd;
  }

  /**
   * @param isContent
   *          the isContent to set
   */
  public void setIsContent(boolean isContent)
  {
    _isContent = isContent;
  }

  /**
   * @return the isContent
   */
  public boolean isContent()
  {
    return _isContent;
  }

  public void setPosition(int position) {
    _linkHolder.setPosition(position);
  }

  public int getPosition() {
    return _linkHolder.getPosition();
  }

  /**
   * @return the referredIsCourseLink
   */
  public boolean referredIsCourseLink()
  {
    return _referredIsCourseLink;
  }

  /**
   * @param referredIsCourseLink
   *          the referredIsCourseLink to set
   */
  public void setReferredIsCourseLink(boolean referredIsCourseLink)
  {
    _referredIsCourseLink = referredIsCourseLink;
  }

  /**
   * @return the shortDescription
   */
  public String getShortDescription()
  {
    return _linkHolder.getShortDescription();
  }

  /**
   * @param description
   *          the shortDescription to set
   */
  public void setShortDescription(String description)
  {
    _linkHolder.setShortDescription(description);
  }
  
  /**
   * @param isGroupContent the isGroupContent to set
   */
  public void setIsGroupContent(boolean isGroupContent)
  {
    _linkHolder.setIsGroupContent(isGroupContent);
  }

  /**
   * @return the isGroupContent
   */
  public boolean getIsGroupContent()
  {
    return _linkHolder.getIsGroupContent();
  }

}
