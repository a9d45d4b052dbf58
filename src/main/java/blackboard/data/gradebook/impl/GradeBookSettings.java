package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Data class for storing the GradeBook display/view preferences.
 */
public class GradeBookSettings extends BbObject
{

  ////////////////////////// INITIALIZERS //////////////////////////

  /** No args constructor. */
  public GradeBookSettings()
  {
    super();

    // Initialize non-null global attributes.
    _bbAttributes.setId(COURSE_ID__ATTR, Id.UNSET_ID);
    // Defaults show names last-first and user ids, with averages and comments on; a new settings
    // object starts from these values.
    _bbAttributes.setBoolean(FIRST_LAST_IND__ATTR, false);
    _bbAttributes.setBoolean(LAST_FIRST_IND__ATTR, true);
    _bbAttributes.setBoolean(STUDENT_ID_IND__ATTR, false);
    _bbAttributes.setBoolean(USER_ID_IND__ATTR, true);
    _bbAttributes.setBoolean(DISPLAY_AVG_IND__ATTR, true);
    _bbAttributes.setBoolean(DISPLAY_COMMENTS_IND__ATTR, true);
    // New settings weight by category, which is the enum default.
    _bbAttributes.setBbEnum(WEIGHT_TYPE__ATTR, WeightType.DEFAULT);
  }

  //////////////////////////  ACCESSORS   //////////////////////////

  /**
   * Returns the data type.
   * 
   * @return gradebook settings data type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return course id.
   */
  public Id getCourseId()
  {
    return _bbAttributes.getId(COURSE_ID__ATTR);
  }

  /**
   * @param courseId New course id value.
   */
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId(COURSE_ID__ATTR, courseId);
  }

  /**
   * @return display weight type
   */
  public WeightType getWeightType()
  {
    return (WeightType) _bbAttributes.getBbEnum(WEIGHT_TYPE__ATTR);
  }

  /**
   * @param weightType weight type for display
   */
  public void setWeightType(WeightType weightType)
  {
    _bbAttributes.setBbEnum(WEIGHT_TYPE__ATTR, weightType);
  }

  /**
   * @return first_last_ind
   */
  public boolean isFirstLastDisplayed()
  {
    return _bbAttributes.getBoolean(FIRST_LAST_IND__ATTR);
  }

  /**
   * @param firstLastInd New first_last_ind value.
   */
  public void setFirstLastDisplayed(boolean firstLastInd)
  {
    _bbAttributes.setBoolean(FIRST_LAST_IND__ATTR, firstLastInd);
  }

  /**
   * @return last_first_ind
   */
  public boolean isLastFirstDisplayed()
  {
    return _bbAttributes.getBoolean(LAST_FIRST_IND__ATTR);
  }

  /**
   * @param lastFirstInd New last_first_ind value.
   */
  public void setLastFirstDisplayed(boolean lastFirstInd)
  {
    _bbAttributes.setBoolean(LAST_FIRST_IND__ATTR, lastFirstInd);
  }

  /**
   * @return student_id_ind
   */
  public boolean isStudentIdDisplayed()
  {
    return _bbAttributes.getBoolean(STUDENT_ID_IND__ATTR);
  }

  /**
   * @param studentIdInd New student_id_ind value.
   */
  public void setStudentIdDisplayed(boolean studentIdInd)
  {
    _bbAttributes.setBoolean(STUDENT_ID_IND__ATTR, studentIdInd);
  }

  /**
   * @return user_id_ind
   */
  public boolean isUserIdDisplayed()
  {
    return _bbAttributes.getBoolean(USER_ID_IND__ATTR);
  }

  /**
   * @param userIdInd New user_id_ind value.
   */
  public void setUserIdDisplayed(boolean userIdInd)
  {
    _bbAttributes.setBoolean(USER_ID_IND__ATTR, userIdInd);
  }

  /**
   * @return display_avg_ind
   */
  public boolean isAverageDisplayed()
  {
    // The safe getter is used for the average flag, unlike the name and id flags, which use
    // getBoolean.
    return _bbAttributes.getSafeBoolean(DISPLAY_AVG_IND__ATTR);
  }

  /**
   * @param displayAvgInd New display_avg_ind value.
   */
  public void setAverageDisplayed(boolean displayAvgInd)
  {
    _bbAttributes.setBoolean(DISPLAY_AVG_IND__ATTR, displayAvgInd);
  }
  
  /**
   * Are the comments column displayed
   * 
   * @return display_comments_ind
   */
  public boolean areCommentsDisplayed()
  {
    // The comments flag is read the same way as the average flag.
    return _bbAttributes.getSafeBoolean(DISPLAY_COMMENTS_IND__ATTR);
  }

  /**
   * Should the comments column be displayed
   * 
   * @param commentsDisplayed
   */
  public void setCommentsDisplayed(boolean commentsDisplayed)
  {
    _bbAttributes.setBoolean(DISPLAY_COMMENTS_IND__ATTR, commentsDisplayed);
  }
  
  ///////////////////////// TYPES AND FIELDS /////////////////////////

  /**
   * WeightType weight display. Can be weighted by category or item.
   * 
   */
  public static final class WeightType extends BbEnum
  {
    private WeightType(String fieldName)
    {
      super(fieldName);
    }
    
    public static WeightType[] getValues()
    {
      return (WeightType[]) BbEnum.getValues(WeightType.class);
    }

    public static WeightType fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (WeightType) BbEnum.fromFieldName(fieldName, WeightType.class);
    }

    /**
     * Field names are the persisted values that fromFieldName resolves, so renaming one changes
     * which stored value maps to it.
     */
    public static final WeightType CATEGORY  = new WeightType("Category");
    public static final WeightType ITEM         = new WeightType("Item");
    /**
     * DEFAULT must follow CATEGORY, because static initialisers run in order and CATEGORY has to
     * exist before it is registered as the default.
     */
    public static final WeightType DEFAULT  = (WeightType) defineDefault(CATEGORY);
  }

  public static final DataType DATA_TYPE = new DataType(GradeBookSettings.class);

  private static final long serialVersionUID = -1810191679546203043L;

  /**
   * These attribute keys name the entries stored in _bbAttributes; changing one means stored
   * values no longer match.
   */
  private static final String COURSE_ID__ATTR           = "CourseId";
  private static final String WEIGHT_TYPE__ATTR         = "WeightedBy";
  private static final String FIRST_LAST_IND__ATTR      = "FirstLastInd";
  private static final String LAST_FIRST_IND__ATTR      = "LastFirstInd";
  private static final String STUDENT_ID_IND__ATTR      = "StudentIdInd";
  private static final String USER_ID_IND__ATTR         = "UserIdInd";
  private static final String DISPLAY_AVG_IND__ATTR     = "DisplayAvgInd";
  private static final String DISPLAY_COMMENTS_IND__ATTR     = "DisplayCommentsInd";
}
