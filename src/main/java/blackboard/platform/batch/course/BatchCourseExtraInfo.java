package blackboard.platform.batch.course;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.util.CdnUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Extra information required for creating a course through batch operations
 * 
 * @see BatchCourseEntityHelper
 */
public class BatchCourseExtraInfo
{
  /**
   * Menu style defaults and creation context passed to BatchCourseEntityHelper alongside each row.
   */
  private String bgColor;
  private String buttonImgUrl;
  private String buttonShape;
  private String buttonStyleName;  
  private String buttonType;
  private String menuNavStyle;
  private String textColor;
  private boolean isOrganization;
  private Id creatorId;
  private DesignTemplate template;
  
  // Optional institution node IDs to associate the new course with.

  private List <Id> _nodes = new LinkedList<Id>();
  
  /**
   * @return the bgColor
   */
  public String getBgColor()
  {
    return bgColor;
  }

  /**
   * @param bgColor the bgColor to set
   */
  public void setBgColor(String bgColor)
  {
    this.bgColor = bgColor;
  }

  /**
   * @return the buttonImgUrl
   */
  public String getButtonImgUrl()
  {
    // The stored path is passed through CdnUtil on every read; the setter keeps the raw value.
    return CdnUtil.getCdnURL( buttonImgUrl );
  }

  /**
   * @param buttonImgUrl the buttonImgUrl to set
   */
  public void setButtonImgUrl(String buttonImgUrl)
  {
    this.buttonImgUrl = buttonImgUrl;
  }

  /**
   * @return the buttonShape
   */
  public String getButtonShape()
  {
    return buttonShape;
  }

  /**
   * @param buttonShape the buttonShape to set
   */
  public void setButtonShape(String buttonShape)
  {
    this.buttonShape = buttonShape;
  }


  /**
   * @return the buttonType
   */
  public String getButtonType()
  {
    return buttonType;
  }

  /**
   * @param buttonType the buttonType to set
   */
  public void setButtonType(String buttonType)
  {
    this.buttonType = buttonType;
  }

  /**
   * @return the menuNavStyle
   */
  public String getMenuNavStyle()
  {
    return menuNavStyle;
  }

  /**
   * @param menuNavStyle the menuNavStyle to set
   */
  public void setMenuNavStyle(String menuNavStyle)
  {
    this.menuNavStyle = menuNavStyle;
  }

  /**
   * @return the textColor
   */
  public String getTextColor()
  {
    return textColor;
  }

  /**
   * @param textColor the textColor to set
   */
  public void setTextColor(String textColor)
  {
    this.textColor = textColor;
  }

  /**
   * @return the buttonStyleName
   */
  public String getButtonStyleName()
  {
    return buttonStyleName;
  }

  /**
   * @param buttonStyleName the buttonStyleName to set
   */
  public void setButtonStyleName(String buttonStyleName)
  {
    this.buttonStyleName = buttonStyleName;
  }
  
  public void setIsOrganization( boolean organization )
  {
    isOrganization = organization;
  }
  
  public boolean isOrganization()
  {
    return isOrganization;
  }
  
  /**
   * @return the creatorId
   */
  public Id getCreatorId()
  {
    return creatorId;
  }

  /**
   * @param creatorId the creatorId to set
   */
  public void setCreatorId(Id creatorId)
  {
    this.creatorId = creatorId;
  }

  /**
   * @return the template
   */
  public DesignTemplate getTemplate()
  {
    return template;
  }

  /**
   * @param template the template to set
   */
  public void setTemplate(DesignTemplate template)
  {
    this.template = template;
  }

  /**
   * @return the nodes
   */
  public List<Id> getNodes()
  {
    // Returns the live list, so callers adding to it change this object.
    return _nodes;
  }

  /**
   * @param nodes the nodes to set
   */
  public void setNodes(List<Id> nodes)
  {
    // The list is kept as given, not copied; null is allowed since persist checks for emptiness
    // first.
    _nodes = nodes;
  }
  
  
}
