/*
 * loadByBundleId selects the bundled report definitions whose bundleId matches. When
 * loadParameters is true, it runs one more query per definition to load that definition's
 * parameter values and attach them. Any exception, from either query, becomes a
 * ReportingException.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.BundledReportDefinitionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads bundled report definitions from report_bdl_report_def, with their values from
 * report_bdl_def_param_reg.
 */
public class BundledReportDefinitionManagerImpl extends SimpleDAO<BundledReportDefinition>
  implements BundledReportDefinitionManager
{
  public BundledReportDefinitionManagerImpl()
  {
    super(BundledReportDefinition.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<BundledReportDefinition> loadByBundleId(Id bundleId, boolean loadParameters) throws ReportingException
  {
    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(BundledReportDefinition.class));
      query.addWhere("bundleId", bundleId);
      // loadList returns a raw list, which is why the method suppresses the unchecked warning.
      List<BundledReportDefinition> defs = getDAOSupport().loadList(query);
      if (loadParameters)
      {
        for (BundledReportDefinition def : defs)
        {
          // This is one query per definition, so a bundle of 3 definitions with parameters costs 1
          // + 3 = 4 queries.
          SimpleSelectQuery params = new SimpleSelectQuery(BundledReportDefinitionParameterValueMappingFactory.getMap());
          params.addWhere("bundledReportDefId", def.getId());
          params.run();
          // The results are copied into a new list typed by the ParameterValue supertype, which
          // replaces whatever parameters the definition already held.
          def.setParameters(new ArrayList<ParameterValue>(params.getResults()));
        }
      }
      return defs;
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
}
