package blackboard.persist.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Simple key used to uniquely identify a query. Queries should be considered unique
 * if their sql, parameters and max rows are the same.
 */
public class QueryKey
{
  private final String _sql;
  private final Object[] _parameters;
  private final int _maxRows;
  private int _hashCode;

  QueryKey(String sql, Object[] parameters, int maxRows)
  {
    // Intern the String, as it is assumed to be constant. Queries with the same
    // SQL will then share the same String instance, so the equality check can use "==".
    _sql = Preconditions.checkNotNull(sql, "The SQL statement was null").intern();
    // Parameters must be non-null. The array is copied so the caller changing it later does not
    // change this key's hash or equality, but the elements themselves are shared.
    _parameters = parameters.clone();
    _maxRows = maxRows;
  }

  @Override
  public int hashCode()
  {
    int hash = _hashCode;
    
    // Zero marks the hash as not yet computed, so a key whose real hash is 0 is recomputed on
    // every call.
    if (0 == hash)
    {
      hash = Arrays.deepHashCode(_parameters);
      hash = 31 * hash + _sql.hashCode();
      hash = 31 * hash + _maxRows;
      _hashCode = hash;
    }

    return hash;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (this == obj)
    {
      // Fast path for identical instances.
      return true;
    }
    else if (obj instanceof QueryKey)
    {
      QueryKey queryKey = (QueryKey)obj;
      // Reference comparison works here only because the constructor interns every SQL string.
      return _sql == queryKey._sql
          && Arrays.equals(_parameters, queryKey._parameters)
          && _maxRows == queryKey._maxRows;
    }

    return false;
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("sql", _sql);

    List<String> parameterValues = new ArrayList<String>();
    for (Object parameter : _parameters)
    {
      // Append the toString() of each parameter rather than the objects themselves.
      parameterValues.add(String.valueOf(parameter));
    }

    helper.add("parameters", parameterValues);
    helper.add("maxRows", _maxRows);
    return helper.toString();
  }

  String getSql()
  {
    return _sql;
  }

  Object[] getParameters()
  {
    return _parameters;
  }

  int getMaxRows()
  {
    return _maxRows;
  }
}
