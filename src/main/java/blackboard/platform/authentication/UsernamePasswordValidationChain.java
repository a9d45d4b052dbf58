package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * A set of validation results used to determine the outcome of the user authentication. This reaps results from all the steps in the
 * user password authentication process. Mainly the validation and any pre or post validation checks that the system supports.
 */
@PublicAPI
public interface UsernamePasswordValidationChain
{
  /**
   * Gets the main validation step results.
   * 
   * @return All validation results (from the main validation step) in the order that they were run.
   */
  List<ValidationResult> getValidationResults();
  
  /**
   * Gets all pre validation check step results.
   * @return All pre validation check step results in the order that they were run.
   */
  List<ValidationResult> getPreValidationCheckResults();
  
  /**
   * Gets all post validation check step results.
   * @return All post validation check step results in the order that they were run.
   */
  List<ValidationResult> getPostValidationCheckResults();
}
