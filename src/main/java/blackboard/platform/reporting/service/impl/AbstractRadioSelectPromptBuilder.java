package blackboard.platform.reporting.service.impl;

public interface AbstractRadioSelectPromptBuilder
{
}
