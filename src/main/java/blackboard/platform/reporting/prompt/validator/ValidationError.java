package blackboard.platform.reporting.prompt.validator;

public class ValidationError
{
}
