package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * A {@link DbObjectMapWrapper} whose column list also comes from the wrapped map; subclasses add to it.
 */
public class DbObjectMapDelegate extends DbObjectMapWrapper
{
  public DbObjectMapDelegate( DbObjectMap delegate )
  {
    super( delegate );
  }

  @Override
  public String getSelectColumnListSql( String strTableAlias, BbDatabase db )
  {
    // Unlike the wrapper, which rebuilds the list from getMappingList(), this asks the delegate,
    // so the delegate's own column list is kept.
    return getDelegate().getSelectColumnListSql( strTableAlias, db );
  }
}
