package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Object to contain information about forums that may be archived.
 */
public class ThreadArchive extends BbObject implements Available, Positionable
{
  private static final long serialVersionUID = -6873877804557556906L;

  /**
   * The data type for this class
   */
  public static final DataType DATA_TYPE = new DataType(ThreadArchive.class);

  /**
   * Creates a new ThreadArchive
   */
  public ThreadArchive()
  {
    // Title starts as null, but getTitle reads it through getSafeString. The description starts as
    // an empty FormattedText.
    _bbAttributes.setId("ForumId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setFormattedText("Description", new FormattedText());
    // A new archive is available by default and has position -1 until placed.
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setInteger("Position", -1);
    // RowStatus starts at 0. This class exposes no accessor for it.
    _bbAttributes.setInteger("RowStatus", 0);
  }

  /**
   * Gets the ForumId field
   * 
   * @return Id the forum id for this forum
   */
  public Id getForumId()
  {
    // getSafeId is used here, while the setter stores whatever Id it is given.
    return _bbAttributes.getSafeId("ForumId");
  }

  /**
   * Sets the ForumId field
   * 
   * @param iForumId forum id
   */
  public void setForumId(Id iForumId)
  {
    _bbAttributes.setId("ForumId", iForumId);
  }

  /**
   * Gets the forum title
   * 
   * @return the String title
   */
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Sets the forum title
   * 
   * @param strTitle title of the forum
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Gets the formatted text description for the forum
   * 
   * @return FormattedText the description for the forum
   */
  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText("Description");
  }

  /**
   * Sets the formatted text description for the forum
   * 
   * @param desc the formatted text to be set
   */
  public void setDescription(FormattedText desc)
  {
    _bbAttributes.setFormattedText("Description", desc);
  }

  /**
   * Gets the available status the forum
   * 
   * @return boolean if the forum is available
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getBoolean("IsAvailable");
  }

  /**
   * Sets the available status of the forum
   * 
   * @param bIsAvailable true if forum is available
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Returns the position of the forum
   * 
   * @return int the forum position
   */
  @Override
  public int getPosition()
  {
    // The Integer is unboxed to int, so Position must never be stored as null.
    return _bbAttributes.getInteger("Position");
  }

  /**
   * Sets the position of the forum
   * 
   * @param nPos the position to be set
   */
  @Override
  public void setPosition(int nPos)
  {
    // The value is stored as given; no range check is made, so -1 or any other value is accepted.
    _bbAttributes.setInteger("Position", nPos);
  }

  /**
   * Gets the data type for the object
   * 
   * @return the data type for this object
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
