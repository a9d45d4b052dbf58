package blackboard.platform.monitor.service.impl;

/**
 * Marker of the loaders that read the figures saved by the monitor persist listeners.
 */
public interface MonitorLoader
{
}
