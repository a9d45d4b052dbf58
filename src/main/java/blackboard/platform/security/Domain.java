/*
 * Keeps an administrative domain's scalar fields, plus one collection object per domain collection
 * type, in its generic attribute map, keyed by names derived from the type. The constructor seeds
 * an empty collection for every type except TabGroup. getCollection recreates a missing collection
 * on demand and stamps it with the domain's current id on every read. getCollections and
 * calculateCollections walk the same type list in enum declaration order, so calculateCollections
 * recomputes each collection in that order.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * An administrative domain. Its collections are kept in the attributes under the names the
 * domain map uses ("courseCollection", "userCollection", ...).
 */
@Cacheable
public class Domain extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(Domain.class);

  public Domain()
  {
    // The scalar attributes are set to null or false up front, so the safe getters below read
    // defaults on a fresh domain.
    _bbAttributes.setString("name", null);
    _bbAttributes.setString("batchUid", null);
    _bbAttributes.setString("description", null);
    _bbAttributes.setBoolean("isDefault", false);
    _bbAttributes.setBoolean("isManual", false);
    // the domain map writes every collection, so a new domain starts with empty ones
    for (DomainCollection.Type type : DomainCollection.Type.values())
    {
      // TabGroup gets no attribute here or in getCollections; only a direct
      // getCollection(TabGroup) call would store one, under "tabGroupCollection".
      if (type != DomainCollection.Type.TabGroup)
      {
        _bbAttributes.setObject(attributeName(type), DomainCollection.Type.getCollectionInstance(type));
      }
    }
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getName()
  {
    return _bbAttributes.getSafeString("name");
  }

  public void setName(String name)
  {
    _bbAttributes.setString("name", name);
  }

  public String getBatchUid()
  {
    return _bbAttributes.getSafeString("batchUid");
  }

  public void setBatchUid(String batchUid)
  {
    _bbAttributes.setString("batchUid", batchUid);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("description");
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description);
  }

  public boolean getIsDefault()
  {
    return _bbAttributes.getSafeBoolean("isDefault");
  }

  public boolean getIsManual()
  {
    return _bbAttributes.getSafeBoolean("isManual");
  }

  public CourseCollection getCourseCollection()
  {
    // Course and Organization both get CourseCollection instances from getCollectionInstance, so
    // this cast and the one in getOrgCollection hold for collections created by this class.
    return (CourseCollection) getCollection(DomainCollection.Type.Course);
  }

  public CourseCollection getOrgCollection()
  {
    return (CourseCollection) getCollection(DomainCollection.Type.Organization);
  }

  public UserCollection getUserCollection()
  {
    return (UserCollection) getCollection(DomainCollection.Type.User);
  }

  public TabCollection getTabCollection()
  {
    return (TabCollection) getCollection(DomainCollection.Type.Tab);
  }

  public ModuleCollection getModuleCollection()
  {
    return (ModuleCollection) getCollection(DomainCollection.Type.Module);
  }

  /**
   * Returns the collection of the given type, creating an empty one if the domain was loaded
   * without it; the collection always carries this domain's id.
   */
  public DomainCollection getCollection(DomainCollection.Type type)
  {
    String name = attributeName(type);
    DomainCollection coll = (DomainCollection) _bbAttributes.getObject(name);
    // A domain loaded without this attribute gets a fresh empty collection, which is stored so
    // later reads return the same object.
    if (coll == null)
    {
      coll = DomainCollection.Type.getCollectionInstance(type);
      _bbAttributes.setObject(name, coll);
    }
    // Stamped on every read, not only on creation, so the collection always reports the id the
    // domain has at the time of the call.
    coll.setDomainId(getId());
    return coll;
  }

  public List<DomainCollection> getCollections()
  {
    List<DomainCollection> result = new ArrayList<DomainCollection>();
    for (DomainCollection.Type type : DomainCollection.Type.values())
    {
      if (type != DomainCollection.Type.TabGroup)
      {
        result.add(getCollection(type));
      }
    }
    return result;
  }

  /**
   * Collections are calculated one after another; a PersistenceException from one stops the loop
   * and leaves the later ones uncalculated.
   */
  public void calculateCollections() throws PersistenceException
  {
    for (DomainCollection coll : getCollections())
    {
      coll.calculate();
    }
  }

  private static String attributeName(DomainCollection.Type type)
  {
    // Organization maps to "orgCollection" rather than the derived "organizationCollection"; other
    // types lowercase the first letter and append "Collection", e.g. Course gives
    // "courseCollection" and Module gives "moduleCollection".
    return type == DomainCollection.Type.Organization ? "orgCollection"
                                                      : Character.toLowerCase(type.name().charAt(0))
                                                        + type.name().substring(1) + "Collection";
  }
}
