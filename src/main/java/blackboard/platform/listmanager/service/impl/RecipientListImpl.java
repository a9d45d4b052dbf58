/*
 * Holds one recipient list in memory: the definition it comes from, its name, description and
 * timestamp, and its recipients. The recipient list is created with the object and never replaced.
 * getRecipients hands out that same mutable list, so callers add and remove recipients through it.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.listmanager.Recipient;
import blackboard.platform.listmanager.RecipientList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A recipient list stored as a materialized list (table materialized_list).
 */
public class RecipientListImpl extends BbObject implements RecipientList
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(RecipientListImpl.class);

  private Id _parentListDefinitionId;
  private String _name;
  private String _description;
  private Calendar _timestamp;
  /**
   * Final and set here, so the list is never null and starts empty.
   */
  private final List<Recipient> _recipients = new ArrayList<Recipient>();

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentListDefinitionId()
  {
    return _parentListDefinitionId;
  }

  public void setParentListDefinitionId(Id parentListDefinitionId)
  {
    _parentListDefinitionId = parentListDefinitionId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Calendar getTimestamp()
  {
    return _timestamp;
  }

  public void setTimestamp(Calendar timestamp)
  {
    _timestamp = timestamp;
  }

  public List<Recipient> getRecipients()
  {
    // Returns the live list rather than a copy, so a caller's changes show up in this object.
    return _recipients;
  }
}
