package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.plugin.ContentHandler;

/**
 * This object extends the ToolSettings object by providing a reference to the Course ID.
 */
@PublicAPI(visibility=Visibility.Undocumented, volatility=Volatility.Evolving, rationale="This API is still under development, but will be available in a future release")
public class CourseToolSettings extends ToolSettings
{
  /**
   * Custom ToolSettings.SettingsAttribute relationship class for a Course
   */
  public static class CourseSettingsAttribute extends SettingsAttribute
  {
    /**
     * Constructor that takes the attribute on/off value for the tool for a Course.
     * @param on the availability flag
     */
    public CourseSettingsAttribute(boolean on)
    {
      // Maps true to DefaultOn and false to DefaultOff, with no node Id.
      super(on ? Availability.DefaultOn : Availability.DefaultOff, null);
    }
    
    /**
     * Constructor that wraps a ToolSettings.SettingsAttribute.  This is to create the Course specific 
     * version of the settings attribute.
     * @param setting
     */
    public CourseSettingsAttribute(SettingsAttribute setting)
    {
      // Copies availability and node Id so the course override of isAvailable applies to them.
      super(setting.getAvailability(), setting.getNodeId());
    }
    
    /**
     * Counts DefaultOn and LockedOn as available; any other availability, such as DefaultOff, is
     * not.
     */
    @Override
    public boolean isAvailable()
    {
      return (Availability.DefaultOn == this._availability || Availability.LockedOn == this._availability);
    }
  }
        
  /** The Course ID that corresponds to the Tools */
  private final Id _courseId;
  
  /** Course or Organization */
  private final boolean _isCourse;
  
  /** If the course application is visible */
  private final boolean _isVisible;
  
  /** The ID of the CourseNavigationApplication */
  private final Id _courseApplicationId;
  
  /** The original CourseNavigationApplication object; can be NULL if created without */
  private final CourseNavigationApplication _courseApplication; // can be null
  
  /** The CourseContentHandler object if using Tool extensions; can be NULL if using NavigationApplication */
  private final CourseContentHandler _courseContentHandler; // can be null
  
  /**
   * Constructor that takes all attributes of the ToolSettings object as well as the Id for Course
   * @param courseId the Course's Id (never null)
   * @param application a NavigationApplication (never null)
   * @param courseApplication a CourseNavigationApplication (may be null)
   * @param toolSetting the default on/off availability flag for the tool for a Course (never null)
   * @param guestSetting the default on/off availability flag for the tool for a Guest(never null)
   * @param observerSetting the default on/off availability flag for the tool for an Observer (never null)
   * @throws PersistenceException on error
   */
  public CourseToolSettings(Id courseId, NavigationApplication application, CourseNavigationApplication courseApplication,
                            SettingsAttribute toolSetting, SettingsAttribute guestSetting, SettingsAttribute observerSetting)
  throws PersistenceException
  {
    // The course is loaded here and again below; a missing course surfaces as
    // PersistenceException. Only the tool setting is wrapped for course semantics; guest and
    // observer settings go through unchanged.
    super(application, (!CourseManagerFactory.getInstance().getCourse(courseId).isOrganization()) ? Type.Course : Type.Organization,
                            new CourseSettingsAttribute(toolSetting), guestSetting, observerSetting);
    
    this._courseId = courseId;
    this._isCourse = !CourseManagerFactory.getInstance().getCourse(this._courseId).isOrganization();
    this._courseContentHandler = null;
    this._courseApplication = courseApplication;
    
    // If we got a CourseNavigationApplication object then use it to derive the Visible flag and ID; otherwise visible with no ID
    if (null != this._courseApplication)
    {
      this._isVisible = this._courseApplication.getIsVisible();
      this._courseApplicationId = this._courseApplication.getId();
    }
    else
    {
      this._isVisible = true;
      this._courseApplicationId = null;
    }
  }
  
  /**
   * This constructor is used when a Course based Tool extension is being used.
   * @param course a Course object (never null)
   * @param contentHandler a ContentHandler (never null)
   * @param courseContentHandler a CourseContentHandler (may be null)
   * @param availability the on/off flag where TRUE equals available (ie. DefaultOn) and FALSE equals unavailable (ie. DefaultOff)
   */
  public CourseToolSettings(Course course, ContentHandler contentHandler, CourseContentHandler courseContentHandler, 
                            SettingsAttribute availability)
  {
    // Constructor for tool extensions; it takes the course object directly, so no lookup and no
    // PersistenceException.
    super(contentHandler);
    
    this._courseId = course.getId();
    this._isCourse = !course.isOrganization();
    this._courseApplication = null;
    this._courseContentHandler = courseContentHandler;
    this._isVisible = true;
    // The application Id comes from the content handler, or is null when there is none.
    this._courseApplicationId = (null != this._courseContentHandler) ? this._courseContentHandler.getId() : null;
    
    // Replaces whatever tool setting the parent set up, so that the course availability rule
    // applies.
    this.setToolEnabledSetting(new CourseSettingsAttribute(availability));
  }
  

  /**
   * Standardizes the semantics of the default on/off flag for the visibility of a ToolExtensions based tool
   * and also a NavigationApplication based tool.
   * @param on are we default on/off
   * @return the resulting default on/off with Nodes [ false -> DefaultOff, true -> DefaultOn ]
   */
  public static CourseToolSettings.CourseSettingsAttribute translate(boolean on)
  {
    // Example: translate(true) gives DefaultOn, which counts as available; translate(false) gives
    // DefaultOff, which does not.
    return new CourseSettingsAttribute(on);
  }
  
  /**
   * Checks if this Tool belongs to a Course
   * @return TRUE if this Tool belongs to a Course
   */
  public boolean isCourse()
  {
    return this._isCourse;
  }
  
  /**
   * Gets the ID of the Course that this Tool belongs to.
   * @return the Course ID
   */
  public Id getCourseId()
  {
    return this._courseId;
  }
  
  /**
   * Checks to see if this tool is visible or not.
   * @return TRUE if the tool is visible
   */
  public boolean isVisible()
  {
    return this._isVisible;
  }
  
  /**
   * Gets the ID of the CourseNavigationApplication associated with this Tool
   * @return the CourseNavigationApplication ID
   */
  public Id getCourseApplicationId()
  {
    // May be null: no course application, or no content handler, was given.
    return this._courseApplicationId;
  }
  
  /**
   * Returns null if this tool settings object was created without a CourseNavigationApplication
   * @return the original CourseNavigationApplication object; null maybe returned if one was not passed in at creation
   */
  public CourseNavigationApplication getCourseApplication()
  {
    return this._courseApplication;
  }
  
  /**
   * Returns null if this tool settings object was created without a CourseContentHandler
   * @return the original CourseContentHandler object; null maybe returned if one was not passed in at creation
   */
  public CourseContentHandler getCourseContentHandler()
  {
    return this._courseContentHandler;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + 
           "::CourseToolSettings [ _courseId=" + _courseId + //$NON-NLS-1$
           ", _isCourse=" + _isCourse + //$NON-NLS-1$
           ", _isVisible=" + _isVisible + //$NON-NLS-1$
           ", _courseApplicationId=" + _courseApplicationId + //$NON-NLS-1$
           ", _courseApplication=" + _courseApplication + //$NON-NLS-1$
           ", _courseContentHandler=" + _courseContentHandler + //$NON-NLS-1$
           "]";  //$NON-NLS-1$
  }
  
  /**
   * Enum type that conveys the type the Tool 
   */
  public enum CourseToolType 
  {
    //CHECKSTYLE_OFF: JavadocVariable
    ContentHandler("contentHandler"), //$NON-NLS-1$
    Application("application"); //$NON-NLS-1$
    //CHECKSTYLE_ON

    private final String _name;
    
    CourseToolType(String name) 
    { 
      this._name = name; 
    }
    
    @Override
    public String toString() 
    { 
      return this._name;
    }
    
    
    /**
     * Converts the String name of the Enum into the CourseToolType constant
     * @param name the String Name of the enum
     * @return a CourseToolType enum constant may return NULL if no match can be made
     */
    public static CourseToolType getMemberByName(String name)
    {
      CourseToolType result = null;
      // A switch on a String throws NullPointerException for a null name; any other unknown name
      // returns null.
      switch (name)
      {
        case "contentHandler": //$NON-NLS-1$
          result = CourseToolType.ContentHandler;
          break;
          
        case "application": //$NON-NLS-1$
          result = CourseToolType.Application;
          break;
          
          default:
            break;
      }
      
      return result;
    }
  }
}
