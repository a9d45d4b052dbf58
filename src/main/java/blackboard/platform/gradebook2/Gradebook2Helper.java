package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.List;

public class Gradebook2Helper
{
  /*
   * getCategory finds the category id passed in from the gradable item
   * in the list of gradebook types passed in and returns its display title,
   * or null if it didn't find a match; if no id or no list was passed in,
   * it returns the no-category title
   */
  public static String getCategory(List <GradebookType> types, Id categoryId)
  {    
    // Matches on the external string form of the ids. A null id or null list gives the no-category
    // title, while no match gives null, so callers must handle both results.
    if(categoryId != null && types != null)
    {
      String categoryIdStr = categoryId.toExternalString();
      
      for(GradebookType t : types)
      {
        if(t.getId().toExternalString().equals(categoryIdStr))
          return t.getDisplayedTitle();
      }

      return null;
    }
    return GradebookType.getNoCategoryTitle();
  }
}
