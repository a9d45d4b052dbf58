package blackboard.platform.gradebook2.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;
import blackboard.platform.query.OrderBy;

import java.util.List;

/**
 * DAO Classes for default predefined_gb_symbol
 */
public class DefaultGradingSchemeSymbolDAO extends SimpleDAO<DefaultGradingSchemaSymbol>
{
  private static final String GRADEBOOK_SYMBOL = "gsym";

  public static final String DELETE_SYMBOLS = "delete from predefined_gb_symbol";

  public static DefaultGradingSchemeSymbolDAO get()   
  {
    return new DefaultGradingSchemeSymbolDAO();
  } 

  /**
   * Construct the DefaultGradingSchemeSymbol DAO
   */
  public DefaultGradingSchemeSymbolDAO()
  {
    super(DefaultGradingSchemaSymbol.class, "DefaultGradingSchemaSymbol");
  }

  /**
   * The DbObjectMap used by this DAO.
   *
   * @return the DbObjectMap used by this DAO.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(DefaultGradingSchemaSymbol.class);
  }
  
  /**
   * Load all defaults for schema  
   * @return List<DefaultGradingSchemaSymbol>
   */
  public List<DefaultGradingSchemaSymbol> getDefaultSymbolsForSchema()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(this.getMap(), GRADEBOOK_SYMBOL);
    OrderBy ob = q.getOrderBy();
    // Symbols come back ordered by upper bound, highest first.
    ob.add(ob.descending("upperBound"));
    return this.getDAOSupport().loadList(q);
  }
  
  /**
   * Delete all default symbols
   */
  public void deleteDefaultSchema()
  {
    // There is no where clause, so every predefined symbol is deleted.
    JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(DELETE_SYMBOLS);
    jdbcHelper.executeUpdate();
  }
}
