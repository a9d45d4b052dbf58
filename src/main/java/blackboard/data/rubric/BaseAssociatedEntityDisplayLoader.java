/*
 * Keeps four display strings of an associated entity (name, edit link, type name and points
 * possible), each set and read through a plain setter and getter pair; nothing is checked, so
 * unset values stay null.
 */
package blackboard.data.rubric;

/**
 * Holds the display values of an associated entity; subclasses push points back to their entity.
 */
public abstract class BaseAssociatedEntityDisplayLoader implements AssociatedEntityDisplayLoader
{
  private String _name;
  private String _editUrl;
  private String _typeName;
  /**
   * Points possible is held as text, so any number formatting is done by whoever sets it.
   */
  private String _pointsPossible;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getEditUrl()
  {
    return _editUrl;
  }

  public void setEditUrl( String editUrl )
  {
    _editUrl = editUrl;
  }

  public String getTypeName()
  {
    return _typeName;
  }

  public void setTypeName( String typeName )
  {
    _typeName = typeName;
  }

  public String getPointsPossible()
  {
    return _pointsPossible;
  }

  public void setPointsPossible( String pointsPossible )
  {
    _pointsPossible = pointsPossible;
  }
}
