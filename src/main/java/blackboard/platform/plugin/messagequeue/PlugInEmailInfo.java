package blackboard.platform.plugin.messagequeue;

import blackboard.persist.Id;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the information needed to send an email notification about the status of a building block installation:
 * vendor ID, handle, version as well as messages and errors that have occurred during the installation.
 */
public class PlugInEmailInfo
{

  private final Id _userId;

  private String _pluginVendor;

  private String _pluginHandle;

  private String _pluginVerison;

  private List<String> _messages;

  private List<Exception> _exceptionList;

  public PlugInEmailInfo(Id userId)
  {
    _messages = new ArrayList<String>();
    _exceptionList = new ArrayList<Exception>();
    _userId = userId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public String getPluginVendor()
  {
    return _pluginVendor;
  }

  public void setPluginVendor(String pluginVendor)
  {
    _pluginVendor = pluginVendor;
  }

  public String getPluginHandle()
  {
    return _pluginHandle;
  }

  public void setPluginHandle(String pluginHandle)
  {
    _pluginHandle = pluginHandle;
  }

  public String getPluginVerison()
  {
    return _pluginVerison;
  }

  public void setPluginVerison(String pluginVerison)
  {
    _pluginVerison = pluginVerison;
  }

  public List<String> getMessages()
  {
    return _messages;
  }

  public void addMessage(String message)
  {
    // New messages go to the front, so getMessages lists them newest first.
    _messages.add(0, message);
  }

  public List<Exception> getExceptionList()
  {
    return _exceptionList;
  }

  public void addException(Exception exception)
  {
    // Exceptions are also kept newest first, and the attachment prints stack traces in that order.
    _exceptionList.add(0, exception);
  }

  /**
   * Any recorded exception marks the install as failed, whatever messages were added.
   */
  public boolean hasError()
  {
    return CollectionUtils.notEmpty(_exceptionList);
  }
}
