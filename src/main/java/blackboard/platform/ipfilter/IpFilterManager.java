package blackboard.platform.ipfilter;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.ipfilter.impl.IpFilterManagerImpl;

import java.util.List;

/**
 * Handles management of IP Filters.
 */
public interface IpFilterManager
{
  public static final IFactory<? extends IpFilterManager> Factory =
    SingletonFactory.getTransactionWrappedFactory(IpFilterManager.class, new IpFilterManagerImpl());
  
  /**
   * Return List of IpFilters for given Id (Context) and by column.
   *  
   * @param columnRef
   *          foreign column reference setting the context
   * @param refId
   *          Id of context column reference
   * 
   * @return List of IpFilters
   */
public List<IpFilter> getFilters(String columnRef, Id refId);

  /**
   * Return String of IpFilters for given Id (Context) and by column
   *
   * @param columnRef
   *          foreign column reference setting the context
   * @param refId
   *          Id of context column reference
   * 
   * @return formatted string of IP Filters
   */
public String getFilterString(String columnRef, Id refId);

  /**
	 * For a given sourcing PK1 column reference, set the IpFilters for the given context Id.
   * @param filterString contains ip address ranges of exclusions and inclusions
   * @param columnRef foreign column reference setting the context
   * @param refId Id of context column reference
   */
  @Transaction
public void setFilters(String filterString, String columnRef, Id refId);

  /**
   * For a given column reference, set the IpFilters for the given context Id.
   * @param filters contains ip address ranges of exclusions and inclusions
   * @param columnRef foreign column reference setting the context
   * @param refId Id of context column reference
   */
  @Transaction
public void setFilters(List<IpFilter> filters, String columnRef, Id refId) ;

  /**
	 * Returns List of global IpFilter objects for Course or Organization.
	 * @return Course/Organization IP filters
	 */
public List<IpFilter> getCourseOrgGlobalFilters( boolean isOrganization);

  /**
	 * Returns String of global Course/Organization IP filters.
	 * @return Course/Organization IP filters string
	 */
public String getCourseOrgGlobalFilterString( boolean isOrganization);

  /**
	 * Sets the Course/Organization IP filters preferences into the database as Global.
	 * @param filterString IP filters as String for course
	 */
  @Transaction
public void setCourseOrgGlobalFilters( boolean isOrganization, String filterString);

  /**
	 * Sets the Course/Organization IP filters preferences into the database as Global.
	 * @param filters IP filters as List<IpFilter> for course
	 */

  @Transaction
public void setCourseOrgGlobalFilters( boolean isOrganization, List<IpFilter> filters);

  /**
   * Deletes the filters for the given column reference and Id.
   */
  @Transaction
public void deleteFilters(String columnRef, Id refId);

	/**
	 * Checks IP against source Filters
	 * 
	 * @param ip the IP address to check
	 * @return True if the IP address passes the filters otherwise False.
	 */
public boolean passesFilters(String ip, boolean isOrganization, String columnRef, Id refId, Id userId);
  
  /**
   * Loads the {@link IpFilterBlock}s for the provided context.
   * 
   * @param columnName
   *          foreign column reference setting the associated column, such as 'courses_pk1'
   * @param refId
   *          The PK1 for the columnName field
   * @param activeOnly
   *          If true, only blocks for users who weren't dismissed will be returned. Otherwise, all blocks will be
   *          returned.
   * 
   * @return The list of matching IpFilterBlocks
   */
public List<IpFilterBlock> getIpFilterBlocks(String columnName, Id refId, boolean activeOnly);
  
  /**
   * Ignores the IP filter block as well as any future block until dismissed.
   * 
   * @param userId
   *          The user whose IpFilterBlocks should be overridden.
   * @param overrideFilters
   *          Indicator for overriding filters
   * @param columnName
   *          foreign column reference setting the associated column
   * @param refId
   *          The PK1 for the columnName field
   */
  @Transaction
public void overRideFilterBlock(Id userId, boolean overrideFilters, String columnName, Id refId);
  
  /**
   * Dismisses the IP filter block.
   * 
   * @param filterBlockId
   *          The IpFilterBlock to dismiss
   */
  @Transaction
public void dismissFilterBlock(Id filterBlockId);
}
