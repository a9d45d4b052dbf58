/*
 * Declares the lookup of the ReportBrandDefault that belongs to a work context. The implementation
 * is reached through the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportBrandDefault;

import java.util.List;

/**
 * Loader of ReportBrandDefault objects.
 */
public interface ReportBrandDefaultDbLoader extends Loader
{
  public static final String TYPE = "ReportBrandDefaultDbLoader";

  public static final DbLoaderFactory<ReportBrandDefaultDbLoader> Default = DbLoaderFactory.newInstance(ReportBrandDefaultDbLoader.class, TYPE);

  /**
   * The key is a work context Id, not the record's own Id. KeyNotFoundException is declared for a
   * context that has no stored default.
   */
  public ReportBrandDefault loadByWorkContextId(Id workCtxId) throws KeyNotFoundException, PersistenceException;
}
