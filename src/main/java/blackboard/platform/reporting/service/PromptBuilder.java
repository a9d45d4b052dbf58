package blackboard.platform.reporting.service;

public interface PromptBuilder
{
}
