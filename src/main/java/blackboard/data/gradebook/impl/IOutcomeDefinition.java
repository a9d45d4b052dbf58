package blackboard.data.gradebook.impl;

import blackboard.data.IBbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Interface defining methods to retrieve information regarding the attributes
 * and metadata of a particular outcome_definition resource.  Instances of 
 * outcome_definition correspond to grade center containers.
 * 
 * @see OutcomeDefinition
 */
@Deprecated
public interface IOutcomeDefinition extends IBbObject
{
  /**
   * The data type constant is built from the concrete OutcomeDefinition class, which persistence
   * uses for these objects.
   */
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinition.class);
  
	/**
	 * The DataType that is needed by persistence
	 */
	@Override
	public DataType getDataType();
	
	/**
	 * Return the foreign key associated with the course resource in which this
	 * outcome definition exists.
	 * 
	 * @return courseId
	 */
	public Id getCourseId();
  /**
   * The course id is the foreign key to the course that holds this definition.
   */
  public void setCourseId(Id courseId);
	
  /**
   * the category in which this outcome_definition belongs
   * 
   * @return categoryId
   */
  public Id getCategoryId();
  public void setCategoryId(Id categoryId);
  
  /**
   * Return the id of the scale used to convert between raw and scaled
   * outcome/outcome_definition scores.
   * 
   * @return scaleId
   */
  public Id getScaleId();
  /**
   * The scale id chooses the scale that converts between raw and scaled scores for this
   * definition.
   */
  public void setScaleId(Id scaleId);
  
  /**
   * The title of the outcome_definiton, which represents a column that contains a 
   * group of data associated with a gradeable resource
   * 
   * @return title
   */
  public String getTitle();
  public void setTitle(String title);
  
  /**
   * The description associated with the outcome_definition
   * 
   * @return description
   */
  public String getDescription();
  public void setDescription(String description);
  
  /**
   * Position for the outcome definition
   * 
   * @return position
   */
  public int getPosition();
  /**
   * Position orders the columns in the grade center.
   */
  public void setPosition(int position);
  
  /**
   * If this is linked to a resource such as a test - then it may be useful
   * to hold the due date for that attempted resource
   * 
   * @return dueDate
   */
  public Calendar getDueDate();
  public void setDueDate(Calendar dueDate);
  
  /**
   * The URL for the grading handler that provides information about the
   * gradeable object that the end-user can view.
   * 
   * @return handlerUrl
   */
  public String getHandlerUrl();
  public void setHandlerUrl(String handlerUrl);
  
  /**
   * The string identifier that is specific to this outcome_definition
   * 
   * @return linkId
   */
  public String getLinkId();
  public void setLinkId(String linkId);
    
  /**
   * True indicates that the outcome_definition column is visible in the grade center
   * 
   * @return isVisible
   */
  public boolean isVisible();
  public void setVisible(boolean visible);
  
  /**
   * Maximum possible points that can be scored for the object associated with
   * the outcome_definition column
   * 
   * @return possible
   */
  public float getPossible();
  /**
   * Possible is the raw maximum; FourPointGpaTranslator divides by it, so a value of zero makes
   * its conversions unbounded.
   */
  public void setPossible(float possible);
  
  /**
   * The weight of the outcome_definition column.
   * 
   * @return weight
   */
  public float getWeight();
  /**
   * The weight applies when the grade center weights by item.
   */
  public void setWeight(float weight);
  
  /**
   * Return the OutcomeDefinitionCategory that holds the outcome_definition.
   * 
   * @return OutcomeDefinitionCategory
   */
  public OutcomeDefinitionCategory getCategory();
  /**
   * The category object goes with getCategoryId, and the two ids should describe the same
   * category.
   */
  public void setCategory(OutcomeDefinitionCategory category);
  
  /**
   * The OutcomeDefinitionScale resource provides a means of interpolating 
   * between the raw score and the displayed score.  
   * 
   * @return OutcomeDefinitionScale
   */
  public OutcomeDefinitionScale getScale();
  /**
   * The scale object goes with getScaleId in the same way.
   */
  public void setScale(OutcomeDefinitionScale scale);
  
	/**
	 * The date the outcome definition was added.
	 * 
	 * @return dateAdded
	 */
	public Calendar getDateAdded();
	
	/**
	 * setDateAdded
	 * 
	 * @param dateAdded
	 */
	public void setDateAdded(Calendar dateAdded);
}
