/*
 * Supplies the Connect rules used to fill the user mapping table: how one user's mapping key is
 * derived, and the SQL expression that derives every user's key in bulk. It also provides a guard
 * that keeps only keys held by a single user, and a filter requiring first name, last name and at
 * least one phone field. The key field and phone fields come from the Connect synchronization
 * data. generateMappingKey fails when that data is absent, while the phone-field list falls back
 * to fixed names.
 */
package blackboard.platform.user.mapping.service.impl;

import blackboard.base.AppVersion;
import blackboard.data.user.UserColumnMapping;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.user.mapping.service.MappingSupport;
import blackboard.platform.user.mapping.service.MappingSupportException;
import blackboard.util.ConnectUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Constraints for the process of populating the userMap table for Connect mapping process
 */
public class ConnectMappingSupport extends MappingSupport
{

  @Override
  public boolean includeUnavailableUsers()
  {
    // Only available users get Connect mappings.
    return false;
  }

  @Override
  public String generateMappingKey(Id userId) throws MappingSupportException, PersistenceException
  {
    ConnectSynchronizationData syncData = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
    if (null == syncData)
    {
      throw new MappingSupportException("Error generating mapping key: No Connect synchronization "
                                    + "data found. Connect may not have been integrated.");
    }
    String mappingKeyValue = "";
    try
    {
      // The key is the first entry of the truncated Connect mapping key array for this user; an
      // unknown user becomes a MappingSupportException carrying the cause.
      mappingKeyValue = ConnectUtils.getTruncatedConnectMappingKeyArray(userId, null, syncData)[0];
    }
    catch (KeyNotFoundException knfe)
    {      
      throw new MappingSupportException("Error generating mapping key: User with id ["
                                        + userId + "] cannot be found in system.",
                                        knfe);      
    }
    
    // Empty results are rejected too, so a returned key is never empty.
    if(StringUtil.isEmpty(mappingKeyValue))
    {
      throw new MappingSupportException("Error generating mapping key: Mapping key value is null, empty " +
      		                              "or not a String or Id.");      
    }

    return mappingKeyValue;
  }
  
  public String getInitialMappingKeyGenerator(Query query) throws PersistenceException
  {
    ConnectSynchronizationData synchData = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
    
    String mappingField = UserColumnMapping.getColumnMappingByUserDef(synchData.getMappingKeyField()).name();
    
    // The primary-key column is used as is; any other mapped column is cut to its first 50
    // characters with the database's own substring function.
    if(StringUtil.isEqual(mappingField, UserColumnMapping.pk1.name()))
    {
      return mappingField;
    }
    else
    {          
      DbTypeFunctions functions = query.getBbDatabase().getType().getFunctions();    
      return functions.getFunction("substring").render(mappingField, 1, 50);
    }
    
  }
  
  public String getDuplicateGuard(Query query) throws PersistenceException
  {    
    String initialMappingKey = getInitialMappingKeyGenerator(query);
    
    // For a key expression K this yields "K in ( select K from users group by K having count(K) =
    // 1)", so when two users share a key, both are left out of the initial insert.
    StringBuilder sql = new StringBuilder();
    sql.append(initialMappingKey);
    sql.append(" in ( select ");
    sql.append(initialMappingKey);
    sql.append(" from users group by ");
    sql.append(initialMappingKey);
    sql.append(" having count(");
    sql.append(initialMappingKey);
    sql.append(") = 1)");
    
    return sql.toString();
  }

  /** 
   *  Requires at least one non-empty column from each required user property category.  
   */
  public String getInitialMappingFieldRestrictions(AppVersion appVersion)
  {    
    // SQL Server names its string-length function len; other database types use length.
    String sizeFunc = "sqlserver".equals(appVersion.getType()) ? "len" : "length";
    
    if(getRequiredUserProperties() == null)
      return "";
    
    StringBuilder sql = new StringBuilder();
    boolean isFirst = true;
    for(UserPropertyCategory propCategory : getRequiredUserProperties())
    {      
      // Categories are joined with and, properties within a category with or. With the properties
      // below, given name and family name must each be non-null and non-empty, and so must at
      // least one of the two phone columns.
      if(!isFirst)
      {
        sql.append(" and ");
      }
      sql.append("(");
      isFirst = false;
      
      for(String prop : propCategory.getProperties())
      {
        // Only the first database column mapped to the property is tested.
        String columnName = UserDbMap.MAP.getMapping(prop).getColumns()[0];
        sql.append("(").append(columnName).append(" is not null and ");
        sql.append(sizeFunc).append("(").append(columnName).append(") > 0 ) or ");
      }
      
      // drop the trailing " or "
      sql.delete(sql.length() - 4, sql.length());      
      sql.append(")");
    }    
    
    return sql.toString();
  }
  
  public List<UserPropertyCategory> getRequiredUserProperties()
  {
    List<UserPropertyCategory> userProps = new ArrayList<UserPropertyCategory>();
    userProps.add(new UserPropertyCategory("GivenName"));  // First Name
    userProps.add(new UserPropertyCategory("FamilyName")); // Last Name
    // The two phone properties named by the synchronization data form one category, so either
    // satisfies the requirement.
    userProps.add(new UserPropertyCategory(getPhoneNumberFields()));    // One of these fields is required    

    return userProps;
  }  

  
  private String[] getPhoneNumberFields()
  {    
    try
    {
      ConnectSynchronizationData data = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
      return new String[] { data.getSmsPhoneField(), data.getT2vPhoneField() };
    } catch (Exception e)
    {
      // Any failure reading the synchronization data, including its absence, falls back to these
      // two phone properties.
      return new String[] { "MobilePhone", "HomePhone1" };
    }
  }
}
