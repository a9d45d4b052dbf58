package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Lesson;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.List;

/**
 * Helper for learning units.
 *
 */
public class LearningUnitHelper
{
  /**
   * Gets the content item's containing learning unit, based on the current context
   * configured in {@link ContextManagerFactory}.
   *
   * @return the context's containing learning unit, or null if there is none.
   */
  public static Lesson getContainingLearningUnit() throws PersistenceException
  {
    // Returns null when the current context has no content.
    Context context = ContextManagerFactory.getInstance().getContext();
    if (context.hasContentContext())
    {
      return getContainingLearningUnit(context.getContent());
    }

    return null;
  }

  /**
   * Gets the item's containing learning unit, based on the passed-in content
   * item's ancestors (course, parent folder, etc.).
   *
   * @param content The content item being checked
   *
   * @return the item's containing learning unit, or null if there is none.
   */
  public static Lesson getContainingLearningUnit(Content content) throws PersistenceException
  {
    // An ancestor lesson takes priority over the item itself. The first lesson in path order wins.
    List<Content> ancestors = ContentDbLoader.Default.getInstance().loadContentPath(content.getId());
    for (Content ancestor : ancestors)
    {
      if (ancestor.getIsLesson() && ancestor instanceof Lesson)
      {
        //load again to retrieve the fields committed to DB.
        ancestor = ContentDbLoader.Default.getInstance().loadById(ancestor.getId());
        return (Lesson) ancestor;
      }
    }

    // The item itself is returned only when no ancestor is a lesson, and it is not reloaded.
    if (content.getIsLesson() && content instanceof Lesson)
      return (Lesson) content;
    else
      return null;
  }

}
