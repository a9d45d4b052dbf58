package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.Immutable;
import blackboard.persist.DataType;

/**
 * A style of course menu buttons (row of buttonstyles); loaded styles are complete and read-only.
 */
public class ButtonStyle extends BbObject implements Immutable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(ButtonStyle.class);

  /**
   * The fill of the button.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final Type PATTERN = new Type("PATTERN");
    public static final Type SOLID = new Type("SOLID");
    public static final Type STRIPED = new Type("STRIPED");
    /**
     * SOLID is registered as the default type, and the constructor seeds it.
     */
    public static final Type DEFAULT = (Type) BbEnum.defineDefault(SOLID);

    private Type(String name)
    {
      super(name);
    }

    /**
     * The type for its name as used in image paths ("pattern", "solid", "striped").
     */
    public static Type fromPathComponent(String component)
    {
      // Upper-cases the path name so "solid" finds SOLID. A null name is passed on as null, not
      // upper-cased.
      return (Type) BbEnum.fromExternalString(component == null ? null : component.toUpperCase(), Type.class);
    }
  }

  /**
   * The outline of the button.
   */
  public static final class Shape extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final Shape RECTANGULAR = new Shape("RECTANGULAR", "sq");
    public static final Shape ROUNDED_CORNERS = new Shape("ROUNDED_CORNERS", "rc");
    public static final Shape ROUNDED_ENDS = new Shape("ROUNDED_ENDS", "re");
    public static final Shape DEFAULT = (Shape) BbEnum.defineDefault(RECTANGULAR);

    private final String _pathComponent;

    private Shape(String name, String pathComponent)
    {
      super(name);
      _pathComponent = pathComponent;
    }

    /**
     * The shape for its short name as used in image paths ("sq", "rc", "re").
     */
    public static Shape fromPathComponent(String component)
    {
      // Compares the short path name ("sq", "rc", "re"), not the enum name.
      for (BbEnum e : BbEnum.getValues(Shape.class))
      {
        if (((Shape) e)._pathComponent.equals(component))
        {
          return (Shape) e;
        }
      }
      // An unknown or null name gives RECTANGULAR rather than null, unlike Type.fromPathComponent.
      return DEFAULT;
    }
  }

  /**
   * Only ever goes from false to true; no method clears it.
   */
  private boolean _complete;

  public ButtonStyle()
  {
    // Every attribute is registered up front: Type SOLID, Shape RECTANGULAR, and the three strings
    // null.
    _bbAttributes.setBbEnum("Type", Type.DEFAULT);
    _bbAttributes.setBbEnum("Shape", Shape.DEFAULT);
    _bbAttributes.setString("TextColor", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("Description", null);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  @Override
  public void setComplete()
  {
    _complete = true;
  }

  public boolean isComplete()
  {
    return _complete;
  }
}
