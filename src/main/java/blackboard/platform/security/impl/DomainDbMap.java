/*
 * Maps rows of the domain table onto domain objects. Three static maps share the table: a
 * lightweight one with id, name, batch uid, description and manual flag; a full one that adds
 * dates, the default flag and collection mappings; and a statistics map that appends the full map
 * and adds an admin count computed by a database function. Instances of this class choose the
 * concrete domain type for each row from the manual flag, so any map built from this class needs
 * an isManual mapping.
 */
package blackboard.platform.security.impl;

import blackboard.data.BbAttribute;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.institutionalhierarchy.service.NodeDomain;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainStatistics;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database object mapping exposes the Domain
 * 
 */
public class DomainDbMap extends DbBbObjectMap
{

  public DomainDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // The manual_ind column is read through the map's own isManual mapping so that the table alias
    // passed in is applied; true yields a NodeDomain, false a plain Domain.
    Mapping map = getMapping("isManual");
    boolean isManual = (Boolean)map.unmarshall(null, rst, strTableAlias);    
    return isManual ? new NodeDomain() : new Domain();
  }

  /**
   * Lightweight map
   */
  public static final DbObjectMap LIGHTWEIGHT_MAP = new DomainDbMap(Domain.class, "domain");

  /**
   * Normal map
   */
  public static final DbObjectMap MAP = new DomainDbMap(Domain.class, "domain");

  /**
   * deluxe map
   */
  public static final DbObjectMap STATISTICS_MAP = new DbBbObjectMap(DomainStatistics.class, "domain");

  /**
   * Fills all three maps once, when the class loads; the statistics map is filled last because it
   * copies MAP.
   */
  static
  {
    // lightweight properties
    LIGHTWEIGHT_MAP.addMapping(new IdMapping("id", Domain.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    LIGHTWEIGHT_MAP.addMapping(new StringMapping("name", "name", Use.INPUT, Use.INPUT, false, true));
    LIGHTWEIGHT_MAP.addMapping(new StringMapping("batchUid", "batch_uid", Use.INPUT, Use.INPUT, false, true));    
    LIGHTWEIGHT_MAP.addMapping(new StringMapping("description", "description", Use.INPUT, Use.INPUT, false, true));  
    LIGHTWEIGHT_MAP.addMapping(new BooleanMapping("isManual", "manual_ind", Use.INPUT, Use.INPUT, false));

    // regular properties
    MAP.addMapping(new IdMapping("id", Domain.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new StringMapping("name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("batchUid", "batch_uid", Use.INPUT, Use.INPUT, false, true));  
    MAP.addMapping(new StringMapping("description", "description", Use.INPUT, Use.INPUT, false, true));    
    MAP.addMapping(new BooleanMapping("isDefault", "default_ind", Use.NONE, Use.NONE, false));
    MAP.addMapping(new BooleanMapping("isManual", "manual_ind", Use.INPUT, Use.NONE, false));

    // If a collection mapping constructor throws, the failure is only logged at debug level, and
    // MAP keeps the mappings added before it, so the later collection properties are simply
    // absent.
    try
    {
      // complex mappings
      MAP.addMapping(new CourseCollectionDbMapping("courseCollection", DomainCollection.Type.Course));
      MAP.addMapping(new CourseCollectionDbMapping("orgCollection", DomainCollection.Type.Organization));
      MAP.addMapping(new UserCollectionDbMapping("userCollection", DomainCollection.Type.User));
      MAP.addMapping(new DomainCollectionDbMapping("tabCollection", DomainCollection.Type.Tab));
      MAP.addMapping(new DomainCollectionDbMapping("moduleCollection", DomainCollection.Type.Module));
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Exception setting up DomainDbMap", e);
    }

    // Runs after MAP is complete, so the statistics map carries the same columns, including
    // whichever collection mappings were added.
    STATISTICS_MAP.appendMap(MAP);

    //count of domain admins
    FunctionMapping FN_MAP = new FunctionMapping("adminCount", "count_domain_admins", Use.NONE, Use.NONE);
    // adminCount is filled by calling count_domain_admins with the row's pk1 and default_ind
    // columns as arguments, and the result is read back as an integer.
    FN_MAP.setResultType(BbAttribute.Type.INTEGER);
    FN_MAP.addLiteralParameter("pk1");
    FN_MAP.addLiteralParameter("default_ind");
    STATISTICS_MAP.addMapping(FN_MAP);
  }


}
