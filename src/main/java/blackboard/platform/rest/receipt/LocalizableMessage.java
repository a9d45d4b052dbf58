package blackboard.platform.rest.receipt;

import blackboard.data.course.Course;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * A message given by a bundle key and its arguments, turned into text in the user's language only
 * when it is shown.
 */
public class LocalizableMessage
{
  /**
   * Exactly one source is used: the plug-in bundle when a vendor id is set, otherwise the named
   * bundle.
   */
  private final String _bundle;
  private final String _vendorId;
  private final String _handle;
  private final String _key;
  private final String[] _args;
  /**
   * Only stored and returned. The text lookup here does not use it.
   */
  private final Course.ServiceLevel _serviceLevel;

  public LocalizableMessage(String bundle, String key, String[] args)
  {
    this(bundle, null, null, key, args, null);
  }

  /**
   * A message of the bundle of the plug-in with the vendor id and handle.
   */
  public LocalizableMessage(String vendorId, String handle, String key, String[] args)
  {
    this(null, vendorId, handle, key, args, null);
  }

  /**
   * A message for courses of the service level (course or organization).
   */
  public LocalizableMessage(String bundle, String key, String[] args, Course.ServiceLevel serviceLevel)
  {
    this(bundle, null, null, key, args, serviceLevel);
  }

  private LocalizableMessage(String bundle, String vendorId, String handle, String key, String[] args,
                             Course.ServiceLevel serviceLevel)
  {
    _bundle = bundle;
    _vendorId = vendorId;
    _handle = handle;
    _key = key;
    // The argument array is kept by reference, not copied.
    _args = args;
    _serviceLevel = serviceLevel;
  }

  /**
   * @return the bundle key of the message.
   */
  public String getLanguageKey()
  {
    return _key;
  }

  public Course.ServiceLevel getServiceLevel()
  {
    return _serviceLevel;
  }

  /**
   * @return the message in the current user's language.
   */
  public String getLocalizedMessage()
  {
    BbResourceBundle bundle;
    // When a vendor id is set, _bundle is ignored. A plug-in with this vendor id and handle must
    // be installed.
    if (null != _vendorId)
    {
      PlugIn plugIn = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle);
      bundle = BundleManagerFactory.getInstance().getPluginBundle(plugIn.getId());
    }
    else
    {
      bundle = BundleManagerFactory.getInstance().getBundle(_bundle);
    }
    // Null args uses the plain lookup. An empty array still goes through the argument form.
    return null == _args ? bundle.getString(_key) : bundle.getString(_key, (Object[]) _args);
  }
}
