/*
 * Declares how ReportBrand records are read, one by Id or all at once. Callers reach an
 * implementation through the shared Default factory rather than naming a class.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportBrand;

import java.util.List;

/**
 * Loader of ReportBrand objects.
 */
public interface ReportBrandDbLoader extends Loader
{
  public static final String TYPE = "ReportBrandDbLoader";

  /**
   * Built from this interface and the TYPE key, so the two must stay in step if either is renamed.
   */
  public static final DbLoaderFactory<ReportBrandDbLoader> Default = DbLoaderFactory.newInstance(ReportBrandDbLoader.class, TYPE);

  /**
   * KeyNotFoundException is declared apart from PersistenceException, so callers can tell a
   * missing brand from a failed read.
   */
  public ReportBrand loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public List<ReportBrand> loadAll() throws PersistenceException;
}
