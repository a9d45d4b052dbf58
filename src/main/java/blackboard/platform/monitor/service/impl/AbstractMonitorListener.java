/*
 * Builds, once per listener, an INSERT statement for the statistics database from a table name and
 * its column names.
 */
package blackboard.platform.monitor.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;

import java.util.Arrays;

public abstract class AbstractMonitorListener
{
  protected final String _insertSql;

  public AbstractMonitorListener(String tableName, String... fieldNames)
  {
    DbTypeDML dml = BbDatabase.getStatisticsDefaultInstance().getType().getDML();

    _insertSql = dml.insert(tableName, Arrays.asList(fieldNames));
  }
}
