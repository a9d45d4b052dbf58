package blackboard.platform.rest.content;

import blackboard.data.usercolumnaccess.UserColumnAccess;
import blackboard.data.usercolumnaccess.service.impl.UserColumnAccessDAO;
import blackboard.persist.PersistenceException;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells which user fields the institution hides (user_column_access rows whose display flag is off).
 * Field and column names are compared without case and underscores.
 */
public class CoreUserColumnAccessLookup
{
  private final Set<String> _hiddenColumns = new HashSet<>();

  public CoreUserColumnAccessLookup() throws PersistenceException
  {
    // The hidden set is built once, here. Later changes to the table are not seen by this
    // instance.
    for ( UserColumnAccess access : new UserColumnAccessDAO().loadAllSortedByDisplaySequence() )
    {
      if ( !access.getDisplayIndex() )
      {
        _hiddenColumns.add( normalize( access.getColumnName() ) );
      }
    }
  }

  public boolean isDisplayableUserField( String fieldName )
  {
    return !_hiddenColumns.contains( normalize( fieldName ) );
  }

  private static String normalize( String name )
  {
    // For example, "EMAIL_ADDRESS" and "emailAddress" both become "emailaddress". A null name
    // becomes "", so it is only hidden if a null column name is hidden.
    return null == name ? "" : name.replace( "_", "" ).toLowerCase();
  }
}
