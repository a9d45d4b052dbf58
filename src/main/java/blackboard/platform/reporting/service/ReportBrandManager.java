/*
 * Gives service-level access to report brands: lookups by brand Id, by unit or for the system, a
 * check that a name is unique, and save and remove. None of these methods declares a checked
 * exception.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBrand;
import java.util.List;

public interface ReportBrandManager
{
  public boolean isReportBrandNameUnique(String oReportBrandName);
  public ReportBrand retrieveReportBrandFor(Id oBrandId);
  public List<ReportBrand> retrieveAllReportBrands();
  public List<ReportBrand> retrieveReportBrandsFor(Id oUnitId);
  public void save(ReportBrand oReportBrand);
  public List<ReportBrand> retrieveReportBrandsForSystem();
  public void remove(Id oBrandId);
}

