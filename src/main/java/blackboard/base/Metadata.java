package blackboard.base;

/**
 * A named value describing an item, such as the label and URL of a menu entry.
 */
public class Metadata extends NameValue
{
}
