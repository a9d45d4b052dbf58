/*
 * Implements the full-text search service. Doc-type handlers live in the extension registry under
 * the blackboard.platform.fullTextSearchDocTypeHandler point. Registering a handler adds an
 * extension source that names its class, and a lookup scans every registered handler for a
 * matching doc type. Indexes are cached per virtual installation and name in a map that
 * serviceStartup creates, so getIndex, shutdown and clearAllIndexes depend on startup having run.
 * Each insert, update or delete event is written as one row in ft_index_update_event, holding the
 * handler's id string and a one-letter operation code.
 */
package blackboard.platform.fulltextsearch.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DbTypeDML;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.SingletonService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.fulltextsearch.DocTypeHandler;
import blackboard.platform.fulltextsearch.FullTextSearchException;
import blackboard.platform.fulltextsearch.FullTextSearchService;
import blackboard.platform.fulltextsearch.Index;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FullTextSearchServiceImpl implements FullTextSearchService, SingletonService
{
  /**
   * Each event kind maps to the one-letter code stored in event_type; toString returns that code,
   * not the constant name.
   */
  public enum FullTextEventType
  {
    Insert("I"), Update("U"), Delete("D");

    private final String _operationCode;

    private FullTextEventType(String operationCode)
    {
      _operationCode = operationCode;
    }

    @Override
    public String toString()
    {
      return _operationCode;
    }

    /**
     * Create a {@link FullTextEventType} from the string representation of it.
     *
     * @param operationCode The string representation of an operation code.
     *
     * @return Event type from the string.
     * @throws java.lang.InstantiationException
     *          Thrown if the string is not proper operation code.
     */
    public static FullTextEventType fromString(String operationCode) throws InstantiationException
    {
      // A linear scan over the three constants with exact, case-sensitive matching. "U" returns
      // Update, while "u", "" or null fall through and throw.
      for (FullTextEventType type : FullTextEventType.values())
      {
        if (type.toString().equals(operationCode))
        {
          return type;
        }
      }
      throw new InstantiationException("Invalid operation code specified: \"" + operationCode + "\"");
    }
  }

  /**
   * Keyed by "<installation BbUid>:<index name>". It stays null until serviceStartup and is read
   * and written under the instance lock in getIndex.
   */
  private Map<String, IndexImpl> _indexLookupMap = null;

  @Override
  public DocTypeHandler getDocTypeHandler(String docType)
  {
    // A null doc type finds no handler; registerEvent turns that into an exception.
    if (docType == null)
    {
      return null;
    }

    Collection<DocTypeHandler> handlers = getDoctypeHandlers();

    for (DocTypeHandler handler : handlers)
    {
      // The first handler with an equal doc type wins. If two handlers share a doc type, the one
      // earlier in the registry's collection is used.
      if (docType.equals(handler.getDocType()))
      {
        return handler;
      }
    }

    return null;
  }

  @Override
  public void registerDocTypeHandler(Class<? extends DocTypeHandler> extClass)
  {
    // The handler is described within the namespace of the module that owns the extension point
    // and wrapped in a one-module source loaded with this class's class loader. An anonymous or
    // local class has no canonical name, so it yields null here.
    Module module = ExtensionRegistryFactory.getInstance().getExtensionPoint("blackboard.platform.fullTextSearchDocTypeHandler").getModule();

    String className = extClass.getCanonicalName();

    ExtensionImplTemplate extension = new ExtensionImplTemplate(module.getNamespace(), className, className, "blackboard.platform.fullTextSearchDocTypeHandler", true, false);
    ModuleTemplate moduleTemplate = new ModuleTemplate(module.getNamespace());
    moduleTemplate.getExtensions().add(extension);
    ExtensionSource extSource = new SimpleExtensionSource(Arrays.asList(moduleTemplate), getClass().getClassLoader(), null);
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(extSource);
  }

  @Override
  public Collection<DocTypeHandler> getDoctypeHandlers()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.fullTextSearchDocTypeHandler");
  }

  @Override
  public Index getIndex(String name) throws FullTextSearchException
  {
    // The whole lookup-or-create runs under the instance lock, so two threads asking for the same
    // key share one IndexImpl.
    synchronized (this)
    {
      VirtualInstallation vInst = null;
      try
      {
        ContextManager cMgr = ContextManagerFactory.getInstance();
        vInst = cMgr.getContext().getVirtualInstallation();
      }
      catch (Exception e)
      {
        throw new FullTextSearchException(e);
      }

      // For example, installation uid "abc" and name "content" give the key "abc:content". The
      // same name under another installation gets a separate IndexImpl.
      String key = vInst.getBbUid() + ":" + name;
      IndexImpl _ii = _indexLookupMap.get(key);
      if (_ii == null)
      {
        // The constructor opens or creates the index directory and registers a cache listener, so
        // this happens only once per key while the map holds it.
        _ii = new IndexImpl(vInst, name);
        _indexLookupMap.put(key, _ii);
      }

      return _ii;
    }
  }

  @Override
  public void recreateIndex(String name) throws FullTextSearchException
  {
    // The cast holds because getIndex only ever returns IndexImpl instances from the map.
    IndexImpl _ii = (IndexImpl) getIndex(name);
    _ii.recreateIndex();
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  @Override
  public void serviceShutdown() throws BbServiceException
  {
    // Only forgets the cached IndexImpl objects; after a new startup, getIndex creates fresh ones.
    _indexLookupMap.clear();
  }

  @Override
  public void serviceStartup() throws BbServiceException
  {
    // A new, empty map is created on every startup.
    _indexLookupMap = new HashMap<String, IndexImpl>();
  }

  @Override
  public void registerInsertEvent(String docType, Id id) throws FullTextSearchException
  {
    registerEvent(docType, id, FullTextEventType.Insert);
  }

  @Override
  public void registerUpdateEvent(String docType, Id id) throws FullTextSearchException
  {
    registerEvent(docType, id, FullTextEventType.Update);
  }

  @Override
  public void registerDeleteEvent(String docType, Id id) throws FullTextSearchException
  {
    registerEvent(docType, id, FullTextEventType.Delete);
  }

  public void clearAllIndexes()
  {
    _indexLookupMap.clear();
  }

  private void registerEvent(String docType, Id id, FullTextEventType event) throws FullTextSearchException
  {
    // An unknown doc type fails before any database work.
    DocTypeHandler handler = getDocTypeHandler(docType);
    if (null == handler)
    {
      throw new FullTextSearchException("Unable to determine doctype handler for " + docType);
    }

    // The handler decides how the Id becomes document_id; BaseDocTypeHandler uses its hashCode.
    String idString = handler.getIdString(id);

    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();

    // The database dialect builds the insert for these four columns, and the placeholders are
    // filled in the same order below.
    String eventsPopulateStmt = dml
        .insert("ft_index_update_event", Lists.newArrayList("document_type", "document_id", "event_type", "event_date"));
    PreparedStatement eventsPopulatePreparedStmt = null;
    Connection con = null;
    try
    {
      // The connection and the statement are handed back in finally even when preparing or
      // executing fails.
      con = ConnectionManager.getDefaultConnection();
      eventsPopulatePreparedStmt = con.prepareStatement(eventsPopulateStmt);
      eventsPopulatePreparedStmt.setString(1, docType);
      eventsPopulatePreparedStmt.setString(2, idString);
      eventsPopulatePreparedStmt.setString(3, event.toString());
      eventsPopulatePreparedStmt.setDate(4, new Date(System.currentTimeMillis()));
      eventsPopulatePreparedStmt.executeUpdate();
    }
    catch (Exception e)
    {
      // The failure is logged with id, doc type and operation code before being rethrown wrapped.
      LogServiceFactory.getInstance().logError("The index event of id: " + idString + ", doc type: " + docType + ", event type:" + event.toString() + " cannot be registered.", e);
      throw new FullTextSearchException(e);

    }
    finally
    {
      DbUtil.close(eventsPopulatePreparedStmt);
      ConnectionManager.releaseDefaultConnection(con);
    }
  }
}
