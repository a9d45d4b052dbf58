package blackboard.persist.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.LocalizationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface for loading OutcomeDefinition objects from the database.
 * 
 */
@Deprecated
public interface OutcomeDefinitionDbLoader extends Loader
{
  public static final String TYPE = "OutcomeDefinitionDbLoader";

  /**
   * The factory is keyed by TYPE, which the Ex interface reuses, so both interfaces resolve
   * through the same loader type name.
   */
  public final static DbLoaderFactory<OutcomeDefinitionDbLoader> Default = DbLoaderFactory.newInstance(OutcomeDefinitionDbLoader.class, TYPE);

  /**
   * Load OutcomeDefinition by Id.
   * 
   * @param adcId  The unique identifier
   * @return Populated object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  OutcomeDefinition loadByAsiDataId(Id adcId) throws KeyNotFoundException, PersistenceException;

  /**
   * Each Connection overload lets the caller run the load inside its own connection or
   * transaction; the short form leaves connection handling to the implementation.
   */
  OutcomeDefinition loadByAsiDataId(Id adcId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * List OutcomeDefinitions by Category ID.
   * 
   * @param categoryId  Id of the category.
   * @return A list of loaded OutcomeDefinitions
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<OutcomeDefinition> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCategoryId(Id categoryId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load OutcomeDefinition by content Id.
   * 
   * @param id  The unique identifier
   * @return Populated object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  OutcomeDefinition loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;

  OutcomeDefinition loadByContentId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Listing by course takes an Order; the form without one sorts by Order.DEFAULT only if the
   * implementation passes it on.
   */
  List<OutcomeDefinition> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseId(Id courseId, Order order) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseId(Id courseId, Order order, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the outcome definition associated with a category in the course if the combination of course ID and category title already exists.
   * 
   * @param courseId associated with the outcome definition and category should belong to.
   * @param categoryTitle the category title
   * @return the outcome definition that has a category ID that matches to a category with the given title in the course
   * @throws PersistenceException
   */
  OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single definition where several may share the course and title;
   * loadListByCourseIdAndCategoryTitle returns all matches.
   */
  OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection connection) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load outcome definition by Id.
   * 
   * @param id  The unique identifier
   * @return Populated object
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  OutcomeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException;

  OutcomeDefinition loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByScaleId(Id scaleId) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByScaleId(Id scaleId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * load the class average percentage for this Outcome.
   * 
   * @param gradebookId Id of the outcome definition
   * @throws PersistenceException
   */
  float loadClassAverageById(Id gradebookId) throws KeyNotFoundException, PersistenceException;

  /**
   * The result is a float percentage looked up through the outcome definition id, not a course id.
   */
  float loadClassAverageById(Id gradebookId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load outcomes by course ID.
   * 
   * @param courseId Id of the course.
   * @return A list of loaded Outcomes
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load OutcomeDefinition by linkRefId.
   * 
   * @param linkRefId  The unique identifier for the Outcome.
   * @return Populated object
   * @throws PersistenceException
   */
  @Deprecated
  OutcomeDefinition loadByLinkRefId(String linkRefId) throws PersistenceException;

  /**
   * Kept for callers of the deprecated lookup; loadByCourseIdAndLinkRefId narrows the same link
   * reference to one course.
   */
  @Deprecated
  OutcomeDefinition loadByLinkRefId(String linkRefId, Connection connection) throws PersistenceException;

  /**
   * Filters a course's definitions to those with the given OutcomeDefinition.CalculationType.
   */
  List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType calculationType) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseContentId(Id courseContentId) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseContentId(Id courseContentId, Connection connection) throws KeyNotFoundException, PersistenceException;

  List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType calculationType, Connection connection) throws KeyNotFoundException, PersistenceException;

  OutcomeDefinition loadByCourseIdAndLinkRefId(Id courseId, String linkRefId) throws KeyNotFoundException, PersistenceException;

  OutcomeDefinition loadByCourseIdAndLinkRefId(Id courseId, String linkRefId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Enumeration of the possible sort orders for a list of OutcomeDefinition objects.  To access a default Order,
   * use Order.DEFAULT.
   * 
   */
  public final static class Order extends BbEnum
  {
    /**
     * Each order is keyed by the string passed here; fromFieldName looks orders up by that string
     * and getDisplayName builds its bundle key from it, so renaming one breaks stored or passed
     * field names and their localized labels.
     */
    public static final Order CATEGORY = new Order("categoryId");
    public static final Order CATEGORY_NAME = new Order("category");
    public static final Order DATE_ADDED = new Order("dateCreated");
    public static final Order DUE_DATE = new Order("date");
    public static final Order OUTCOMEDEFINITION = new Order("outcomeDefinitionId");
    public static final Order POSITION = new Order("position");
    public static final Order POSSIBLE = new Order("possible");
    public static final Order TITLE = new Order("title");
    public static final Order WEIGHT = new Order("weight");

    /**
     * POSITION is the order used when a caller asks for the default, so changing it changes every
     * listing that takes Order.DEFAULT.
     */
    public static final Order DEFAULT = (Order) defineDefault(POSITION);

    private Order(String fieldName)
    {
      super(fieldName);
    }

    /**
     * Throws IllegalArgumentException when the name matches none of the defined orders.
     */
    public static Order fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (Order) BbEnum.fromFieldName(fieldName, Order.class);
    }

    /**
     * Display names come back in the same order as getValues, so this list lines up index by index
     * with getFieldNames.
     */
    public static List<String> getDisplayNames()
    {
      Order[] values = getValues();
      List<String> displayNames = new ArrayList<String>();
      for (Order value : values)
      {
        String displayName = value.getDisplayName();
        displayNames.add(displayName);
      }

      return displayNames;
    }

    public static List<String> getFieldNames()
    {
      Order[] values = getValues();
      List<String> fieldNames = new ArrayList<String>();
      for (Order value : values)
      {
        String fieldName = value.toFieldName();
        fieldNames.add(fieldName);
      }

      return fieldNames;
    }

    /**
     * Both field-name and display-name listings are built from this array, so they cover exactly
     * the orders declared above.
     */
    public static Order[] getValues()
    {
      return (Order[]) BbEnum.getValues(Order.class);
    }

    public String getDisplayName()
    {
      // The key is formed as "OutcomeDefinitionOrder.Name." plus the field name, e.g. TITLE reads
      // "OutcomeDefinitionOrder.Name.title" from the "gradebook" bundle; a new order needs a
      // matching bundle entry.
      return LocalizationUtil.getBundleString("gradebook", "OutcomeDefinitionOrder.Name." + toFieldName());
    }
  }
}
