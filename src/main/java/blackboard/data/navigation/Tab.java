/*
 * Persistent model of one navigation tab, mapped to the tab table and cached, whose annotated
 * fields the mapping layer loads and saves as columns. Most getters pass the raw field through
 * IdentifiableUtil.getSafeValue before returning or unboxing it, while setters store the argument
 * as given. getLabel turns the stored label into display text, first from the tab resource bundle
 * and then from the linked navigation item. TabControl reads the Type value to pick a URL source
 * and reads the handle to link a navigation item, and extRef marks built-in tabs such as the one
 * isAdminTab detects.
 */
package blackboard.data.navigation;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.IdentifiableUtil;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.Serializable;

@Cacheable
@Table("tab")
public class Tab extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 6385826371307725323L;

  /** Built-in tab kinds, each with its navigation item handle and external reference. */
  public static enum TabType
  {
    /**
     * Each constant pairs a navigation item handle with an ext_ref value. The admin constant's
     * ext_ref equals SYSTEM_ADMIN, which is the value isAdminTab compares a tab's extRef against.
     */
    courses("lf_courses", "courses"),
    community("lf_community", "community"),
    services("lf_services", "services"),
    admin("lf_enter_admin", "system_admin"),
    my_institution("", "my_institution"),
    content_system("bbcms", "bbcms");

    private final String _navItemHandle;
    private final String _extRef;

    TabType(String navItem, String extRef)
    {
      _navItemHandle = navItem;
      _extRef = extRef;
    }

    public String getHandle()
    {
      return _navItemHandle;
    }

    public String getExtRef()
    {
      return _extRef;
    }
  }
  
  /**
   * Stored in the type column as one of the listed strings. A newly built tab defaults to HREF, so
   * TabControl.getUrl returns its stored url until the type is changed.
   */
  @EnumValueMapping(values = { "APPLICATION", "HREF", "MODULES" })
  public static enum Type {APPLICATION, HREF, MODULES};
  
  /**
   * The column codes S, P and C are listed in the same order as SYSTEM, PERSONAL and COURSE, so
   * the two lists have to be kept aligned when either one changes.
   */
  @EnumValueMapping(values = { "S", "P", "C" })
  public static enum Scope {SYSTEM, PERSONAL, COURSE};
    
  @Column("type")
    private Tab.Type type = Type.HREF;
  
  /** The isEnabled */
    private static final String isEnabled_IND = "enabled_ind";
    /**
     * Defaults to true, so a newly built tab is enabled. TabControl tests this flag first in both
     * isAvailable and userHasAccess, and a false value hides the tab whatever the navigation item
     * says.
     */
    @Column(isEnabled_IND)
    private Boolean isEnabled = true;

    /** The short name */
    private static final String GENERAL_SHORTNAME = "short_name";
    /**
     * Multi-byte column. getShortName returns it without any bundle lookup, unlike the label.
     */
    @Column(value = GENERAL_SHORTNAME, multiByte = true)
    private String shortName = null;

    private static final String LABEL = "label";
    /**
     * Holds the raw label, which getLabel uses as a bundle key and also returns as a last resort,
     * so it may contain either a key or literal text. setLabel writes here.
     */
    @Column(value = LABEL, multiByte = true)
    private String persistentLabel;

    /** The url */
    private static final String URL = "url";
    /**
     * TabControl.getUrl returns this only for tabs whose type is neither APPLICATION nor MODULES.
     * Those two types build their link elsewhere.
     */
    @Column(URL)
    private String url = null;
    
    /** The position */
    @Deprecated
    private static final String POSITION = "position";
    @Deprecated
    @Column(POSITION)
    private Integer position = null;

    private static final String NAV_ITEM = "internal_handle";
    /**
     * When non-empty, links the tab to a navigation item. TabControl then creates a
     * NavigationItemControl from it, and getLabel falls back to that item's localized string when
     * the bundle has none.
     */
    @Column(NAV_ITEM)
    private String navigationItemHandle = null;

    /** The isToolsAvailable */
    @Deprecated
    private static final String isAvailable_IND = "tools_avl_ind";
    @Deprecated
    @Column(isAvailable_IND)
    private Boolean isToolsAvailable = true;

    /** The isLinksAvailable */
    @Deprecated
    private static final String isLinksAvailable_IND = "links_avl_ind";
    @Deprecated
    @Column(isLinksAvailable_IND)
    private Boolean isLinksAvailable = true;

    /** The isSearchAvailable */
    @Deprecated
    private static final String isSearchAvailable_IND = "search_avl_ind";
    @Deprecated
    @Column(isSearchAvailable_IND)
    private Boolean isSearchAvailable = false;

    /** The isSponsorsAvailable */
    @Deprecated
    private static final String isSponsorsAvailable_IND = "sponsors_avl_ind";
    @Deprecated
    @Column(isSponsorsAvailable_IND)
    private Boolean isSponsorsAvailable = true;

    /** The persistent tools label */
    @Deprecated
    private static final String PERSISTENT_TOOLS_LABEL_FIELD = "tools_label";
    @Deprecated
    @Column(value = PERSISTENT_TOOLS_LABEL_FIELD, multiByte = true)
    private String persistentToolsLabel = null;

    /** The persistent links label */
    @Deprecated
    private static final String PERSISTENT_LINKS_LABEL_FIELD = "links_label";
    @Deprecated
    @Column(value = PERSISTENT_LINKS_LABEL_FIELD, multiByte = true)
    private String persistentLinksLabel = null;

    /** The persistent search label */
    @Deprecated
    private static final String PERSISTENT_SEARCH_LABEL_FIELD = "search_label";
    @Deprecated
    @Column(value = PERSISTENT_SEARCH_LABEL_FIELD, multiByte = true)
    private String persistentSearchLabel = null;

    /** The persistent sponsors label */
    @Deprecated
    private static final String PERSISTENT_SPONSORS_LABEL_FIELD = "sponsors_label";
    @Deprecated
    @Column(value = PERSISTENT_SPONSORS_LABEL_FIELD, multiByte = true)
    private String persistentSponsorsLabel = null;

    /** Whether the tab may be deleted */
    private static final String ALLOW_DELETE_FIELD = "allow_delete";
    /**
     * Both permission flags default to true and are exposed as primitives through getAllowDelete
     * and getAllowDisable.
     */
    @Column(ALLOW_DELETE_FIELD)
    private Boolean allowDelete = true;

    /** Whether the tab may be disabled */
    private static final String ALLOW_DISABLE_FIELD = "allow_disable";
    @Column(ALLOW_DISABLE_FIELD)
    private Boolean allowDisable = true;

    @Deprecated
    private static final String RESTRICT_TO_ROLES_FIELD = "restrict_to_roles";
    @Deprecated
    @Column(RESTRICT_TO_ROLES_FIELD)
    private Boolean restrictToRoles = false;

    private static final String EXT_REF_FIELD = "ext_ref";
    /**
     * Identifies built-in tabs by the ext_ref values listed in TabType. isAdminTab matches it
     * against SYSTEM_ADMIN.
     */
    @Column(EXT_REF_FIELD)
    private String extRef = null;

    /**
     * A single shared type token, returned by getDataType for every instance.
     */
    public static final DataType DATA_TYPE = new DataType(Tab.class);

    /** The bundle used by this class */
  public static final String RESOURCE_BUNDLE = "tab";
  
  /** The system admin external reference. */
  public static final String SYSTEM_ADMIN = "system_admin";

    /**
     * The isCourseSearchAvailable
     */
    @Deprecated
    private static final String IS_COURSE_SEARCH_AVAILABLE_DB_FIELD = "course_search_avl_ind";
    /**
     * Unlike the other deprecated flags, this one has no initializer, so a newly built tab holds
     * null here until it is set or loaded.
     */
    @Deprecated
    @Column(IS_COURSE_SEARCH_AVAILABLE_DB_FIELD)
    private Boolean isCourseSearchAvailable;

    /**
     * The persistent course search label
     */
    @Deprecated
    private static final String COURSE_SEARCH_LABEL_DB_FIELD = "course_search_label";
    @Deprecated
    @Column(value = COURSE_SEARCH_LABEL_DB_FIELD, multiByte = true)
    private String courseSearchLabel;

    private static final String SCOPE_DB_FIELD = "tab_scope";
    /**
     * Defaults to SYSTEM for a newly built tab.
     */
    @Column(SCOPE_DB_FIELD)
    private Scope tab_scope = Scope.SYSTEM;

    private static final String COURSE_ID_DB_FIELD = "crsmain_pk1";
    @Column(COURSE_ID_DB_FIELD)
    @RefersTo(Course.class)
  private Id courseId;
    
    private static final String USER_ID_DB_FIELD = "users_pk1";
    @Column(USER_ID_DB_FIELD)
    @RefersTo(User.class)
    private Id userId;
    
    private static final String PAGE_HEADER_FIELD1 = "page_header";
    private static final String PAGE_HEADER_FIELD2 = "page_header_format_type";
    /**
     * A single field spans two columns, the header text and its format type. Both are declared
     * multi-byte and stored as a large object.
     */
    @Column(value = {PAGE_HEADER_FIELD1, PAGE_HEADER_FIELD2}, multiByte = true, lob=true)
    private FormattedText page_header;

  @EnumValueMapping(values ={"LABEL", "PAGE_HEADER"})
  public static enum TitleType {LABEL, PAGE_HEADER};
  
    private static final String TITLE_TYPE_FIELD = "title_type";
    /**
     * Defaults to LABEL. It is stored as the string LABEL or PAGE_HEADER.
     */
    @Column(TITLE_TYPE_FIELD)
    private TitleType title_type = TitleType.LABEL;

    
    /**
     * Gets the isEnabled
     * @return the isEnabled
     */
    public boolean getIsEnabled()
    {
        // The value from getSafeValue is unboxed here, so callers get a primitive boolean even
        // though the field is a nullable Boolean.
        return IdentifiableUtil.getSafeValue(isEnabled, Boolean.class).booleanValue();
    }

    public void setIsEnabled(Boolean enabled)
    {
        isEnabled = enabled;
    }

    public String getPersistentLabel()
    {
    	return IdentifiableUtil.getSafeValue(persistentLabel, String.class);
    }

    /**
     * Gets the localized label
     * @return the localized label, or the persistentLabel if none is found
     */
    public String getLabel()
    {
        // The resolution order is the tab bundle first, then the linked navigation item, then the
        // raw stored label.
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(Tab.RESOURCE_BUNDLE);
        // The stored label serves as the bundle key. An empty result sends control to the
        // navigation item lookup, but only when a handle is set.
        String label = bundle.getStringWithFallbackLocale(getPersistentLabel(),
                                                          true, true);

        // fall back to the linked navigation item's localized string
        if (StringUtil.isEmpty(label) && StringUtil.notEmpty(getNavigationItemHandle()))
        {
          try
          {
            // The control is built from this tab rather than from the handle. A missing item is
            // logged at debug level and a load failure at error level. In both cases the label
            // keeps whatever value the bundle returned.
            NavigationItemControl nic = 
              NavigationItemControl.createInstance(this);
            label = nic.getLocalizedString(getPersistentLabel());
          }
          catch (KeyNotFoundException e)
          {
            LogServiceFactory.getInstance().logDebug(
                "Cannot find the linked nav item: " + getNavigationItemHandle(), e);
          }
          catch (PersistenceException e)
          {
            LogServiceFactory.getInstance().logError(
                "Error loading linked nav item: " + getNavigationItemHandle(), e);
          }          
        }

        // Example: with no bundle entry and no handle, the label is empty, so the stored label is
        // returned unchanged.
        return StringUtil.notEmpty(label) ? label : getPersistentLabel();
    }

    /**
     * Sets the persistentLabel
     * @param label The persistentLabel to set
     */
    public void setLabel(String label)
    {
        // Stores the raw key or text, not a localized value. getLabel may return different text
        // for it, while getPersistentLabel reads this same field.
        this.persistentLabel = label;
    }

    public boolean getAllowDelete()
    {
        return IdentifiableUtil.getSafeValue(allowDelete, Boolean.class).booleanValue();
    }

    public void setAllowDelete(Boolean allow)
    {
        allowDelete = allow;
    }

    public boolean getAllowDisable()
    {
        return IdentifiableUtil.getSafeValue(allowDisable, Boolean.class).booleanValue();
    }

    public void setAllowDisable(Boolean allow)
    {
        allowDisable = allow;
    }

    public String getNavigationItemHandle()
    {
      return IdentifiableUtil.getSafeValue(navigationItemHandle, String.class);
    }

    /**
     * TabControl.createInstance reads the handle once when it builds its navigation item control.
     * An existing control therefore keeps the item it was given, and only new controls see a
     * changed handle.
     */
    public void setNavigationItemHandle(String handle)
    {
      this.navigationItemHandle = handle;
    }

    /**
     * Gets the position
     * @return the position
     */
    @Deprecated
    public int getPosition()
    {
        return IdentifiableUtil.getSafeValue(position, Integer.class).intValue();
    }

    @Deprecated 
    public void setPosition(Integer pos)
    {
        position = pos;
    }

    /**
     * Gets the type
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Sets the type
     * @param tabType The type to set
     */
    public void setType(Type tabType)
    {
        // The type decides TabControl.getUrl's source. APPLICATION uses the navigation item's URL,
        // MODULES builds a portal action URL from the tab id, and any other value returns url.
        type = tabType;
    }

    /**
     * Gets the url
     * @return the url
     */
    public String getUrl()
    {
		return IdentifiableUtil.getSafeValue(url, String.class);
    }

    /**
     * Sets the url
     * @param tabUrl The url to set
     */
    public void setUrl(String tabUrl)
    {
        url = tabUrl;
    }

    @Deprecated
    public boolean getRestrictToRoles()
    {
        return IdentifiableUtil.getSafeValue(restrictToRoles, Boolean.class).booleanValue();
    }

    @Deprecated 
    public void setRestrictToRoles(Boolean restrict)
    {
        restrictToRoles = restrict;
    }

    /**
     * Gets the isToolsAvailable
     * @return the isToolsAvailable
     */
    @Deprecated
    public boolean getIsToolsAvailable()
    {
        return IdentifiableUtil.getSafeValue(isToolsAvailable, Boolean.class).booleanValue();
    }

    /**
     * Sets the isToolsAvailable
     * @param available The isToolsAvailable to set
     */
    @Deprecated 
    public void setIsToolsAvailable(Boolean available)
    {
        isToolsAvailable = available;
    }

    /**
     * Gets the persistent tools label
     * @return the persistent tools label
     */
    @Deprecated
    public String getPersistentToolsLabel()
    {
        return IdentifiableUtil.getSafeValue(persistentToolsLabel, String.class);
    }

    @Deprecated
    public String getToolsLabel()
    {
        // Uses the stored tools label as a key in the tab bundle through LocalizationUtil. The
        // links, search and sponsors label getters below follow the same pattern, each with its
        // own stored label.
        return LocalizationUtil.getBundleString(Tab.RESOURCE_BUNDLE, getPersistentToolsLabel());
    }

    /**
     * Sets the persistent tools label
     * @param toolsLabel The tools label to set
     */
    @Deprecated
    public void setToolsLabel(String toolsLabel)
    {
        this.persistentToolsLabel = toolsLabel;
    }

    /**
     * Gets the isLinksAvailable
     * @return the isLinksAvailable
     */
    @Deprecated
    public boolean getIsLinksAvailable()
    {
        return IdentifiableUtil.getSafeValue(isLinksAvailable, Boolean.class).booleanValue();
    }

    /**
     * Sets the isLinksAvailable
     * @param available The isLinksAvailable to set
     */
    @Deprecated
    public void setIsLinksAvailable(Boolean available)
    {
        isLinksAvailable = available;
    }

    /**
     * Gets the persistent links label
     * @return the persistent links label
     */
    @Deprecated
    public String getPersistentLinksLabel()
    {
        return IdentifiableUtil.getSafeValue(persistentLinksLabel, String.class);
    }

    @Deprecated
    public String getLinksLabel()
    {
        return LocalizationUtil.getBundleString(Tab.RESOURCE_BUNDLE, getPersistentLinksLabel());
    }

    /**
     * Sets the linksLabel
     * @param linksLabel The linksLabel to set
     */
    @Deprecated
    public void setLinksLabel(String linksLabel)
    {
        this.persistentLinksLabel = linksLabel;
    }

    /**
     * Gets the isSearchAvailable
     * @return the isSearchAvailable
     */
    @Deprecated
    public boolean getIsSearchAvailable()
    {
        return IdentifiableUtil.getSafeValue(isSearchAvailable, Boolean.class).booleanValue();
    }

    /**
     * Sets the isSearchAvailable
     * @param available The isSearchAvailable to set
     */
    @Deprecated
    public void setIsSearchAvailable(Boolean available)
    {
        isSearchAvailable = available;
    }

    /**
     * Gets the persistent search label
     * @return the persistent search label
     */
    @Deprecated
    public String getPersistentSearchLabel()
    {
        return IdentifiableUtil.getSafeValue(persistentSearchLabel, String.class);
    }

    @Deprecated
    public String getSearchLabel()
    {
        return LocalizationUtil.getBundleString(Tab.RESOURCE_BUNDLE, getPersistentSearchLabel());
    }

    /**
     * Sets the searchLabel
     * @param searchLabel The searchLabel to set
     */
    @Deprecated
    public void setSearchLabel(String searchLabel)
    {
        this.persistentSearchLabel = searchLabel;
    }

    @Deprecated
    public boolean getIsSponsorsAvailable()
    {
        return IdentifiableUtil.getSafeValue(isSponsorsAvailable, Boolean.class).booleanValue();
    }

    @Deprecated
    public void setIsSponsorsAvailable(Boolean available)
    {
        isSponsorsAvailable = available;
    }

    @Deprecated
    public String getPersistentSponsorsLabel()
    {
        return IdentifiableUtil.getSafeValue(persistentSponsorsLabel, String.class);
    }

    @Deprecated
    public String getSponsorsLabel()
    {
        return LocalizationUtil.getBundleString(Tab.RESOURCE_BUNDLE, getPersistentSponsorsLabel());
    }

    @Deprecated
    public void setSponsorsLabel(String sponsorsLabel)
    {
        this.persistentSponsorsLabel = sponsorsLabel;
    }
    
    
    /**
     * Gets the shortName
     * @return the shortName
     */
    public String getShortName()
    {
        return IdentifiableUtil.getSafeValue(shortName, String.class);
    }
    
    public void setShortName(String name) {
      shortName = name;
    }
    public String getExtRef() {
      return IdentifiableUtil.getSafeValue(extRef, String.class);
    }

    public void setExtRef(String ref) {
      extRef = ref;
    }
    
    public boolean isAdminTab() {
      // Calling equals on the constant keeps a null ext_ref from throwing. A tab counts as admin
      // only when its ext_ref is exactly system_admin, and TabControl then applies the navigation
      // item access check to it.
      return SYSTEM_ADMIN.equals(getExtRef());
    }

    
    /**
     * Returns the shared DATA_TYPE, so every tab reports the same type token.
     */
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Gets the course search label
     * 
     * @return The label
     */
    @Deprecated
    public String getCourseSearchLabel()
    {
      return IdentifiableUtil.getSafeValue(courseSearchLabel, String.class);
    }

    /**
     * Sets the course search label
     * 
     * @param courseSearchLabel
     *          An string containing the label.
     */
    @Deprecated
    public void setCourseSearchLabel(String courseSearchLabel)
    {
      this.courseSearchLabel = courseSearchLabel;
    }

    /**
     * Gets the course search available flag
     * 
     * @return Whether or not search should appear during course view
     */
    @Deprecated
    public boolean getIsCourseSearchAvailable()
    {
      return IdentifiableUtil.getSafeValue(isCourseSearchAvailable, Boolean.class)
          .booleanValue();
    }

    /**
     * Sets the course search available flag.
     * 
     * @param isCourseSearchAvailable
     *          Whether search should be available on course view.
     */
    @Deprecated
    public void setCourseSearchAvailable(Boolean isCourseSearchAvailable)
    {
      // The setter is named without Is, unlike its getter getIsCourseSearchAvailable.
      this.isCourseSearchAvailable = isCourseSearchAvailable;
    }

    public Scope getScope() {
      // Returns the field directly, so the result is whatever setScope last stored, including
      // null.
      return tab_scope;
    }

    public void setScope(Scope scope) {
      this.tab_scope = scope;
    }

    public Id getCourseId() {
      // courseId goes through getSafeValue, whereas getUserId, getPageHeader and getTitleType
      // return their fields directly.
      return IdentifiableUtil.getSafeValue(courseId, Id.class);
    }

    public void setCourseId(Id courseId) {
      this.courseId = courseId;
    }

    public Id getUserId() {
      return userId;
    }

    public void setUserId(Id userId) {
      this.userId = userId;
    }

    public FormattedText getPageHeader() {
      return page_header;
    }

    public void setPageHeader(FormattedText pageHeader) {
      this.page_header = pageHeader;
    }

    public TitleType getTitleType() {
      return title_type;
    }

    public void setTitleType(TitleType type) {
      this.title_type = type;
    }
}
