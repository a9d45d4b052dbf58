/*
 * Passes the ReportBrand mapping to DefaultLoadAllIdentifiableDbLoader, which does all the
 * loading; this class adds no queries of its own.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.DefaultLoadAllIdentifiableDbLoader;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.service.ReportBrandDbLoader;

/**
 * Loads ReportBrand objects.
 */
public class ReportBrandDbLoaderImpl extends DefaultLoadAllIdentifiableDbLoader<ReportBrand> implements ReportBrandDbLoader
{
  public ReportBrandDbLoaderImpl()
  {
    super(ReportBrandMappingFactory.getMap());
  }
}
