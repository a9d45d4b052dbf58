package blackboard.platform.reporting.service;

public interface RaterStatisticCalculator
{
}
