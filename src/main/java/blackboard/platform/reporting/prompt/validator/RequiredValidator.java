package blackboard.platform.reporting.prompt.validator;

public interface RequiredValidator
{
}
