/*
 * Fills an AbstractSelectPrompt's options by running a select query that the external query
 * factory loads by path. Each result row becomes one map entry through MapRowHandler, and the
 * LinkedHashMap keeps row order, which is the order in which the options render.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Select prompt whose options are loaded by an external SQL query of the report package.
 */
public class ExternalSqlSelectPrompt extends AbstractSelectPrompt
{
  private final String _packageName;

  public ExternalSqlSelectPrompt(String packageName, ParameterInfo parameterInfo)
  {
    this(packageName, parameterInfo, null);
  }

  public ExternalSqlSelectPrompt(String packageName, ParameterInfo parameterInfo, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
    _packageName = packageName;
  }

  /** @see blackboard.platform.reporting.prompt.impl.AbstractSelectPrompt#getOptions() */
  @Override
  public Map<String, String> getOptions()
  {
    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    try
    {
      // The query path is the package name, then /parameters/, then the param name, so package pkg
      // and param course give pkg/parameters/course; any failure while loading or running is
      // wrapped in a RuntimeException.
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect( _packageName +
          "/parameters/" + getParameterInfo().getName());
      query.setRowHandler(new MapRowHandler(map));
      query.run();
      return map;
    }
    catch (Exception err)
    {
      throw new RuntimeException(err);
    }
  }

  private static class MapRowHandler implements RowHandler
  {
    private final Map<String,String> _map;

    public MapRowHandler(Map<String,String> map)
    {
      _map = map;
    }

    @Override
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException
    {
      // Column one becomes the key, which render shows as the label, and column two, cut to 100
      // characters, becomes the submitted value; a repeated key overwrites the value but keeps its
      // first position.
      String key = rst.getString(1);
      String value = StringUtil.truncate(rst.getString(2), 100);
      _map.put(key, value);
      return null; // no object
    }
  }
}
