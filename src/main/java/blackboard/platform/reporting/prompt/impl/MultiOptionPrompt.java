package blackboard.platform.reporting.prompt.impl;

public class MultiOptionPrompt
{
}
