/*
 * Mutable bean for a hierarchy node, with plain fields, getters, setters and a copy constructor.
 * The id starts as UNSET_ID while every other field starts null. The copy constructor copies each
 * field by reference, so the two Calendar dates are shared, and changing one in place shows in
 * both copies.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A node of the institutional hierarchy as the public API hands it out. The identifier is the
 * node's batch uid; the root node has no parent.
 */
public class Node
{
  private Id _nodeId = Id.UNSET_ID;
  private Id _parentId;
  private Id _dataSourceId;
  /**
   * Holds the batch uid; NodeInternal maps it to the batch_uid column.
   */
  private String _identifier;
  private String _name;
  private String _description;
  /**
   * A display value only: NodeInternal keeps it in a field that has no column.
   */
  private String _parentName;
  private Calendar _createdDate;
  /**
   * NodeInternal neither reads nor writes this, so it stays null on beans built from a row.
   */
  private Calendar _modifiedDate;

  public Node()
  {
  }

  public Node(Node other)
  {
    _nodeId = other._nodeId;
    _parentId = other._parentId;
    _dataSourceId = other._dataSourceId;
    _identifier = other._identifier;
    _name = other._name;
    _description = other._description;
    _parentName = other._parentName;
    _createdDate = other._createdDate;
    _modifiedDate = other._modifiedDate;
  }

  public Id getNodeId()
  {
    return _nodeId;
  }

  public void setNodeId(Id nodeId)
  {
    _nodeId = nodeId;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  public Id getDataSourceId()
  {
    return _dataSourceId;
  }

  public void setDataSourceId(Id dataSourceId)
  {
    _dataSourceId = dataSourceId;
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    _identifier = identifier;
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

  public String getParentName()
  {
    return _parentName;
  }

  public void setParentName(String parentName)
  {
    _parentName = parentName;
  }

  public Calendar getCreatedDate()
  {
    return _createdDate;
  }

  public void setCreatedDate(Calendar createdDate)
  {
    _createdDate = createdDate;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public void setModifiedDate(Calendar modifiedDate)
  {
    _modifiedDate = modifiedDate;
  }
}
