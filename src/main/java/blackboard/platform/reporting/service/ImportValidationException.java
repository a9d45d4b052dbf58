package blackboard.platform.reporting.service;

public class ImportValidationException extends Exception
{
}
