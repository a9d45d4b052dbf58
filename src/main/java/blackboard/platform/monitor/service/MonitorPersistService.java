package blackboard.platform.monitor.service;

import blackboard.platform.CorePlatformService;

/**
 * Core service that saves the figures of the monitors into the monitor tables.
 */
public interface MonitorPersistService extends CorePlatformService
{
}
