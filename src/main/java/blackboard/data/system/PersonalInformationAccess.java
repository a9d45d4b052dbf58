package blackboard.data.system;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Whether a personal information column of users is shown and editable, and under which title and order (table
 * {@code user_column_access}).
 */
public class PersonalInformationAccess extends BbObject
{
  private static final long serialVersionUID = -4263095167785618329L;

  public static final DataType DATA_TYPE = new DataType( PersonalInformationAccess.class );

  /**
   * Gives every attribute key a value on a new object: no titles, sequence 0, hidden and not
   * editable.
   */
  public PersonalInformationAccess()
  {
    // Keys are matched exactly as written, including the space in "Column Name".
    _bbAttributes.setString( "Column Name", null );
    _bbAttributes.setInteger( "DefaultDisplaySequence", 0 );
    _bbAttributes.setString( "DefaultDisplayTitle", null );
    _bbAttributes.setBoolean( "DefaultIsDisplayed", false );
    _bbAttributes.setBoolean( "DefaultIsEditable", false );
    _bbAttributes.setInteger( "DisplaySequence", 0 );
    _bbAttributes.setString( "DisplayTitle", null );
    _bbAttributes.setBoolean( "IsDisplayed", false );
    _bbAttributes.setBoolean( "IsEditable", false );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
