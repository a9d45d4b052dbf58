/*
 * Collects the implementations registered in the extension registry for five authentication
 * extension points, one getter per point, each keyed by a fixed id. Each getter hands back its
 * extensions as a list of the matching interface type. The getters query the registry on every
 * call and the class keeps no state, so one shared instance reached through Factory serves all
 * callers. AuthenticationListenerHelper uses the listener list to dispatch authentication events.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.PostLoginUrlInterceptor;
import blackboard.platform.authentication.UsernamePasswordAuthenticationProviderFilter;
import blackboard.platform.authentication.UsernamePasswordPostValidationCheck;
import blackboard.platform.authentication.UsernamePasswordPreValidationCheck;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A convenience class for getting all the extensions for the Auth Admin Framework in one shot.
 */
public class AuthenticationExtensionHelper
{
  public List<AuthenticationListener> getAllAuthenticationListeners()
  {
    Collection<AuthenticationListener> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.authListener" );

    // Copying into a new ArrayList means a caller that adds, removes or sorts entries changes only
    // its own list, not the registry's collection.
    return new ArrayList<AuthenticationListener>( extensions );
  }

  public List<UsernamePasswordAuthenticationProviderFilter> getAllUsernamePasswordAuthenticationProviderFilters()
  {
    Collection<UsernamePasswordAuthenticationProviderFilter> extensions = ExtensionRegistryFactory.getInstance()
        .getExtensions( "blackboard.platform.authUserPassFilter" );

    return new ArrayList<UsernamePasswordAuthenticationProviderFilter>( extensions );
  }

  public List<UsernamePasswordPreValidationCheck> getAllUsernamePasswordPreValidationChecks()
  {
    Collection<UsernamePasswordPreValidationCheck> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.authUserPassPreValidation" );

    return new ArrayList<UsernamePasswordPreValidationCheck>( extensions );
  }

  public List<UsernamePasswordPostValidationCheck> getAllUsernamePasswordPostValidationChecks()
  {
    Collection<UsernamePasswordPostValidationCheck> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.authUserPassPostValidation" );

    return new ArrayList<UsernamePasswordPostValidationCheck>( extensions );
  }

  public List<PostLoginUrlInterceptor> getAllPostLoginUrlInterceptors()
  {
    // The getters differ only in extension-point id and element type, so a new extension type
    // follows the same pattern.
    Collection<PostLoginUrlInterceptor> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.authPostLoginUrlInterceptor" );

    return new ArrayList<PostLoginUrlInterceptor>( extensions );
  }

  /**
   * The class has no fields, so callers sharing the instance this factory returns carry no state
   * between them.
   */
  public static final IFactory<AuthenticationExtensionHelper> Factory = SingletonFactory
      .getFactory( AuthenticationExtensionHelper.class );
}
