package blackboard.platform.reporting.prompt;

public class RenderHelper
{
}
