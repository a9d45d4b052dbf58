package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

@Cacheable
public class CourseRole extends BbObject
{
  private static final long serialVersionUID = 2610954738325657107L;
  public static final DataType DATA_TYPE = new DataType(CourseRole.class);
  public static final String RESOURCE_BUNDLE = "course_roles";

  // cache
  private String _cachedOrgName = null;
  private String _cachedCourseName = null;

  /**
   * Constructor
   */
  public CourseRole()
  {
    super();
    // Defaults for a new role are that it is removable, not act-as-instructor, and available in
    // both course and organization contexts.
    _bbAttributes.setString("Identifier",  null);
    _bbAttributes.setString("CourseName",  null);
    _bbAttributes.setString("OrgName",     null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsRemovable", true);
    _bbAttributes.setBoolean("IsActAsInstructor", false);
    _bbAttributes.setJavaEnum("CourseOrgFlag", RoleAvailability.Both);
    _bbAttributes.setLong("SortOrder", null);
  }
  
  /**
   * Gets identifier
   * @return
   */
  public String getIdentifier()
  {
    return _bbAttributes.getSafeString("Identifier");
  }
  /**
   * Sets the role identifier
   * @param strIdentifier
   */
  public void setIdentifier(String strIdentifier)
  {
    _bbAttributes.setString("Identifier", strIdentifier);
  }
  /**
   * Gets name
   * 
   * @return
   */
  public String getPersistentName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  public String getName()
  {
    // The stored name is used as a key into the course_roles bundle, so the persisted value is a
    // bundle key, not display text.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentName());
  }

  /**
   * Sets name
   * @param name
   */
  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }  
    
  /**
   * Gets course name
   * @return
   */
  public String getPersistentCourseName()
  {
    return _bbAttributes.getSafeString("CourseName");
  }

  public String getCourseName()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentCourseName());
  }

  public String getCachedCourseName()
  {
    // The localized value is computed once per object. A later setCourseName does not refresh it,
    // and a null bundle result means it is looked up again next time.
    if(_cachedCourseName == null)
      _cachedCourseName = getCourseName();

    return _cachedCourseName;
  }

  /**
   * Sets the course name
   * @param name
   */
  public void setCourseName(String name)
  {
    _bbAttributes.setString("CourseName", name);
  }
    

  /**
   * Gets organization name
   * @return
   */
  public String getPersistentOrgName()
  {
    return _bbAttributes.getSafeString("OrgName");
  }

  public String getOrgName()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentOrgName());
  }

  public String getCachedOrgName()
  {
    // This has the same one-time caching as getCachedCourseName; a later setOrgName is not seen.
    if (_cachedOrgName == null)
      _cachedOrgName = getOrgName();

    return _cachedOrgName;
  }

  /**
   * Sets organization name
   * @param name
   */
  public void setOrgName(String name)
  {
    _bbAttributes.setString("OrgName", name);
  }    
  
  /**
   * Get role description
   * @return 
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }
  /** 
   * Sets the role description
   * @param strDescription
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * This is the method that should be used to retrive the role 
   * availability value.
   * @return
   */
  public RoleAvailability getRoleAvailability()
  {
    return (RoleAvailability) _bbAttributes.getJavaEnum("CourseOrgFlag");
  }

  /**
   * Sets the role availability value.  This is the method that should be used to
   * set the persisted value of the role availability.
   * @param flag
   */
  public void setRoleAvailability(CourseRole.RoleAvailability flag)
  {
    _bbAttributes.setJavaEnum("CourseOrgFlag", flag);
  }

  /**
   * Represents the availability of a custom course role in course and
   * organization contexts.
   */
  @EnumValueMapping(
    values={"C", "O", "B", "N"})
  public enum RoleAvailability
  {
    /** Available for course enrollment only */
    Course, 
    /** Available for organization enrollment only */
    Organization,
    /** Available for course and organization enrollment */
    Both,
    /** Not available for course or organization enrollment */
    None;
      
    /**
     * Takes the external (persisted) value and converts that to the 
     * corresponding enum value.  Returns Both when no value matches.
     * @param external Persisted representation of the role availability
     * @return
     */
    public static RoleAvailability fromExternalString(String external)
    {
      for(RoleAvailability value : values())
      {
        String mapping = EnumValueMappingHelper.getMapping(value);
        // Both null input and unknown values fall through and return Both.
        if(mapping.equals(external))
          return value;
      }
      return Both;      
    }
  }
 
  /**
   * Checks whether the course role is available for course enrollment.
   */
  public boolean isAvailableForCourseEnrollment()
  {
    return (getRoleAvailability() == RoleAvailability.Course || getRoleAvailability() == RoleAvailability.Both);
  }
  
  /**
   * Checks whether course role is available for org enrollment. returns boolean
   */
  public boolean isAvailableForOrgEnrollment()
  {
    return (getRoleAvailability() == RoleAvailability.Organization || getRoleAvailability() == RoleAvailability.Both);
  }

  /**
   * Checks whether course role is removable.
   * @return boolean
   */
  public boolean isRemovable()
  {
    return _bbAttributes.getSafeBoolean("IsRemovable");
  }
  
  /**
   * Sets whether the role is removable
   * @param rFlag
   */
  public void setRemovable(boolean rFlag)
  {
    _bbAttributes.setBoolean("IsRemovable", rFlag);
  }

  public boolean isActAsInstructor()
  {
    return _bbAttributes.getSafeBoolean("IsActAsInstructor");
  }

  public void setActAsInstructor(boolean actAsInstructor)
  {
    _bbAttributes.setBoolean("IsActAsInstructor", actAsInstructor);
  }

  /**
   * Get the role's sort order
   * @return
   */
  public Long getSortOrder()
  {
    // This may return null, since the constructor stores null for SortOrder.
    return _bbAttributes.getLong("SortOrder");
  }

  /**
   * Sets the role's sort order
   * @param lSortOrder
   */
  public void setSortOrder(long lSortOrder)
  {
    _bbAttributes.setLong("SortOrder", lSortOrder);
  }
  /**
   * Override of getDataType.  Returns DATA_TYPE
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * Validates object integrity
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    
    if(StringUtil.isEmpty(getIdentifier()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Identifier value must be set."));
    }
    // The check uses the localized name, so a bundle that yields an empty string also fails
    // validation.
    if(isAvailableForCourseEnrollment() && StringUtil.isEmpty(getCourseName()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "CourseName value must be set."));
    }
    if(isAvailableForOrgEnrollment() && StringUtil.isEmpty(getOrgName()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "OrgName value must be set."));
    }    
    // All missing fields are reported together in one exception instead of stopping at the first
    // one.
    if(ve.getWarnings().size() > 0)
      throw ve;
  }
  
  /**
   * Ident enumeration.
   * Used to lookup roles by identifier.
   */
  public enum Ident
  {
    /** Student role */
    Student("S"),
    /** Instructor role */
    Instructor("P"),
    /** Teaching Assistant role */
    TeachingAssistant("T"),
    /** Course Builder role */
    CourseBuilder("B"),
    /** Grader role */
    Grader("G"),
    /** Guest role */
    Guest("U");
    
    private Ident(String identifier)
    {
      _identifier = identifier;
    }
    
    /**
     * Returns identifier string
     * @return string
     */
    public String getIdentifier()
    {
      return _identifier;
    }
    
    /**
     * Static method to create enumerated Ident based on the
     * string identifier.  String provided must match the 
     * identifier stored in the database.
     * @param identifier
     * @return
     */
    public static Ident fromIdentifier(String identifier)
    {
      for(Ident ident : values())
      {
        if(ident.getIdentifier().equals(identifier))
          return ident;
      }
      // Returns null, rather than throwing, for null or unmatched identifiers, including custom
      // role identifiers.
      return null;
    }
    
    /**
     * Returns true if the identifier string is for a student.
     * @param identifier
     * @return
     */
    public static boolean isStudent(String identifier)
    {
      // Comparing with the constant first makes a null identifier return false instead of
      // throwing.
      return Ident.Student.getIdentifier().equals(identifier);
    }
    
    /**
     * Returns true if the identifier string is for a guest.
     * @param identifier
     * @return
     */
    public static boolean isGuest(String identifier)
    {
      return Ident.Guest.getIdentifier().equals(identifier);
    }
    
    /** String identifier */
    private String _identifier = null;
  }

}
