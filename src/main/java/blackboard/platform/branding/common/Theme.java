package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.LocalizationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
*
* Theme modification settings.
* <p>
* This class is the representation of a set of theme modifications that may exist
* for a given branding.
*
*/
@Table("theme")
@Cacheable
public class Theme extends AbstractIdentifiable
{
  /**
   * Data type
   */
  public static final DataType DATA_TYPE = new DataType(Theme.class);

  /**
   * These constants return the property name of the corresponding theme field.
   */
  public static final String TABSTYLE       = "tabStyle";
  /**
   * Property-name constants; they match the ThemeDef values.
   */
  public static final String TABALIGNMENT   = "tabAlignment";
  public static final String FRAMESIZE      = "frameSize";
  public static final String ICONSET        = "iconSet";

  /** Property key for the required version of the theme. */
  public static final String REQUIRED_VERSION = "theme.required.version";
  /**
   * Value equals ThemeDef.COURSENAMEUSAGE.
   */
  public static final String COURSENAMEUSAGETYPE = "courseNameUsage";
  public static final String TYPE = "type";

  /**
   * Enum for tabStyle.
   */
  @EnumValueMapping(values = { "roundCorners",
                              "roundEdges",
                              "square",
                              "transparent" })
  public enum TabStyleValue
  {
    // Declaration order must match both lookup lists and the EnumValueMapping values, since
    // getEnum maps list index straight to values()[i].
    ROUNDCORNERS("roundCorners", "rc"),
    ROUNDEDGES("roundEdges", "re"),
    SQUARE("square", "sq"),
    TRANSPARENT("transparent", "tr");

    /**
     * Full tab style value
     */
    private final String _themeValue;

    /**
     * Abbreviated tab style value
     */
    private final String _abbrevValue;


    // Separate lists of full and abbreviated names, indexed in step with values().
    private static final List<String> _internalEnumList;
    private static final List<String> _internalAbbrevEnumList;

    static
    {
      _internalEnumList = new ArrayList<String>();
      _internalEnumList.add("roundCorners");
      _internalEnumList.add("roundEdges");
      _internalEnumList.add("square");
      _internalEnumList.add("transparent");

      _internalAbbrevEnumList = new ArrayList<String>();
      _internalAbbrevEnumList.add("rc");
      _internalAbbrevEnumList.add("re");
      _internalAbbrevEnumList.add("sq");
      _internalAbbrevEnumList.add("tr");

    }

    private TabStyleValue(String themeValue, String abbrevValue)
    {
      _themeValue = themeValue;
      _abbrevValue = abbrevValue;
    }

    // Returns the stored full value rather than the constant name, e.g. "roundCorners" for
    // ROUNDCORNERS.
    public String toString()
    {
      return _themeValue;
    }

    public String toAbbrevString()
    {
      return _abbrevValue;
    }

    /**
     * Getter for the abbreviated string value
     *
     * @return abbreviated value
     */
    public String getAbbrevString() {
        return toAbbrevString();
    }

    // Lookup is exact and case-sensitive; null or an unknown string throws
    // IllegalArgumentException with a localized message.
    public static TabStyleValue getEnum(String externalStr)
    {
      int i = _internalEnumList.indexOf(externalStr);
      if (i < 0)
      {
        throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.tabstyle"));
      }
      else
      {
        return values()[i];
      }
    }

    // Same as getEnum but for the two-letter codes, e.g. "sq" gives SQUARE.
    public static TabStyleValue getEnumByAbbrev(String externalStr)
    {
      int i = _internalAbbrevEnumList.indexOf(externalStr);
      if (i < 0)
      {
        throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.tabstyle"));
      }
      else
      {
        return values()[i];
      }
    }
  }

  /**
   * Enum for tabAlignment.
   */
  @EnumValueMapping(values = { "left",
                               "right",
                               "center" })
  public enum TabAlignment
  {
    // Order must match _internalEnumList and the mapping annotation.
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private final String _value;

    private static final List<String> _internalEnumList;

    static
    {
      _internalEnumList = new ArrayList<String>();
      _internalEnumList.add("left");
      _internalEnumList.add("right");
      _internalEnumList.add("center");
    }

    private TabAlignment(String value)
    {
      _value = value;
    }

    public String toString()
    {
      return _value;
    }
    
    // Case-sensitive; an unknown value throws IllegalArgumentException.
    public static TabAlignment getEnum(String externalStr)
    {
      int i = _internalEnumList.indexOf(externalStr);
      if (i < 0)
      {
        throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.tabalignment"));
      }
      else
      {
        return values()[i];
      }
    }

  }

  /**
   * size of the frame.
   */
  @EnumValueMapping(values = { "large",
                               "small",
                               "mixed" })
  public enum FrameSize
  {
    // Order must match _internalEnumList and the mapping annotation.
    LARGE("large"),
    SMALL("small"),
    MIXED("mixed");

    private final String _value;

    private static final List<String> _internalEnumList;

    static
    {
      _internalEnumList = new ArrayList<String>();
      _internalEnumList.add("large");
      _internalEnumList.add("small");
      _internalEnumList.add("mixed");
    }

    private FrameSize(String value)
    {
      _value = value;
    }

    public String toString()
    {
      return _value;
    }
    
    public static FrameSize getEnum(String externalStr)
    {
      int i = _internalEnumList.indexOf(externalStr);
      if (i < 0)
      {
        throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.framesize"));
      }
      else
      {
        return values()[i];
      }
    }
  }

  /**
   * Icon set.
   */
  @EnumValueMapping(values = { "0",
                               "1",
                               "2" })
  public enum IconSet
  {
    // Stored values are the digit strings; order must match the list and the annotation.
    Set0("0"),
    Set1("1"),
    Set2("2");

    private final String _value;

    private static final List<String> _internalEnumList;

    static
    {
      _internalEnumList = new ArrayList<String>();
      _internalEnumList.add("0");
      _internalEnumList.add("1");
      _internalEnumList.add("2");
    }

    private IconSet(String value)
    {
      _value = value;
    }

    public String toString()
    {
      return _value;
    }
    
    // Expects "0", "1" or "2" exactly; anything else throws.
    public static IconSet getEnum(String externalStr)
    {
      int i = _internalEnumList.indexOf(externalStr);
      if (i < 0)
      {
        throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.iconset"));
      }
      else
      {
        return values()[i];
      }
    }
  }

  /**
   * Name
   */
  @Column(value = "name", def = ThemeDef.NAME, multiByte = true)
  private String _name;
  
  /**
   * External reference
   */
  @Column(value = "ext_ref", def = ThemeDef.EXT_REF, multiByte = true)
  private String _extRef;
  
  /**
   * is this element a default value?
   */
  @Column(value = "default_ind", def = ThemeDef.DEFAULT_IND)
  private boolean _isDefault;
  
  /**
   * Description
   */
  @Column(value = "description", def = ThemeDef.DESCRIPTION, multiByte = true)
  private String _description;
  
  /**
   * TabStyle
   */
  @Column(value = "tabstyle", def = ThemeDef.TABSTYLE)
  private TabStyleValue _tabStyle;
  
  /**
   * Tab Alignment
   */
  @Column(value = "tabalignment", def = ThemeDef.TABALIGNMENT)
  private TabAlignment _tabAlignment;
  
  /**
   * Frame size
   */
  @Column(value = "frameSize", def = ThemeDef.FRAMESIZE)
  private FrameSize _frameSize;
  
  /**
   * Icon set
   */
  @Column(value = "iconset", def = ThemeDef.ICONSET)
  private IconSet _iconSet;

  /**
   * Course name usage (NI, IN, N, I)
   */
  @Column(value = "coursenameusage", def = ThemeDef.COURSENAMEUSAGE)
  private CourseNameUsage _courseNameUsage;
  
  /**
   * Theme type
   */
  @Column(value = "theme_type_pk1", def = ThemeDef.THEMETYPEID)
  @RefersTo(ThemeType.class)
  private Id _themeTypeId;

  /**
   * dtmodified column
   */
  @Column(value = "dtmodified", def = ThemeDef.DTMODIFIED)
  private Calendar _dateModified;

  /**
   * Theme configuration in a map form.
   */
  private ThemeConfig _themeConfig;

  /**
   * Theme configuration in a Json string.
   */
  @Column(value = "config", def = "config", lob = true)
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  private String _config;

  
  /**
   * Get the theme configuration, building it from the JSON string on first use.
   * @return theme configuration
   */
  public ThemeConfig getThemeConfig()
  {
    // Built lazily and cached; setConfig afterwards does not reset it, so a cached ThemeConfig
    // keeps the old settings.
    if (_themeConfig == null)
    {
      _themeConfig = new ThemeConfig(_config);
    }
    return _themeConfig;
  }

  /**
   * Theme customized configuration used to build this theme.
   * @return configuration
   */
  public String getConfig()
  {
    return _config;
  }

  /**
   * Set theme configuration JSON string.
   * @param config
   */
  public void setConfig(String config)
  {
    _config = config;
  }

  /**
   * Get theme name.
   * @return name
   */
  public String getName()
  {
    // Name is treated as a key into the "branding" bundle, so the getter returns localized text,
    // not the stored raw value.
    return LocalizationUtil.getSafeBundleString("branding", _name);
  }

  /**
   * Set theme name.
   * @param name
   */
  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Get external reference
   * @return ext_ref
   */
  public String getExtRef()
  {
    return _extRef;
  }

  /**
   * Set external reference.
   * @param ref
   */
  public void setExtRef(String ref)
  {
    _extRef = ref;
  }

  /**
   * Determine if this element is a default theme
   * @return boolean
   */
  public boolean getIsDefault() 
  {
    return _isDefault;
  }

  /**
   * Set Default indicator
   * @param isDefault
   */
  public void setIsDefault(boolean isDefault) 
  {
    _isDefault = isDefault;
  }

  /**
   * Get the theme description
   * @return description
   */
  public String getDescription()
  {
    // Like getName, the stored description is resolved through the "branding" bundle.
    return LocalizationUtil.getSafeBundleString("branding", _description);
  }

  /**
   * Set theme description.
   * @param description 
   */
  public void setDescription(String description)
  {
    _description = description;
  }
  
  /**
   * Get theme type id.
   * @return theme type id
   */
  public Id getThemeTypeId()
  {
    return _themeTypeId;
  }

  /**
   * Set theme type id.
   * @param themeTypeId
   */
  public void setThemeTypeId(Id themeTypeId)
  {
    _themeTypeId = themeTypeId;
  }
  
  /**
   * Equal method
   * @param obj object to be compared
   * @return true if the passed in obj is equivalent to this theme.
   */
  public boolean equals(Object obj)
  {
    if(null == obj || !(obj instanceof Theme))
    {
      return false;
    }

    if (obj == this)
    {
      return true;
    }
    
    Theme theme = (Theme) obj;
    // Compares localized name and description, so the result can depend on the current locale.
    // Course name usage, config and modified date are not compared.
    return
          ObjectUtils.equals(theme.getExtRef(),getExtRef()) &&
          ObjectUtils.equals(theme.getName(),getName()) &&
          ObjectUtils.equals(theme.getId(),getId()) &&
          ObjectUtils.equals(theme.getIsDefault(),getIsDefault()) &&
          ObjectUtils.equals(theme.getDescription(),getDescription()) &&
          ObjectUtils.equals(theme.getTabAlignment(),getTabAlignment()) &&
          ObjectUtils.equals(theme.getTabStyle(),getTabStyle()) &&
          ObjectUtils.equals(theme.getFrameSize(),getFrameSize()) &&
          ObjectUtils.equals(theme.getIconSet(),getIconSet()) &&
          ObjectUtils.equals(theme.getThemeTypeId(),getThemeTypeId());
  }

  /**
   * Same field list and order as equals; keep both aligned.
   */
  public int hashCode()
  {
    return new HashCodeBuilder()
           .append(getExtRef())
           .append(getName())
           .append(getId())
           .append(getIsDefault())
           .append(getDescription())
           .append(getTabAlignment())
           .append(getTabStyle())
           .append(getFrameSize())
           .append(getIconSet())
           .append(getThemeTypeId())
           .toHashCode();
  }
  
  /**
   * Get tab style value.
   * @return TabStyle value
   */
  public TabStyleValue getTabStyle()
  {
    return _tabStyle;
  }

  /**
   * Set tab style.
   * @param style tab style
   */
  public void setTabStyle(TabStyleValue style)
  {
    _tabStyle = style;
  }

  /**
   * Get tab alignment.
   * @return alignment
   */
  public TabAlignment getTabAlignment()
  {
    return _tabAlignment;
  }


  /**
   * Set tab alignment.
   * @param alignment
   */
  public void setTabAlignment(TabAlignment alignment)
  {
    _tabAlignment = alignment;
  }

  /**
   * Get FrameSize
   * @return FrameSize
   */
  public FrameSize getFrameSize()
  {
    return _frameSize;
  }


  /**
   * Set frame size.
   * @param size
   */
  public void setFrameSize(FrameSize size)
  {
    _frameSize = size;
  }


  /**
   * Get IconSet
   * @return IconSet
   */
  public IconSet getIconSet()
  {
    return _iconSet;
  }


  /**
   * Set iconset.
   * @param set
   */
  public void setIconSet(IconSet set)
  {
    _iconSet = set;
  }

  /**
   * Return the css file to be used for styling the branding.
   * @return css file location.
   */
  public String getCssLocation()
  {
    return getBaseLocation() + "/theme.css";
  }

  /**
   * Return the rtl css file to be used for styling the branding.
   * @return css file location.
   */
  public String getRtlCssLocation()
  {

    return getBaseLocation() + "/theme_rtl.css";

  }

  /**
   * Returns the base url to css, js, and image files
   * @return base location path
   */
  public String getBaseLocation()
  {
    // Read on every call; when the property is "true", "/__orig__" is appended. Any value other
    // than "true" counts as false.
    boolean original = Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.theme.use.originals", "false"));
    // Example: default theme with ext ref "abc" gives "/themes/abc"; non-default gives
    // "/branding/themes/abc".
    return _isDefault ? "/themes/" + _extRef + (original ? "/__orig__" : "") : "/branding/themes/" + _extRef + (original ? "/__orig__" : "");
  }

  /**
   * Get course name usage.
   * @return course name usage.
   */
  public CourseNameUsage getCourseNameUsage()
  {
    return _courseNameUsage;
  }


  /**
   * Set course name usage.
   * @param courseNameUsage
   */
  public void setCourseNameUsage(CourseNameUsage courseNameUsage)
  {
    _courseNameUsage = courseNameUsage;
  }

  /**
   * Course name usage.
   * NI: course name & course Id
   * IN: course Id & course name
   * N: course name only
   * I: course Id only
   */
  @EnumValueMapping(values = { "N",
                               "I",
                               "NI",
                               "IN" })
  public enum CourseNameUsage
   {
     // Order must match _internalEnumList and the annotation values N, I, NI, IN.
     CourseName("N"),
     CourseId("I"),
     CourseNameId("NI"),
     CourseIdName("IN");

     private final String _value;

     private static final List<String> _internalEnumList;

     static
     {
       _internalEnumList = new ArrayList<String>();
       _internalEnumList.add("N");
       _internalEnumList.add("I");
       _internalEnumList.add("NI");
       _internalEnumList.add("IN");
     }

     private CourseNameUsage(String value)
     {
       _value = value;
     }

     public String toString()
     {
       return _value;
     }

     // An unknown value throws IllegalArgumentException using the icon-set error message key.
     public static CourseNameUsage getEnum(String externalStr)
     {
       int i = _internalEnumList.indexOf(externalStr);
       if (i < 0)
       {
         throw new IllegalArgumentException(BrandingUtil.getLocalizedMessage("error.theme.illegalargument.iconset"));
       }
       else
       {
         return values()[i];
       }
     }
   }

    /**
     * The date and time that theme was last modified.
     * @return Calendar
     */
    public Calendar getDateModified()
    {
      return _dateModified;
    }
  
    /**
     * The date and time that theme was last modified.
     * @param dateModified
     */
    public void setDateModified(Calendar dateModified)
    {
      _dateModified = dateModified;
    }
    
}
