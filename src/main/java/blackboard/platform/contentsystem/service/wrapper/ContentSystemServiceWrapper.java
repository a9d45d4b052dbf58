/*
 * Wraps the content system implementation, which it loads by class name in serviceInit, or stands
 * in for it when that class cannot be loaded or started. The field _impl holds either the loaded
 * implementation or this wrapper itself, which marks the stub mode. Each other method checks _impl
 * != this and forwards the call. In stub mode, manager getters and getMimeType throw
 * RuntimeException, most boolean queries return false, canSaveArtifactFiles returns true, and void
 * calls do nothing. serviceInit must run first: before it _impl is null, which passes the check,
 * so a forwarded call throws NullPointerException.
 */
package blackboard.platform.contentsystem.service.wrapper;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.util.ExceptionUtil;

/**
 * If Content System is on the classpath, wrap its implementation; otherwise, provide stubbed-out methods.
 */
public class ContentSystemServiceWrapper implements ContentSystemServiceEx
{
  /**
   * Named as a string and loaded by reflection, so this class compiles and runs without the
   * implementing class being present.
   */
  private static final String CLASS_NAME = "blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImpl";
  /**
   * Null until serviceInit, then either the loaded implementation or this (the stub-mode
   * sentinel); it is never reset after that.
   */
  private ContentSystemServiceEx _impl;

  /**
   * {@inheritDoc}
   */
  public void serviceInit(ConfigurationService config)
  {
    try
    {
      // newInstance needs an accessible no-argument constructor; a failed lookup, a failed
      // construction or a failed cast all land in the catch below.
      _impl = (ContentSystemServiceEx) Class.forName(CLASS_NAME).newInstance();
      _impl.serviceInit(config);
    }
    catch (Throwable exc)
    {
      // The caught Throwable is passed to this utility before the fallback runs, because Throwable
      // also covers errors such as ThreadDeath and NoClassDefFoundError.
      ExceptionUtil.checkForThreadDeath(exc);
      // Reached as well when the implementation's own serviceInit throws, so that partly
      // initialised instance is dropped in favour of stub mode.
      _impl = this;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void serviceStartup() throws BbServiceException
  {
    // Stub mode has nothing to start, so startup and shutdown are skipped instead of recursing
    // into this wrapper.
    if (_impl != this)
    {
      _impl.serviceStartup();
    }
  }

  public Class<?> getServiceInterface()
  {
    // Gives the runtime class of the delegate, or ContentSystemServiceWrapper in stub mode, not an
    // interface type.
    return _impl.getClass();
  }

  /**
   * {@inheritDoc}
   */
  public void serviceShutdown() throws BbServiceException
  {
    if (_impl != this)
    {
      _impl.serviceShutdown();
    }
  }

  /**
   * {@inheritDoc}
   */
  public MetadataManager getMetadataManager()
  {
    if (_impl != this)
    {
      return _impl.getMetadataManager();
    }
    else
    {
      // Managers have no stub form; callers can check isContentSystemEnabled, which is false in
      // this mode, before asking for one.
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public DocumentManager getDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public DocumentManagerEx getDocumentManagerEx()
  {
    if (_impl != this)
    {
      return _impl.getDocumentManagerEx();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public BookmarkManager getBookmarkManager()
  {
    if (_impl != this)
    {
      return _impl.getBookmarkManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getArtifactDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager()
  {
    if (_impl != this)
    {
      return _impl.getSecurityManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public SecurityManagerEx getSecurityManagerEx()
  {
    if (_impl != this)
    {
      return _impl.getSecurityManagerEx();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public SearchManager getSearchManager()
  {
    if (_impl != this)
    {
      return _impl.getSearchManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public NavigationManager getNavigationManager()
  {
    if (_impl != this)
    {
      return _impl.getNavigationManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getPrivateDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public SessionDocumentManager getSessionDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getSessionDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public PlugInDocumentManager getPlugInDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getPlugInDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isContentSystemEnabled()
  {
    if (_impl != this)
    {
      return _impl.isContentSystemEnabled();
    }
    else
    {
      // In stub mode the content system always reports as disabled.
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isContentCollectionViewEnabled()
  {
    if (_impl != this)
    {
      return _impl.isContentCollectionViewEnabled();
    }
    else
    {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isContentSystemPath(String path)
  {
    if (_impl != this)
    {
      return _impl.isContentSystemPath(path);
    }
    else
    {
      // In stub mode no path, null included, counts as a content system path, and the argument is
      // never read.
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException
  {
    // In stub mode enabling is silently ignored, so isContentSystemEnabled still returns false
    // afterwards.
    if (_impl != this)
    {
      _impl.setContentSystemEnabled(isEnabled);
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isFileManagerAvailableToUser()
  {
    // Starts false and keeps that value in stub mode.
    boolean isAvailable = false;
    if (_impl != this)
    {
      isAvailable = _impl.isFileManagerAvailableToUser();
    }
    return isAvailable;
  }

  /**
   * {@inheritDoc}
   */
  public boolean canSaveArtifactFiles()
  {
    // Unlike the other flags this defaults to true, so in stub mode artifact files are reported as
    // savable.
    boolean canSave = true;
    if (_impl != this)
    {
      canSave = _impl.canSaveArtifactFiles();
    }
    return canSave;
  }

  /**
   * {@inheritDoc}
   */
  public void commitTransaction() throws PersistenceException
  {
    // Commit and rollback are no-ops in stub mode, since no delegate holds a transaction.
    if (_impl != this)
    {
      _impl.commitTransaction();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void rollbackTransaction()
  {
    if (_impl != this)
    {
      _impl.rollbackTransaction();
    }
  }

  /**
   * {@inheritDoc}
   */
  public BrandingDocumentManager getBrandingDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getBrandingDocumentManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public ResourceLinkManager getResourceLinkManager()
  {
    if (_impl != this)
    {
      return _impl.getResourceLinkManager();
    }
    else
    {
      throw new RuntimeException("Manager not available");
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getMimeType(String fileName)
  {
    if (_impl != this)
    {
      return _impl.getMimeType(fileName);
    }
    else
    {
      // Same stub-mode rule as the manager getters, but with a different message; fileName is not
      // read in stub mode.
      throw new RuntimeException("Service not available");
    }
  }
}
