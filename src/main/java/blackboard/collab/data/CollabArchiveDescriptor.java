/*
 * Holds one session archive's fields in the inherited attribute set, keyed by name strings. The
 * constructor registers every attribute with a default, and each getter and setter uses the same
 * name. A renamed key must change in all three places.
 */
package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * The record of one archive (recording) of a collaboration session.
 */
public class CollabArchiveDescriptor extends BbObject
{
  private static final long serialVersionUID = 1L;
  /**
   * getDataType returns this one constant for every instance.
   */
  public static final DataType DATA_TYPE = new DataType( CollabArchiveDescriptor.class );

  public CollabArchiveDescriptor()
  {
    // Defaults: an unset session id, no dates or title, size 0, and available.
    _bbAttributes.setId( "CollabSessionId", Id.UNSET_ID );
    _bbAttributes.setCalendar( "CreateDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    _bbAttributes.setString( "Title", null );
    // Stored as an int, so sizes above 2147483647 bytes cannot be held.
    _bbAttributes.setInteger( "FileSizeBytes", 0 );
    _bbAttributes.setBoolean( "IsAvailable", true );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCollabSessionId()
  {
    return _bbAttributes.getSafeId( "CollabSessionId" );
  }

  public void setCollabSessionId( Id collabSessionId )
  {
    _bbAttributes.setId( "CollabSessionId", collabSessionId );
  }

  public Calendar getCreateDate()
  {
    return _bbAttributes.getCalendar( "CreateDate" );
  }

  public void setCreateDate( Calendar createDate )
  {
    _bbAttributes.setCalendar( "CreateDate", createDate );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar endDate )
  {
    _bbAttributes.setCalendar( "EndDate", endDate );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public int getFileSizeBytes()
  {
    return _bbAttributes.getSafeInteger( "FileSizeBytes" );
  }

  public void setFileSizeBytes( int fileSizeBytes )
  {
    _bbAttributes.setInteger( "FileSizeBytes", fileSizeBytes );
  }

  /**
   * Reads true from the constructor's default until setIsAvailable(false) is called.
   */
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }
}
