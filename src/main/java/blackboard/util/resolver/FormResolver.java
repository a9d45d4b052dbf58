package blackboard.util.resolver;

import blackboard.platform.forms.Form;

/**
 * Resolves the variables of the form in use: <code>@X@form.pk_string@X@</code>.
 */
public class FormResolver extends IdentifiableResolver
{
  public FormResolver( Form formInContext )
  {
    // A null form leaves its variables as written: the base resolver returns null.
    super( "form", formInContext );
  }
}
