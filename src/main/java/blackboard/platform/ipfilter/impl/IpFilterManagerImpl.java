/*
 * Stores, loads and checks ordered lists of IP filters attached to a target row, which is
 * identified by a column name and an id, using IpFilterDAO, and it records rejected accesses
 * through IpFilterBlockDAO. Course-wide and organization-wide global filters are stored against
 * the default course or organization design template, whose ids are looked up once and kept in
 * static fields. Saving filters replaces the whole stored set: existing rows are deleted, then
 * each new filter is added with its list index as its priority order. Access checks use a target's
 * own filters in place of the global ones when it has any. Overriding a block puts an ALLOW line
 * for the blocked address at the front of the target's filters and removes that address's block
 * records.
 */
package blackboard.platform.ipfilter.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ipfilter.IpFilterBlock;
import blackboard.platform.ipfilter.IpFilterManager;
import blackboard.util.IpFilterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility Manager to manage IP filters for course tools.
 */
public class IpFilterManagerImpl implements IpFilterManager
{
  /**
   * Column name under which global filters are keyed to a design template id.
   */
  private static final String DESIGN_TEMPLATE_REF_COLUMN_NAME = "design_template_pk1";
  /**
   * Cached ids of the default course and organization design templates, which getDesignTemplateId
   * fills together.
   */
  private static Id crsDesTempRefId;
  private static Id orgDesTempRefId;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilterString(String refColumnName, Id refId)
  {
    // Loads the target's filters and turns them into their text form with IpFilterUtil.
    return IpFilterUtil.getTextFilterList(IpFilterDAO.get().loadByColumnNameAndRefId(refColumnName, refId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IpFilter> getFilters(String refColumnName, Id refId)
  {
    return IpFilterDAO.get().loadByColumnNameAndRefId(refColumnName, refId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFilters(String ipFilters, String refColumnName, Id refId)
  {
    // Convert filter string to list of IpFilter objects.
    List<IpFilter> ipFilterList = IpFilterUtil.parseFilterList(ipFilters);
    setFilters(ipFilterList, refColumnName, refId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFilters(List<IpFilter> ipFilters, String refColumnName, Id refId)
  {
    // Clear any existing filters before adding the new ones.
    deleteFilters(refColumnName, refId);
    // The old filters are already deleted at this point, so a null list leaves the target with no
    // filters.
    if (null == ipFilters)
      return;

    // Save each filter persisting its position in the list.
    IpFilterDAO dao = IpFilterDAO.get();
    // Priority numbers start at 0 and follow list order, so filters [A, B, C] get 0, 1 and 2;
    // passesFilters sorts by these numbers to restore that order.
    int priorityOrder = 0;
    for (IpFilter filter : ipFilters)
    {
      filter.setPriorityOrder(priorityOrder++);
      dao.addFilter(filter, refColumnName, refId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IpFilter> getCourseOrgGlobalFilters(boolean isOrg)
  {
    return getFilters(DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCourseOrgGlobalFilterString(boolean isOrg)
  {
    return IpFilterUtil.getTextFilterList(getCourseOrgGlobalFilters(isOrg));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCourseOrgGlobalFilters(boolean isOrg, String filterString)
  {
    setCourseOrgGlobalFilters(isOrg, IpFilterUtil.parseFilterList(filterString));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCourseOrgGlobalFilters(boolean isOrg, List<IpFilter> filters)
  {
    setFilters(filters, DESIGN_TEMPLATE_REF_COLUMN_NAME, getDesignTemplateId(isOrg));
  }

  /**
   * Both ids are loaded when either one is null, so a single lookup fills the cache for courses
   * and organizations; any failure is rethrown as RuntimeBbServiceException.
   */
  private Id getDesignTemplateId(boolean isOrg)
  {
    // Save off the design template id so we don't keep querying for it.
    if (null == crsDesTempRefId || null == orgDesTempRefId)
    {
      try
      {
        DesignTemplateDbLoader desTempLoader = DesignTemplateDbLoader.Default.getInstance();
        crsDesTempRefId = desTempLoader.loadByTemplateUid(DesignTemplate.TemplateUid.COURSE_DEFAULT.getTemplateUid())
            .getId();
        orgDesTempRefId = desTempLoader.loadByTemplateUid(DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT.getTemplateUid())
            .getId();
      }
      catch (Exception e)
      {
        throw new RuntimeBbServiceException(e);
      }
    }
    return (isOrg ? orgDesTempRefId : crsDesTempRefId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteFilters(String refColumnName, Id refId)
  {
    IpFilterDAO dao = IpFilterDAO.get();
    // Filters are removed one row at a time by the id of each loaded filter; a null result means
    // there is nothing to delete.
    List<IpFilter> filters = dao.loadByColumnNameAndRefId(refColumnName, refId);
    if (null == filters)
      return;
    for (IpFilter filter : filters)
    {
      dao.deleteById(filter.getId());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean passesFilters(String ipAddress, boolean isOrg, String courseOrgRefColumn, Id courseOrgId, Id userId)
  {
    // If no allow/deny instructions are present then the user passes.
    List<IpFilter> globalIpFilters = getCourseOrgGlobalFilters(isOrg);
    // Global filters act as the switch: when none are configured, every address passes, even if
    // the target has filters of its own.
    if (null == globalIpFilters || globalIpFilters.size() == 0)
      return true;

    // If custom filters exist, they override global filters.
    List<IpFilter> customIpFilters = getFilters(courseOrgRefColumn, courseOrgId);
    // A non-empty custom list replaces the global list completely; the two are not merged.
    List<IpFilter> ipFilters = (null != customIpFilters && customIpFilters.size() > 0 ? customIpFilters
        : globalIpFilters);
    // Sorts ascending by priority order so that checkFilters sees the filters in the order they
    // were saved.
    Collections.sort(ipFilters, new Comparator<IpFilter>()
    {
      @Override
      public int compare(IpFilter fb1, IpFilter fb2)
      {
        return Integer.compare(fb1.getPriorityOrder(), fb2.getPriorityOrder());
      }
    });
    boolean passes = IpFilterUtil.checkFilters(ipAddress, ipFilters);
    // if user did not pass, store information in log table.
    if (!passes && Id.isValid(userId))
    {
      IpFilterBlockDAO.get().addFilterBlock(userId, ipAddress, courseOrgRefColumn, courseOrgId);
    }

    return passes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IpFilterBlock> getIpFilterBlocks(String refColumnName, Id refId, boolean allowDuplicates)
  {
    try
    {
      List<IpFilterBlock> list = IpFilterBlockDAO.get().loadByColumnNameAndRefId(refColumnName, refId);
      // When duplicates are allowed, the DAO list is returned unchanged and no block counts are
      // set.
      if (allowDuplicates)
        return list;

      // we want to group these based on name/ip and then only return the most recent one.
      Map<String, List<IpFilterBlock>> map = new HashMap<String, List<IpFilterBlock>>();
      for (IpFilterBlock ipFilterBlock : list)
      {
        String key = ipFilterBlock.getFormattedUserName() + ipFilterBlock.getIpAddress();
        List<IpFilterBlock> tempList = map.get(key);
        if (null == tempList)
        {
          tempList = new ArrayList<IpFilterBlock>();
          map.put(key, tempList);
        }
        tempList.add(ipFilterBlock);
      }

      // now, order each list by date so the latest one is last, then update the count.
      List<IpFilterBlock> retList = new ArrayList<IpFilterBlock>();
      for (Map.Entry<String, List<IpFilterBlock>> entry : map.entrySet())
      {
        List<IpFilterBlock> tempList = entry.getValue();
        Collections.sort(tempList, new Comparator<IpFilterBlock>()
        {
          @Override
          public int compare(IpFilterBlock fb1, IpFilterBlock fb2)
          {
            return fb1.getDateCreated().compareTo(fb2.getDateCreated());
          }
        });
        // After the ascending date sort the last entry is the newest; it is given the size of its
        // group, so three blocks with the same key return one block with a count of 3.
        IpFilterBlock lastIpFilterBlock = tempList.get(tempList.size() - 1);
        lastIpFilterBlock.setNumBlocksForUser(tempList.size());
        retList.add(lastIpFilterBlock);
      }

      // The result follows HashMap iteration order, not date order.
      return retList;
    }
    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void overRideFilterBlock(Id filterBlockId, boolean isOrg, String refColumnName, Id refId)
  {
    try
    {
      String filterString = getFilterString(refColumnName, refId);
      // A null filter string falls back to the global text, so the override copies the global
      // rules into the target's own filter list.
      if (null == filterString)
      {
        // Fall back to the global ip filters.
        filterString = getCourseOrgGlobalFilterString(isOrg);
      }

      IpFilterBlock ipFilterBlock = IpFilterBlockDAO.get().loadById(filterBlockId);
      String ipAddress = ipFilterBlock.getIpAddress();
      // Set allow str before any deny commands for the address.
      String allowStr = "ALLOW " + ipAddress;
      // The ALLOW line is parsed first, so setFilters gives it priority 0 and saves the combined
      // list as the target's own filters, replacing what was stored.
      filterString = allowStr + "\n" + filterString;

      setFilters(filterString, refColumnName, refId);

      // dismiss every block from that ip address.
      List<IpFilterBlock> list = IpFilterBlockDAO.get().loadByColumnNameAndRefId(refColumnName, refId);
      // Every block for this target that comes from the same address is dismissed, not only the
      // block passed in as filterBlockId.
      for (IpFilterBlock ipBlock : list)
      {
        if (ipBlock.getIpAddress().equals(ipAddress))
        {
          dismissFilterBlock(ipBlock.getId());
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeBbServiceException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dismissFilterBlock(Id filterBlockId)
  {
    IpFilterBlockDAO.get().deleteById(filterBlockId);
  }
}
