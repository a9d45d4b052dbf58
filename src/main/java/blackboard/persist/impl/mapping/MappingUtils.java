package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the select lists of mapped columns and the labels they are read back under.
 */
public class MappingUtils
{
  private MappingUtils()
  {
  }

  /**
   * The label of a column selected under a table alias: {@code alias__column}, or the bare column without an alias.
   */
  public static String buildColumnAlias( String strTableAlias, String strColumnName )
  {
    // A null or empty alias gives the bare column as its label.
    if ( strTableAlias == null || strTableAlias.length() == 0 )
    {
      return strColumnName;
    }
    // For example, alias "u" and column "pk1" give the label "u__pk1".
    return strTableAlias + "__" + strColumnName;
  }

  /**
   * One column as select text: {@code alias.column}, followed by its label when asked for.
   */
  public static String getSelectColumnSql( String strTableAlias, String strColumnName, boolean withLabel )
  {
    boolean hasAlias = strTableAlias != null && strTableAlias.length() > 0;
    String column = hasAlias ? strTableAlias + "." + strColumnName : strColumnName;
    // For example, ("u", "pk1", true) gives "u.pk1 u__pk1"; without an alias no label is added,
    // even when one is asked for.
    return withLabel && hasAlias ? column + " " + buildColumnAlias( strTableAlias, strColumnName ) : column;
  }

  public static String getSelectColumnListSql( List<Mapping> mappings, String strTableAlias )
  {
    return getSelectColumnListSql( mappings, strTableAlias, BbDatabase.getDefaultInstance() );
  }

  public static String getSelectColumnListSql( List<Mapping> mappings, String strTableAlias, BbDatabase db )
  {
    // Labels are on, and a column listed by two mappings is emitted once.
    return getSelectColumnListSql( mappings, strTableAlias, db, true, false );
  }

  public static String getSelectColumnListSql( Mapping mapping, String strTableAlias, BbDatabase db, boolean withLabels )
  {
    // All of this one mapping's columns are listed, even repeated ones.
    return getSelectColumnListSql( Collections.singletonList( mapping ), strTableAlias, db, withLabels, true );
  }

  /**
   * The select text of all columns of the mappings, comma separated.
   *
   * @param withLabels whether each column is followed by the label it is read back under
   * @param allowDuplicates whether a column selected by two mappings is listed twice
   */
  public static String getSelectColumnListSql( List<Mapping> mappings, String strTableAlias, BbDatabase db,
                                               boolean withLabels, boolean allowDuplicates )
  {
    Set<String> seen = new LinkedHashSet<String>();
    StringBuilder sql = new StringBuilder();
    for ( Mapping mapping : mappings )
    {
      if ( mapping.getDatabaseUse() == Mapping.Use.NONE )
      {
        continue;
      }
      String[] columns = mapping.getColumns();
      for ( int i = 0; i < columns.length; i++ )
      {
        String item;
        if ( mapping instanceof AliasedDbMapping )
        {
          // Aliased mappings supply their own labels, matched by index to getColumns(); the table
          // alias is not applied to them.
          item = columns[ i ] + ( withLabels ? " " + ( (AliasedDbMapping) mapping ).getAliases()[ i ] : "" );
        }
        else if ( mapping.getPrefix() == Mapping.Prefix.FUNCTION )
        {
          // The SQL text depends on the database type; the label is built from the mapping name,
          // not a column.
          String text = ( (FunctionMapping) mapping ).getSqlText( db.getType() );
          item = text + ( withLabels ? " " + buildColumnAlias( strTableAlias, mapping.getName() ) : "" );
        }
        else
        {
          item = getSelectColumnSql( strTableAlias, columns[ i ], withLabels );
        }
        // Duplicates are found by the full item text, so the same column under two labels is still
        // listed twice.
        if ( allowDuplicates || seen.add( item ) )
        {
          if ( sql.length() > 0 )
          {
            sql.append( ", " );
          }
          sql.append( item );
        }
      }
    }
    // No usable mappings give an empty string.
    return sql.toString();
  }
}
