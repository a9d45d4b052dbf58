package blackboard.platform.forms;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BundleManagerFactory;

public class SelectUser extends Field implements ILoadableId
{
  private static final long serialVersionUID = -6370813594948965466L;

  /*
   * Constructors
   */
  public SelectUser()
  {
  }
  
  /**
   * Constructor used for any distinct user identifier (NOT name and NOT full name).
   * The size of this must be distinct and searchable for limiting the number of rows.
   * Given that we must have the width to search on it, and we must be able to return the 
   * right user given the name, we have to limit it to the size of the user identifier
   * field which must exist.
   * @param def
   */
  public SelectUser(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The User Picker cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }
  
  /*
   * Methods from Field
   */

  public int getMaxLength()
  {
    PropertyAttributeDefinition def = (PropertyAttributeDefinition)getAttribute();
    
    def.getValueType();
    
    return 255;
  }

  public FieldType getFieldType()
  {
    return FieldType.SelectUser;
  }

  public int getSize()
  {
    return getCols();
  }
  
  public void setSize(int n)
  {
    setCols(n);
  }
  
  /**
   * Standard data members
   */
  private final int _maxLength = 255;

  @Override
  public Id getLoadableId(String loadableId) throws PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadByUserName(loadableId).getId();
  }

  @Override
  public String getViewableIdentifier(Id theUserId)
  {
    // Null or unset ids give an empty string, compared by reference with UNSET_ID. A failed load
    // returns localized "not found" text instead of throwing.
    String retVal = "";
    
    if(theUserId == null || theUserId == Id.UNSET_ID)
    {
      retVal = "";
    } else
    {
      try
      {
        retVal = UserDbLoader.Default.getInstance().loadById(theUserId).getUserName();
      } catch(PersistenceException pe)
      {
        retVal = BundleManagerFactory.getInstance().getBundle("field").getString("field.loadableid.notfound");
      }
    }
    return retVal;
  }
}
