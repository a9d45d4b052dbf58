package blackboard.persist.impl.mapping.query;

import blackboard.persist.Container;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.query.Binder;
import blackboard.platform.query.QuerySupport;
import blackboard.platform.query.impl.AbstractQueryContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query context based on {@link DbObjectMap mappings}.  Subclasses must provide the
 * {@link Container}.
 */
public abstract class AbstractMappingQueryContext extends AbstractQueryContext
  {
  // Empty columns
  private static final String[] EMPTY_COLUMNS = new String[0];

  // Maps
  private final Map<String, DbObjectMap> _maps = new LinkedHashMap<String, DbObjectMap>(10);

  /**
   * Obtain the container against which SQL is being generated
   *
   * @return the container
   */
  protected abstract Container getContainer();

  /**
   * Register a map
   *
   * @param alias
   *          the alias
   * @param map
   *          the map
   */
  public void registerMap(String alias, DbObjectMap map)
    {
    // Registration order matters: findAlias scans maps in insertion order, so the first-registered
    // alias that maps a name wins. Re-registering an alias replaces its map but keeps its original
    // position.
    _maps.put(alias, map);
    }

  /**
   * Obtain the binder for a specific expression
   *
   * @param alias
   *          the alias in whose context the binding is occurring.  May be <code>null</code> in which case the alias is
   *          located by searching for a mapping with the given name.
   * @param name
   *          the name of the property or column for which the binder is generated
   * @return an appropriate binder
   */
  @Override
  public Binder getBinder(String alias, String name)
    {
    // Locate the alias
    if (alias == null)
      alias = findAlias(name);

    // We have the name, the mapping tells us how to handle it
    return new DbMappingBinder(findMapping(alias, name), getContainer());
    }

  /**
   * Obtain the column(s) for a specific name
   *
   * @param alias
   *          the alias in whose context the columns are being generated.  May be <code>null</code> in which case the
   *          alias is located by searching for a mapping with the given name.
   * @param name
   *          the property or column name for which columns are requested
   */
  @Override
  public String[] getColumns(String alias, String name)
    {
    // This default is always overwritten by one of the branches below.
    String[] columns = EMPTY_COLUMNS;

    // Locate the alias
    if (alias == null)
      alias = findAlias(name);

    // Look up the mapping
    Mapping mapping = findMapping(alias, name);

    // Now, if the name mapped to a function, substitute the functional expression at the top
    if (mapping.getPrefix() == Mapping.Prefix.FUNCTION)
      {
      // Declare column to hold the value
      columns = new String[1];

      // And now set the sql text
      columns[0] = ((FunctionMapping)mapping).getSqlText(getDbType());
      }

    // Normal case
    else
      columns = mapping.getColumns();

    // Fully-qualify the columns and return them
    return QuerySupport.aliasColumns(columns, alias);
    }

  /**
   * Find the alias for the property with a given name
   *
   * @param name
   *          the property name
   * @return the alias, if found, or <code>null</code> otherwise
   */
  private String findAlias(String name)
    {
    // Okay, run through each map and see if the name is present
    for (Map.Entry<String, DbObjectMap> entry : _maps.entrySet())
      {
      // See if we found the mapping
      Mapping mapping = entry.getValue().getMapping(name);

      // Found
      if (mapping != null)
        return entry.getKey();
      }

    // We couldn't determine it
    return null;
    }

  /**
   * Look up the mapping for a given property by alias.
   *
   * @param alias
   *          the alias for the object containing the property.
   * @param name
   *          the indicated name
   * @return the corresponding mapping
   */
  private Mapping findMapping(String alias, String name)
    {
    // A null alias (from findAlias finding nothing) or an unregistered alias yields a null
    // mapping. getColumns then fails when it dereferences that mapping, and getBinder wraps null
    // in its binder.
    DbObjectMap map = _maps.get(alias);

    // The result is null when the alias is known but that map has no mapping for the name.
    return map == null ? null : map.getMapping(name);
    }
  }
