package blackboard.platform.ipfilter.impl;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DAO for persisting IpFilterBlocks
 */
public class IpFilterBlockDAO extends SimpleDAO<IpFilterBlock>
{
  /**
   * Constructs and returns an IpFilterBlockDAO instance.
   *
   * @return instance of IpFilterBlockDAO
   */
  public static IpFilterBlockDAO get()
  {
    return new IpFilterBlockDAO();
  }

  /**
   * Constructor.
   */
  public IpFilterBlockDAO()
  {
    super(IpFilterBlock.class);
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(IpFilterBlock.class);
    return map;
  }

  /**
   * Persists an {@link IpFilterBlock} to the database
   *
   * @param userId The user's id
   * @param ipAddress the IP Address that was blocked
   * @param columnRef foreign column reference setting the blocked item
   * @param refId the PK1 of columnRef
   */
  public void addFilterBlock(Id userId, String ipAddress, String columnRef, Id refId)
  {
    DbType dt = BbDatabase.getDefaultInstance().getType();

    //If the PK1 is not an active auto increment (with identity, etc), then we must sequence the value
    String pk1Column = "";
    if(!dt.getProperties().usesAutoIncrementPrimaryKeys())
      pk1Column = dt.getDML().sequenceNextVal("ipfilter") + ", ";

    StringBuilder insertSqlString = new StringBuilder("insert into ipfilterBlocks (");
    if (!pk1Column.equalsIgnoreCase(""))
      insertSqlString.append("pk1, ");
    // columnRef is joined into the SQL text directly, so it must be a known column name, e.g.
    // "courses_pk1". The placeholder order is user, ip, date, refId.
    insertSqlString.append("users_pk1, ip_address, date_created, " + columnRef + ") values (" + pk1Column + "?, ?, ?, ?)");

    //Execute insert
    JdbcQueryHelper q = new JdbcQueryHelper(insertSqlString.toString());
    q.setId(1, userId);
    q.setString(2, ipAddress);
    // The creation time is always the current time on the server, not a value the caller supplies.
    q.setCalendar(3, Calendar.getInstance());
    q.setId(4, refId);
    q.executeUpdate();
  }

  /**
   * Gets all IpFilterBlocks for the provided context.
   *
   * @param columnName foreign column reference setting the associated column, such as 'courses_pk1'
   * @param refId the PK1 of columnName
   *
   * @return the list of filter blocks
   * @throws Exception
   */
  public List<IpFilterBlock> loadByColumnNameAndRefId(String columnName, Id refId) throws Exception
  {
    // Adds a mapping for the context column so that it can be used in the criteria below.
    SimpleSelectQuery q = new SimpleSelectQuery(getMapIncludingColumn(columnName, refId));
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal(columnName, refId));

    //Get the blocks
    List<IpFilterBlock> filterBlocks = getDAOSupport().loadList(q);

    //Set user names on the DAO objects
    if(null != filterBlocks && filterBlocks.size()>0)
    {
      // Caches names per user so each user is loaded at most once for each call.
      Map<Id,String> userId2NameMap = new HashMap<Id,String>();

      UserDbLoader userLoader = UserDbLoader.Default.getInstance();

      for(IpFilterBlock filterBlock : filterBlocks)
      {
        //Cache users to limit DB calls
        String name = userId2NameMap.get(filterBlock.getUserId());
        if(null==name)
        {
          // A user that cannot be loaded makes formatName or loadById fail for the whole list.
          User u = userLoader.loadById(filterBlock.getUserId());
          //XXX Does this need to be localized?
          name = LocaleManagerFactory.getInstance().getLocale().formatName(u, BbLocale.Name.SHORT);
          userId2NameMap.put(filterBlock.getUserId(), name);
        }
        filterBlock.setFormattedUserName(name);
      }
    }

    return filterBlocks;
  }

  /**
   * @param columnName foreign column reference setting the associated column
   * @param refId the PK1 of columnName
   * @return the DbObjectMap to use for this object
   */
  private DbObjectMap getMapIncludingColumn(String columnName, Id refId)
  {
    DbObjectMap map = getMap();

    // Adds an input-only mapping that is never read into or written from the object. It changes
    // the map that getMap returned.
    if(null==map.getMapping(columnName))
    {
      IdMapping mapping = new IdMapping(columnName, refId.getDataType(), columnName, Mapping.Use.INPUT, Mapping.Use.INPUT, false);
      mapping.setDatabaseUse(Mapping.Use.NONE);
      map.addMapping(mapping);
    }

    return map;
  }
}
