package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Pojo representing the details of a column that needs some reconciliation action performed
 * on it.
 */
public class NeedsReconciliationColumn 
{
  ///////////////////////////////////////////////////////////////
  // Member Variables
  ///////////////////////////////////////////////////////////////
  private String _name;
  /**
   * May be null when the column has no due date; stored as given.
   */
  private Calendar _dueDate;
  /**
   * Count of entries in this column still waiting to be reconciled.
   */
  private long _numToReconcile;
  private Id _id;

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////
  /**
   * Constructor.
   * 
   * @param id
   * @param name
   * @param dueDate
   * @param numToReconcile
   */
  public NeedsReconciliationColumn(Id id, String name, Calendar dueDate, long numToReconcile)
  {
    setId(id);
    _name = name;
    _dueDate = dueDate;
    _numToReconcile = numToReconcile;
  }

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////
  /**
   * Get the name of the column.
   *
   * @return Returns the name.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Set the name of the column.
   *
   * @param name
   *      The name to set.
   */
  public void setName(String name)
  {
    this._name = name;
  }
  public long getNumToReconcile()
  {
    return _numToReconcile;
  }

  /**
   * Set the number of entries to reconcile.
   *
   * @param numToReconcile
   *      The numToReconcile to set.
   */
  public void setNumToReconcile(long numToReconcile)
  {
    this._numToReconcile = numToReconcile;
  }

  /**
   * Get the due date of the column.
   *
   * @return Returns the dueDate.
   */
  public Calendar getDueDate()
  {
    return _dueDate;
  }

  /**
   * Set the due date of the column.
   *
   * @param dueDate
   *      The dueDate to set.
   */
  public void setDueDate(Calendar dueDate)
  {
    this._dueDate = dueDate;
  }

  /**
   * Get the id of the column
   * 
   * @return The ID of the column
   */
  public Id getId()
  {
    return _id;
  }

  /**
   * Set the id of the column.
   * 
   * @param id The id
   */
  public void setId(Id id)
  {
    _id = id;
  }
}
