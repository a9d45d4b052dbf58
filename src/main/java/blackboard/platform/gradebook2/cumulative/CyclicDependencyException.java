/*
 * Checked exception thrown by the item evaluators when an item id reappears among the ids already
 * being evaluated, carrying that item's id.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;

public class CyclicDependencyException extends Exception {

    private static final long serialVersionUID = -8908000453353730646L;

    private final Id _itemId;

    public CyclicDependencyException(Id itemId) {
        _itemId = itemId;
    }

    /**
     * Reports the item id rather than a message, since the constructor passes none to the
     * superclass.
     */
    public String toString() {
        String s = getClass().getName();
        String message = "itemId is " + _itemId;
        return (message != null) ? (s + ": " + message) : s;
    }
}
