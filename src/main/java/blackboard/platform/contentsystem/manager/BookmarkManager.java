package blackboard.platform.contentsystem.manager;

/**
 * Content system hook manager for bookmarks (saved locations in the content collection).
 */
public interface BookmarkManager
{
}
