package blackboard.data.datasource;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A source of data (an integration or feed) that data objects record as their origin (table {@code data_source}).
 */
public class BbDataSource extends BbObject
{
  private static final long serialVersionUID = -6420813094853413862L;

  /**
   * One DataType shared by every data source; getDataType returns it.
   */
  public static final DataType DATA_TYPE = new DataType( BbDataSource.class );

  /**
   * Declares the BatchUid and Description attributes, both unset, so a new data source starts with
   * neither.
   */
  public BbDataSource()
  {
    _bbAttributes.setString( "BatchUid", null );
    _bbAttributes.setString( "Description", null );
  }

  public String getBatchUid()
  {
    return _bbAttributes.getSafeString( "BatchUid" );
  }

  public void setBatchUid( String batchUid )
  {
    _bbAttributes.setString( "BatchUid", batchUid );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
