package blackboard.platform.context.impl;

import blackboard.persist.Id;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.Context;

import com.google.common.base.Preconditions;

/**
 * An implementation of AuditContainer
 * 
 * @see blackboard.platform.context.AuditContainer
 */
public class AuditContainerImpl implements AuditContainer
{
  /**
   * Both fields stay null only if the context returned null for them.
   */
  private Id _modifierId = null;
  private String _modifierIPAddress = null;
  
  
  /**
   * Creates AuditContainerImpl object
   * 
   * @param ctx an instance of Context 
   * 
   * @throws NullPointerException
   *             if <code>ctx</code> is <code>null</code>
   */
  public AuditContainerImpl(Context ctx)
  {
    // The user id and IP address are copied once at construction, so later changes to the context
    // do not show up in this container.
    Preconditions.checkNotNull(ctx, "Context can not be null"); 
    _modifierId = ctx.getUserId();
    _modifierIPAddress = ctx.getIPAddress();
  }
  
  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.AuditContainer#getModifierId()
   */
  public Id getModifierId()
  {
    return _modifierId;
  }
  
  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.context.AuditContainer#getModifierIPAddress()
   */
  public String getModifierIPAddress()
  {
    return _modifierIPAddress;
  }
}
