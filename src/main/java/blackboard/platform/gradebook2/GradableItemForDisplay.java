/*
 * Mutable holder of gradable item values for display in the portal; each field is set and read on
 * its own, with no validation or derivation.
 */
package blackboard.platform.gradebook2;

import java.util.Calendar;

/**
 * A wrapper class to allow for display of Gradable Item data in the portal.
 *
 *
 */
public class GradableItemForDisplay
{
  private String _id;
  private String _title;
  private boolean _isCalculated;
  /**
   * A primitive, so it reads 0.0 until set and an unset value cannot be told from a real zero.
   */
  private double _pointsPossible;
  private Calendar _dueDate;
  private String _scoreProviderHandle;
  
  public GradableItemForDisplay(){}
  
  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    this._id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String name)
  {
    this._title = name;
  }

  public boolean isCalculated()
  {
    return _isCalculated;
  }

  public void setCalculated(boolean calculated)
  {
    this._isCalculated = calculated;
  }

  public double getPointsPossible()
  {
    return _pointsPossible;
  }

  public void setPointsPossible(double points)
  {
    this._pointsPossible = points;
  }

  public void setDueDate(Calendar dueDate)
  {
    // Stores the caller's Calendar object itself, so later changes to it show through getDueDate.
    this._dueDate = dueDate;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }
  
  /**
   *@param scoreProviderHandle
   *  sets the scoreProviderHandle
   */
  public void setScoreProviderHandle(String scoreProviderHandle)
  {
    this._scoreProviderHandle = scoreProviderHandle;
  }

  /**
   *@return
   *  the scoreProviderHandle
   */
  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }
}
