/*
 * Imports report packages from a zip stream, looks them up by name, removes them and synchronizes
 * them. An import problem surfaces as ImportValidationException.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ImportValidationException;
import java.util.zip.ZipInputStream;

public interface ReportPackageManager
{

  public ImportResults importPackage(ZipInputStream packageInputStream) throws ImportValidationException;
  public ReportPackage getPackage(String packageName);
  public void removePackage(String packageName) throws PersistenceException;
  public void synchronizeRemotePackage(String packageName);
}

