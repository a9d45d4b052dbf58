package blackboard.platform.rest.content;

/**
 * An object (content item) that other objects, such as a forum, are attached to.
 */
public interface ContentDetailOwner
{
}
