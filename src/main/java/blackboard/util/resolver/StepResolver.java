package blackboard.util.resolver;

import blackboard.platform.forms.Step;

/**
 * Resolves the variables of the form step in use: <code>@X@step.pk_string@X@</code>.
 */
public class StepResolver extends IdentifiableResolver
{
  public StepResolver( Step stepInContext )
  {
    // A null step leaves its variables as written: the base resolver returns null.
    super( "step", stepInContext );
  }
}
