/*
 * Hands the annotation mapping of ReportDefinition to DefaultIdentifiableDbPersister, which does
 * the saving and deleting; the second constructor argument is passed as false.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionDbPersister;

/**
 * Saves and deletes ReportDefinition objects.
 */
public class ReportDefinitionDbPersisterImpl extends DefaultIdentifiableDbPersister<ReportDefinition> implements ReportDefinitionDbPersister
{
  public ReportDefinitionDbPersisterImpl()
  {
    super(AnnotationMappingFactory.getMap(ReportDefinition.class), false);
  }
}
