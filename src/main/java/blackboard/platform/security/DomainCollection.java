/*
 * Base class for a domain's collection of one type. It holds the type, the owning domain id, the
 * inclusion mode, and the availability and list flags. Membership is recomputed by a stored
 * procedure named after the type. Type maps a data object to its collection type and creates the
 * concrete subclass; Course and Organization share CourseCollection, which is told its type.
 * calculate binds the domain id as the only input and passes the query to runQuery, whose
 * ValidationException it rewraps as PersistenceException.
 */
package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;
import java.util.Locale;

/**
 * The objects of one type that belong to a domain, either listed one by one or chosen by
 * criteria; the criteria are stored with the domain row and applied by {@link #calculate()}.
 */
public abstract class DomainCollection
{
  public enum Type
  {
    Course, Organization, User, Tab, TabGroup, Module;

    /**
     * @return the collection type that holds objects like the given one
     */
    public static Type valueOf(Identifiable obj)
    {
      // Organization is tested before Course, so an object matching both tests is classed as
      // Organization; the order of these tests decides such cases.
      if (obj instanceof blackboard.data.course.Organization)
      {
        return Organization;
      }
      if (obj instanceof blackboard.data.course.Course)
      {
        return Course;
      }
      if (obj instanceof blackboard.data.user.User)
      {
        return User;
      }
      if (obj instanceof blackboard.data.navigation.Tab)
      {
        return Tab;
      }
      // TabGroup is tested after Tab, so an object matching both tests is classed as Tab.
      if (obj instanceof blackboard.data.navigation.TabGroup)
      {
        return TabGroup;
      }
      if (obj instanceof blackboard.portal.data.Module)
      {
        return Module;
      }
      // A null argument fails every instanceof test and then throws NullPointerException on
      // getClass here, not IllegalArgumentException.
      throw new IllegalArgumentException("No domain collection holds " + obj.getClass().getName());
    }

    public static DomainCollection getCollectionInstance(Type type)
    {
      switch (type)
      {
        case Course:
        case Organization:
          return new CourseCollection(type);
        case User:
          return new UserCollection();
        case Tab:
          return new TabCollection();
        case TabGroup:
          return new TabGroupCollection();
        // The default branch covers Module, the one constant not listed above.
        default:
          return new ModuleCollection();
      }
    }
  }

  /**
   * Which objects the collection includes: all of them, those matching the criteria, or none.
   */
  public enum Include
  {
    All, Criteria, None
  }

  private final Type _type;
  /**
   * Starts unset; Domain.getCollection overwrites it with the owning domain's id whenever the
   * collection is read through the domain.
   */
  private Id _domainId = Id.UNSET_ID;
  /**
   * A new collection includes nothing until the mode is changed.
   */
  private Include _includeObjects = Include.None;
  private boolean _checkAvailability;
  private boolean _availabilityValue;
  private boolean _checkList;

  protected DomainCollection(Type type)
  {
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }

  public Id getDomainId()
  {
    return _domainId;
  }

  public void setDomainId(Id domainId)
  {
    _domainId = domainId;
  }

  public Include getIncludeObjects()
  {
    return _includeObjects;
  }

  public void setIncludeObjects(Include includeObjects)
  {
    _includeObjects = includeObjects;
  }

  public boolean getCheckAvailability()
  {
    return _checkAvailability;
  }

  public void setCheckAvailability(boolean checkAvailability)
  {
    _checkAvailability = checkAvailability;
  }

  public boolean getAvailabilityValue()
  {
    return _availabilityValue;
  }

  public void setAvailabilityValue(boolean availabilityValue)
  {
    _availabilityValue = availabilityValue;
  }

  public boolean getCheckList()
  {
    return _checkList;
  }

  public void setCheckList(boolean checkList)
  {
    _checkList = checkList;
  }

  /**
   * Recomputes the members chosen by criteria, through the stored procedure
   * domain_&lt;type&gt;_calc.
   */
  public void calculate() throws PersistenceException
  {
    // The procedure name is built from the lowercased type name, e.g. Organization gives
    // domain_organization_calc; the fixed English locale keeps the name independent of the
    // server's default locale.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_" + _type.name().toLowerCase(Locale.ENGLISH) + "_calc");
    // The collection's current domain id is bound as the procedure's single input, domain_pk1.
    query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT,
                                          Mapping.Use.NONE, false), _domainId);
    try
    {
      // No connection is passed in.
      runQuery(query, null);
    }
    catch (ValidationException e)
    {
      // calculate declares only PersistenceException, so a validation failure from runQuery is
      // wrapped.
      throw new PersistenceException(e);
    }
  }

  /**
   * Runs a query of the collection; subclasses' queries may fail validation.
   */
  protected void runQuery(Query query, Connection con) throws PersistenceException, ValidationException
  {
    // This is the single point where queries run, so subclasses can override it.
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery(query, con);
  }
}
