/*
 * Maps one row of blti_placement: a tool placement's name and description, handle, kind, launch
 * URL, several indicator flags, an icon file name and the handles of related navigation and
 * content-handler records. Annotated fields are persisted through their columns, with name and
 * description marked multi-byte. The application, navigation item and content handler fields have
 * no column, so they live only in memory once a setter fills them. getIconUrl builds a public path
 * from the placement's id and the stored icon file name.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.ContentHandler;

/**
 * A placement of an LTI tool: a course tool (application), a content type (content handler or content item message) or a system tool.
 */
@Table("blti_placement")
public class BasicLTIPlacement extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTIPlacement.class);

  /**
   * The stored strings are listed in the same order as the constants, so ContentItemMessage pairs
   * with "content_item_message" and System with "system"; when adding a kind, keep both lists
   * aligned.
   */
  @EnumValueMapping(values = { "application", "content_handler", "content_item_message", "system" })
  public static enum Type
  {
    Application, ContentHandler, ContentItemMessage, System
  }

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column(value = "description", multiByte = true)
  private String _description;

  @Column("handle")
  private String _handle;

  @Column("type")
  private Type _type;

  @Column("url")
  private String _url;

  @Column("blti_domain_config_pk1")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _domainConfigId;

  @Column("lti_message_pk1")
  @RefersTo(LTIMessage.class)
  private Id _ltiMessageId;

  @Column("author_pk1")
  @RefersTo(User.class)
  private Id _authorId;

  /**
   * Unlike the other indicators this is a boxed Boolean, so the field can also hold null.
   */
  @Column("auto_created_ind")
  private Boolean _autoCreated;

  @Column("available_ind")
  private boolean _availableInd;

  @Column("allow_grading_ind")
  private boolean _allowGrading;

  @Column("launch_in_new_window_ind")
  private boolean _launchNewWindow;

  /**
   * Holds only a file name; getIconUrl combines it with the placement's id to form the full path.
   */
  @Column("icon")
  private String _icon;

  @Column("application_handle")
  private String _applicationHandle;

  @Column("nav_item_handle")
  private String _navItemHandle;

  @Column("content_handler_handle")
  private String _contentHandlerHandle;

  /**
   * These three object fields carry no column annotation, so they are not part of the stored row
   * and are filled only by their setters.
   */
  private NavigationApplication _application;

  private NavigationItem _navItem;

  private ContentHandler _contentHandler;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public String getHandle()
  {
    return _handle;
  }

  public void setHandle(String handle)
  {
    _handle = handle;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public Id getBasicLTIDomainConfigId()
  {
    return _domainConfigId;
  }

  public void setBasicLTIDomainConfigId(Id domainConfigId)
  {
    _domainConfigId = domainConfigId;
  }

  public Id getLtiMessageId()
  {
    return _ltiMessageId;
  }

  public boolean isAvailable()
  {
    return _availableInd;
  }

  public void setAvailable(boolean availableInd)
  {
    _availableInd = availableInd;
  }

  public boolean isAllowGrading()
  {
    return _allowGrading;
  }

  public void setAllowGrading(boolean allowGrading)
  {
    _allowGrading = allowGrading;
  }

  public boolean isLaunchNewWindow()
  {
    return _launchNewWindow;
  }

  public void setIcon(String icon)
  {
    _icon = icon;
  }

  public String getApplicationHandle()
  {
    return _applicationHandle;
  }

  public String getNavItemHandle()
  {
    return _navItemHandle;
  }

  public String getContentHandlerHandle()
  {
    return _contentHandlerHandle;
  }

  public void setApplication(NavigationApplication application)
  {
    _application = application;
  }

  public void setNavItem(NavigationItem navItem)
  {
    _navItem = navItem;
  }

  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  public void setContentHandler(ContentHandler contentHandler)
  {
    _contentHandler = contentHandler;
  }

  /**
   * The public URL of the custom icon, kept under the placement's external id; null without one.
   */
  public String getIconUrl()
  {
    // The null check runs before getId() is read, so a placement without an icon returns null even
    // when it has no id yet. Example: with external id X and icon logo.png the result is
    // /public/blti_icons/X/logo.png.
    return null == _icon ? null : String.format("/public/blti_icons/%s/%s", getId().toExternalString(), _icon);
  }
}
