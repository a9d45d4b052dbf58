package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Cached lookup of theme type strings; Theme links to it through theme_type_pk1.
 */
@Table("theme_type")
@Cacheable
public class ThemeType extends AbstractIdentifiable
{
  /**
   * Data type
   */
  public static final DataType DATA_TYPE = new DataType(ThemeType.class);
  
  /**
   * String type.
   */
  @Column("type")
  private String _type;

  /**
   * Gets the string type of this theme. 
   * @return string type of this theme.
   */
  public String getType()
  {
    return _type;
  }

  /**
   * Set type
   * @param type string type.
   */
  public void setType(String type)
  {
    _type = type;
  }
}
