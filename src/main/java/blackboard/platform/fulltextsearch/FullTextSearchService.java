/*
 * Declares the full-text search service: it hands out named indexes, keeps a registry of
 * document-type handlers looked up by doc type, and records insert, update and delete events for a
 * document of a given type and id.
 */
package blackboard.platform.fulltextsearch;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

import java.util.Collection;

/**
 * Provides access to the Blackboard Full Text Searching API
 */
public interface FullTextSearchService extends CorePlatformService, SingletonService
{
  Index getIndex(String name) throws FullTextSearchException;

  void registerDocTypeHandler(Class<? extends DocTypeHandler> handlerClass);

  DocTypeHandler getDocTypeHandler(String docType);

  Collection<DocTypeHandler> getDoctypeHandlers();

  void recreateIndex(String name) throws FullTextSearchException;

  void registerInsertEvent(String docType, Id id) throws FullTextSearchException;

  void registerUpdateEvent(String docType, Id id) throws FullTextSearchException;

  void registerDeleteEvent(String docType, Id id) throws FullTextSearchException;
}
