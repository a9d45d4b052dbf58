package blackboard.platform.attributelist;

/**
 * A column that is always part of its list and cannot be removed by the user.
 */
public interface PermanentColumnDefinition extends AttributeColumnDefinition
{
}
