/*
 * Builds the form-editing context for a request. Each loader reads one request parameter, loads
 * the matching form, step, instructions, entity record or field, and appends an id entry and an
 * object entry to a list shared by all loaders; the form, step and entity-record loaders also
 * attach a resolver to the context. resolveKeys runs the loaders in a fixed order and returns the
 * list. A load that fails is logged at info level and adds nothing. The entitlement and security
 * methods return empty inherited constants.
 */
package blackboard.platform.context.impl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.Instructions;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.service.FieldDbLoader;
import blackboard.platform.forms.service.FormManagerFactory;
import blackboard.platform.forms.service.InstructionsDbLoader;
import blackboard.platform.forms.service.StepDbLoader;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.EntityRecordResolver;
import blackboard.util.resolver.FormResolver;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.StepResolver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FormContextHandlerImpl implements ContextHandler
{
  /**
   * Each of these names serves both as a request parameter name and as the context key under which
   * the loaded id is stored, so renaming one changes both the URL contract and the context lookup.
   */
  public static final String STEP_ID_PARAM_NAME = "step_id";
  public static final String STEP_OBJ = "step";
  public static final String INSTRUCTIONS_ID_PARAM_NAME = "instructions_id";
  public static final String INSTRUCTIONS_OBJ = "instructions";
  public static final String FIELD_ID_PARAM_NAME = "field_id";
  public static final String FIELD_OBJ = "field";
  public static final String FORM_TYPE_ENTITY_REC_PARAM_NAME = "form_type";
  public static final String ENTITY_RECORD_OBJ = "entity_record";

  /**
   * Order matters for the shared list: loadForm adds a form_type entry, and loadEntityRecord later
   * adds another entry under the same key when the request has a form_type parameter. When both
   * happen, two form_type entries appear, the form's first.
   */
  public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm)
  {
    List<ContextEntry> ceList = new ArrayList<ContextEntry>();
    loadForm(request, bpm, ceList);
    loadStep(request, bpm, ceList);
    loadInstructions(request, bpm, ceList);
    loadEntityRecord(request, ceList);
    loadField(request, bpm, ceList);
    return ceList;
  }

  private void loadForm(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    // form_id takes precedence over form_key. If both are set, only form_id is tried, and a failed
    // load by id does not fall back to the key.
    String formPkStr = UrlUtil.getRequestParameter(request, "form_id");
    String formIntegrationKey = UrlUtil.getRequestParameter(request, "form_key");
    Form formInContext = null;
    if(StringUtil.notEmpty(formPkStr))
    {
      Id formId = Id.UNSET_ID;
      try
      {
        // A malformed primary key string makes generateId throw; the catch below logs it and
        // leaves formInContext null, so no form entries are added.
        formId = bpm.generateId(Form.DATA_TYPE, formPkStr);
        formInContext = FormManagerFactory.getInstance().loadFormById(formId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading form from context parameter: " + formPkStr, e);
      }
    }
    else if(StringUtil.notEmpty(formIntegrationKey))
    {
      try
      {
        formInContext = FormManagerFactory.getInstance().loadFormByIntegrationKey(formIntegrationKey);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading form from context parameter: " + formIntegrationKey, e);
      }
    }
    // The resolver and all five entries are added only for a loaded form, so callers see either
    // the full set or none of them.
    if(null != formInContext)
    {
      Resolver.attachResolverToContext(new FormResolver(formInContext));
      ceList.add(new ContextEntry("form_id", formInContext.getId()));
      ceList.add(new ContextEntry("form_obj", formInContext));
      ceList.add(new ContextEntry("form_key", formInContext.getIntegrationKey()));
      // The entity key is used twice: it is the value of the form_type entry and the message key
      // for the localized label.
      String entityKey = formInContext.getEntityKey();
      ceList.add(new ContextEntry(FORM_TYPE_ENTITY_REC_PARAM_NAME, entityKey));
      // The bundle lookup sits outside any try block, so an exception from it is not caught here
      // and leaves resolveKeys.
      String formTypeLabel = BundleManagerFactory.getInstance().getBundle("clp_forms").getString(entityKey);
      ceList.add(new ContextEntry("form_type_label", formTypeLabel));
    }
  }

  private void loadStep(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    // The step is looked up only by primary key; there is no integration-key path as there is for
    // forms.
    String stepPkStr = UrlUtil.getRequestParameter(request, STEP_ID_PARAM_NAME);
    Step stepInContext = null;
    if(StringUtil.notEmpty(stepPkStr))
    {
      Id stepId = Id.UNSET_ID;
      try
      {
        stepId = bpm.generateId(Step.DATA_TYPE, stepPkStr);
        stepInContext = StepDbLoader.Default.getInstance().loadById(stepId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading step from context parameter: " + stepPkStr, e);
      }
    }
    // A step is handled like a form: a resolver is attached, and the id and object are stored
    // under the same names as the request parameter and STEP_OBJ.
    if(null != stepInContext)
    {
      Resolver.attachResolverToContext(new StepResolver(stepInContext));
      ceList.add(new ContextEntry(STEP_ID_PARAM_NAME, stepInContext.getId()));
      ceList.add(new ContextEntry(STEP_OBJ, stepInContext));

    }
  }

  private void loadInstructions(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    String instructionsPkStr = UrlUtil.getRequestParameter(request, INSTRUCTIONS_ID_PARAM_NAME);
    Instructions instructionsInContext = null;
    if(StringUtil.notEmpty(instructionsPkStr))
    {
      Id instructionsId = Id.UNSET_ID;
      try
      {
        instructionsId = bpm.generateId(Instructions.DATA_TYPE, instructionsPkStr);
        instructionsInContext = InstructionsDbLoader.Default.getInstance().loadById(instructionsId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading instructions from context parameter: " + instructionsPkStr, e);
      }
    }
    // Unlike form and step, loaded instructions attach no resolver; they are only exposed as
    // context entries.
    if(null != instructionsInContext)
    {
      ceList.add(new ContextEntry(INSTRUCTIONS_ID_PARAM_NAME, instructionsInContext.getId()));
      ceList.add(new ContextEntry(INSTRUCTIONS_OBJ, instructionsInContext));
    }
  }

  private void loadField(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> ceList)
  {
    String fieldPkStr = UrlUtil.getRequestParameter(request, FIELD_ID_PARAM_NAME);
    Field fieldInContext = null;
    if(StringUtil.notEmpty(fieldPkStr))
    {
      Id fieldId = Id.UNSET_ID;
      try
      {
        fieldId = bpm.generateId(Field.DATA_TYPE, fieldPkStr);
        fieldInContext = FieldDbLoader.Default.getInstance().loadById(fieldId);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading field from context parameter: " + fieldPkStr, e);
      }
    }
    // Fields, like instructions, only add the id and object entries, with no resolver.
    if(null != fieldInContext)
    {
      ceList.add(new ContextEntry(FIELD_ID_PARAM_NAME, fieldInContext.getId()));
      ceList.add(new ContextEntry(FIELD_OBJ, fieldInContext));
    }
  }

  private void loadEntityRecord(HttpServletRequest request, List<ContextEntry> ceList)
  {
    // The form_type parameter holds an entity-type registry key, not a database id, so no Id is
    // generated.
    String entityRecordKey = UrlUtil.getRequestParameter(request, FORM_TYPE_ENTITY_REC_PARAM_NAME);
    EntityTypeRegistry.EntityRecord entityRecordInContext = null;
    if(StringUtil.notEmpty(entityRecordKey))
    {
      try
      {
        entityRecordInContext = EntityTypeRegistryFactory.getInstance().getEntry(entityRecordKey);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading entityRecord from context parameter: " + entityRecordKey, e);
      }
    }
    // If getEntry returns null or throws, the record's resolver and entries are skipped.
    if(null != entityRecordInContext)
    {
      Resolver.attachResolverToContext(new EntityRecordResolver(entityRecordInContext));
      // The stored value is the record's own key as returned by the registry, not the raw request
      // string.
      ceList.add(new ContextEntry(FORM_TYPE_ENTITY_REC_PARAM_NAME, entityRecordInContext.getKey()));
      ceList.add(new ContextEntry(ENTITY_RECORD_OBJ, entityRecordInContext));
    }
  }

  /**
   * Form context grants no entitlements of its own; the inherited empty constant is returned
   * whatever the context holds.
   */
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    return EMPTY_ENTITLEMENTS;
  }

  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    return EMPTY_SECURITY_CONTEXTS;
  }

  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    return EMPTY_RESTRICTED_ENTITLEMENTS;
  }
}
