package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

/**
 * Static availability checks on content by flag and date window.
 */
@PublicAPI
public class ContentManager
{
	/**
	 * Indicate whether or not the specified content is currently available
	 * to users, judged by the 'available' flag and the start and end dates.
	 * @param cnt the <code>Content</code> to check
	 * @return true iff the item appears available
	 */
	public static boolean checkAvailability(Content cnt)
	{
		boolean avl = true;
		avl = avl && cnt.getIsAvailable();	
		
		Calendar startDate = cnt.getStartDate();
		Calendar endDate = cnt.getEndDate();
		Calendar now = Calendar.getInstance();

		// A null start or end date leaves that side of the window open.
		if(startDate != null)
		{
			// before and after are strict, so an item whose start or end equals the current
			// instant counts as unavailable.
			avl = avl && startDate.before(now);
		}

		if(endDate != null)
			{
				avl = avl && endDate.after(now);
			}
		
		return avl;
	}


    /**
     * Does the same check as checkAvailability(Content) but walks up parent tree.  If any 
     * element of the tree is unavailable, we return false.
     *
     * @param   cnt -  <code>Content</code> can be the beginning of a parent tree
     * @param   checkParentFolder - <code>boolean</code> if true, walk parent tree.
     * @return true iff the item appears available
     */
    public static boolean checkAvailability(Content cnt, boolean checkParentFolder)
    {
        if (checkParentFolder)
        {
            boolean avl;
            // Checks cnt first, then each parent, stopping at the first unavailable one or when
            // getParent returns null.
            do
            {
                avl = checkAvailability(cnt);
                cnt = cnt.getParent();
            }
            while (avl && cnt != null);
            return avl;
        }
        return checkAvailability(cnt);
    }

}
