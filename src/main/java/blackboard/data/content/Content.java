package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;

/**
 * This is the business object for all content in the system.
 */
@PublicAPI
public class Content
    extends BbObject
    implements Available, Positionable, HasExtendedData
{

  private static final long serialVersionUID = 7679864431886590884L;

  /**
   * Content.DataType keeps track of this business object, its name and version in the database.
   */
  public static final DataType DATA_TYPE = new DataType(Content.class);

  /**
   * Resource bundle for this class
   */
  public static final String RESOURCE_BUNDLE = "design_template_item";

  /**
   * The link target icon URL for a course link, it should be the key inside the extended data.
   */
  public static final String ICON_URL = "icon_url";

  /**
   * Handler for course link, it should be same as CourseLinkContentHandler CONTENT_HANDLER_ID.
   */
  public static final String COURSELINK_HANDLER = "resource/x-bb-courselink";

  /**
   * Handler for tool link, it should be same as ToolLinkContentHandler CONTENT_HANDLER_ID.
   */
  public static final String TOOLLINK_HANDLER = "resource/x-bb-toollink";

  /**
   * Generic icon for course link, the actual icon path depends on icon set
   */
  public static final String COURSELINK_ICON_ON = "course_link_on.gif";

  /**
   * The maximum length of the description.
   */
  public static final int DESCRIPTION_LENGTH = 250;

  /**
   * The following fields are used when the content handler is a file handler
   */
  private BbList<ContentFile> _contentFiles;

  /**
   * Ids of the content files removed from this item, to be removed when the content is saved.
   */
  private BbList<Id> _removedFiles;

  private GradableItem _gradebookItem;

  /**
   * Constructor
   */
  public Content()
  {
    super();
    // New items default to the plain item handler, regular rendering, an unset course and parent,
    // and availability to everyone including guests and observers.
    _bbAttributes.setString("ContentHandler", ContentHandlerInfo.Item.getHandle());
    _bbAttributes.setBbEnum("RenderType", RenderType.REGULAR);
    // Minus one marks a position that has not been assigned yet.
    _bbAttributes.setInteger("Position", -1);
    _bbAttributes.setString("TitleColor", "#000000");
    _bbAttributes.setString("MainData", null);
    _bbAttributes.setBbEnum("TextFormat", FormattedText.Type.DEFAULT);
    _bbAttributes.setString("OfflineName", null);
    _bbAttributes.setString("OfflinePath", null);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setBoolean("IsLesson", false);
    _bbAttributes.setBoolean("IsSequential", false);
    _bbAttributes.setBoolean("LaunchInNewWindow", false);
    _bbAttributes.setBoolean("IsTracked", false); // will track performance for this content item
    _bbAttributes.setBoolean("Folder", false);
    _bbAttributes.setBoolean("IsDescribed", false);
    _bbAttributes.setBoolean("IsFromCartridge", false);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setBoolean("IsGroupContent", false);
    _bbAttributes.setBoolean("IsReviewable", false);
    _bbAttributes.setBbEnum("ViewMode", ContentView.DEFAULT);
    _bbAttributes.setString("LinkRef", null);
    _bbAttributes.setString("Url", null);
    _bbAttributes.setString("UrlHost", null);
    _bbAttributes.setBoolean("AllowGuests", true);
    _bbAttributes.setBoolean("AllowObservers", true);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setId("ParentId", Id.UNSET_ID);
    // New items are stamped with data version 3.
    _bbAttributes.setInteger("DataVersion", 3); // set to latest version
    _bbAttributes.setObject("ExtendedData", null);
    _bbAttributes.setBoolean("IsSampleContent", false);
    _bbAttributes.setBoolean("PartiallyVisible", false);
    _bbAttributes.setJavaEnum("Visibility", null);
    _bbAttributes.setBbEnum("FolderType", null);
    _bbAttributes.setId("CopyFromId", Id.UNSET_ID);
    _bbAttributes.setBbObject("ContentStatus", null);
    _bbAttributes.setBbObject("Metadata");
    _bbAttributes.setObject("Custom", null);
    _contentFiles = new BbList<ContentFile>();
    _removedFiles = new BbList<Id>();

  }


  /**
   * Get the id for the course associated with this content.
   *
   * @return The course id.
   */
  public Id getCourseId()
  {
    return (_bbAttributes.getId("CourseId"));
  }


  /**
   * Set the id for the course associated with this content.
   *
   * @param iCourseId The course id.
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }


  /**
   * Returns the ID of the parent content item of this content.
   *
   * @return The parent content item ID.
   **/
  public Id getParentId()
  {
    // A missing parent id is returned in its safe form rather than as null, so callers can test it
    // with Id.isValid.
    return (_bbAttributes.getSafeId("ParentId"));
  }


  /**
   * Set the id of the parent of this content item.
   *
   * @param iParentId The new parent id.
   */
  public void setParentId(Id iParentId)
  {
    _bbAttributes.setId("ParentId", iParentId);
  }

  /**
   * Set the id of the source content that this content is copied from.
   *
   * @param srcId The id of the source content
   */
  public void setCopyFromId(Id srcId)
  {
    _bbAttributes.setId("CopyFromId", srcId);
  }

  /**
   * Get the id of the source content that this content is copied from.
   *
   * @return The id of the source content
   */
  public Id getCopyFromId()
  {
    return (_bbAttributes.getId("CopyFromId"));
  }

  /**
   * Get the title of this item as it is stored.
   *
   * @return This item's stored title.
   */
  public String getPersistentTitle()
  {
    return (_bbAttributes.getSafeString("Title"));
  }

  /**
   * Get the title of this item, localized through the resource bundle.
   *
   * @return This item's title.
   */
  @Length(max = 333, message = "title.length")
  public String getTitle()
  {
    // The stored title is used as a key into the design template bundle, so the value shown can
    // differ from getPersistentTitle.
    return (LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle()));
  }

  /**
   * Set the title of this item.
   *
   * @param strTitle This item's new title.
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Retrieve a short description of this item.
   *
   * @return The short description.
   */
  @Length(max = DESCRIPTION_LENGTH, message = "description.length")
  public String getShortDescription()
  {
    return (_bbAttributes.getSafeString("Description"));
  }

  /**
   * Set the description string.
   *
   * @param strDescription The description.
   */
  public void setShortDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * Gets the body associated with this content, of a specific text type. This may be HTML, plain text, or other
   * content.
   *
   * @return the text type of this content
   */
  public FormattedText getBody()
  {
    // The real body of assignment should be displayed if the content handler is the assignment handler
    if (ContentHandlerInfo.Assignment.getHandle().equalsIgnoreCase(getContentHandler()))
    {
      return getRealBody();
    }

    return new FormattedText(_bbAttributes.getSafeString("MainData"),
                             (FormattedText.Type) _bbAttributes.getBbEnum("TextFormat")
    );
  }

  /**
   * Set the body associated with this content.
   *
   * @param text body with text and type information
   */
  public void setBody(FormattedText text)
  {
    _bbAttributes.setString("MainData", text.getText());
    _bbAttributes.setBbEnum("TextFormat", text.getType());
  }

  /**
   * Gets the body associated with this content, of a specific text type, without the internal artifacts of the
   * Assignment Handler.
   *
   * @return the text type of this content
   */
  private FormattedText getRealBody()
  {
    FormattedText originalBody = new FormattedText(_bbAttributes.getSafeString("MainData"),
                                                   (FormattedText.Type) _bbAttributes.getBbEnum("TextFormat")
    );
    String realBody = removeInternalArtifacts(originalBody.getText());
    return new FormattedText(realBody, originalBody.getType());
  }

  /**
   * Get the color of this item's title.
   *
   * @return The color.
   */
  @Length(max = 10, message = "titlecolor.length")
  public String getTitleColor()
  {
    String titleColor = _bbAttributes.getSafeString("TitleColor");
    // A color stored without a leading hash is returned with one added, so "FF0000" reads back as
    // "#FF0000". An empty value is returned as is.
    if (StringUtil.notEmpty(titleColor) && !titleColor.startsWith("#"))
    {
      titleColor = "#" + titleColor;
    }

    return titleColor;
  }

  /**
   * Set the color of this item's title.
   *
   * @param strTitleColor The color.
   */
  public void setTitleColor(String strTitleColor)
  {
    _bbAttributes.setString("TitleColor", strTitleColor);
  }

  /**
   * Returns a flag to indicate if this item's content can be accessed.
   *
   * @return true or false.
   */
  @Override
  public boolean getIsAvailable()
  {
    return (_bbAttributes.getSafeBoolean("IsAvailable"));
  }

  /**
   * Sets the flag to indicate if this item's content can be accessed.
   *
   * @param bIsAvailable true or false.
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);

    //When item becomes available, it is no longer sample content
    if (bIsAvailable)
    {
      setIsSampleContent(false);
    }
  }

  /**
   * Set the group content flag.
   *
   * @param bIsGroupContent Whether this item is part of group collaboration.
   */
  public void setIsGroupContent(boolean bIsGroupContent)
  {
    _bbAttributes.setBoolean("IsGroupContent", bIsGroupContent);
  }

  /**
   * Return the group content flag.
   *
   * @return Whether this item is part of group collaboration.
   */
  public boolean getIsGroupContent()
  {
    return (_bbAttributes.getSafeBoolean("IsGroupContent"));
  }

  /**
   * Get the view mode.
   *
   * @return The view mode.
   */
  public ContentView getViewMode()
  {
    return ((ContentView) _bbAttributes.getBbEnum("ViewMode"));
  }

  /**
   * Set the view mode.
   *
   * @param eViewContent The view mode.
   */
  public void setViewMode(ContentView eViewContent)
  {
    _bbAttributes.setBbEnum("ViewMode", eViewContent);
  }

  /**
   * Returns whether this item is from a cartridge.
   *
   * @return true or false.
   */
  public boolean getIsFromCartridge()
  {
    return _bbAttributes.getSafeBoolean("IsFromCartridge");
  }

  /**
   * Sets whether this item is from a cartridge.
   *
   * @param bIsFromCartridge true or false.
   */
  public void setIsFromCartridge(boolean bIsFromCartridge)
  {
    _bbAttributes.setBoolean("IsFromCartridge", bIsFromCartridge);
  }

  /**
   * Returns whether this item is tracked for performance purpose.
   *
   * @return true or false
   */
  public boolean getIsTracked()
  {
    return _bbAttributes.getSafeBoolean("IsTracked");
  }

  /**
   * Sets whether this item is tracked or not. Used for performance purpose
   *
   * @param bIsTracked true or false
   */
  public void setIsTracked(boolean bIsTracked)
  {
    _bbAttributes.setBoolean("IsTracked", bIsTracked);
  }

  /**
   * Returns whether this item is reviewable.
   *
   * @return true or false
   */
  public boolean getIsReviewable()
  {
    return _bbAttributes.getSafeBoolean("IsReviewable");
  }

  /**
   * Sets whether this item is reviewable.
   *
   * @param bIsReviewable true or false.
   */
  public void setIsReviewable(boolean bIsReviewable)
  {
    _bbAttributes.setBoolean("IsReviewable", bIsReviewable);
  }

  /**
   * Returns whether a description was entered.
   *
   * @return true or false.
   */
  public boolean getIsDescribed()
  {
    return _bbAttributes.getSafeBoolean("IsDescribed");
  }

  /**
   * Sets whether a description was entered.
   *
   * @param bIsDescribed true or false.
   */

  public void setIsDescribed(boolean bIsDescribed)
  {
    _bbAttributes.setBoolean("IsDescribed", bIsDescribed);
  }

  /**
   * The name of the zip file to which this item was exported, if any.
   *
   * @return The file name.
   */
  @Length(max = 255, message = "offlinename.length")
  public String getOfflineName()
  {
    return _bbAttributes.getSafeString("OfflineName");
  }

  /**
   * Sets the name of the zip file to which this item was exported, if any.
   *
   * @param strOfflineName The file name.
   */
  public void setOfflineName(String strOfflineName)
  {
    _bbAttributes.setString("OfflineName", strOfflineName);
  }

  /**
   * The path within the zip file to which this item was exported, if any.
   *
   * @return The path.
   */
  @Length(max = 255, message = "offlinepath.length")
  public String getOfflinePath()
  {
    return _bbAttributes.getSafeString("OfflinePath");
  }

  /**
   * Set the path within the zip file to which this item was exported, if any.
   *
   * @param strOfflinePath The path.
   */
  public void setOfflinePath(String strOfflinePath)
  {
    _bbAttributes.setString("OfflinePath", strOfflinePath);
  }

  /**
   * Retrieve an integer position for this item.
   *
   * @return The position.
   */
  @Override
  public int getPosition()
  {
    return (_bbAttributes.getSafeInteger("Position"));
  }

  /**
   * Sets an integer position for this item.
   *
   * @param nPos The position.
   */
  @Override
  public void setPosition(int nPos)
  {
    _bbAttributes.setInteger("Position", nPos);
  }

  /**
   * Returns whether this item is a folder, or not.
   *
   * @return true or false.
   */
  public boolean getIsFolder()
  {
    return _bbAttributes.getSafeBoolean("Folder");
  }

  /**
   * Sets the flag to indicate if this item is a folder, or not.
   *
   * @param isFolder true if this item is a folder, otherwise false.
   */
  public void setIsFolder(boolean isFolder)
  {
    _bbAttributes.setBoolean("Folder", isFolder);
  }

  /**
   * Returns a flag to indicate if this item is a lesson, or not.
   *
   * @return true or false.
   */
  public boolean getIsLesson()
  {
    return _bbAttributes.getSafeBoolean("IsLesson");
  }

  /**
   * Sets the flag to indicate if this item is a lesson, or not.
   *
   * @param isLesson true if this item is a lesson, otherwise false.
   */
  public void setIsLesson(boolean isLesson)
  {
    _bbAttributes.setBoolean("IsLesson", isLesson);
  }

  /**
   * Returns whether sub-lessons and pages in this item will be generated by displaying one at a time, in order.
   *
   * @return true or false.
   */
  public boolean getIsSequential()
  {
    return _bbAttributes.getSafeBoolean("IsSequential");
  }

  /**
   * Sets whether sub-lessons and pages in this item will be generated by displaying one at a time, in order.
   *
   * @param sequential true to display sub-lessons and pages one at a time, or false to display all at once.
   */
  public void setIsSequential(boolean sequential)
  {
    _bbAttributes.setBoolean("IsSequential", sequential);
  }

  /**
   * Returns whether this item will be launched in a new window.
   *
   * @return true or false.
   */
  public boolean getLaunchInNewWindow()
  {
    return _bbAttributes.getSafeBoolean("LaunchInNewWindow");
  }

  /**
   * Sets whether this item will be launched in a new window.
   *
   * @param newWindow true to launch in a new window, or false to launch in the same window.
   */
  public void setLaunchInNewWindow(boolean newWindow)
  {
    _bbAttributes.setBoolean("LaunchInNewWindow", newWindow);
  }

  /**
   * The URL to which this item points, or Null.
   *
   * @return The URL String.
   */
  @Length(max = 1024, message = "url.length")
  public String getUrl()
  {
    return _bbAttributes.getSafeString("Url");
  }

  /**
   * The host name corresponding to the URL field, used only for searching and display.
   *
   * @return The host name, or null.
   */
  public String getUrlHost()
  {
    return _bbAttributes.getSafeString("UrlHost");
  }

  /**
   * Sets the URL that is described by this item, if desired.
   *
   * @param strUrl The URL.
   */
  public void setUrl(String strUrl)
  {
    // Blank or empty input stores null rather than an empty string, and non-empty input is trimmed
    // before being stored and parsed.
    String url = null;
    if (StringUtil.notEmpty(strUrl))
    {
      url = strUrl.trim();
    }
    _bbAttributes.setString("Url", url);
    try
    {
      if (StringUtil.notEmpty(url))
      {
        URI uri = new URI(url);
        String host = uri.getHost();
        if (StringUtil.notEmpty(host))
        {
          _bbAttributes.setString("UrlHost", host.toLowerCase());
        }
        else
        {
          _bbAttributes.setString("UrlHost", null);
        }
      }
      else
      {
        _bbAttributes.setString("UrlHost", null);
      }

    }
    catch (URISyntaxException e)
    {
      // Don't do anything. This is just being done for searching purposes.
      LogServiceFactory.getInstance().logDebug("URL not a valid url, not setting hostname.", e);
    }
  }

  /**
   * Returns a flag indicating whether guests can see this item or not.
   *
   * @return True if guests can see this item.
   */
  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean("AllowGuests");
  }

  /**
   * Sets a flag indicating whether guests can see this item or not.
   *
   * @param bAllowGuests True if guests can see this item.
   */
  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  /**
   * Returns a flag indicating whether observers can see this item or not.
   *
   * @return True if observers can see this item.
   */
  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean("AllowObservers");
  }

  /**
   * Sets a flag indicating whether observers can see this item or not.
   *
   * @param bAllowObservers True if observers can see this item.
   */
  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  /**
   * Retrieve the start date of this item.
   *
   * @return The start date, or null.
   */
  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar("StartDate");
  }

  /**
   * Sets the start date for this item.
   *
   * @param cal The start date.
   */
  public void setStartDate(Calendar cal)
  {
    _bbAttributes.setCalendar("StartDate", cal);
  }

  /**
   * Retrieve the end date of this item.
   *
   * @return The end date, or null.
   */
  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("EndDate");
  }

  /**
   * Sets the end date for this item.
   *
   * @param cal The end date.
   */
  public void setEndDate(Calendar cal)
  {
    _bbAttributes.setCalendar("EndDate", cal);
  }

  /**
   * Retrieve the rendertype of this item.
   *
   * @return The rendertype.
   */
  public RenderType getRenderType()
  {
    return (RenderType) _bbAttributes.getBbEnum("RenderType");
  }

  /**
   * Sets the rendertype.
   *
   * @param eRenderType The rendertype.
   */
  public void setRenderType(RenderType eRenderType)
  {
    _bbAttributes.setBbEnum("RenderType", eRenderType);
  }

  /**
   * Retrieves the content handler associated with this content.
   *
   * @return The content handler.
   */
  @Length(max = 65, message = "contenthandler.length")
  public String getContentHandler()
  {
    return _bbAttributes.getSafeString("ContentHandler");
  }

  /**
   * Sets the content handler associated with this content.
   *
   * @param handler The new handler.
   */
  public void setContentHandler(String handler)
  {
    _bbAttributes.setString("ContentHandler", handler);
  }

  /**
   * Retrieves the content status. Null if there is no status
   *
   * @return the status of this content
   */
  public ContentStatus getContentStatus()
  {
    return (ContentStatus) _bbAttributes.getBbObject("ContentStatus");
  }

  /**
   * Sets the content status.
   *
   * @param status the status of this content
   */
  public void setContentStatus(ContentStatus status)
  {
    _bbAttributes.setBbObject("ContentStatus", status);
  }


  /**
   * Retrieve the foreign link reference, represented as a string, for the content item.
   *
   * @return The link reference or null if it doesn't have one.
   */
  @Length(max = 255, message = "linkref.length")
  public String getLinkRef()
  {
    return _bbAttributes.getString("LinkRef");
  }

  /**
   * Sets the foreign link reference for this content as a string.
   *
   * @param strLinkRef The link reference.
   */
  public void setLinkRef(String strLinkRef)
  {
    _bbAttributes.setString("LinkRef", strLinkRef);
  }

  /**
   * Get link target icon url for this content, which should only be applied to link content.
   *
   * @return the icon url for this link target.
   */
  public String getLinkTargetIconUrl()
  {
    // Only course links and tool links have a target icon; every other handler returns null
    // without touching extended data or the database.
    if (!getContentHandler().equals(COURSELINK_HANDLER) && !getContentHandler().equals(TOOLLINK_HANDLER))
    {
      return null;
    }

    //the icon url is cached on extended data to avoid the look up query.
    String iconUrl = getExtendedData().getValue(ICON_URL);
    // A cached value in extended data skips the stored procedure entirely, so each item pays for
    // the lookup at most once after a successful cache write.
    if (StringUtil.isEmpty(iconUrl))
    {
      LookupIconUrlQuery query = new LookupIconUrlQuery(getId());

      try
      {
        query.run();
        // On a PersistenceException the result stays whatever the cache held, usually empty, and
        // the item is not cached, so the lookup runs again on the next call.
        iconUrl = query._result;
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Not able to find icon for course/tool link " + getTitle() + ", use generic icon.",
                                                 e);
      }

      //now cache the icon on the extended data, if it is not generic icon
      if (StringUtil.notEmpty(iconUrl) && query._linkLength <= 1 && !iconUrl.equals(COURSELINK_ICON_ON))
      {
        getExtendedData().setValue(ICON_URL, iconUrl);
        try
        {
          // Caching persists the whole content item, so any other unsaved changes on this object
          // are written to the database as a side effect of reading the icon.
          ContentDbPersister.Default.getInstance().persist(this);
        }
        catch (Exception e)
        {
          // A failed persist is only logged; the in-memory extended data still holds the icon, so
          // this instance keeps returning it even though it was not saved.
          LogServiceFactory.getInstance().logError("Not able to cache icon for course/tool link " + getTitle(), e);
        }

      }
    }

    return iconUrl;
  }

  /**
   * Retrieve the extended data.
   *
   * @return The extended data.
   */
  @Override
  public ExtendedData getExtendedData()
  {
    // Extended data is created lazily and stored on first read, so this getter never returns null
    // and callers may modify the result in place.
    ExtendedData ed = (ExtendedData) _bbAttributes.getObject("ExtendedData");

    if (ed == null)
    {
      ed = new ExtendedData();
      setExtendedData(ed);
    }
    return (ed);
  }

  /**
   * Allows code to set a complete ExtendedData object on an ExtendedService implementation. The code can use it as a
   * placeholder at its own leisure and store the object back when done.
   *
   * @param ed ExtendedData object for this particular service.
   */
  @Override
  public void setExtendedData(ExtendedData ed)
  {
    _bbAttributes.setObject("ExtendedData", ed);
  }

  /**
   * Returns the flag if this content item is a BbPage
   *
   * @return true or false.
   */
  public boolean getIsBbPage()
  {
    return (getIsFolder() && (getFolderType() == FolderType.BB_PAGE));
  }

  /**
   * Sets the flag if this content item is a BbPage. Note that this content item has to be a folder first so that it
   * could be set as BbPage.
   *
   * @param isBbPage true if this content item is a BbPage, otherwise false.
   * @throws IllegalStateException if content item is not a folder.
   */
  public void setIsBbPage(boolean isBbPage)
      throws IllegalStateException
  {
    // A folder always ends up with an explicit BB_PAGE or BB_FOLDER type. A non-folder may only be
    // cleared to a null type; asking to make it a page throws.
    if (getIsFolder())
    {
      if (isBbPage)
      {
        _bbAttributes.setBbEnum("FolderType", FolderType.BB_PAGE);
      }
      else
      {
        _bbAttributes.setBbEnum("FolderType", FolderType.BB_FOLDER);
      }
    }
    else
    {
      if (isBbPage)
      {
        throw new IllegalStateException("Content item has to be a folder first so that it could be set as BbPage.");
      }
      else
      {
        _bbAttributes.setBbEnum("FolderType", (Content.FolderType) null);
      }
    }
  }

  /**
   * Returns the type of this content item if this content item is a folder, otherwise returns null
   *
   * @return the type of this content item or null.
   */
  public FolderType getFolderType()
  {
    FolderType folderType = null;
    if (getIsFolder())
    {
      FolderType type = (FolderType) _bbAttributes.getBbEnum("FolderType");
      folderType = (type != null ? type : FolderType.BB_FOLDER);
    }
    return folderType;
  }

  /**
   * Sets the type of this content item. Note that this content item has to be a folder first so that it could be set
   * the type.
   *
   * @param folderType the type of this folder
   */
  public void setFolderType(FolderType folderType)
  {
    // On a non-folder this call is silently ignored rather than throwing, unlike setIsBbPage.
    if (getIsFolder())
    {
      _bbAttributes.setBbEnum("FolderType", folderType);
    }
  }

  /**
   * Returns the flag if this content item belongs to sample content
   *
   * @return true or false.
   */
  public boolean getIsSampleContent()
  {
    return _bbAttributes.getSafeBoolean("IsSampleContent");
  }

  /**
   * Sets the flag if this content item belongs to sample content
   *
   * @param sampleContent true if this content item is sample content, otherwise false.
   */
  public void setIsSampleContent(boolean sampleContent)
  {
    _bbAttributes.setBoolean("IsSampleContent", sampleContent);
  }

  /**
   * Returns true if at least one of the item's descendants is available
   *
   * @return true if at least one of the item's descendants is available, otherwise false
   */
  public boolean getIsPartiallyVisible()
  {
    return _bbAttributes.getSafeBoolean("PartiallyVisible");
  }

  /**
   * Sets the partially visible flag to true if at least one of the item's descendants is available. Note that here it's
   * just a flag.
   *
   * @param isPartiallyVisible true if at least one of the item's descendants is available, otherwise false
   */
  public void setIsPartiallyVisible(boolean isPartiallyVisible)
  {
    _bbAttributes.setBoolean("PartiallyVisible", isPartiallyVisible);
  }

  /**
   * Returns just the visibility flag, not exposing hidden status in adaptive release
   *
   * @return the visibility, or null if not set
   */
  public ContentVisibility getVisibility()
  {
    return ContentVisibility.class.cast(_bbAttributes.getJavaEnum("Visibility"));
  }

  /**
   * Sets the visibility flag on a content item
   *
   * @param visibility
   */
  public void setVisibility(ContentVisibility visibility)
  {
    _bbAttributes.setJavaEnum("Visibility", visibility);
  }

  /**
   * <pre>
   * Add the content file to the list of attached files.
   *
   * This is NOT persisted in the DB and is used by the Content Handlers.
   * This should get removed when we refactor the file management out of content.
   * </pre>
   *
   * @param cf
   */
  public void addContentFile(ContentFile cf)
  {
    // The file is stamped with this item's id when added, so add files after the item has its id
    // or the files carry the unset one.
    cf.setContentId(getId());
    _contentFiles.add(cf);
  }


  /**
   * Get a list of files that need to be removed from content when saved.
   *
   * @return BbList<Id>
   */
  public BbList<Id> getRemovedFiles()
  {
    return _removedFiles;
  }

    /**
     * <pre>
     * Remove the content file from the list of attached files.
     *
     * This is NOT persisted in the DB and is used by the Content Handlers.
     * This should get removed when we refactor the file management out of content.
     * </pre>
   *
   * @param cf ContentFile to remove.
   */
  public void removeContentFile(ContentFile cf)
  {
    removeContentFile(cf.getId());
  }

  /**
   * Remove the content file from the list of attached files.
   *
   * This is NOT persisted in the DB and is used by the Content Handlers.  This should get removed when we refactor the
   * file management out of content.
   *
   * @param id The ID of the file to be removed.
   */
  public void removeContentFile(Id id)
  {
    ContentFile file = null;
    // Only the first file with a matching id is removed, and its id is recorded in the removed
    // list only when a match is found. An unknown id changes nothing.
    for (int i = 0; i < _contentFiles.size(); i++)
    {
      file = _contentFiles.get(i);
      // Each file must have a non-null id, since equals is called on it.
      if (file.getId().equals(id))
      {
        _contentFiles.remove(i);
        _removedFiles.add(id);
        break;
      }
    }
  }

  /**
   * Returns the list of files associated with this content.
   *
   * This is NOT persisted in the DB and is used by the Content Handlers. This should get removed when we refactor the
   * file management out of content.
   *
   * @return BbList<ContentFile>
   */
  public BbList<ContentFile> getContentFiles()
  {
    return (_contentFiles);
  }

  /**
   * For a given node of the tree hierarchy, traverse it and its children (if applicable), calling the ContentVisitor
   * on entering and leaving each node.
   *
   * @param visitor
   * @param item
   */
  public static final void traverseContent(ContentVisitor visitor, Content item)
  {
    // Open the node
    visitor.visitContent(item);

    // Recursively traverse the given node's children
    if (item instanceof Folder)
    {
      List<Content> children = ((Folder) item).getChildren();
      int len = children.size();
      for (int i = 0; i < len; i++)
      {
        traverseContent(visitor, children.get(i));
      }
    }
    // Close the current node
    visitor.leaveContent(item);
  }

  /**
   * Dumps the content tree through a DebugContentVisitor.
   */
  public final void printTree()
  {
    // This walks the whole subtree below this item, so on a large folder it visits every
    // descendant.
    traverseContent(new DebugContentVisitor(), this);
  }

    /**
     * DataType is used for identification of the object and its persistence layer information.
   *
   * @return The type for this object.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the data validation bundle.
   *
   * @return data validation bundle
   */
  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("data_validation");
  }

  @Override
  public void validate()
      throws ValidationException
  {
    ValidationException ve = new ValidationException();
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    // Length limits come from the @Length annotations on the getters, such as 333 for the title
    // and 250 for the description.
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

    Calendar calStartDate = _bbAttributes.getCalendar("StartDate");
    Calendar calEndDate = _bbAttributes.getCalendar("EndDate");
    // Dates are checked only when both are set, and equal dates pass. Only a start strictly after
    // the end is rejected.
    if (calStartDate != null && calEndDate != null && calStartDate.after(calEndDate))
    {
      ve.addWarning(new ValidationWarning(getDataValidationBundle().getString("invalid.dates"),
                                          getDataValidationBundle().getString("dates.order")));
    }

    // Validation throws only when warnings were gathered, so a valid item returns normally.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * Gets the gradable item associated with this content, caching it once loaded.
   *
   * @return GradableItem, or null if there is none
   */
  public GradableItem getGradebookItem()
  {
    // A loaded gradable item is cached for the life of this object, but a null result is not, so
    // an item without one repeats both lookups on every call.
    if (_gradebookItem != null)
    {
      return _gradebookItem;
    }
    else
    {
      Id gradableItemId = GradableItemDAO.get().getIdFromContentId(getId());
      if (gradableItemId != null)
      {
        try
        {
          _gradebookItem = GradableItemDAO.get().loadById(gradableItemId);
        }
        catch (KeyNotFoundException e)
        {
          // A missing row is treated as having no gradable item instead of failing.
          _gradebookItem = null;
        }
      }

      return _gradebookItem;
    }
  }

  /**
   * Used for specific notification behaviour.
   *
   * @return the parent content if it is a BbPage, otherwise null
   */
  public Content getParentContentForSpecificNotificationBehaviour()
  {
    Content parentContentForNotifications = null;

    Content parent = getParent();
    // Only a parent that is a BbPage is returned. Any other parent, or none, gives null.
    if (parent != null && parent.getIsBbPage())
    {
      parentContentForNotifications = parent;
    }

    return parentContentForNotifications;
  }

  /**
   * Returns whether the parent of this content is a BbPage.
   *
   * @return boolean
   */
  public boolean isInBbPage()
  {
    boolean contentInBbPage = false;

    Content parent = getParent();
    if (parent != null)
    {
      contentInBbPage = parent.getIsBbPage();
    }

    return contentInBbPage;
  }

  /**
   * <pre>
   *
   * WARNING: Performance hit if you call it in a loop.
   *
   * </pre>
   * @return Content.
   */
  public Content getParent()
  {

    Content parent = null;

    try
    {
      // The parent is loaded only when the parent id is valid, so a top-level item returns null
      // with no database call.
      if(Id.isValid(getParentId())) {
        parent = ContentDbLoader.Default.getInstance().loadById(getParentId());
      }
    }
    catch (Exception e)
    {
      String message = "Error loading parent content for content " + getId().toExternalString() + ".";
      LogServiceFactory.getInstance().logError(message, e);
    }

    return parent;
  }

  public static String removeInternalArtifacts(String bodyText)
  {
    // Everything from the first occurrence of the marker onward is dropped, including the marker
    // itself; for "abc" followed by the marker and "xyz" the result is "abc". Text without the
    // marker is returned unchanged. A null bodyText throws NullPointerException here, so callers
    // pass the non-null text from getSafeString.
    int skipIndex = bodyText.indexOf(Content.INTERNAL_ARTIFACT_INDICATOR);
    if (skipIndex >= 0)
    {
      return bodyText.substring(0, skipIndex);
    }
    return bodyText;
  }

  public static final String INTERNAL_ARTIFACT_INDICATOR = "<!--BB ASSIGNMENT INTERNALS: SKIP REST-->";

  /**
   * The order of these three codes must match the order of the constants below.
   */
  @EnumValueMapping(values = {"Y", "N", "P"})
  public static enum ContentVisibility {
    VISIBLE, HIDDEN, PARTIALLY_VISIBLE;

    // Database codes map to constants in the same order as the @EnumValueMapping values. An
    // unknown code gives null, and a null code throws NullPointerException from the switch.
    public static ContentVisibility fromDb(String dbValue) {
      switch (dbValue) {
        case "Y":
          return VISIBLE;
        case "N":
          return HIDDEN;
        case "P":
          return PARTIALLY_VISIBLE;
        default:
          return null;
      }
    }
  }
  /**
   * RenderType determines the rendering strategy
   */
  public static final class RenderType
      extends BbEnum
  {
    /**
     * This Render type is used for most Content
     */
    public static final RenderType REGULAR = new RenderType("REG");
    /**
     * This Render type is used for files
     */
    public static final RenderType FILE = new RenderType("FILE");
    /**
     * This Render type is used for Web Links
     */
    public static final RenderType LINK = new RenderType("LINK");
    /**
     * This Render type is used for URL link.
     */
    public static final RenderType URL = new RenderType("URL");
    /**
     * This is the default enum value
     */
    public static final RenderType DEFAULT = (RenderType) defineDefault(RenderType.REGULAR);

    private RenderType(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Get an array containing all valid RenderType values.
     *
     * @return The array.
     */
    public static RenderType[] getValues()
    {
      return ((RenderType[]) BbEnum.getValues(RenderType.class));
    }


    /**
     * Get the RenderType object for that external string.
     *
     * @param externalString The external string.
     * @return The associated RenderType.
     * @throws IllegalArgumentException If the external string is invalid.
     */
    public static RenderType fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return ((RenderType) BbEnum.fromExternalString(externalString, RenderType.class));
    }
  }

  /**
   * Defines the view content values.
   */
  public static final class ContentView
      extends BbEnum
  {
    /**
     * This enum will only display icon.
     */
    public static final ContentView ICON_ONLY = new ContentView("ICON_ONLY");

    /**
     * This enum will only display text.
     */
    public static final ContentView TEXT_ONLY = new ContentView("TEXT_ONLY");

    /**
     * This enum will display both icon and text. This is also the default enum.
     */
    public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");

    /**
     * The default enum, displaying both icon and text.
     */
    public static final ContentView DEFAULT = (ContentView) defineDefault(ContentView.TEXT_ICON_ONLY);

    /**
     * Defines an instance of ContentView
     *
     * @param enumContentView
     */
    private ContentView(String enumContentView)
    {
      super(enumContentView);
    }

    /**
     * Get an array containing all valid ContentView values.
     *
     * @return The array.
     */
    public static ContentView[] getValues()
    {
      return ((ContentView[]) BbEnum.getValues(ContentView.class));
    }


    /**
     * Get the ContentView object for that external string.
     *
     * @param externalString The external string.
     * @return The associated ContentView.
     * @throws IllegalArgumentException If the external string is invalid.
     */
    public static ContentView fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return ((ContentView) BbEnum.fromExternalString(externalString, ContentView.class));
    }
  }

  /**
   * Defines the folder type values.
   */
  public static final class FolderType
      extends BbEnum
  {
    /**
     * Represents regular folder item.
     */
    public static final FolderType BB_FOLDER = new FolderType("BB_FOLDER");

    /**
     * Represents BbPage folder item.
     */
    public static final FolderType BB_PAGE = new FolderType("BB_PAGE");

    /**
     * Defines an instance of FolderType
     *
     * @param enumFieldName
     */
    private FolderType(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Get an array containing all valid FolderType values.
     *
     * @return The array.
     */
    public static FolderType[] getValues()
    {
      return ((FolderType[]) BbEnum.getValues(FolderType.class));
    }

    /**
     * Get the FolderType object for that external string.
     *
     * @param externalString The external string.
     * @return The associated FolderType.
     * @throws IllegalArgumentException If the external string is invalid.
     */
    public static FolderType fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return ((FolderType) BbEnum.fromExternalString(externalString, FolderType.class));
    }
  }

  /**
   * Stored procedure to look up icon url for link content.
   */
  private static class LookupIconUrlQuery
      extends StoredProcedureQuery
  {
    Id _contentId;
    String _result;
    int _linkLength;

    LookupIconUrlQuery(Id contentId)
    {
      // The procedure takes the content id and returns both the icon URL and a link length through
      // output parameters, so no result set is read.
      super("lookup_link_target_icon_url");
      _contentId = contentId;

      addInputParameter("p_content_pk1");
      addOutputParameter("p_icon_url");
      addOutputParameter("p_link_length");
    }

    @Override
    protected void marshallParams(CallableStatement stmt)
        throws SQLException
    {
      // Parameter positions are looked up by name, so the registration order in the constructor
      // decides the position numbers.
      Bb5Util.setId(stmt, getColumnPosition("p_content_pk1"), _contentId);
      stmt.registerOutParameter(getColumnPosition("p_icon_url"), Types.VARCHAR);
      stmt.registerOutParameter(getColumnPosition("p_link_length"), Types.INTEGER);
    }

    @Override
    public void processResults(CallableStatement stmt)
        throws SQLException
    {
      _result = stmt.getString(getColumnPosition("p_icon_url"));
      // A SQL NULL link length is read as zero, which still counts as a cacheable result.
      _linkLength = stmt.getInt(getColumnPosition("p_link_length"));
    }

    @Override
    public boolean getUseResultSet()
    {
      // Results come only from output parameters, so no result set is requested.
      return false;
    }
  }
}
