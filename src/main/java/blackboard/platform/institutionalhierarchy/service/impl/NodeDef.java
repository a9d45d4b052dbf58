package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.data.IdentifiableDef;

/**
 * Persistence definition representing the database mapping for the NodeInternal Object
 */
public interface NodeDef extends IdentifiableDef {

  /**
   * Persistence name for <tt>nodeId</tt>
   */
  public static final String NODE_ID = "nodeId";

  /**
   * Persistence name for <tt>parentNodeId</tt>
   */
  public static final String PARENT_NODE_ID = "parentNodeId";
  
  /**
   * Persistence name for <tt>dataSourceId</tt>
   */
  public static final String DATA_SOURCE_ID = "dataSourceId";
  
  /**
   * Persistence name for <tt>identifier</tt>
   */
  public static final String IDENTIFIER = "identifier";
  
  /**
   * Persistence name for <tt>name</tt>
   */
  public static final String NAME = "name";

  /**
   * Persistence name for <tt>description</tt>
   */
  public static final String DESCRIPTION = "description";
  
  /**
   * Persistence name for <tt>parentName</tt>
   */
  public static final String PARENT_NAME = "parentName";

  /**
   * Persistence name for <tt>createdDate</tt>
   */
  public static final String CREATED_DATE = "createdDate";

  /**
   * Persistence name for <tt>modifiedDate</tt>
   */
  public static final String MODIFIED_DATE = "modifiedDate";
  
}
