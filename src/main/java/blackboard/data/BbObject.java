package blackboard.data;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.PlatformUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.List;

/**
 * The base type class for all Blackboard data access (DAO) objects, serving mainly to collect common methods and
 * properties for those subclasses.
 */
@PublicAPI
public abstract class BbObject implements IBbObject, Cloneable, Serializable
{
	private static final long serialVersionUID = -1036317804207968761L;

	// A "table" to store the attributes of this object.
  protected BbAttributes _bbAttributes = new BbAttributes();

  /**
   * Default contructor. Initializes member variables to their declared values or
   * default values, if not supplied.
   */
  public BbObject()
  {
    // The id is created from getDataType() while the subclass constructor has not yet run, so a
    // subclass must return its type without relying on its own fields.
    _bbAttributes.setId("id", Id.newId(getDataType()));
    // Both dates start as null attributes, so they exist in the attribute list from the start and
    // count toward the size check in matches().
    _bbAttributes.setCalendar("createdDate", null);
    _bbAttributes.setCalendar("modifiedDate", null);
  }

  /**
   * The set of attributes supported by this object.
   */
  public BbAttributes getBbAttributes()
  {
    // Returns the live attribute table, not a copy; changes made through it change this object.
    return _bbAttributes;
  }

  /** {@inheritDoc} */
  public Id getId()
  {
    return _bbAttributes.getId("id");
  }

  /** {@inheritDoc} */
  public void setId(Id iId)
  {
    _bbAttributes.setId("id", iId);
  }

  /** {@inheritDoc} */
  @Deprecated
  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar("createdDate");
  }

  /** {@inheritDoc} */
  @Deprecated
  public void setCreatedDate(Calendar cCreatedDate)
  {
    _bbAttributes.setCalendar("createdDate", cCreatedDate);
  }

  /** {@inheritDoc} */
  public Calendar getModifiedDate()
  {
    return _bbAttributes.getCalendar("modifiedDate");
  }

  /** {@inheritDoc} */
  public void setModifiedDate(Calendar cModifiedDate)
  {
    _bbAttributes.setCalendar("modifiedDate", cModifiedDate);
  }

  /**
   * Data Type class methods
   */
  @Override
  public abstract DataType getDataType();

  /**
   * Returns string representation of the object.
   */
  @Override
  public String toString()
  {
    StringBuilder strMessage = new StringBuilder();
    // Uses the platform line separator so each attribute prints on its own line.
    String strLineSep = PlatformUtil.EOL();

    List<BbAttribute> attList = _bbAttributes.getBbAttributeList();

    strMessage.append("---------------------------------------------------------------------" + strLineSep);
    strMessage.append(" Object Type: " + getDataType().getName() + strLineSep);
    strMessage.append("---------------------------------------------------------------------" + strLineSep);

    for (int i = 0; i < attList.size(); i++)
    {
      strMessage.append(attList.get(i) + strLineSep);
    }

    strMessage.append(strLineSep);

    return strMessage.toString();
  }

  /** {@inheritDoc} */
  public void validate() throws ValidationException
  {
    // Do nothing.
  }

  /**
   * Returns a clone of this object, with same attributes. Note: We have to
   * create a new, distinct <code>BbAttributes</code> object, because we don't
   * want changes to this to reflect on clones, and vice-versa.
   *
   * @return a clone of this object, with same attributes.
   */
  public Object clone()
  {
    BbObject obj = null;

    try
    {
      // The subclass must have an accessible no-argument constructor; otherwise the error is
      // logged and clone() returns null instead of throwing.
      obj = (BbObject)getClass().newInstance();  // create clone
      // The clone wraps the shared attributes so that its first write copies them rather than
      // changing this object.
      obj._bbAttributes = new CopyOnWriteAttributes(this._bbAttributes);
      // This object is wrapped as well, because without it a write here would still reach the
      // attributes the clone now shares.
      this._bbAttributes = new CopyOnWriteAttributes(this._bbAttributes);
    }
    catch(IllegalAccessException iae)
    {
      LogServiceFactory.getInstance().logError("Can't create instance", iae);
    }
    catch(InstantiationException ie)
    {
      LogServiceFactory.getInstance().logError("Can't create instance", ie);
    }

    return obj;
  }

  /**
   * Persists the object to the database. Provided as support for Transient
   * objects.
   *
   * @see blackboard.data.ValidationException
   * @see blackboard.persist.PersistenceException
   */
  public void persist() throws ValidationException, PersistenceException
  {
    BbPersistenceManager bbPm = null;

    // Validate the object before attempting to persist it.
    validate();


    // Invoke persister based on object's container.  The reference is accessible in 2 ways
    // if the container attribute is set or not...
    try
    {
      // The id's container decides which persistence manager is used; any non-database container
      // falls back to the default database manager.
      Container container = this.getId().getContainer();
      if (container != null && container instanceof DatabaseContainer)
        //
        // Container exists in the object... create PM based on the container's database
        //   container reference.
        //
        bbPm = BbPersistenceManager.getInstance(container);
      else
        //
        // Default to creating the DB PM instance.
        //
        bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Concatenate constant string with this object's DataType...
      String strPersisterType = DataType.toDbPersisterType(this.getDataType());

      // Get the appropriate persister
      Persister persister = bbPm.getPersister(strPersisterType);

      // Get instance of persister's class and proceed to retrieve
      // the "persist" method defined by this persister.
      Class<?> persisterClass = persister.getClass();
      // Only methods declared on the persister's own class are searched; a persist method that is
      // only inherited is never found.
      Method[] methods = persisterClass.getDeclaredMethods();

      // Invoke the "persist" method for this persister with this
      // object as the parameter...
      for (Method method : methods)
      {
        // The first public one-argument persist method found is used; the order of
        // getDeclaredMethods() is not defined, so with several overloads the choice is not fixed.
        if (method.getName().equals("persist") &&
            Modifier.isPublic(method.getModifiers()) &&
            method.getParameterTypes().length == 1)
        {
          // The array is passed as the whole argument list, so this object becomes the single
          // parameter.
          method.invoke(persister, (Object[]) new BbObject[]{this});
          return;
        }
      }
    }
    catch(Exception e)
    {
      // Any failure inside the try, including validation-independent lookup errors and exceptions
      // thrown by persist itself, is rethrown wrapped as a PersistenceException.
      throw new PersistenceException(
          "Unable to invoke \"persist\" method on persister.", e);
    }

    // Reached only when no matching persist method was found on the persister.
    throw new PersistenceException(
        "Unable to locate \"persist\" method on persister.");
  }

  /**
   * Indicates whether the passed in object matches this object.
   * <p>
   * Two objects match if they have the same attributes with the same values.
   * A null string value and an empty string value are treated as equal.
   * <p>
   * The built-in attributes:
   *   {@code createdDate}, {@code modifiedDate}, and {@code modifyingUserId},
   *   is ignored in this comparison.
   *
   * @param otherObj other object to check
   * @return boolean
   */
  public boolean matches(BbObject otherObj)
  {
    // Throws NullPointerException when otherObj is null.
    List<BbAttribute> otherAttributes = otherObj.getBbAttributes().getBbAttributeList();
    // Different attribute counts never match, even if the extra attributes are dates or
    // modifyingUserId, which are otherwise skipped.
    if (_bbAttributes.getBbAttributeList().size() != otherAttributes.size())
    {
      return false;
    }

    // Check each attribute value
    for (BbAttribute otherAttribute : otherAttributes)
    {
      // Don't compare created and modified dates / modifying user
      if (otherAttribute.getName().equals("createdDate") ||
          otherAttribute.getName().equals("modifiedDate") ||
          otherAttribute.getName().equals("modifyingUserId"))
      {
        continue;
      }

      // Lookup is by name from the other object's list, so attribute order does not matter.
      BbAttribute myAttribute = _bbAttributes.getBbAttribute(otherAttribute.getName());

      if (myAttribute == null)
      {
        return false;
      }

      Object myValue = myAttribute.getValue();
      Object otherValue = otherAttribute.getValue();

      if (myValue == null && otherValue == null)
      {
        continue;
      }

      if (myValue == null || otherValue == null)
      {
        // A null and an empty string match only when this object's attribute is typed STRING; for
        // example null against "" is treated as equal.
        if (myAttribute.getType() == BbAttribute.Type.STRING &&
            ((myValue != null && myValue.equals("")) ||
             (otherValue != null && otherValue.equals(""))))
        {
          // string is empty so this is ok
        }
        else
        {
          return false;
        }
      }
      else
      {
        if (!myValue.equals(otherValue))
        {
          return false;
        }
      }
    }

    return true;
  }
}
