package blackboard.platform.reporting.service.birt;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.util.ResourceLocatorImplBase;

/**
 * BbResourceLocator class is an implementation of {@link IResourceLocator}. The finder is initialized with a base path.
 * "file:" URIs are resolved directly. If a resource path is absolute, the finder will search according to the path;
 * if it is relative, it is resolved against the base path.
 */
public class BbResourceLocator implements IResourceLocator
{
  private static final String FILE_URI_SCHEME = "file:"; //$NON-NLS-1$

  private final String _path;
  private final IResourceLocator _delegate = new ResourceLocatorImplBase();
  private final Log _log = LogServiceFactory.getInstance();

  /**
   * Constructor of BbResourceLocator class.
   * 
   * @param path base path of this finder.
   */
  public BbResourceLocator(String path)
  {
    _path = path;
  }

  /**
   * @see org.eclipse.birt.report.model.api.IResourceLocator#findResource(org.eclipse.birt.report.model.api.ModuleHandle, java.lang.String, int)
   */
  @Override
  public URL findResource(ModuleHandle moduleHandle, String resource, int type)
  {
    return findResource(moduleHandle, resource, type, Collections.emptyMap());
  }

  @SuppressWarnings("rawtypes")
  public URL findResource(ModuleHandle moduleHandle, String resource, int type, Map map)
  {
    if (resource == null)
    {
      return null;
    }
    if (resource.startsWith(FILE_URI_SCHEME))
    {
      try
      {
        // A well-formed "file:" URI is returned directly without the base path or the delegate.
        return new URI(resource).toURL();
      }
      catch (Exception e)
      {
        _log.logError(resource, e);
        // On a malformed URI the scheme is stripped and the remainder is treated as an ordinary
        // path, relative or absolute.
        resource = resource.substring(FILE_URI_SCHEME.length());
      }
    }
    // if the path is absolute, resource will be returned;
    File f = new File(resource);
    // if the path is relative, will search in path
    if (!f.isAbsolute())
    {
      // Relative paths resolve against the base path given at construction; a null base path makes
      // this resolve relative to the working directory.
      f = new File(_path, resource);
    }

    try
    {
      // Canonicalizing collapses ".." and symbolic links before the delegate sees the path.
      return _delegate.findResource(moduleHandle, f.getCanonicalPath(), type);
    }
    catch (IOException err)
    {
      _log.logDebug(err.getMessage(), err);
      return null;
    }
    catch (AccessControlException ace)
    {
      _log.logWarning("Unable to load reporting resource", ace);
      return null;
    }
  }
}
