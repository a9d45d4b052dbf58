/*
 * Declares an empty public class with no fields or methods.
 */
package blackboard.platform.reporting;

public class Order
{
}
