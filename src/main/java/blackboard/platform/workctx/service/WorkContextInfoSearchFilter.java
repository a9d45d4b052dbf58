package blackboard.platform.workctx.service;

import java.io.Serializable;
import java.util.Comparator;

/**
 * WorkContextInfoSearchFilter is used to search the various entity types supported by Workspace.
 * @see WorkContextInfoSearch
 */
public interface WorkContextInfoSearchFilter {
    
    // Check if current user has permission to view this entity.
    public boolean hasViewEntitlement();
    
    // Entity type e.g. resource
    public String getEntityType();
    
    // Display label. This string will appear on the UI.
    public String getDisplayLabel();
    
    // Filter key e.g. "blogs"
    public String getFilterKey();
    
    // The order in which entity type should appear on the UI
    public int getOrderIndex();
    
    /**
     * Sorts filters by ascending order index. Equal indexes compare as equal, so a stable sort
     * keeps their input order. Comparing with < rather than subtraction avoids int overflow.
     */
    public static class FilterOrderComparator implements Comparator<WorkContextInfoSearchFilter>, Serializable{

        private static final long serialVersionUID = 671083105512170337L;

        @Override
        public int compare(WorkContextInfoSearchFilter firstObj, WorkContextInfoSearchFilter secondObj) throws ClassCastException {
            // A null filter throws NullPointerException.
            if(firstObj.getOrderIndex() < secondObj.getOrderIndex()) return -1;
            if(firstObj.getOrderIndex() > secondObj.getOrderIndex()) return 1;
            return 0;
        }
    }
}
