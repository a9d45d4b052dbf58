/*
 * Persistable theme record mapped to the course_theme table. Name key, CSS path and category key
 * carry @Column mappings. The navigation colours and preview image source are plain fields with
 * only getters and setters and no column annotation.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Persistable object representing a theme. A theme encapsulates a collection of styles that can be applied to course elements.
 */
@Table("course_theme")
public class CourseTheme extends AbstractIdentifiable
{
  /**
   * Type descriptor built from this class, shared as a constant for persistence lookups.
   */
  public static final DataType DATA_TYPE = new DataType(CourseTheme.class);

  /**
   * Column annotations map these fields as not multi-byte.
   */
  @Column(value = "name_key", multiByte = false)
  private String _nameKey;
  
  @Column(value = "css_path", multiByte = false)
  private String _cssPath;
  
  @Column(value = "category_key", multiByte = false)
  private String _categoryKey;
  
  private String _navColorBg;
  private String _navColorFg;
  private String _previewImgSrc;
  
  public void setNameKey(String nameKey)
  {
    _nameKey = nameKey;    
  }
  
  public String getNameKey()
  {
    return _nameKey;
  }

  public void setCssPath(String cssPath)
  {
    _cssPath = cssPath;
  }

  public String getCssPath()
  {
    return _cssPath;
  }

  public void setNavColorBg(String navColorBg)
  {
    _navColorBg = navColorBg;
  }

  public String getNavColorBg()
  {
    return _navColorBg;
  }

  public void setNavColorFg(String navColorFg)
  {
    _navColorFg = navColorFg;
  }

  public String getNavColorFg()
  {
    return _navColorFg;
  }

  public void setPreviewImgSrc(String previewImgSrc)
  {
    _previewImgSrc = previewImgSrc;
  }

  public String getPreviewImgSrc()
  {
    return _previewImgSrc;
  }
  
  public void setCategoryKey(String categoryKey)
  {
    _categoryKey = categoryKey;    
  }
  
  public String getCategoryKey()
  {
    return _categoryKey;
  }

}
