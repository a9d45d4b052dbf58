/*
 * Collects the results of one username/password attempt in three ordered lists: pre-validation
 * checks, validation and post-validation checks. Each list is filled through its own add method
 * and read back as an unmodifiable view, and toString renders all three as a plain text block for
 * logging.
 */
package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.UsernamePasswordValidationChain;
import blackboard.platform.authentication.ValidationResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsernamePasswordValidationChainImpl implements UsernamePasswordValidationChain
{
  /**
   * The lists are created once in the constructor and never replaced, so the getters never return
   * null. Results keep insertion order, and duplicates are kept.
   */
  private List<ValidationResult> _validationResults;
  private List<ValidationResult> _preValidationResults;
  private List<ValidationResult> _postValidationResults;

  public UsernamePasswordValidationChainImpl()
  {
    _validationResults = new ArrayList<ValidationResult>();
    _preValidationResults = new ArrayList<ValidationResult>();
    _postValidationResults = new ArrayList<ValidationResult>();
  }

  public void addValidationResult(ValidationResult result)
  {                               
    _validationResults.add(result);
  }

  public void addPreValidationCheckResult(ValidationResult result)
  {                               
    _preValidationResults.add(result);
  }


  public void addPostValidationCheckResult(ValidationResult result)
  {
    _postValidationResults.add(result);
  }


  /** {@inheritDoc} */
  public List<ValidationResult> getPostValidationCheckResults()
  {
    // The view is read-only but follows the list, so results added after this call still show
    // through it.
    return Collections.unmodifiableList(_postValidationResults);
  }

  /** {@inheritDoc} */
  public List<ValidationResult> getPreValidationCheckResults()
  {
    return Collections.unmodifiableList(_preValidationResults);
  }
  
  /** {@inheritDoc} */
  @Override
  public List<ValidationResult> getValidationResults()
  {
    return Collections.unmodifiableList(_validationResults);
  }

  /** {@inheritDoc} */
  public String toString()
  {
    StringWriter result = new StringWriter();
    PrintWriter pw = new PrintWriter(result);
    
    pw.println("[Validation Chain]");
    
    // pre validation check results
    if (!_preValidationResults.isEmpty())
    {
      pw.println("** Pre Validation Results **");
      for (ValidationResult vr : _preValidationResults)
      {
        pw.println(vr.toString());
      }
    }
    
    // validation check results
    pw.println("** Validation Results **");
    for (ValidationResult vr : _validationResults)
    {
      pw.println(vr.toString());
    }
    
    // post validation check results
    if (!_postValidationResults.isEmpty())
    {
      pw.println("** Post Validation Results **");
      for (ValidationResult vr : _postValidationResults)
      {
        pw.println(vr.toString());
      }
    }
    
    return result.toString();
  }
}
