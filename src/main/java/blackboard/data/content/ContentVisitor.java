package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

/**
 * An interface for consumers of content tree traversal utilities
 * following the visitor pattern.  
 * The visitor *is* the consumer of the code and can both do 
 * initialization in the ctor of an implementation as well as final processing
 * of data after the traversal.  This is the visitors responsibility.
 *
 */
@PublicAPI
public interface ContentVisitor
{
	 /**
	   * Visits the content's children.
	   * @param cnt the content being entered
	   */
	  public void visitContent(Content cnt);
	  
	  /**
	   * Leaves the content's children processing.
	   * @param cnt the content being left
	   */
	  public void leaveContent(Content cnt);	  
}
