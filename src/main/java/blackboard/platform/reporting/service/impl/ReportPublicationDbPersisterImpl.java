/*
 * Database persister for ReportPublication objects, driven by the shared column map from
 * ReportPublicationMappingFactory. init first lets the base persister set itself up and then
 * registers its permissions under the "ReportPublication" name.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.base.AppVersion;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.reporting.service.ReportPublicationDbPersister;

public class ReportPublicationDbPersisterImpl extends DefaultIdentifiableDbPersister<ReportPublication> implements
        ReportPublicationDbPersister {

    public ReportPublicationDbPersisterImpl() {

        super(ReportPublicationMappingFactory.getMap(), false);
    }

    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion) {

        super.init(pm, appVersion);
        initPermissions("ReportPublication");
    }
}
