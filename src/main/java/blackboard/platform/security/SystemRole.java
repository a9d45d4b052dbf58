package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.StringUtil;

/**
 * This class represents the global system roles in Blackboard
 * 
 */
public class SystemRole extends BbObject implements Entitled
{
  private static final long serialVersionUID = -8168073886054720704L;
  public static final DataType DATA_TYPE = new DataType(SystemRole.class);

  private static final String RESOURCE_BUNDLE = "system_roles";

  private Entitlements _entitlements;

  /**
   * Creates a new instance of SystemRole
   */
  public SystemRole()
  {
    // Every attribute starts null except IsRemovable, which starts true. This class has no setter
    // for IsRemovable.
    _bbAttributes.setString("Identifier", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsRemovable", true);
  }
  
 /**
   * Retreives the system role's identifier.
   * 
   * @return the system role's identifier
   */
  public String getIdentifier()
  {
    return _bbAttributes.getSafeString("Identifier");
  }
  
  /**
   * Sets the system role's identifier
   * 
   * @param strIdentifier
   */
  public void setIdentifier(String strIdentifier)
  {
    _bbAttributes.setString("Identifier", strIdentifier);
  }
  
  /**
   * Returns the database name.
   * @return database name
   */
  public String getPersistentName()
  {
    return _bbAttributes.getSafeString("Name");
  }
  
  /**
   * Returns the localized name.
   * 
   * @return localized name
   */
  public String getName()
  {
    // The stored name is used as a key into the system_roles bundle; getPersistentName returns the
    // raw key.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentName());
  }

  /**
   * Sets name of the system role
   * 
   * @param name name of the system role
   */
  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  /**
   * Retrieves the system role's description
   * 
   * @return the system role's description
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }
  
  /**
   * Retrieves the system role's translated description
   * 
   * @return the system role's translated description
   */
  public String getDescription()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentDescription());
  }

  /**
   * Sets the system roles description
   * 
   * @param strDescription
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * Returns whether this system role can be removed.
   * 
   * @return whether this system role can be removed
   */
  public boolean getIsRemovable()
  {
    return _bbAttributes.getSafeBoolean("IsRemovable");
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof SystemRole)
    {
      SystemRole role = (SystemRole)obj;
      // Equality uses only the identifier, so two instances with the same identifier are equal
      // regardless of name, description or entitlements.
      return this.getIdentifier().equals(role.getIdentifier());
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public int hashCode()
  {
    // Must stay consistent with equals, which compares only the identifier.
    return getIdentifier().hashCode();
  }  
  
  /**
   * Returns the data type for this object.
   * 
   * @return data type for this object
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.security.Entitled#getEntitlements()
   */
  @Override
  public Entitlements getEntitlements()
  {
    // Fetch entitlements if they have not already been retrieved.
    if (null == _entitlements)
    {
      // Loaded on first call and cached for the life of this object, so later changes to the
      // role's stored entitlements are not seen here.
      _entitlements = SecurityDbUtil.getEntitlementDbLoader().loadBySystemRole(this);
    }
    return _entitlements;
  }  
  
  /**
   * @see blackboard.data.BbObject#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    if (StringUtil.isEmpty(getIdentifier()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Identifier value must be set."));
    }
    // Checks the localized name, not the persistent one.
    if (StringUtil.isEmpty(getName()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Name value must be set."));
    }      
    
    // Every missing field is collected first, so one exception reports all of them.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }    
  
  /**
   * 
   * This enum exists to provide string constants that identify global system
   * roles. The intent of these constants is to make it easy to check the
   * identity of the current user.
   * 
   */
  public enum Ident
  {
    /**
     * The one-letter codes are compared exactly, case-sensitively, against stored Identifier
     * values by fromIdentifier and the is* helpers.
     */
    AccountAdmin("A"),
    CourseCreator("C"), 
    CourseSupport("R"), 
    Guest("U"), 
    Integration("X"), 
    Observer("O"),
    Portal("Y"),
    SystemAdmin("Z"), 
    SystemSupport("H"), 
    User("N");

    Ident(String identifier)
    {
      _identifier = identifier;
    }

    public String getIdentifier()
    {
      return _identifier;
    }

    /**
     * Returns a SystemRole.Ident based on its identifier.
     * 
     * @param identifier the identifier of the system role
     * @return the SystemRole.Ident that matches the identifier, or null if none matches
     */
    public static Ident fromIdentifier(String identifier)
    {
      for (Ident ident : Ident.values())
      {
        // A linear scan over the constants; an unknown or null identifier returns null.
        if (ident.getIdentifier().equals(identifier))
          return ident;
      }
      return null;
    }

    public static boolean isSystemAdmin(String identifier)
    {
      // Calling equals on the constant makes a null identifier return false.
      return SystemAdmin.getIdentifier().equals(identifier);
    }

    public static boolean isUser(String identifier)
    {
      return User.getIdentifier().equals(identifier);
    }

    public static boolean isGuest(String identifier)
    {
      return Guest.getIdentifier().equals(identifier);
    }

    public static boolean isIntegration(String identifier)
    {
      return Integration.getIdentifier().equals(identifier);
    }
    
    public static boolean isObserver(String identifier)
    {
      return Observer.getIdentifier().equals(identifier);
    }
    
    public SystemRole getSystemRole()
    {
      try
      {
        // Any load failure is logged and null is returned, so callers must check for null.
        return SystemRoleDbLoader.Default.getInstance().loadByIdentifier(getIdentifier());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("", e);
        return null;
      }
    }

    private String _identifier = null;
  }  
}
