package blackboard.platform.monitor.service;

import blackboard.platform.SingletonService;

/**
 * Core service that saves the figures of the monitors into the monitor tables.
 */
public interface MonitorPersistService extends SingletonService
{
}
