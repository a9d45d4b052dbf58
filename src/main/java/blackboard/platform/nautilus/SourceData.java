package blackboard.platform.nautilus;

import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.StringUtil;

/**
 * The data about the notification
 */
public class SourceData
{
  /** sourcePk1 */
  private String _sourcePk1;

  /** The sourceDataType                  */
  private String _sourceDataType;

  /** The secondarySourceType             */
  private String _secondarySourceType;

  /** The gradebookCategoryId             */
  private String _gradebookCategoryId;

  /** The calculationType of the object   */
  private String _calculationType;

  /** The gradabkeCategoryName            */
  private String _gradebookCategoryName;

  /** If the category is user defined     */
  private boolean _isGradebookCategoryUserDefined;

  /**
   * Lists only the first five fields; the category name and the user-defined flag are not
   * included.
   */
  protected static final String[] FIELD_NAMES =
      { "_sourcePk1", "_sourceDataType", "_secondarySourceType", "_gradebookCategoryId", "_calculationType" };

  /**
   * @return sourcePk1
   */
  public String getSourcePk1()
  {
    return _sourcePk1;
  }

  /**
   * @param sourcePk1 sourcePk1 to set
   */
  public void setSourcePk1(String sourcePk1)
  {
    _sourcePk1 = sourcePk1;
  }

  /**
   * @return sourceDataType
   */
  public String getSourceDataType()
  {
    return _sourceDataType;
  }

  /**
   * @param sourceDataType sourceDataType to set
   */
  public void setSourceDataType(String sourceDataType)
  {
    _sourceDataType = sourceDataType;
  }

  /**
   * @return secondarySourceType
   */
  public String getSecondarySourceType()
  {
    return _secondarySourceType;
  }

  /**
   * @param secondarySourceType secondarySourceType to set
   */
  public void setSecondarySourceType(String secondarySourceType)
  {
    _secondarySourceType = secondarySourceType;
  }

  /**
   * @return gradebookCategoryId
   */
  public String getGradebookCategoryId()
  {
    return _gradebookCategoryId;
  }

  /**
   * @param gradebookCategoryId gradebookCategoryId to set
   */
  public void setGradebookCategoryId(String gradebookCategoryId)
  {
    _gradebookCategoryId = gradebookCategoryId;
  }

  /**
   * @return calculationType
   */
  public String getCalculationType()
  {
    return _calculationType;
  }

  /**
   * @param calculationType calculationType to set
   */
  public void setCalculationType(String calculationType)
  {
    _calculationType = calculationType;
  }

  public GradableItem.CalculationType getCalculationTypeAsEnum()
  {
    GradableItem.CalculationType type = null;
    if (StringUtil.notEmpty(_calculationType))
    {
      // Called only for a non-empty value; null or "" yields null without calling fromToString.
      type = GradableItem.CalculationType.fromToString(_calculationType);
    }
    return type;
  }

  /**
   * @return gradebookCategoryName
   */
  public String getGradebookCategoryName()
  {
    return _gradebookCategoryName;
  }

  /**
   * @param gradebookCategoryName gradebookCategoryName to set
   */
  public void setGradebookCategoryName(String gradebookCategoryName)
  {
    _gradebookCategoryName = gradebookCategoryName;
  }

  public boolean getIsGradebookCategoryUserDefined()
  {
    return _isGradebookCategoryUserDefined;
  }

  public void setIsGradebookCategoryUserDefined(boolean isCategoryUserDefined)
  {
    _isGradebookCategoryUserDefined = isCategoryUserDefined;
  }

  /**
   * Clears the sourcePk1 and dataType
   */
  public void clearSourceIdAndDataType()
  {
    // Only these two are cleared; the category and calculation fields stay set.
    _sourcePk1 = null;
    _sourceDataType = null;
  }
}
