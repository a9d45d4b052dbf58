package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIToolConfig;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.BasicLTIDomainHostDAO;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.LTIToolConfigManagerFactory;
import blackboard.util.UrlUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides Domain Configuration management.
 */
public class BasicLTIDomainConfigManagerImpl implements BasicLTIDomainConfigManager {

    /**
     * Load the matching config by toolproxy id.
     * 
     * @param toolProxyId
     *            The id of the tool proxy to load the basic LTI domain config for
     * @return A populated BasicLTIDomainConfig object.
     * @throws KeyNotFoundException
     *             If the domain configuration was not found
     */
    @Override
    public BasicLTIDomainConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException {
        // Two lookups: the tool config first, then the domain config by the id it stores.
        LTIToolConfig toolConfig = LTIToolConfigManagerFactory.getInstance().loadByToolProxyId(toolProxyId);
        return BasicLTIDomainConfigManagerFactory.getInstance().loadById(toolConfig.getBltiDomainConfigid());
    }

    private static final Logger LOG = LoggerFactory.getLogger(BasicLTIDomainConfigManagerImpl.class);

    /**
     * Load the matching config by id.
     * 
     * @param id
     *            The id of the domain config to load
     * @return A populated BasicLTIDomainConfig object.
     * @throws KeyNotFoundException
     *             If the domain configuration was not found
     */
    public BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException {
        return BasicLTIDomainConfigDAO.getInstance().loadById(id);
    }

    /**
     * Load the matching config by domain.
     * 
     * @param domain
     *            The domain to load the basic LTI domain config for
     * @return A populated BasicLTIDomainConfig object.
     * @throws KeyNotFoundException
     *             If the domain configuration was not found
     */
    public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException {
        try {
            // Accepts a full URL as well as a bare host; a URL that cannot be parsed is reported
            // as not found.
            if (UrlUtil.isFullUrl(domain))
                domain = UrlUtil.extractHostFromUrl(domain);

            return BasicLTIDomainConfigDAO.getInstance().loadByDomain(domain);
        } catch (URISyntaxException e) {
            throw new KeyNotFoundException("Not found " + domain, e);
        }
    }

    /**
     * Loads all the Basic LTI domain configurations. This is potentially a very heavy query and may take a fair amount of time to run.
     * Use with caution.
     * 
     * @return The list of configs. Never returns null.
     */
    public List<BasicLTIDomainConfig> loadAll() {
        return BasicLTIDomainConfigDAO.getInstance().loadAll();
    }

    /**
     * Loads all the Basic LTI domain configurations, but don't load the hosts information - only counts. This is less heavy query than
     * {@link #loadAll}
     * 
     * @return The list of configs. Never returns null.
     */
    public List<BasicLTIDomainConfig> loadAllWithCounts() {
        return BasicLTIDomainConfigDAO.getInstance().loadAllWithCounts();
    }

    /**
     * Loads all the Basic LTI courses info related to a domain configuration with the given ID.
     * 
     * @return The list of courses. Never returns null.
     */
    public List<Course> loadAssociatedCoursesById(Id id) {
        return BasicLTIDomainConfigDAO.getInstance().loadAssociatedCoursesById(id);
    }

    /**
     * Delete an existing domain configuration. All associated domain hostnames and credentials will be removed in the process.
     * 
     * @param id
     *            The id of the config to remove
     */
    public void deleteById(Id id) {
        // Delete every placement of this domain that has no LTI message
        List<BasicLTIPlacement> placements = BasicLTIPlacementManager.Factory.getInstance().loadByDomainConfigId(id);
        for (BasicLTIPlacement placement : placements) {
            // Placements that carry an LTI message are kept.
            if (placement.getLtiMessageId() == null) {
                BasicLTIPlacementManager.Factory.getInstance().deleteById(placement.getId());
            }
        }

        try {
            BasicLTIDomainConfig domain = loadById(id);
            // A config serving all LTI types is downgraded to LTI 2 instead of deleted, so LTI 2
            // use survives.
            if (domain.getLtiType() == BasicLTIDomainConfig.LTIType.All) {
                // Keep the domain, now as LTI 2 only
                domain.setLtiType(BasicLTIDomainConfig.LTIType.LTI2);
                BasicLTIDomainConfigDAO.getInstance().persist(domain);
            } else {
                BasicLTIDomainConfigDAO.getInstance().deleteById(id);
            }
        } catch (KeyNotFoundException knfe) {
            // A missing config is logged, not thrown, so deleteByIds goes on with the remaining
            // ids.
            LOG.error("Unable to load blti domain " + id.getExternalString(), knfe);
        }
    }

    /**
     * Delete existing domain configurations. All associated domain hostnames and credentials will be removed in the process.
     * 
     * @param ids
     *            The id collection of configs to remove
     */
    public void deleteByIds(List<Id> ids) {
        for (Id id : ids) {
            deleteById(id);
        }
    }

    /**
     * Persists the given domain configuration. This includes any associated hosts and credentials. If an old config was loaded, this will
     * create a complete replacement for all associated information.
     * 
     * @param config
     *            The config to persist.
     */
    public void save(BasicLTIDomainConfig config) {
        BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();
        BasicLTIDomainHostDAO hostDao = BasicLTIDomainHostDAO.getInstance();

        // Persisting first gives a new config its id, which the hosts below need.
        configDao.persist(config);

        // since this is setId-able, we clean up the old hosts and replace it wholesale
        if (Id.isValid(config.getId()))
            hostDao.deleteByDomainConfigId(config.getId());

        // Every host is re-inserted with a cleared id after the old rows were deleted, so ids
        // never carry over.
        BasicLTIDomainHost primary = config.getPrimaryHost();
        if (primary != null) {
            primary.setId(Id.UNSET_ID);
            primary.setBasicLTIDomainConfigId(config.getId());
            primary.setPrimary(true);

            hostDao.persist(primary);
        }

        List<BasicLTIDomainHost> secondaryHosts = config.getSecondaryHosts();
        if (!secondaryHosts.isEmpty()) {
            for (BasicLTIDomainHost secondary : secondaryHosts) {
                secondary.setId(Id.UNSET_ID);
                secondary.setBasicLTIDomainConfigId(config.getId());
                secondary.setPrimary(false);

                hostDao.persist(secondary);
            }
        }
    }

    /**
     * Update the status on multiple configurations at once.
     * 
     * 
     * @param domainConfigIds
     *            The ids of the configurations to update
     * @param status
     *            The status to set
     */
    public void setStatus(List<Id> domainConfigIds, BasicLTIDomainConfig.Status status) {
        // Placement availability follows the new status of their domain configs

        BasicLTIPlacementManager placementMgr = BasicLTIPlacementManager.Factory.getInstance();

        for (Id configId : domainConfigIds) {

            List<BasicLTIPlacement> placements = placementMgr.loadByDomainConfigId(configId);
            List<Id> placementIds = new ArrayList<Id>();
            for (BasicLTIPlacement placement : placements) {               
               placementIds.add(placement.getId());
            }

            // Placements become available only when the status is Approved; any other status makes
            // them unavailable.
            if (placementIds.size() > 0) {
               placementMgr.setAvailability(placementIds, (status == BasicLTIDomainConfig.Status.Approved ? true : false));
            }
        }
        // The statuses are written after placement availability, for all ids in one bulk update.
        BasicLTIDomainConfigDAO.getInstance().bulkUpdateStatus(domainConfigIds, status);
   }

    /**
     * Ensure there is at least one domain configuration associated with the given domain. If a config already exists, it will be returned.
     * If not, a new default one will be created, configured with the current site defaults, and saved for later retrieval.
     * 
     * @param domain
     *            The domain to ensure the existence of.
     * @return The basic LTI domain configuration for the given domain
     */
    public BasicLTIDomainConfig ensureDomainConfig(String domain) {
        BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();
        BasicLTIDomainConfig result;
        try {
            result = configDao.loadByDomain(domain);
        } catch (KeyNotFoundException e) {
            // Only reached when no config exists, so repeated calls for a domain create just one
            // config.
            result = generateNewDefaultConfig();

            BasicLTIDomainHost host = new BasicLTIDomainHost();
            host.setPrimary(true);
            host.setDomain(domain);
            result.setPrimaryHost(host);

            save(result);
        }

        return result;
    }

    /**
     * Create a new domain configuration that is not yet attached to any domain.
     * 
     * @return The new populated configuration.
     */
    public BasicLTIDomainConfig generateNewDefaultConfig() {
        BasicLTIGlobalSettingsManager settingsManager = BasicLTIGlobalSettingsManagerFactory.getInstance();

        BasicLTIDomainConfig result = new BasicLTIDomainConfig();
        result.setMembershipService(settingsManager.isMembershipServiceAllowed());
        result.setSendEmail(settingsManager.isSendEmailDefault());
        result.setSendName(settingsManager.isSendNameDefault());
        result.setSendRole(settingsManager.isSendRoleDefault());
        result.setSendBatchUid(settingsManager.isSendBatchUidDefault());
        result.setSendUuid(settingsManager.isSendUuidDefault());
        result.setSendUserData(settingsManager.getDefaultSendUserData());
        result.setSplashMessage(settingsManager.getDefaultSplashMessage());
        BasicLTIDomainConfig.Status defaultStatus = settingsManager.getDefaultToolProviderStatus();
        // A new domain never starts as Excluded; that default is turned into NeedsApproval, so it
        // waits for an admin.
        result.setStatus(defaultStatus == BasicLTIDomainConfig.Status.Excluded ? BasicLTIDomainConfig.Status.NeedsApproval : defaultStatus);
        result.setUseSplash(settingsManager.isUseSplashDefault());

        return result;
    }
}
