/*
 * Builds its SQL at the moment the statement is prepared. It keeps definitions whose
 * system_avail_ind is 'Y' and that have a report_def_type row with the type's name. Of those, it
 * keeps the ones whose context_avail is 'A', or, only when the work context id is valid, that have
 * a report_def_avail row for that context. Rows are unmarshalled through the ReportDefinition
 * mapping under the alias rd.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the report definitions of a report type that are available in a work context: available
 * system-wide, and either available everywhere or associated with that context.
 */
public class LoadAvailableQuery extends UnmarshallSelectQuery
{
  /**
   * The alias must match both the rd. prefixes written into the SQL below and the alias given to
   * the unmarshaller.
   */
  private static final String ALIAS = "rd";

  private final ReportType _type;
  private final Id _workContextId;

  public LoadAvailableQuery(ReportType type, Id workContextId)
  {
    _type = type;
    _workContextId = workContextId;
  }

  private static DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(ReportDefinition.class);
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(getMap(), ALIAS);
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    // With an invalid or unset context id, both the OR branch and its bind are left out, so only
    // definitions with context_avail 'A' match.
    boolean hasContext = Id.isValid(_workContextId);
    StringBuilder sql = new StringBuilder("SELECT ");
    sql.append(getMap().getSelectColumnListSql(ALIAS));
    sql.append(" FROM ").append(getMap().getTableName()).append(" ").append(ALIAS);
    sql.append(" WHERE rd.system_avail_ind = 'Y'");
    sql.append(" AND EXISTS (SELECT 1 FROM report_def_type t WHERE t.report_def_pk1 = rd.pk1 AND t.name = ?)");
    sql.append(" AND (rd.context_avail = 'A'");
    if (hasContext)
    {
      sql.append(" OR EXISTS (SELECT 1 FROM report_def_avail a WHERE a.report_def_pk1 = rd.pk1 AND a.work_ctx_pk1 = ?)");
    }
    sql.append(")");
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    // Bind positions follow the placeholders in order: 1 is the type name, and 2 is the context id
    // when the context branch is present.
    stmt.setString(1, _type.getName());
    if (hasContext)
    {
      Bb5Util.setId(stmt, 2, _workContextId);
    }
    return stmt;
  }
}
