/*
 * Holds one tool's name, type and per-course settings for display. The constructor fixes the
 * application id, name, type and course id. The label, the enabled, visible, guest and observer
 * flags, and the plugin and proxy tool ids can be changed later.
 */
package blackboard.data.navigation;

import blackboard.persist.navigation.NavigationApplicationDbLoader;

/**
 * A light description of a course tool (application) and its settings in one course, for tool
 * lists. Ids are kept as strings (primary key values).
 */
public class SimpleCourseNavigationApplication
{
  private final String _applicationId;
  private final String _applicationName;
  private final NavigationApplicationDbLoader.Type _type;
  /**
   * Unlike the other constructor values, this one is not final, so setApplicationLabel can replace
   * it.
   */
  private String _applicationLabel;
  private final String _courseId;
  /**
   * All six flags start false, since the constructor sets none of them.
   */
  private boolean _enabled;
  private boolean _visible;
  private boolean _allowGuest;
  /**
   * The allowGuest and canAllowGuest fields are stored separately, and this class does not make
   * one depend on the other; the same holds for the observer pair.
   */
  private boolean _canAllowGuest;
  private boolean _allowObserver;
  private boolean _canAllowObserver;
  /**
   * Both ids stay null until set.
   */
  private String _pluginId;
  private String _proxyToolId;

  /**
   * No argument is checked; nulls are stored as given.
   */
  public SimpleCourseNavigationApplication(String applicationId, String applicationName,
      NavigationApplicationDbLoader.Type type, String applicationLabel, String courseId)
  {
    _applicationId = applicationId;
    _applicationName = applicationName;
    _type = type;
    _applicationLabel = applicationLabel;
    _courseId = courseId;
  }

  public String getApplicationId()
  {
    return _applicationId;
  }

  public String getApplicationName()
  {
    return _applicationName;
  }

  public NavigationApplicationDbLoader.Type getType()
  {
    return _type;
  }

  public String getApplicationLabel()
  {
    return _applicationLabel;
  }

  public void setApplicationLabel(String applicationLabel)
  {
    _applicationLabel = applicationLabel;
  }

  public String getCourseId()
  {
    return _courseId;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public boolean isVisible()
  {
    return _visible;
  }

  public void setVisible(boolean visible)
  {
    _visible = visible;
  }

  public boolean isAllowGuest()
  {
    return _allowGuest;
  }

  public void setAllowGuest(boolean allowGuest)
  {
    _allowGuest = allowGuest;
  }

  public boolean isCanAllowGuest()
  {
    return _canAllowGuest;
  }

  public void setCanAllowGuest(boolean canAllowGuest)
  {
    _canAllowGuest = canAllowGuest;
  }

  public boolean isAllowObserver()
  {
    return _allowObserver;
  }

  public void setAllowObserver(boolean allowObserver)
  {
    _allowObserver = allowObserver;
  }

  public boolean isCanAllowObserver()
  {
    return _canAllowObserver;
  }

  public void setCanAllowObserver(boolean canAllowObserver)
  {
    _canAllowObserver = canAllowObserver;
  }

  public String getPluginId()
  {
    return _pluginId;
  }

  public void setPluginId(String pluginId)
  {
    _pluginId = pluginId;
  }

  public String getProxyToolId()
  {
    return _proxyToolId;
  }

  public void setProxyToolId(String proxyToolId)
  {
    _proxyToolId = proxyToolId;
  }
}
