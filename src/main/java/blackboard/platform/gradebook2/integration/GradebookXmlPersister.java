/*
 * Writes a gradebook model as one GRADEBOOK element on a StAX stream. persist opens a wrapper
 * element for each section, builds every record as a small DOM element in a fresh document, and
 * streams that element to the writer. Structural data (categories, scales, grading periods,
 * performance codes, columns, formulas, views, settings, colour scheme and student info layouts)
 * is always written; hidden users, delegated graders, attempts, grades and grade history are added
 * only when the caller asks. Ids go through persistId and persistMappedId from the base persister,
 * and each value persistMappedId returns is stored back on the model object, so the export
 * modifies the gradebook passed in. Map lookups therefore use ids read before persistId runs, and
 * the _gb field set by persist is read by the attempt writers.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.base.FormattedText;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.role.RoleUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.BaseStagedGrading;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeRangeColor;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.FullAttempt;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.xml.XmlStreamWriteUtil;
import blackboard.xml.XmlUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used to persist the XML version of the gradebook
 */
public class GradebookXmlPersister extends BaseXmlPersister implements GradebookXmlDef
{
	/**
	 * Gradebook being written by the current persist call. persistGroupAttempt and persistAttempt
	 * read its activity-count maps through this field rather than a parameter, so it must be
	 * assigned before any attempt is written.
	 */
	private Gradebook _gb;

	/**
	 * this is the main method called to persist the gradebook
	 * 
	 * @param gb
	 *            the gradebook api
	 * @param includeUserData
	 *            whether user data (hidden users, attempts, grades) is written
	 * @param includeGradeHistory
	 *            whether grade history entries are written along with user data
	 * @param writer
	 *            the stream the xml is written to
	 * @throws PersistenceException
	 * @throws XMLStreamException
	 */
	public void persist(Gradebook gb, boolean includeUserData, boolean includeGradeHistory, XMLStreamWriter writer) throws PersistenceException, XMLStreamException
	{
		// Assigned first because the group attempt and attempt writers, reached further down
		// through persistGradableItem, read activity counts from this field.
		_gb = gb;
		Element element = null;
		// Sections are written in a fixed order, and each wrapper is opened and closed even when
		// its collection is empty, so an empty gradebook still produces every wrapper element.
		writer.writeStartElement("GRADEBOOK");

		writer.writeStartElement("CATEGORIES");
		for (GradebookType odc : gb.getTypes())
		{
			// Each record gets its own Document from buildDocument. Its DOM tree is built and then
			// copied to the stream by visitNode before the next record is built.
			element = persistGradebookType(odc, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("SCALES");
		for (GradingSchema schema : gb.getGradingSchemas())
		{
			element = persistGradingSchema(schema, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("GRADING_PERIODS");
		for (GradingPeriod period : gb.getGradingPeriods())
		{
			element = persistGradingPeriod(period, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("PERFORMANCE_CODES");
		for (PerformanceCode code : gb.getPerformanceCodes())
		{
			element = persistPerformanceCode(code, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("OUTCOMEDEFINITIONS");
		for (GradableItem item : gb.getGradableItems())
		{
			// When includeUserData is true, each column also carries its delegated graders, group
			// attempts, outcomes and attempts. User data therefore ends up nested inside its
			// column rather than in a section of its own.
			element = persistGradableItem(gb, item, XmlUtil.buildDocument(), includeUserData);
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		// Formulas are written after all columns, so each column has already passed through
		// persistId by the time a formula's GRADABLE_ITEM_ID is mapped here.
		writer.writeStartElement("FORMULAE");
		for (CumulativeGradingFormula formula : gb.getFormulae())
		{
			element = persistFormula(formula, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		writer.writeStartElement("CUSTOM_VIEWS");
		for (GradebookCustomView view : gb.getViews())
		{
			// Views come after formulas; their alias ids can point at columns, grading periods,
			// categories, group views or course users.
			element = persistView(view, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		// Settings is a single element with no section wrapper. persistGradebookSettings also
		// replaces the id references held by the settings object.
		element = persistGradebookSettings(gb.getGradebookSettings(), XmlUtil.buildDocument());
		XmlStreamWriteUtil.visitNode(element, writer);

		// persistColorScheme returns null when the gradebook has no colour scheme. In that case
		// the GRID_GRADE_COLOR_SCHEME element is left out instead of being written empty.
		Element colorSchemeElement = persistColorScheme(gb.getColorScheme(), XmlUtil.buildDocument());
		if (colorSchemeElement != null)
		{
			XmlStreamWriteUtil.visitNode(colorSchemeElement, writer);
		}

		writer.writeStartElement("STUDENT_INFO_LAYOUTS");
		for (GradebookStudentInfoLayout layout : gb.getStudentInfoLayouts())
		{
			element = persistStudentInfoLayout(layout, XmlUtil.buildDocument());
			XmlStreamWriteUtil.visitNode(element, writer);
		}
		writer.writeEndElement();

		// includeGradeHistory is only checked inside this block, so grade history is never written
		// when includeUserData is false, whatever includeGradeHistory says.
		if (includeUserData)
		{
			writer.writeStartElement("HIDDEN_COURSE_USERS");
			for (Id courseUserId : gb.getHiddenCourseUsers())
			{
				// Each hidden course user becomes an empty COURSEMEMBERSHIPID element whose id is
				// written by persistMappedId under the attribute name "value". The returned id is
				// discarded here because there is no object to store it on.
				element = XmlUtil.buildElement(XmlUtil.buildDocument(), "COURSEMEMBERSHIPID", null);
				persistMappedId(courseUserId, element, "value");
				XmlStreamWriteUtil.visitNode(element, writer);
			}
			writer.writeEndElement();
			
			// Grade history
			if (includeGradeHistory)
			{
				writer.writeStartElement("GRADE_HISTORY_ENTRIES");
				// The size is read once, while each pass fetches the list again through
				// getGradeHistoryEntries and indexes into it up to that size.
				int historyMax = gb.getGradeHistoryEntries().size();
				for (int i = 0; i < historyMax; i++)
				{
					element = persistGradeHistoryEntry(gb.getGradeHistoryEntries().get(i), XmlUtil.buildDocument());
					XmlStreamWriteUtil.visitNode(element, writer);
				}
				writer.writeEndElement();
			}
		}

		// Closes GRADEBOOK. The writer is neither flushed nor closed here; that is left to the
		// caller.
		writer.writeEndElement();
	}

	/**
	 * Builds the SETTINGS element. The three id fields are each written as the "value" attribute
	 * of their own child, and the settings object keeps the ids persistMappedId returns. Flags are
	 * written as "true" or "false" through String.valueOf, and the weight type goes through
	 * XmlUtil.writeEnum.
	 */
	private Element persistGradebookSettings(GradebookSettings settings, Document doc) throws PersistenceException
	{

		Element rootElement = XmlUtil.buildElement(doc, "SETTINGS", null);

		settings.setDefaultCustomViewId(persistMappedId(settings.getDefaultCustomViewId(),
			XmlUtil.buildChildElement(doc, rootElement, "DEFAULT_CUSTOM_VIEW_ID", null), "value"));

		settings.setDefaultGradingPeriodId(persistMappedId(settings.getDefaultGradingPeriodId(),
			XmlUtil.buildChildElement(doc, rootElement, "DEFAULT_GRADING_PERIOD_ID", null), "value"));

		settings.setPublicItemId(persistMappedId(settings.getPublicItemId(),
			XmlUtil.buildChildElement(doc, rootElement, "PUBLIC_ITEM__ID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "PUBLIC_FORCED", String.valueOf(settings.isPublicForced()));

		XmlUtil.buildChildValueElement(doc, rootElement, "SHOWFIRSTLAST", String.valueOf(settings.isFirstLastVisible()));

		XmlUtil.buildChildValueElement(doc, rootElement, "SHOWLASTFIRST", String.valueOf(settings.isLastFirstVisible()));

		XmlUtil.buildChildValueElement(doc, rootElement, "SHOWSTUDENTID", String.valueOf(settings.isStudentIdVisible()));

		XmlUtil.buildChildValueElement(doc, rootElement, "SHOWUSERID", String.valueOf(settings.isUserIdVisible()));
		XmlUtil.buildChildValueElement(doc, rootElement, "NUM_FROZEN_COLUMNS",
			String.valueOf(settings.getNumFrozenColumns()));

		XmlUtil.buildChildValueElement(doc, rootElement, "WEIGHTTYPE", XmlUtil.writeEnum(settings.getWeightType()));

		return rootElement;
	}

	/**
	 * Builds GRID_GRADE_COLOR_SCHEME, or returns null for a missing scheme. Colours go into
	 * attributes, not text. The three status children are always created, but each gets a color
	 * attribute only when its string is non-empty, so an unset colour shows up as a bare element.
	 */
	private Element persistColorScheme(GridColorScheme colorScheme, Document doc)
	{

		if (colorScheme == null)
		{
			return null;
		}

		// Add elements
		// GridColorScheme is written directly to XML
		Element rootElement = XmlUtil.buildElement(doc, "GRID_GRADE_COLOR_SCHEME", null);

		// The enabled flag is written as "Y" or "N", unlike the "true"/"false" text used for most
		// other flags in this class.
		rootElement.setAttribute("ENABLED_IND", colorScheme.isEnabled() ? "Y" : "N");

		Element inProgressElement = XmlUtil.buildChildElement(doc, rootElement, "IN_PROGRESS", null);
		String inProgress = colorScheme.getInProgress();
		if (StringUtil.notEmpty(inProgress))
		{
			inProgressElement.setAttribute("color", inProgress);
		}

		Element needsGradingElement = XmlUtil.buildChildElement(doc, rootElement, "NEEDS_GRADING", null);
		String needsGrading = colorScheme.getNeedsGrading();
		if (StringUtil.notEmpty(needsGrading))
		{
			needsGradingElement.setAttribute("color", needsGrading);
		}

		Element exemptElement = XmlUtil.buildChildElement(doc, rootElement, "EXEMPT", null);
		String exempt = colorScheme.getExempt();
		if (StringUtil.notEmpty(exempt))
		{
			exemptElement.setAttribute("color", exempt);
		}

		List<GradeRangeColor> gradeRangeColorList = colorScheme.getGradeRangeColorList();
		// A null range list writes no GRADE_RANGE_COLOR children, and so does an empty list.
		if (gradeRangeColorList != null)
		{
			for (GradeRangeColor gradeRangeColor : gradeRangeColorList)
			{
				// One GRADE_RANGE_COLOR is written per range, in list order, and each bound and
				// colour is an optional attribute. For example, lower 90.0 and upper 100.0 give
				// lower="90.0" upper="100.0", while a null upper bound leaves that attribute out.
				Element gradeRangeColorElement = XmlUtil.buildChildElement(doc, rootElement, "GRADE_RANGE_COLOR", null);
				
				Double lowerBound = gradeRangeColor.getLowerBound();
				if (lowerBound != null)
				{
					gradeRangeColorElement.setAttribute("lower", String.valueOf(lowerBound));
				}
				
				Double upperBound = gradeRangeColor.getUpperBound();
				if (upperBound != null)
				{
					gradeRangeColorElement.setAttribute("upper", String.valueOf(upperBound));
				}

				String fgColor = gradeRangeColor.getFgColor();
				if (StringUtil.notEmpty(fgColor))
				{
					gradeRangeColorElement.setAttribute("foreground", fgColor);
				}

				String bgColor = gradeRangeColor.getBgColor();
				if (StringUtil.notEmpty(bgColor))
				{
					gradeRangeColorElement.setAttribute("background", bgColor);
				}
 
			}
		}

		return rootElement;
	}
	
	/**
	 * Builds a CATEGORY element. persistId writes the type's own id onto it. DESCRIPTION uses
	 * buildChildElement, the variant this class also uses for other free-text fields such as
	 * comments and JSON.
	 */
	private Element persistGradebookType(GradebookType type, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "CATEGORY", null);

		persistId(type, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", type.getTitle());

		XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", type.getDescription());

		XmlUtil.buildChildValueElement(doc, rootElement, "ISUSERDEFINED", String.valueOf(type.getUserDefined()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISCALCULATED", String.valueOf(type.isCalculated()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISSCORABLE", String.valueOf(type.isScorable()));

		return rootElement;
	}

	/**
	 * Builds a SCALE element. TYPE is the enum constant name of the scale type and VERSION is its
	 * version as text. The SYMBOLS wrapper is added only when the schema has symbols, so a schema
	 * without symbols has no SYMBOLS child at all.
	 */
	private Element persistGradingSchema(GradingSchema schema, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "SCALE", null);

		persistId(schema, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", schema.getTitle());

		XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", schema.getDescription());

		XmlUtil.buildChildValueElement(doc, rootElement, "ISUSERDEFINED", String.valueOf(schema.isUserDefined()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISTABULARSCALE", String.valueOf(schema.isTabular()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISPERCENTAGE", String.valueOf(schema.isPercentage()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISNUMERIC", String.valueOf(schema.isNumeric()));

		XmlUtil.buildChildValueElement(doc, rootElement, "TYPE", schema.getScaleType().name());

		XmlUtil.buildChildValueElement(doc, rootElement, "VERSION", String.valueOf(schema.getVersion()));

		if (!schema.getSymbols().isEmpty())
		{
			Element symbolsElement = XmlUtil.buildChildElement(doc, rootElement, "SYMBOLS", null);
			for (GradingSchemaSymbol symbol : schema.getSymbols())
			{
				// Symbols are built in the same document as the scale, which DOM requires before a
				// node can be appended under another.
				symbolsElement.appendChild(persistGradingSchemaSymbol(symbol, doc));
			}
		}

		return rootElement;
	}

	/**
	 * Builds a PERFORMANCE_CODE element. Unlike most records here, the version and code are
	 * attributes on the root element, and only the description is a child element.
	 */
	private Element persistPerformanceCode(PerformanceCode code, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "PERFORMANCE_CODE", null);

		persistId(code, rootElement);

		// getVersion().getValue() is turned into text by concatenation with an empty string; a
		// value of 3 becomes "3".
		XmlUtil.setAttribute(rootElement, "VERSION", "" + code.getVersion().getValue());

		XmlUtil.setAttribute(rootElement, "CODE", code.getCode());

		XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", code.getDescription());

		return rootElement;
	}

	/**
	 * Builds one SYMBOL. The symbol text goes into TITLE, and the bounds and absolute translation
	 * are written as text through String.valueOf.
	 */
	private Element persistGradingSchemaSymbol(GradingSchemaSymbol symbol, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "SYMBOL", null);

		persistId(symbol, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", symbol.getSymbol());

		XmlUtil.buildChildValueElement(doc, rootElement, "LOWERBOUND", String.valueOf(symbol.getLowerBound()));

		XmlUtil.buildChildValueElement(doc, rootElement, "UPPERBOUND", String.valueOf(symbol.getUpperBound()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ABSOLUTETRANSLATION",
			String.valueOf(symbol.getAbsoluteTranslation()));

		return rootElement;
	}

	/**
	 * Builds an OUTCOMEDEFINITION for one gradable item. The gradebook maps used further down
	 * (activity count column definitions, group attempts and grade details) and the delegated
	 * grader load are all keyed by the id the item had before persistId.
	 */
	private Element persistGradableItem(Gradebook gb, GradableItem item, Document doc, boolean includeUserData) throws PersistenceException
	{

		Element rootElement = XmlUtil.buildElement(doc, "OUTCOMEDEFINITION", null);

		// Captured before persistId; every later lookup for this item uses this value, not
		// item.getId().
		Id itemIdBefore = item.getId();

		persistId(item, rootElement);
		// Registers a reference in the persister context from the earlier id, re-created with the
		// OutcomeDefinition data type from its external string, to the id the item holds after
		// persistId.
		_pm.getContext().registerReference(Id.generateId(OutcomeDefinition.DATA_TYPE, itemIdBefore.getExternalString()),
			item.getId());
		// Each reference id is written as the "value" attribute of its own child, and the id
		// persistMappedId returns replaces the one on the item. All six children are created
		// whether or not the id is set.
		item.setCategoryId(persistMappedId(item.getCategoryId(),
			XmlUtil.buildChildElement(doc, rootElement, "CATEGORYID", null), "value"));

		item.setGradingSchemaId(persistMappedId(item.getGradingSchemaId(),
			XmlUtil.buildChildElement(doc, rootElement, "SCALEID", null), "value"));

		item.setSecondaryGradingSchemaId(persistMappedId(item.getSecondaryGradingSchemaId(),
			XmlUtil.buildChildElement(doc, rootElement, "SECONDARY_SCALEID", null), "value"));

		item.setCourseContentId(persistMappedId(item.getCourseContentId(),
			XmlUtil.buildChildElement(doc, rootElement, "CONTENTID", null), "value"));

		item.setGradingPeriodId(persistMappedId(item.getGradingPeriodId(),
			XmlUtil.buildChildElement(doc, rootElement, "GRADING_PERIODID", null), "value"));

		item.setAssessmentId(persistMappedId(item.getAssessmentId(),
			XmlUtil.buildChildElement(doc, rootElement, "ASIDATAID", null), "value"));

		// Dates
		Element datesElement = XmlUtil.buildChildElement(doc, rootElement, "DATES", null);
		// Dates are formatted by XmlUtil.formatDate and grouped under DATES; all four children are
		// always added.
		XmlUtil.buildChildValueElement(doc, datesElement, "CREATED", XmlUtil.formatDate(item.getDateAdded()));

		XmlUtil.buildChildValueElement(doc, datesElement, "UPDATED", XmlUtil.formatDate(item.getDateModified()));

		XmlUtil.buildChildValueElement(doc, datesElement, "DUE", XmlUtil.formatDate(item.getDueDate()));

		XmlUtil.buildChildValueElement(doc, datesElement, "ANON_GRADING_REL_DATE", XmlUtil.formatDate(item.getAnonymousGradingReleaseDate()));

		// TITLE holds the language key of the localizable title, while DISPLAY_TITLE holds the
		// display text.
		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", item.getLocalizableTitle().getLanguageKey());

		XmlUtil.buildChildValueElement(doc, rootElement, "DISPLAY_TITLE", item.getDisplayTitle());

		// Add the description element
		FormattedText description = item.getDescription();
		// A null description writes no DESCRIPTION element. A description with null text is
		// written with an empty TEXT, so its TYPE is still exported.
		if (description != null)
		{
			String descriptionText = description.getText();
			if (descriptionText == null)
			{
				descriptionText = "";
			}
			Element descriptionElement = XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", null);
			XmlUtil.buildChildElement(doc, descriptionElement, "TEXT", descriptionText);
			XmlUtil.buildChildValueElement(doc, descriptionElement, "TYPE",
				FormattedTextMapping.typeToString(item.getDescription().getType()));
		}

		XmlUtil.buildChildValueElement(doc, rootElement, "POSITION", String.valueOf(item.getPosition()));

		XmlUtil.buildChildValueElement(doc, rootElement, "VERSION", String.valueOf(item.getVersion()));

		XmlUtil.buildChildValueElement(doc, rootElement, "DELETED", String.valueOf(item.isDeleted()));

		XmlUtil.buildChildValueElement(doc, rootElement, "EXTERNALREF", item.getLinkId());

		XmlUtil.buildChildValueElement(doc, rootElement, "HANDLERURL", item.getExternalAttemptHandlerUrl());

		XmlUtil.buildChildValueElement(doc, rootElement, "ANALYSISURL", item.getExternalAnalysisUrl());

		// Weight is always written as 0
		XmlUtil.buildChildValueElement(doc, rootElement, "WEIGHT", String.valueOf(0));

		// POINTSPOSSIBLE is always written. The tool-computed value that follows is written only
		// when non-null, so its absence means it is not set.
		XmlUtil.buildChildValueElement(doc, rootElement, "POINTSPOSSIBLE", String.valueOf(item.getPoints()));

		// Tool computed points possible, only written when set
		Double toolComputed = item.getToolComputedPoints();
		if (toolComputed != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "TOOL_COMPUTED_POINTS_POSSIBLE",
				String.valueOf(toolComputed));
		}

		XmlUtil.buildChildValueElement(doc, rootElement, "ISVISIBLE", String.valueOf(item.isVisibleToStudents()));

		XmlUtil.buildChildValueElement(doc, rootElement, "VISIBLE_BOOK", String.valueOf(item.isVisibleInBook()));

		XmlUtil.buildChildValueElement(doc, rootElement, "VISIBLE_ALL_TERMS", String.valueOf(item.isVisibleInAllTerms()));

		XmlUtil.buildChildValueElement(doc, rootElement, "SHOW_STATS_TO_STUDENT",
			String.valueOf(item.isShowStatsToStudent()));

		XmlUtil.buildChildValueElement(doc, rootElement, "HIDEATTEMPT", String.valueOf(item.isHideAttempt()));

		XmlUtil.buildChildValueElement(doc, rootElement, "AGGREGATIONMODEL", item.getAggregationModel().getValue());

		XmlUtil.buildChildValueElement(doc, rootElement, "SCORE_PROVIDER_HANDLE", item.getScoreProviderHandle());

		XmlUtil.buildChildValueElement(doc, rootElement, "SINGLE_ATTEMPT", String.valueOf(item.isSingleAttempt()));

		// Written only when true, so this element's text is always "true" and a missing element
		// means false.
		if (item.isLimitedAttendance())
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "LIMITED_ATTENDANCE",
				String.valueOf(item.isLimitedAttendance()));
		}

		// CALCULATIONTYPE is the enum constant name, while ISCALCULATED is written separately as a
		// boolean.
		XmlUtil.buildChildValueElement(doc, rootElement, "CALCULATIONTYPE", item.getCalculatedInd().name());

		XmlUtil.buildChildValueElement(doc, rootElement, "ISCALCULATED", String.valueOf(item.isCalculated()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISSCORABLE", String.valueOf(item.isScorable()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ISUSERCREATED", String.valueOf(item.isUserCreatedColumn()));

		XmlUtil.buildChildValueElement(doc, rootElement, "MULTIPLEATTEMPTS", String.valueOf(item.getMaxAttempts()));

		// Decimal places are optional. A null value leaves GRADING_DECIMAL_PLACES out, while 2
		// writes "2".
		Integer decimalPlaces = item.getGradingDecimalPlaces();
		if (decimalPlaces != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "GRADING_DECIMAL_PLACES", String.valueOf(decimalPlaces));
		}

		//ACTIVITY_COUNT_COL_DEFS
		Element colDefsElement = XmlUtil.buildChildElement(doc, rootElement, "ACTIVITY_COUNT_COL_DEFS", null);

		// Column definitions come from the gradebook map keyed by the earlier item id. The wrapper
		// above is always written and stays empty when the map has no entry.
		List<ActivityCountColumnDef> colDefs = gb.getActivityCountColumnDefsByGradableItemId().get(itemIdBefore);

		if (colDefs != null)
		{
			for (ActivityCountColumnDef coldef : colDefs)
			{
				colDefsElement.appendChild(persistActivityCountColumnDef(coldef, doc));
			}
		}

		// Both grading flags are always written. The release criteria below are written only when
		// set, as the enum name.
		XmlUtil.buildChildValueElement(doc, rootElement, "IS_DELEGATED_GRADING",
			String.valueOf(item.isDelegatedGrading()));
		
		XmlUtil.buildChildValueElement(doc, rootElement, "IS_ANONYMOUS_GRADING",
				String.valueOf(item.isAnonymousGrading()));
		
		GradableItem.AnonymousGradingReleaseCriteria anonCritRelease = item.getAnonymousGradingReleaseCriteria();
		if (anonCritRelease != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "ANON_GRADING_REL_CRITERIA", anonCritRelease.name());
		}

		// User data is nested in the column in this order: delegated graders (only for delegated
		// columns), then group attempts, then outcomes with their attempts. All of it is looked up
		// by the earlier item id.
		if (includeUserData)
		{
			if (item.isDelegatedGrading())
			{
				// Persist delegated graders
				exportDelegatedGraders(itemIdBefore, doc, rootElement);
			}

			// Staged grades are exported only for delegated or anonymous grading columns; for
			// other columns no staged-grading DAO calls are made.
			boolean includeStagedGrading = item.isDelegatedGrading() || item.isAnonymousGrading();
			// Attempts and outcomes
			exportGroupAttempts(gb, doc, rootElement, itemIdBefore, includeStagedGrading);
			exportGradesWithAttempts(gb, doc, rootElement, itemIdBefore, includeStagedGrading);
		}

		return rootElement;
	}

	/**
	 * Loads the column's delegated graders from the DAO by the column's earlier id, not from the
	 * gradebook model. The DELEGATED_GRADERS wrapper stays empty when the DAO returns null or an
	 * empty set.
	 */
	private void exportDelegatedGraders(Id gradableItemDbPkId, Document doc, Element rootElement) throws PersistenceException
	{
		Element delegatedGradersElement = XmlUtil.buildChildElement(doc, rootElement, "DELEGATED_GRADERS", null);
		Set<DelegatedGrader> delegatedGraders = DelegatedGraderDAO.get().loadAllByGradableItem(gradableItemDbPkId);
		if (delegatedGraders != null)
		{
			for (DelegatedGrader delegatedGrader : delegatedGraders)
			{
				delegatedGradersElement.appendChild(persistDelegatedGrader(delegatedGrader, doc));
			}
		}
	}

	/**
	 * Builds DELEGATED_GRADER. The grader's user id and gradable item id, each delegated user's
	 * course user id and each delegated group's group id are replaced by the values
	 * persistMappedId returns. The user and group sets are read before persistId runs, and each
	 * list is written only when CollectionUtils.notEmpty reports entries.
	 */
	private Element persistDelegatedGrader(DelegatedGrader delegatedGrader, Document doc) throws PersistenceException
	{
		Set<DelegatedGraderUser> delegatedUsers = delegatedGrader.getDelegatedUsers();
		Set<DelegatedGraderGroup> delegatedGroups = delegatedGrader.getDelegatedGroups();

		Element rootElement = XmlUtil.buildElement(doc, "DELEGATED_GRADER", null);
		persistId(delegatedGrader, rootElement);

		delegatedGrader.setUserId(persistMappedId(delegatedGrader.getUserId(),
			XmlUtil.buildChildElement(doc, rootElement, "DG_USERID", null), "value"));

		delegatedGrader.setGradableItemId(persistMappedId(delegatedGrader.getGradableItemId(),
			XmlUtil.buildChildElement(doc, rootElement, "DG_GRADABLE_ITEM_ID", null), "value"));

		// The type is written with toString(), not name().
		XmlUtil.buildChildValueElement(doc, rootElement, "DG_TYPE", String.valueOf(delegatedGrader.getType().toString()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DG_RANDOM_COUNT",
			String.valueOf(delegatedGrader.getRandomCount()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DG_CAN_VIEW_OTHERS_IND",
			String.valueOf(delegatedGrader.isCanViewOthers()));

		if (CollectionUtils.notEmpty(delegatedUsers))
		{
			Element rootDelegatedGraderUsersRootElement = XmlUtil.buildChildElement(doc, rootElement,
					"DELEGATED_GRADER_USERS", null);
			for (DelegatedGraderUser delegatedUser : delegatedUsers)
			{
				// The child is built under the list element with no text. persistId then writes
				// its id, and the membership id goes into a child's "value" attribute.
				Element delegatedGraderUserElement = XmlUtil.buildChildValueElement(doc,
					rootDelegatedGraderUsersRootElement, "DELEGATED_GRADER_USER", null);
				persistId(delegatedUser, delegatedGraderUserElement);
				delegatedUser.setCourseUserId(persistMappedId(delegatedUser.getCourseUserId(),
					XmlUtil.buildChildElement(doc, delegatedGraderUserElement, "DELEGATED_GRADER_USER_CM_ID", null),
					"value"));
				// Delegated grader fixed user ind
				XmlUtil.buildChildValueElement(doc, delegatedGraderUserElement, "DELEGATED_GRADER_FIXED_USER_IND",
					String.valueOf(delegatedUser.isFixedUser()));

				// appendChild places the element last under the list element; by DOM rules a node
				// that already has this parent is moved, not duplicated.
				rootDelegatedGraderUsersRootElement.appendChild(delegatedGraderUserElement);

			}
		}

		if (CollectionUtils.notEmpty(delegatedGroups))
		{
			Element rootDelegatedGraderGroupsRootElement = XmlUtil.buildChildElement(doc, rootElement,
					"DELEGATED_GRADER_GROUPS", null);

			for (DelegatedGraderGroup delegatedGroup : delegatedGroups)
			{
				Element delegatedGraderGroupElement = XmlUtil.buildChildValueElement(doc,
					rootDelegatedGraderGroupsRootElement, "DELEGATED_GRADER_GROUP", null);

				persistId(delegatedGroup, delegatedGraderGroupElement);

				delegatedGroup.setGroupId(persistMappedId(delegatedGroup.getGroupId(),
					XmlUtil.buildChildElement(doc, delegatedGraderGroupElement, "DELEGATED_GRADER_GROUP_GROUP_ID", null),
					"value"));

				rootDelegatedGraderGroupsRootElement.appendChild(delegatedGraderGroupElement);

			}
		}

		return rootElement;
	}

	/**
	 * Writes GROUPATTEMPTS for the column from the gradebook map keyed by the earlier item id. The
	 * wrapper is written empty when there is no entry.
	 */
	private void exportGroupAttempts(Gradebook gb, Document doc, Element rootElement, Id itemIdBefore,
			boolean includeStagedGrading) throws PersistenceException
	{
		Element groupAttemptsElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPATTEMPTS", null);
		List<GroupAttempt> groupAttempts = gb.getGroupAttemptByGradableItemId().get(itemIdBefore);
		if (groupAttempts != null)
		{
			for (GroupAttempt groupAttempt : groupAttempts)
			{
				groupAttemptsElement.appendChild(persistGroupAttempt(groupAttempt, doc, includeStagedGrading));
			}
		}
	}

	/**
	 * Builds GROUPATTEMPT. Its id is captured before persistId because the activity count map and
	 * the staged grading DAO are both queried with it afterwards. Group id, group name, user id,
	 * submission, feedback, notes and both modes are written only when present, while the
	 * GROUPCONTENTID and ASSESSMENTATTEMPTID children are always added.
	 */
	private Element persistGroupAttempt(GroupAttempt groupAttempt, Document doc, boolean includeStagedGrading) throws PersistenceException
	{
		Id idBefore = groupAttempt.getId();

		Element rootElement = XmlUtil.buildElement(doc, "GROUPATTEMPT", null);

		persistId(groupAttempt, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "SCORE", String.valueOf(groupAttempt.getScore()));
		XmlUtil.buildChildValueElement(doc, rootElement, "GRADE", groupAttempt.getGrade());
		XmlUtil.buildChildValueElement(doc, rootElement, "STATUS", groupAttempt.getStatus().getXmlName());
		XmlUtil.buildChildValueElement(doc, rootElement, "READY_TO_POST", String.valueOf(groupAttempt.isReadyToPost()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DATEADDED",
			XmlUtil.formatDate(groupAttempt.getCreationDate()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DATEATTEMPTED",
			XmlUtil.formatDate(groupAttempt.getAttemptedDate()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DATEFIRSTGRADEDED",
			XmlUtil.formatDate(groupAttempt.getAttemptFirstGradedDate()));
		XmlUtil.buildChildValueElement(doc, rootElement, "DATELASTGRADED",
			XmlUtil.formatDate(groupAttempt.getAttemptLastGradedDate()));
		XmlUtil.buildChildElement(doc, rootElement, "STUDENTCOMMENTS", groupAttempt.getStudentComments());

		XmlUtil.buildChildValueElement(doc, rootElement, "COMMENTISPUBLIC",
			String.valueOf(groupAttempt.isPublicFeedbackToUser()));

		Id groupId = groupAttempt.getGroupId();
		// Id.isValid guards the group id. An invalid group id leaves out GROUPID and keeps the id
		// on the attempt unchanged.
		if (Id.isValid(groupId))
		{
			Element groupIdElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPID", null);
			groupAttempt.setGroupId(persistMappedId(groupId, groupIdElement, "value"));
		}

		String groupName = groupAttempt.getGroupName();
		if (StringUtil.notEmpty(groupName))
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "GROUPNAME", groupName);
		}

		Element groupContentElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPCONTENTID", null);
		groupAttempt.setGroupAssignmentId(persistMappedId(groupAttempt.getGroupAssignmentId(), groupContentElement,
			"value"));

		if (groupAttempt.getStudentSubmission() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "STUDENTSUBMISSION", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", groupAttempt.getStudentSubmission().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(groupAttempt.getStudentSubmission().getType()));
		}

		Element assessmentAttemptElement = XmlUtil.buildChildElement(doc, rootElement, "ASSESSMENTATTEMPTID", null);
		groupAttempt.setAssessmentAttemptId(persistMappedId(groupAttempt.getAssessmentAttemptId(),
			assessmentAttemptElement, "value"));

		Id userId = groupAttempt.getUserId();
		if (Id.isValid(userId))
		{
			Element userIdElement = XmlUtil.buildChildElement(doc, rootElement, "USER_ID", null);
			groupAttempt.setUserId(persistMappedId(userId, userIdElement, "value"));
		}
		if (groupAttempt.getFeedBackToUser() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTORCOMMENTS", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", groupAttempt.getFeedBackToUser().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(groupAttempt.getFeedBackToUser().getType()));
		}
		if (groupAttempt.getInstructorNotes() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTORNOTES", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", groupAttempt.getInstructorNotes().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(groupAttempt.getInstructorNotes().getType()));
		}

		// ACTIVITY COUNTS
		Element activityCountsElement = XmlUtil.buildChildElement(doc, rootElement, "ACTIVITY_COUNTS", null);

		// Reads from _gb rather than a parameter, so this works only while persist is running.
		// Counts are keyed by the group attempt's earlier id.
		List<ActivityCount> activityCounts = _gb.getActivityCountsByGroupAttemptId().get(idBefore);

		if (activityCounts != null)
		{
			for (ActivityCount ac : activityCounts)
			{
				activityCountsElement.appendChild(persistActivityCount(ac, doc));
			}
		}
		
		// Both modes are written as enum names through buildChildElement, and only when set.
		if(groupAttempt.getReconciliationMode() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "STR_XML_RECONCILIATION_MODE", groupAttempt.getReconciliationMode().name());
		}
		
		if(groupAttempt.getShowStagedFeedBackMode() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "SHOW_STAGED_FEEDBACK", groupAttempt.getShowStagedFeedBackMode().name());
		}

		// Staged grades come from the DAO by the earlier id. The wrapper appears only if at least
		// one staged grade is found.
		if (includeStagedGrading)
		{
			List<GroupAttemptStagedGrading> stagedGrades = GroupAttemptStagedGradingDAO.get().loadByGroupAttemptId(
				idBefore);
			if (CollectionUtils.notEmpty(stagedGrades))
			{
				Element stagedGradingAttemptsElement = XmlUtil.buildChildElement(doc, rootElement,
						"STAGED_GRADING_GROUP_ATTEMPTS", null);
				for (GroupAttemptStagedGrading staged : stagedGrades)
				{
					stagedGradingAttemptsElement.appendChild(persistStagedGradingGroupAttempt(staged, doc));
				}
			}
		}

		return rootElement;
	}

	/**
	 * Writes OUTCOMES for the column. Grade details are keyed by the earlier item id. Each grade's
	 * attempts are looked up by grade.getId() while the call's arguments are built, which happens
	 * before persistGradeDetail calls persistId on that grade, so the earlier grade id is used
	 * there too.
	 */
	private void exportGradesWithAttempts(Gradebook gb, Document doc, Element rootElement, Id itemIdBefore,
			boolean includeStagedGrading) throws PersistenceException
	{
		Element outcomesElement = XmlUtil.buildChildElement(doc, rootElement, "OUTCOMES", null);
		List<GradeDetail> grades = gb.getGradeDetails().get(itemIdBefore);
		Map<Id, List<FullAttempt>> attempts = gb.getAttemptDetails();
		if (grades != null)
		{
			for (GradeDetail grade : grades)
			{
				outcomesElement.appendChild(persistGradeDetail(grade, attempts.get(grade.getId()), doc,
					includeStagedGrading));
			}
		}
	}

	/**
	 * Builds OUTCOME for one grade and replaces the course membership id on the grade with the
	 * mapped id. EXEMPT is always written, but EXCLUDED only when true. The override group is
	 * written only when a manual grade exists, the pending group only when a pending grade exists,
	 * and the ATTEMPTS list is always present, empty when attempts is null.
	 */
	private Element persistGradeDetail(GradeDetail gd, List<FullAttempt> attempts, Document doc, boolean includeStagedGrading)
			throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "OUTCOME", null);

		persistId(gd, rootElement);

		gd.setCourseUserId(persistMappedId(gd.getCourseUserId(),
			XmlUtil.buildChildElement(doc, rootElement, "COURSEMEMBERSHIPID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "EXEMPT", String.valueOf(gd.isExempt()));

		if (gd.isExcluded())
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "EXCLUDED", "true");
		}

		if (gd.getManualGrade() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "OVERRIDE_GRADE", gd.getManualGrade());
			// A score without a grade is not written. With grade "B" and score 85, the output has
			// OVERRIDE_GRADE "B" and OVERRIDE_SCORE "85.0", from Double.toString.
			if (gd.getManualScore() != null)
			{
				XmlUtil.buildChildElement(doc, rootElement, "OVERRIDE_SCORE",
					Double.toString(gd.getManualScore().doubleValue()));
			}

			if (null != gd.getOverrideDate())
			{
				XmlUtil.buildChildValueElement(doc, rootElement, "OVERRIDE_DATE",
					XmlUtil.formatDate(gd.getOverrideDate()));
			}
		}
		
		if (gd.getPendingManualGrade() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "PENDING_GRADE", gd.getPendingManualGrade());
			if (gd.getPendingManualScore() != null)
			{
				XmlUtil.buildChildElement(doc, rootElement, "PENDING_SCORE",
					Double.toString(gd.getPendingManualScore().doubleValue()));
			}

			if (null != gd.getOverrideDate())
			{
				XmlUtil.buildChildValueElement(doc, rootElement, "OVERRIDE_DATE",
					XmlUtil.formatDate(gd.getOverrideDate()));
			}
		}
		
		Id perfCodeId = gd.getPerfCodeId();
		// The performance code is written only for a valid id, and the mapped id then replaces it
		// on the grade.
		if (Id.isValid(perfCodeId))
		{
			Element perfCodeIdElement = XmlUtil.buildChildElement(doc, rootElement, "PERF_CODE_ID", null);
			gd.setPerfCodeId(persistMappedId(perfCodeId, perfCodeIdElement, "value"));
		}

		// getInstructorComments goes to INSTRUCTOR_COMMENTS and getStudentComments to
		// FEEDBACK_TO_USER. Each is written as a TEXT plus TYPE pair and skipped when null.
		if (gd.getInstructorComments() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTOR_COMMENTS", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", gd.getInstructorComments().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(gd.getInstructorComments().getType()));
		}

		if (gd.getStudentComments() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "FEEDBACK_TO_USER", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", gd.getStudentComments().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(gd.getStudentComments().getType()));
		}

		Element attemptsElement = XmlUtil.buildChildElement(doc, rootElement, "ATTEMPTS", null);

		if (attempts != null)
		{
			for (FullAttempt attempt : attempts)
			{
				attemptsElement.appendChild(persistAttempt(attempt, doc, includeStagedGrading));
			}
		}

		return rootElement;
	}

	/**
	 * Builds GRADE_HISTORY_ENTRY. User and gradable item ids are always mapped and stored back;
	 * the attempt id and modifier id only when non-null. Names and the grade string are written as
	 * they are, booleans through XmlUtil.writeBoolean.
	 */
	private Element persistGradeHistoryEntry(GradeHistoryEntry entry, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "GRADE_HISTORY_ENTRY", null);
		persistId(entry, rootElement);

		entry.setUserId(persistMappedId(entry.getUserId(),
			XmlUtil.buildChildElement(doc, rootElement, "USERID", null), "value"));

		entry.setGradableItemId(persistMappedId(entry.getGradableItemId(),
			XmlUtil.buildChildElement(doc, rootElement, "GRADABLE_ITEM_ID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "USERNAME", entry.getUsername());

		XmlUtil.buildChildValueElement(doc, rootElement, "FIRSTNAME", entry.getFirstname());

		XmlUtil.buildChildValueElement(doc, rootElement, "LASTNAME", entry.getLastname());

		// GRADE carries the value of entry.getScore().
		XmlUtil.buildChildValueElement(doc, rootElement, "GRADE", entry.getScore());

		if (entry.getInstructorComment() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTOR_COMMENTS", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", entry.getInstructorComment().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(entry.getInstructorComment().getType()));
		}

		if (entry.getForStudentComment() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "FEEDBACK_TO_USER", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", entry.getForStudentComment().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(entry.getForStudentComment().getType()));
		}

		XmlUtil.buildChildValueElement(doc, rootElement, "DELETE", XmlUtil.writeBoolean(entry.isAttemptDeleted()));

		XmlUtil.buildChildValueElement(doc, rootElement, "GRADED_ANONYMOUSLY", XmlUtil.writeBoolean(entry.isGradedAnonymously()));

		// The anonymizing id is optional and written through String.valueOf.
		if (entry.getAnonymizingId() != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "ANONYMIZING_ID", String.valueOf(entry.getAnonymizingId()));
		}
		
		XmlUtil.buildChildElement(doc, rootElement, "NUMERIC_GRADE", String.valueOf(entry.getNumericGrade()));

		if (entry.getAttemptId() != null)
		{
			entry.setAttemptId(persistMappedId(entry.getAttemptId(),
				XmlUtil.buildChildElement(doc, rootElement, "ATTEMPT_ID", null), "value"));
		}

		XmlUtil.buildChildValueElement(doc, rootElement, "DATEATTEMPTED",
			XmlUtil.formatDate(entry.getAttemptCreationDate()));
		
		XmlUtil.buildChildValueElement(doc, rootElement, "DATE_LOGGED", XmlUtil.formatDate(entry.getDateLogged()));

		// getExempt() is unboxed only for exemption events, so other entries have no EXEMPT
		// element.
		if (entry.isExemptionEvent())
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "EXEMPT", String.valueOf(entry.getExempt().booleanValue()));
		}
		
		if(entry.getModifierIpAddress().length() > 0)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "MODIFIER_ADDRESS", entry.getModifierIpAddress());
		}
		
		// Modifier username and names are written only together with a modifier id. The role name
		// comes from RoleUtil.getModifierRoleName and is left out when no role is set.
		if(entry.getModifierId() != null)
		{
			entry.setModifierId(persistMappedId(entry.getModifierId(), XmlUtil.buildChildElement(doc, rootElement, "MODIFIER_ID", null), "value"));
			XmlUtil.buildChildValueElement(doc, rootElement, "MODIFIER_USERNAME", entry.getModifierUsername());
			XmlUtil.buildChildValueElement(doc, rootElement, "MODIFIER_FIRSTNAME", entry.getModifierFirstname());
			XmlUtil.buildChildValueElement(doc, rootElement, "MODIFIER_LASTNAME", entry.getModifierLastname());
			
			if(entry.getModifierRole() != null)
			{
				XmlUtil.buildChildValueElement(doc, rootElement, "MODIFIER_ROLE", RoleUtil.getModifierRoleName(entry.getModifierRole()));
			}
		}

		return rootElement;
	}

	/**
	 * Builds ATTEMPT for one attempt of a grade. Assessment attempt and group attempt ids are
	 * always mapped and written; comment bodies and the submission only when present. Activity
	 * counts and staged grades are looked up by the earlier id after it has been retyped.
	 */
	private Element persistAttempt(FullAttempt attempt, Document doc, boolean includeStagedGrading) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "ATTEMPT", null);

		Id idBefore = attempt.getId();

		persistId(attempt, rootElement);
		// Follows the same pattern as persistGradableItem: the context maps the earlier id, under
		// the Attempt data type, to the id the attempt now holds.
		_pm.getContext().registerReference(Id.generateId(Attempt.DATA_TYPE, idBefore.getExternalString()),
			attempt.getId());

		attempt.setAssessmentAttemptId(persistMappedId(attempt.getAssessmentAttemptId(),
			XmlUtil.buildChildElement(doc, rootElement, "RESULTOBJECTID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "SCORE", String.valueOf(attempt.getScore()));

		XmlUtil.buildChildValueElement(doc, rootElement, "GRADE", attempt.getGrade());

		XmlUtil.buildChildValueElement(doc, rootElement, "STATUS", attempt.getStatus().getXmlName());

		XmlUtil.buildChildValueElement(doc, rootElement, "READY_TO_POST", String.valueOf(attempt.isReadyToPost()));

		XmlUtil.buildChildValueElement(doc, rootElement, "DATEADDED", XmlUtil.formatDate(attempt.getCreationDate()));

		XmlUtil.buildChildValueElement(doc, rootElement, "DATEATTEMPTED", XmlUtil.formatDate(attempt.getAttemptDate()));

		XmlUtil.buildChildValueElement(doc, rootElement, "DATEFIRSTGRADEDED",
			XmlUtil.formatDate(attempt.getAttemptFirstGradedDate()));

		XmlUtil.buildChildValueElement(doc, rootElement, "DATELASTGRADED",
			XmlUtil.formatDate(attempt.getAttemptLastGradedDate()));

		XmlUtil.buildChildValueElement(doc, rootElement, "EXTERNALREF", attempt.getLinkRefId());

		// Student comments are written as plain text here, while feedback, notes and the
		// submission are formatted text written as TEXT plus TYPE.
		XmlUtil.buildChildElement(doc, rootElement, "STUDENTCOMMENTS", attempt.getStudentComments());

		if (attempt.getFeedBackToUser() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTORCOMMENTS", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", attempt.getFeedBackToUser().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(attempt.getFeedBackToUser().getType()));
		}

		if (attempt.getInstructorNotes() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "INSTRUCTORNOTES", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", attempt.getInstructorNotes().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(attempt.getInstructorNotes().getType()));
		}

		XmlUtil.buildChildValueElement(doc, rootElement, "COMMENTISPUBLIC",
			String.valueOf(attempt.isPublicFeedbackToUser()));

		XmlUtil.buildChildValueElement(doc, rootElement, "LATEST", String.valueOf(attempt.isLatest()));

		XmlUtil.buildChildValueElement(doc, rootElement, "EXEMPT", String.valueOf(attempt.isExempt()));

		attempt.setGroupAttemptId(persistMappedId(attempt.getGroupAttemptId(),
			XmlUtil.buildChildElement(doc, rootElement, "GROUP_ATTEMPT_ID", null), "value"));

		if (attempt.getStudentSubmission() != null)
		{
			Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, "STUDENTSUBMISSION", null);
			XmlUtil.buildChildElement(doc, bodyElement, "TEXT", attempt.getStudentSubmission().getText());
			XmlUtil.buildChildValueElement(doc, bodyElement, "TYPE",
				FormattedTextMapping.typeToString(attempt.getStudentSubmission().getType()));
		}

		// ACTIVITY COUNTS
		Element activityCountsElement = XmlUtil.buildChildElement(doc, rootElement, "ACTIVITY_COUNTS", null);

		// attemptId is the same Id object as idBefore, not a copy, so setDataType changes the data
		// type of idBefore too. The retyped id is the key for the activity count map and the
		// argument to the staged grading DAO below.
		Id attemptId = idBefore;
		attemptId.setDataType(AttemptDetail.DATA_TYPE);

		// Reads _gb, which persist must have set.
		List<ActivityCount> activityCounts = _gb.getActivityCountsByAttemptId().get(attemptId);

		if (activityCounts != null)
		{
			for (ActivityCount ac : activityCounts)
			{
				activityCountsElement.appendChild(persistActivityCount(ac, doc));
			}
		}
		
		if(attempt.getReconciliationMode() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "STR_XML_RECONCILIATION_MODE", attempt.getReconciliationMode().name());
		}
		
		if(attempt.getShowStagedFeedBackMode() != null)
		{
			XmlUtil.buildChildElement(doc, rootElement, "SHOW_STAGED_FEEDBACK", attempt.getShowStagedFeedBackMode().name());
		}

		// Uses the same gating as for group attempts. The wrapper is added only when the DAO
		// returns entries.
		if (includeStagedGrading)
		{
			List<AttemptStagedGrading> stagedGrades = AttemptStagedGradingDAO.get().loadByAttemptId(attemptId);
			if (CollectionUtils.notEmpty(stagedGrades))
			{
				Element stagedGradingAttemptsElement = XmlUtil.buildChildElement(doc, rootElement,
						"STAGED_GRADING_ATTEMPTS", null);
				for (AttemptStagedGrading staged : stagedGrades)
				{
					stagedGradingAttemptsElement.appendChild(persistStagedGradingAttempt(staged, doc));
				}
			}
		}

		return rootElement;
	}

	/**
	 * Builds STAGED_GRADING_ATTEMPT. persistId writes the staged grade's own id, then the shared
	 * writer adds its fields.
	 */
	private Element persistStagedGradingAttempt(AttemptStagedGrading staged, Document doc)
			throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "STAGED_GRADING_ATTEMPT", null);
		persistId(staged, rootElement);

		persistStagedGradingBaseAttempt(staged, doc, rootElement);

		return rootElement;

	}

	/**
	 * Same as persistStagedGradingAttempt but for group attempts; only the root element name
	 * differs here.
	 */
	private Element persistStagedGradingGroupAttempt(GroupAttemptStagedGrading staged, Document doc)
			throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "STAGED_GRADING_GROUP_ATTEMPT", null);
		persistId(staged, rootElement);

		persistStagedGradingBaseAttempt(staged, doc, rootElement);

		return rootElement;

	}

	/**
	 * Writes the fields shared by attempt and group attempt staged grades under rootElement.
	 * Related attempt and grader ids are mapped only when Id.isValidPkId accepts them. Score, both
	 * anonymity flags and the show-feedback flag are always written; grade, feedback, notes,
	 * status, reconciliation mode and dates only when present. Feedback and notes are flat: text
	 * and format type become sibling elements, not a TEXT/TYPE pair.
	 */
	private void persistStagedGradingBaseAttempt(BaseStagedGrading staged, Document doc, Element rootElement)
			throws PersistenceException
	{
		// persist mapped ids
		if (Id.isValidPkId(staged.getRelatedAttemptId()))
		{
			staged.setRelatedAttemptId(persistMappedId(staged.getRelatedAttemptId(),
				XmlUtil.buildChildElement(doc, rootElement, "STAGED_GRADING_RELATED_ATTEMPT_ID", null), "value"));
		}

		if (Id.isValidPkId(staged.getGraderUserId()))
		{
			staged.setGraderUserId(persistMappedId(staged.getGraderUserId(),
				XmlUtil.buildChildElement(doc, rootElement, "STAGED_GRADING_GRADER_USER_ID", null), "value"));
		}

		// persist the remaining fields
		XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_SCORE", String.valueOf(staged.getScore()));
		if (StringUtil.notEmpty(staged.getGrade()))
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_GRADE", String.valueOf(staged.getGrade()));
		}
		if (StringUtil.notEmpty(staged.getFeedBackToUser()))
		{
			FormattedText ft = staged.getFeedBackToUser();
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_INSTRUCTOR_COMMENT", ft.getText());
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_FEEDBACK_FORMAT_TYPE",
					FormattedTextMapping.typeToString(ft.getType()));
		}
		if (StringUtil.notEmpty(staged.getInstructorNotes()))
		{
			FormattedText ft = staged.getInstructorNotes();
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_INSTRUCTOR_NOTE", ft.getText());
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_NOTE_FORMAT_TYPE",
					FormattedTextMapping.typeToString(ft.getType()));
		}
		if (staged.getStatus() != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_STATUS",
					String.valueOf(staged.getStatus().getXmlName()));
		}
		if (staged.getReconciliationMode() != null)
		{
			// The reconciliation mode is written with toString(), whereas the attempt writers use
			// name() for their own mode.
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_RECONCILLATION_MODE",
					String.valueOf(staged.getReconciliationMode().toString()));
		}
		XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_GRADED_ANON_IND",
				String.valueOf(staged.isGradedAnonymously()));
		XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_PENDING_ANON_IND",
				String.valueOf(staged.isPendingAnonymous()));
		if (staged.getFirstGradedDate() != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_FIRST_GRADED_DATE",
					XmlUtil.formatDate(staged.getFirstGradedDate()));
		}
		if (staged.getLastGradedDate() != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_LAST_GRADED_DATE",
					XmlUtil.formatDate(staged.getLastGradedDate()));
		}
		
		if (staged.getCreationDate() != null)
		{
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_DATE_ADDED",
					XmlUtil.formatDate(staged.getCreationDate()));
		}
		
		XmlUtil.buildChildValueElement(doc, rootElement, "SHOW_STAGED_FEEDBACK_IND",
				String.valueOf(staged.isShowFeedbackToStudent()));
		
		// The override flag is written only when the staged grade is an AttemptStagedGrading.
		if (staged instanceof AttemptStagedGrading)
		{
			AttemptStagedGrading attemptStagedGrading = (AttemptStagedGrading) staged;
			XmlUtil.buildChildValueElement(doc, rootElement, "STAGED_GRADING_OVERRIDE_IND",
					String.valueOf(attemptStagedGrading.isOverride()));
		}

	}

	/**
	 * Builds GRADING_PERIOD. The position is written as text and the dates are formatted by
	 * XmlUtil.formatDate.
	 */
	private Element persistGradingPeriod(GradingPeriod period, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "GRADING_PERIOD", null);

		persistId(period, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", period.getTitle());

		XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", period.getDescription());

		XmlUtil.buildChildValueElement(doc, rootElement, "POSITION", String.valueOf(period.getPosition()));

		XmlUtil.buildChildValueElement(doc, rootElement, "START_DATE", XmlUtil.formatDate(period.getStartDate()));

		XmlUtil.buildChildValueElement(doc, rootElement, "END_DATE", XmlUtil.formatDate(period.getEndDate()));

		return rootElement;
	}

	/**
	 * Builds FORMULA. The gradable item id is mapped and the formula JSON is written as is. Each
	 * alias becomes an ALIAS element with its NAME and a child chosen by the id's data type, and
	 * the alias map is updated in place with the mapped ids.
	 */
	private Element persistFormula(CumulativeGradingFormula formula, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "FORMULA", null);
		persistId(formula, rootElement);
		formula.setItemId(persistMappedId(formula.getItemId(),
			XmlUtil.buildChildElement(doc, rootElement, "GRADABLE_ITEM_ID", null), "value"));

		XmlUtil.buildChildElement(doc, rootElement, "JSON_TEXT", formula.getJsonFormula());

		Map<String, Id> aliases = formula.getAliases();
		Element aliasesElement = XmlUtil.buildChildElement(doc, rootElement, "ALIASES", null);
		// An entry is skipped when its id is null, not set, or has no data type. Gradable item,
		// grading period and category ids are handled; any other data type throws
		// IllegalStateException with the type's name, which stops the whole export.
		for (Map.Entry<String, Id> e : aliases.entrySet())
		{
			String alias = e.getKey();
			Id id = e.getValue();

			if (id == null || !id.isSet())
			{
				continue;
			}
			DataType dt = id.getDataType();
			if (dt == null)
			{
				// Aliases without a data type are not written
				continue;
			}

			// The ALIAS element and its NAME are added before the type is checked.
			Element aliasElement = XmlUtil.buildChildElement(doc, aliasesElement, "ALIAS", null);
			XmlUtil.buildChildValueElement(doc, aliasElement, "NAME", alias);

			if (GradableItem.DATA_TYPE.equals(dt))
			{
				// put on a key already in the map replaces its value, so the alias now holds the
				// mapped id.
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "GRADABLE_ITEM_ID", null), "value"));
				continue;
			}
			if (GradingPeriod.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "GRADING_PERIODID", null), "value"));
				continue;
			}
			if (GradebookType.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "CATEGORYID", null), "value"));
				continue;
			}

			throw new IllegalStateException(dt.getName());
		}
		return rootElement;
	}

	/**
	 * Builds CUSTOM_VIEW and writes its aliases the same way persistFormula does, with two more
	 * alias kinds: group views under GROUP_ID and course users under COURSEMEMBERSHIPID.
	 */
	private Element persistView(GradebookCustomView view, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "CUSTOM_VIEW", null);
		persistId(view, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", view.getTitle());

		XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", view.getDescription());

		XmlUtil.buildChildElement(doc, rootElement, "JSON_TEXT", view.getJsonText());

		// VIEW_TYPE is the enum's getValue() written as text.
		XmlUtil.buildChildValueElement(doc, rootElement, "VIEW_TYPE", String.valueOf(view.getViewType().getValue()));

		XmlUtil.buildChildValueElement(doc, rootElement, "FAVORITE", String.valueOf(view.isFavorite()));

		XmlUtil.buildChildValueElement(doc, rootElement, "CONTAINS_USERIDS", String.valueOf(view.isHasUserIds()));

		Map<String, Id> aliases = view.getAliases();
		Element aliasesElement = XmlUtil.buildChildElement(doc, rootElement, "ALIASES", null);
		// Uses the same skip rules as formulas; an unsupported data type throws
		// IllegalStateException and aborts the export.
		for (Map.Entry<String, Id> e : aliases.entrySet())
		{
			String alias = e.getKey();
			Id id = e.getValue();

			if (id == null || !id.isSet())
			{
				continue;
			}
			DataType dt = id.getDataType();
			if (dt == null)
			{
				// Aliases without a data type are not written
				continue;
			}

			Element aliasElement = XmlUtil.buildChildElement(doc, aliasesElement, "ALIAS", null);
			XmlUtil.buildChildValueElement(doc, aliasElement, "NAME", alias);

			if (GradableItem.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "GRADABLE_ITEM_ID", null), "value"));
				continue;
			}
			if (GradingPeriod.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "GRADING_PERIODID", null), "value"));
				continue;
			}
			if (GradebookType.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "CATEGORYID", null), "value"));
				continue;
			}
			if (GroupView.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "GROUP_ID", null), "value"));
				continue;
			}
			if (CourseUserInformation.DATA_TYPE.equals(dt))
			{
				aliases.put(alias,
					persistMappedId(id, XmlUtil.buildChildElement(doc, aliasElement, "COURSEMEMBERSHIPID", null), "value"));
				continue;
			}

			throw new IllegalStateException(dt.getName());
		}

		return rootElement;
	}

	/**
	 * Builds STUDENT_INFO_LAYOUT with the attribute name, the visibility through
	 * XmlUtil.writeBoolean and the position.
	 */
	private Element persistStudentInfoLayout(GradebookStudentInfoLayout layout, Document doc)
			throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "STUDENT_INFO_LAYOUT", null);

		persistId(layout, rootElement);

		XmlUtil.buildChildValueElement(doc, rootElement, "ATTRIBUTE_NAME", layout.getAttributeName());
		XmlUtil.buildChildValueElement(doc, rootElement, "ISVISIBLE", XmlUtil.writeBoolean(layout.isVisible()));
		XmlUtil.buildChildValueElement(doc, rootElement, "POSITION", String.valueOf(layout.getPosition()));

		return rootElement;
	}
	
	/**
	 * Builds ACTIVITY_COUNT_COL_DEF. The gradable item id is mapped and stored back, followed by
	 * the trigger count, activity type and logical-and flag.
	 */
	private Element persistActivityCountColumnDef(ActivityCountColumnDef colDef, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "ACTIVITY_COUNT_COL_DEF", null);

		persistId(colDef, rootElement);

		colDef.setGradableItemId(persistMappedId(colDef.getGradableItemId(),
			XmlUtil.buildChildElement(doc, rootElement, "GRADABLE_ITEM_ID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "TRIGGER_COUNT", String.valueOf(colDef.getTriggerCount()));

		XmlUtil.buildChildValueElement(doc, rootElement, "ACTIVITY_TYPE", colDef.getActivityType());

		XmlUtil.buildChildValueElement(doc, rootElement, "LOGICAL_AND", XmlUtil.writeBoolean(colDef.isLogicalAnd()));

		return rootElement;
	}
	
	/**
	 * Builds ACTIVITY_COUNT, which is written under either an attempt or a group attempt. The
	 * column definition, attempt and group attempt id children are always all present, and each is
	 * mapped and stored back on the count.
	 */
	private Element persistActivityCount(ActivityCount ac, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "ACTIVITY_COUNT", null);

		persistId(ac, rootElement);

		ac.setColDefId(persistMappedId(ac.getColDefId(),
				XmlUtil.buildChildElement(doc, rootElement, "COL_DEF_ID", null), "value"));

		ac.setAttemptId(persistMappedId(ac.getAttemptId(),
				XmlUtil.buildChildElement(doc, rootElement, "ATTEMPT_ID", null), "value"));

		ac.setGroupAttemptId(persistMappedId(ac.getGroupAttemptId(),
			XmlUtil.buildChildElement(doc, rootElement, "GROUP_ATTEMPT_ID", null), "value"));

		XmlUtil.buildChildValueElement(doc, rootElement, "COUNT", String.valueOf(ac.getCount()));
		
		// The modification date is formatted through XmlUtil.formatDate.
		XmlUtil.buildChildValueElement(doc, rootElement, "DATEMODIFIED", XmlUtil.formatDate(ac.getDateModified()));

		return rootElement;
	}
}
