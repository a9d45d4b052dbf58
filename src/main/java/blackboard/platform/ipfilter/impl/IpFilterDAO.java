package blackboard.platform.ipfilter.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * The DAO for persisting IP Address filters
 * 
 */
public class IpFilterDAO extends SimpleDAO<IpFilter>
{
  /**
   * Constructs and returns an IP Address filter DAO instance. 
   *
   * @return instance of IpFilterDAO
   */
  public static IpFilterDAO get()
  {
    return new IpFilterDAO();
  }

  /** 
   * Constructor.
   */
  public IpFilterDAO()
  {
    // "WsIpFilter" is passed along with the class to the base DAO.
    super(IpFilter.class,"WsIpFilter");
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(IpFilter.class);
  }

  public void deleteAllByWebserviceFk(Id wsId)
	throws PersistenceException
	{
		final DeleteQuery query = new DeleteQuery(getMap());
		// Deletes only filters tied to the service and not to any client.
		query.getCriteria().add(query.getCriteria().isNull("ws_client_pk1"));
		query.getCriteria().add(query.getCriteria().equal("ws_service_pk1", wsId));

		query.run();
	  }

  public List<IpFilter> loadAllByWebserviceId(Id wsId)
	throws PersistenceException
  	{
		final ExternalSelectQuery query = 
			ExternalQueryFactory
				.getInstance()
				.loadSelect("webservice/webservice/load.filter.by.webservice.pk", getMap());
		query.setValue("ws_service_pk1", wsId);
		query.run();
		final List<IpFilter> filters = query.getResults();
		return filters;
	  }

  public void deleteAllByClientFk(Id clId)
	throws PersistenceException
  	{
		final DeleteQuery query = new DeleteQuery(getMap());
		// The reverse of the service delete: removes only filters tied to the client and not to a
		// service.
		query.getCriteria().add(query.getCriteria().isNull("ws_service_pk1"));
		query.getCriteria().add(query.getCriteria().equal("ws_client_pk1", clId));

		query.run();
  	  }

  public List<IpFilter> loadAllByClientId(Id clId)
	throws PersistenceException
  	{
		final ExternalSelectQuery query = 
			ExternalQueryFactory
				.getInstance()
				.loadSelect("webservice/webservice/load.filter.by.client.pk", getMap());
	
		query.setValue("ws_client_pk1", clId);
		query.run();
		final List<IpFilter> filters = query.getResults();
		return filters;
  	  }

  /**
   * Loads the IpFilters for the given column reference and Id.
   *
   * @param columnName foreign reference setting the associated column
   * @param refId the PK1 of columnName
   * @return list of ip filters for context (or reference)
   */
  public List<IpFilter> loadByColumnNameAndRefId(String columnName, Id refId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMapIncludingColumn(columnName, refId));
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal(columnName, refId));
    return getDAOSupport().loadList(q);
  }  
  
  /**
   * Adds IP Filter to ipfilter table
   * @param filter the filter to add
   * @param columnName foreign reference setting the associated column
   * @param refId the PK1 of columnName
   */
  public void addFilter(IpFilter filter, String columnName, Id refId)
  {
    DbType dt = BbDatabase.getDefaultInstance().getType();

    //If the PK1 is not an active auto increment (with identity, etc), then we must sequence the value
    String pk1Column = "";
    // Databases without auto-increment keys get the pk1 from the "ipfilter" sequence, embedded in
    // the values list.
    if(!dt.getProperties().usesAutoIncrementPrimaryKeys())
      pk1Column = dt.getDML().sequenceNextVal("ipfilter") + ", ";

    StringBuilder insertSqlString = new StringBuilder("insert into ipfilter (");
    if (!pk1Column.equalsIgnoreCase(""))
      insertSqlString.append("pk1, ");
    insertSqlString.append("start_range, end_range, range_ind, exclude_ind, priority_order, ");
    // columnName is joined into the SQL text directly, so only known column names may be passed
    // in.
    insertSqlString.append(columnName);
    insertSqlString.append(") values (");
    insertSqlString.append(pk1Column);
    insertSqlString.append("?, ?, ?, ?, ?, ?)");

    //Execute insert
    JdbcQueryHelper q = new JdbcQueryHelper(insertSqlString.toString());
    q.setString(1, filter.getStartRange());
    q.setString(2, filter.getEndRange());
    // The range flag is unboxed here and must be set. The exclude flag below is written as "E" or
    // "I" to match the EIType mapping.
    q.setYesNo(3, filter.getRangeFlag());
    q.setString(4, filter.getExcludeFlag().equals(IpFilter.EIType.EXCLUDE) ? "E" : "I");
    q.setInt(5, filter.getPriorityOrder());
    q.setId(6, refId);
    q.executeUpdate();
  }

  /**
   * @param columnName foreign reference setting the associated column
   * @param refId the PK1 of columnName
   * @return the DbObjectMap to use for this object
   */
  private DbObjectMap getMapIncludingColumn(String columnName, Id refId)
  {
    DbObjectMap map = getMap();

    // Unlike IpFilterBlockDAO, the mapping is added only for a valid Id and a non-empty column
    // name; otherwise the map is returned unchanged.
    if(null==map.getMapping(columnName) && Id.isValid(refId) && StringUtil.notEmpty(columnName))
    {
      IdMapping mapping = new IdMapping(columnName, refId.getDataType(), columnName, Mapping.Use.INPUT, Mapping.Use.INPUT, false);
      mapping.setDatabaseUse(Mapping.Use.NONE);
      map.addMapping(mapping);
    }

    return map;
  }
}
