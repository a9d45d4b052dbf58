package blackboard.collab.vc.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Holds the class name of an ArchiveEvent type.
 */
public class ArchiveEventType extends BbObject {

	/* The class version serial number */
	private static final long serialVersionUID = 968750945416971415L;

	/* bean description */
	public static final DataType DATA_TYPE = new DataType(ArchiveEventType.class);

  /**
   * Constructor for the ArchiveEventType
   */
  public ArchiveEventType()
  {
	  // The class name is registered null and has no setter here, so only the persistence layer
	  // fills it.
	  _bbAttributes.setString("EventClassName", null);
  }
  
  /**
   * getEventClassName - returns EventClassName
   * @return String - class name of ArchiveEvent seglet
   */
  public String getEventClassName()
  {
    return _bbAttributes.getSafeString("EventClassName");
  }
  
  /* (non-Javadoc)
 * @see blackboard.data.BbObject#getDataType()
 */
public DataType getDataType()
  {
    // Returns this class's own type, used by the persistence layer to pick its mapping.
    return DATA_TYPE;
  }
}
