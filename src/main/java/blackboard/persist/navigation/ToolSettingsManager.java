package blackboard.persist.navigation;

import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Undocumented, evolving API; its signatures may still change.
 */
@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale ="This API is still under development, but will be available in a future release")
public interface ToolSettingsManager
{
  Map<ToolSettings.Type,List<ToolSettings>> loadAllToolSettings(boolean includeUnavailable) throws PersistenceException;
  List<ToolSettings> loadAllToolSettings(ToolSettings.Type type, boolean includeUnavailable) throws PersistenceException;

  ToolSettings loadToolSettings(ToolSettings.Type type, String toolIdentifier) throws PersistenceException, ToolSettingsException;

  List<ToolSettings> loadAllPluginToolSettings(Id pluginId) throws PersistenceException;

  /**
   * Boolean parameters are objects, so null is possible; how null is treated depends on the
   * implementation.
   */
  @Transaction
  public void saveSystemToolSettings(String toolIdentifier, Boolean isAvailable, Boolean isLocked, Boolean isVisible) throws PersistenceException;

  @Transaction
  public void saveToolSettings(ToolSettings.Type type, String toolIdentifier, ToolSettings.Availability availability, Boolean isLocked, Boolean isVisible) throws PersistenceException, ToolSettingsException;

  /**
   * recurse decides whether related nodes are included beyond nodeId; includeLocked controls
   * whether locked settings are returned.
   */
  Map<ToolSettings.Type,List<ToolSettings>> loadAllToolSettings(Id nodeId, boolean includeLocked, boolean recurse) throws PersistenceException;

  List<ToolSettings> loadAllToolSettings(Id nodeId, ToolSettings.Type type, boolean includeLocked, boolean recurse) throws PersistenceException;

  ToolSettings loadToolSettings(Id nodeId, ToolSettings.Type type, String toolIdentifier) throws PersistenceException, ToolSettingsException;

  @Transaction
  public void saveToolSettings(Id nodeId, ToolSettings.Type type, String toolIdentifier, ToolSettings.Availability availability, Boolean isLocked, Boolean isVisible) throws PersistenceException, ToolSettingsException;

  /**
   * Save the {@link ToolSettings} for the node.
   *
   * @param nodeId       - The id of the node to save the tool settings for.
   * @param type         - The type of the tool settings.
   * @param toolId       - The tool identifier for the tool settings.
   * @param availability - The availability of the tool
   * @param isLocked     - The locked state of the tool
   * @param isVisible    - The navigation visibility of the tool
   * @param clearOverrideOnModify - <code>true</code> indicates remove any override lock on the node.
   *
   * @throws PersistenceException
   * @throws ToolSettingsException
   */
  @Transaction
  void saveToolSettings(Id nodeId, ToolSettings.Type type, String toolId, ToolSettings.Availability availability,
                        Boolean isLocked, Boolean isVisible, boolean clearOverrideOnModify)
    throws PersistenceException, ToolSettingsException;

  /**
   * includeChildren and includeParents widen the clear from this node to its hierarchy; notify
   * controls whether the change is broadcast.
   */
  @Transaction
  void clearToolSettingNodeLockOverride(Id context, ToolSettings.Type type, String toolIdentifier, boolean includeChildren, boolean includeParents, boolean notify)
    throws PersistenceException, ToolSettingsException;

  /**
   * For a given node, remove all node lock overrides on itself, children, and parents.
   *
   * @param nodeId - The context node.
   *
   * @throws ToolSettingsException
   * @throws PersistenceException
   */
  @Transaction
  void clearNodeLockOverridesInNodeHierarchy(Id nodeId)
    throws ToolSettingsException, PersistenceException;

  List<CourseToolSettings> loadAllCourseToolSettings(Id blackboardCourseId, CourseToolSettings.CourseToolType courseToolType, boolean includeLocked) throws PersistenceException;

  CourseToolSettings loadCourseToolSettings(Id blackboardCourseId, String toolIdentifier, CourseToolSettings.CourseToolType courseToolType) throws PersistenceException, ToolSettingsException;

  /**
   * Guest and observer access are stored with the course application settings alongside
   * availability and visibility; a null value leaves that setting as it is.
   */
  @Transaction
  public void saveCourseApplicationSettings(Id blackboardCourseId, String application, Boolean isAvailable, Boolean guestAllowed,
      Boolean observerAllowed, Boolean isVisible) throws PersistenceException, ToolSettingsException;

  /**
   * Content handlers carry only availability, unlike the other save methods, which also take lock
   * and visibility.
   */
  @Transaction
  public void saveCourseContentHandlerSettings(Id blackboardCourseId, String handle, boolean isAvailable) throws PersistenceException,
      ToolSettingsException;

  /**
   * A simple container class for the tool settings data which allows for easier batch retrieval and processing
   *
   */
  public static class SimpleToolSettings implements Serializable
  {
    /**
     * Fixed serial id keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 4799216031448620726L;
    private final ToolSettings.Type _type;
    private final String _toolIdentifier;
    private final boolean _isAvailable;

    public SimpleToolSettings(ToolSettings.Type type, String toolIdentifier, boolean isAvailable)
    {
      _type = type;
      _toolIdentifier = toolIdentifier;
      _isAvailable = isAvailable;
    }

    public ToolSettings.Type getType()
    {
      return _type;
    }

    public String getToolIdentifier()
    {
      return _toolIdentifier;
    }

    public boolean isAvailable()
    {
      return _isAvailable;
    }

    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add("type", _type)
        .add("toolIdentifier", _toolIdentifier)
        .add("isAvailable", _isAvailable)
        .toString();
    }
  }

  /**
   * Update the available value for the tool settings specified.
   * Does not update the lock or visibility values, and thus only should be used for (bulk) availability updates.
   *
   * @param dataList - The data to update.
   * @throws PersistenceException
   */
  @Transaction
  public void updateCourseToolSettingsAvailability(List<SimpleToolSettings> dataList) throws PersistenceException;

  /**
   * Course-scoped form of the bulk availability update; it can also throw ToolSettingsException.
   */
  @Transaction
  public void updateCourseToolSettingsAvailability(Id blackboardCourseId, List<SimpleToolSettings> dataList) throws PersistenceException, ToolSettingsException;
}
