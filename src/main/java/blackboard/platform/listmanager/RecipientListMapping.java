/*
 * Data object linking a materialized list, used as a recipient list, to a deployment, with an
 * optional send time. The two-id constructor sets the link in one step; the no-argument
 * constructor leaves every field null for the setters to fill.
 */
package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Maps a recipient (materialized) list to a deployment sent to it (table deployment_mat_list).
 */
public class RecipientListMapping extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(RecipientListMapping.class);

  private Id _recipientListId;
  private Id _deploymentId;
  /**
   * Null until setSendTime is called; neither constructor sets it.
   */
  private Calendar _sendTime;

  public RecipientListMapping()
  {
  }

  public RecipientListMapping(Id recipientListId, Id deploymentId)
  {
    _recipientListId = recipientListId;
    _deploymentId = deploymentId;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getRecipientListId()
  {
    return _recipientListId;
  }

  public void setRecipientListId(Id recipientListId)
  {
    _recipientListId = recipientListId;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }

  public Calendar getSendTime()
  {
    return _sendTime;
  }

  public void setSendTime(Calendar sendTime)
  {
    _sendTime = sendTime;
  }
}
