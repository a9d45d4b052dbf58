package blackboard.persist.content.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.registry.Registry;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.text.content.ContentUtil;
import blackboard.text.html.EmbeddedAudio;
import blackboard.text.html.EmbeddedFlash;
import blackboard.text.html.EmbeddedImage;
import blackboard.text.html.EmbeddedMovie;
import blackboard.text.html.EmbeddedObject;
import blackboard.text.html.EmbeddedQuicktime;
import blackboard.text.html.LinkedFile;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Content DB engine unmarshaller post processing class
 */
public class ContentUnmarshallingPostProcessing implements UnmarshallingPostProcessing {

	public final static int EXPECTED_VERSION = 3; // CHANGE THIS TO FORCE A POST PROCESS UPGRADE

	private static final String strRemoveCommentBegin = "<!--[\\s\\r\\n]+COMMENT BLOCK FOR EMBEDDED FILE:[\\s\\r\\n]+.+?[\\s\\r\\n]+DO NOT EDIT THIS COMMENT BLOCK.[\\s\\r\\n]+Move whole comment to change file placement within page.[\\s\\r\\n]+-->";
	  private static final Pattern patternRemoveCommentBegin = Pattern.compile(strRemoveCommentBegin);
	  private static final String strRemoveCommentEnd = "<!--[\\s\\r\\n]+END OF BLOCK ON NEXT LINE[\\s\\r\\n]*-->";
	  private static final Pattern patternRemoveCommentEnd = Pattern.compile(strRemoveCommentEnd);

	  private static final Pattern SIZE_PATTERN = Pattern.compile("(\\d++).Bytes.*<!--BBCMS INTERNALS: SKIP ABOVE-->", (Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL));
	  private static final Pattern BBCMS_INTERNALS_PATTERN = Pattern.compile(".*<!--BBCMS INTERNALS: SKIP ABOVE-->");

	  private static final Pattern WEBDAV_PATH_PATTERN = Pattern.compile("@X@EmbeddedFile.requestUrlStub@X@/bbcswebdav");
	  private static final Pattern BROKEN_OBJECT_PATTERN = Pattern.compile("<OBJECT(.*?)(22d6f312-b0f6-11d0-94ab-0080c74c7e95)(.*?)>");
	  private static final Pattern BROKEN_QT_WIDTH_HEIGHT_PATTERN = Pattern.compile("width=1 height=1 type=video/quicktime");
	  private static final Pattern BROKEN_EMBED_PATTERN = Pattern.compile("@X@EmbeddedFile.requestUrlStub@X@/@@.*?@X@");


	/*
	 * @see blackboard.persist.impl.mapping.UnmarshallingPostProcessing#unmarshallingPostProcessing(java.lang.Object, blackboard.persist.Container, java.sql.ResultSet)
	 */
	@Override
	public void unmarshallingPostProcessing(Object obj, Container container, ResultSet rst) throws SQLException, PersistenceException {

		// Simplify
		Content cnt = (Content) obj;

		// Get the version, version 1 is null
		Integer currentVersion = cnt.getBbAttributes().getInteger("DataVersion");
        if (currentVersion == null) {
            currentVersion = 1;
        }

        // Force an upgrade?
		if (currentVersion != null && currentVersion < EXPECTED_VERSION) {

			// Get connection for persistence
			Connection con = rst.getStatement().getConnection();

			// Upgrade as appropriate
			switch (currentVersion) {
			  // Version 1
			  case 1:
			    doMoveAllEmbededFileSystemContent(cnt);
			    doExpandURL(cnt);
			    doLegacyEmbedConversion(cnt);
			    doEmbeddedFileConsistancyCheck(cnt);


			    // If CS
	            if (cnt.getContentHandler().equals("resource/x-bb-contentsystem")) {
	              doContentSystemContentTypeConv(cnt);
	            }

			  // Version 2
			  case 2:
			    doAssignmentCorrection(cnt);
			  default:
			    break;

			}

			// Correct issue where end date before start date
			Calendar calStartDate = cnt.getBbAttributes().getCalendar("StartDate");
	        Calendar calEndDate = cnt.getBbAttributes().getCalendar("EndDate");

	        if (calStartDate != null && calEndDate != null && calStartDate.after(calEndDate)) {
	             cnt.setStartDate(cnt.getEndDate());
	        }

			// Persist as now running later version
	        cnt.getBbAttributes().setInteger("DataVersion", EXPECTED_VERSION);

	        // Use persister to do the work
	        try {
                ContentDbPersister.Default.getInstance().persist(cnt, con, false);
            } catch (ValidationException ve) {
                throw new PersistenceException(ve);
            }
		}
	}

	/*
	 * Inserts the embedded file location marker in front of every src and param file reference
	 * that needs its path changed, so the path can be rebuilt from stored data later.
	 */
	private void doExpandURL(Content cnt) {
		StringBuilder sbMain = new StringBuilder(cnt.getBody().getText());

	    // Look for src= files
	    Matcher mSRC = ContentUtil.patternSRC.matcher(sbMain.toString());

	    int iMatchSRCCount = 0;

	    // Loop through all file within the content item looking for when to add the src path
	    while (mSRC.find())  {
	      String strFileName = mSRC.group(1);

	      // Tag all files that require path change
	      if (ContentUtil.isContentToBeChanged(strFileName)) {
	        // Calculate the real insertion point
	        int iLocationInStringBuffer = mSRC.start(1) + (iMatchSRCCount * ("@X@EmbeddedFile.location@X@".length()));
	        sbMain.insert(iLocationInStringBuffer, "@X@EmbeddedFile.location@X@");
	        iMatchSRCCount++;
	      }
	    }

	    // Look for param data
	    Matcher mParam = ContentUtil.patternParam.matcher(sbMain.toString());

	    int iMatchParamCount = 0;
	    while (mParam.find())  {
	        String strFileName = mParam.group(2);

	        // Tag all files that require path change
	        if (ContentUtil.isContentToBeChanged(strFileName)) {
	          int iLocationInStringBuffer = mParam.start(2) + (iMatchParamCount * ("@X@EmbeddedFile.location@X@".length()));
	          sbMain.insert(iLocationInStringBuffer, "@X@EmbeddedFile.location@X@");
	          iMatchParamCount++;
	        }
	    }

	    // Update body
	    FormattedText ftUpdated =  new FormattedText(sbMain.toString(), cnt.getBody().getType());
	    cnt.setBody(ftUpdated);

	}

	/*
	 * Moves all the embedded and broken image files into the embedded folder
	 */
	private void doMoveAllEmbededFileSystemContent(Content cnt)
	throws PersistenceException
	{
		try
		{
			Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(cnt.getCourseId());

			List<ContentFile> listContentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(cnt.getId());
			Iterator<ContentFile> iterFiles = listContentFiles.iterator();

			if (!listContentFiles.isEmpty())
			{
				// For the original content file use the file manager to get the root parent dir for local embeded files
				CourseContentFileManager cMgr = (CourseContentFileManager)FileSystemServiceFactory.getInstance()
					  .getFileManager(Content.DATA_TYPE);
				File fileExistingContentDir = cMgr.getRootDirectory(course, cnt.getId());

				// For the target content file use the root parent dir for ALL embeded files
				File fileTargetEmbed = new File(fileExistingContentDir, "embedded");
				FileUtilEx.mkdirs(fileTargetEmbed);


				// Move all of the embeded and image files to the embed folder
				while (iterFiles.hasNext()){
					  ContentFile cFile = iterFiles.next();

					  if (cFile.getAction() == ContentFile.Action.EMBED || cFile.getAction() == ContentFile.Action.BROKEN_IMAGE) {
						// Calculate the source and target file names
						File fileExistingEmbedFile = new File(fileExistingContentDir, cFile.getName());
						File fileTargetEmbedFile = new File(fileTargetEmbed, cFile.getName());

						if (fileExistingEmbedFile.exists() && !fileTargetEmbedFile.exists()) {
						 if(cnt.getContentHandler().equalsIgnoreCase(ContentHandlerInfo.Assignment.getHandle()))
						  FileUtil.copyFile(fileExistingEmbedFile, fileTargetEmbedFile);
						 else
						  FileUtil.moveFile(fileExistingEmbedFile, fileTargetEmbedFile);
						}

					   }
					}
			  }

		}
		catch (Exception e)
		{
		  throw new PersistenceException(e);
		}
	}


	/*
	 * Converts legacy @X@file_id(...)@X@ references into embedded HTML and deletes the old file records.
	 */
	private void doLegacyEmbedConversion(Content cnt) throws PersistenceException {
	  StringBuilder sbMain = new StringBuilder(cnt.getBody().getText());

	  ArrayList<String> alFiles = new ArrayList<String>();

	  Matcher mFindFiles = ContentUtil.patternFindFiles.matcher(sbMain);
	  while (mFindFiles.find()){
	      String strFileId = mFindFiles.group(1);
	      alFiles.add(strFileId);
	  }

	  // Loop through each file, for each file try and haul out the meta data
	  Iterator<String> iterFiles = alFiles.iterator();

	  while (iterFiles.hasNext()) {
	    String strEmbedData = null;

	    try {
	      String strFileId = iterFiles.next();

	      // Load content file
	      Id idContentFile = Id.generateId(ContentFile.DATA_TYPE, strFileId);
	      ContentFile cFile = null;

	      // Attempt to load
	      try {
	    	  cFile = ContentFileDbLoader.Default.getInstance().loadById(idContentFile, null, true);
	      } catch (KeyNotFoundException knfe) { // Log and skip missing files
	          LogServiceFactory.getInstance().logWarning("Content item " + cnt.getId().toExternalString() + " specifies nonexistent legacy file " + idContentFile.toExternalString(), knfe);
	          continue;
	      }

	      // Open up registry and embedded file data
	      Registry regFile = cFile.getRegistry();

	      EmbeddedObject embObj = null;

	      // Establish the correct configuration type
	      ContentUtil.FileType cfType = ContentUtil.getFileType( cFile.getName() );

	      // Build the URL for the embedded file
	      String strURLToMedia = getEmbeddedFileUrl(cFile);

	      // Movie file
	      if (cfType == ContentUtil.FileType.VIDEO) {
	        embObj = new EmbeddedMovie();
	        embObj.setHeight(regFile.getValue("height"));
	        embObj.setWidth(regFile.getValue("width"));

	        if ("false".equalsIgnoreCase(regFile.getValue("controls"))) {
	          embObj.setIsShowControls("none");
	        } else {
	          embObj.setIsShowControls("full");
	        }
	      } else if (cfType == ContentUtil.FileType.VIDEO_QT) {
	        // QuickTime movie file
	        embObj = new EmbeddedQuicktime();
	        embObj.setHeight(regFile.getValue("height"));
	        embObj.setWidth(regFile.getValue("width"));
	        embObj.setIsShowControls(regFile.getValue("controls"));

	      } else if (cfType == ContentUtil.FileType.AUDIO) {
	        // Audio file
	        embObj = new EmbeddedAudio();
	        embObj.setHeight("27");
	        embObj.setWidth("240");
	        embObj.setIsShowControls(regFile.getValue("controls"));

	      } else if (cfType == ContentUtil.FileType.IMAGE) {
	        // Image file
	        embObj = new EmbeddedImage();
	        ((EmbeddedImage)embObj).setBorder(regFile.getValue("border"));

	      } else if (cfType == ContentUtil.FileType.FLASH) {
	        // Flash file
	        embObj = new EmbeddedFlash();
	        ((EmbeddedFlash)embObj).setQuality("high");
	        embObj.setHeight(regFile.getValue("height"));
	        embObj.setWidth(regFile.getValue("width"));
	        embObj.setIsShowControls(regFile.getValue("controls"));
	      } else {

	        // Linked file
	        embObj = new LinkedFile();
	        ((LinkedFile)embObj).setLinkName(cFile.getName());
	      }

	      // Set source
	      embObj.setSource(strURLToMedia);

	      // Autostart and loop control
	      embObj.setAutoStart(regFile.getValue("autostart"));
	      embObj.setIsLoop(regFile.getValue("loop"));

	      // Alt text
	      embObj.setAlt(TextFormat.escape(regFile.getValue("alttext")));

	      // Hyperlink info
	      String strTarget = "";
	      String strEndTarget = "";
	      String strHyperLink = regFile.getValue("hyperlink");
	      if (strHyperLink != null && !"".equals(strHyperLink.trim()) && !"http://".equals(strHyperLink.trim())) {
	        String strLaunchInNewWindow = "Y".equals(regFile.getValue("launchinnewwindow")) ? " target=_blank  " :
	            "";
	        strTarget = "<A HREF=\"" + TextFormat.escape(strHyperLink) + "\" " + strLaunchInNewWindow + ">";
	        strEndTarget = "</A>";
	      }

	      // Surround it in some minor param and a div to keep the alignment
	      strEmbedData = "<p>\n<DIV ALIGN=\"" + TextFormat.escape(regFile.getValue("alignment")) + "\">" + strTarget + " " + embObj.getHtml().toString() + " " + strEndTarget + "</DIV><br>\n<p>";

	      // Compile the file ID replace string
	      String strReplaceLegacyFileWithEmbed = "@X@file_id\\((" + strFileId + ")\\)@X@";
	      Pattern patternReplaceLegacyFileWithEmbed = Pattern.compile(strReplaceLegacyFileWithEmbed);

	      // Extract the replace comment block data out of the main data
	      Matcher mReplaceLegacyFileWithEmbed = patternReplaceLegacyFileWithEmbed.matcher(sbMain);

	      // Minor HTML comment needed to ensure correct code placement
	      String strEmbedReplacementVal = "-->\n" + strEmbedData  + "\n<!--";
	      strEmbedReplacementVal = Matcher.quoteReplacement(strEmbedReplacementVal);
	      String strReplacedMainData = mReplaceLegacyFileWithEmbed.replaceFirst(strEmbedReplacementVal);

	      // Remove the COMMENT BLOCK FOR EMBEDDED FILE block
	      Matcher mRemoveCommentBegin = patternRemoveCommentBegin.matcher(strReplacedMainData);
	      strReplacedMainData = mRemoveCommentBegin.replaceAll("");

	      Matcher mRemoveCommentEnd = patternRemoveCommentEnd.matcher(strReplacedMainData);
	      strReplacedMainData = mRemoveCommentEnd.replaceAll("");

	      // Reset the buffer with the new data
	      sbMain = new StringBuilder(strReplacedMainData);

	      // Update body
	      FormattedText ftUpdated =  new FormattedText(sbMain.toString(), cnt.getBody().getType());
	      cnt.setBody(ftUpdated);

		  // Must delete the old file
		  ContentFileDbPersister.Default.getInstance().deleteById(idContentFile);

	    } catch (KeyNotFoundException e) {
	         // Logged only
	         LogServiceFactory.getInstance().logDebug("Key not found when attempting to replace all @x@ blocks with embdded data. ContentUnmarshallingPostProcessing", e);
	       } catch (Exception e) {
	        throw new PersistenceException(e);
	      }
	    }
	}


	private String getEmbeddedFileUrl(ContentFile contentFile)
	  {
	    StringBuilder builder = new StringBuilder();

	    if (contentFile.getStorageType() != AbstractContentFile.StorageType.LOCAL)
	    {
	      builder.append("@X@EmbeddedFile.requestUrlStub@X@");
	      builder.append("bbcswebdav");
	    }
	    else
	    {
	      builder.append("@X@EmbeddedFile.location@X@");
	    }

	    builder.append(contentFile.getName());

	    return builder.toString();
	  }

	/*
	 * Converts content system items into plain items with a linked content file attachment.
	 */
	private void doContentSystemContentTypeConv(Content cnt) throws PersistenceException {

	  try {

	    // Create the file attachemnt
	    if (StringUtil.notEmpty(cnt.getUrl()))  {

	        ContentFile cf = new ContentFile();

	        cf.setContentId(cnt.getId());

	        if (StringUtil.notEmpty(cnt.getOfflineName())) {
	            cf.setLinkName(cnt.getOfflineName());
	        } else {
	            // Extract name from URL
	            String fileName = FileUtil.getFileName(cnt.getUrl());
	            cf.setLinkName(fileName);
	        }

	      cf.setName(cnt.getUrl());
	      cf.setAction(ContentFile.Action.LINK);
	      cf.setStorageType(AbstractContentFile.StorageType.CS);

	      try {

	        Matcher mSize = SIZE_PATTERN.matcher(cnt.getBody().getText());
	        if (mSize.find())  {
	          String strSize = mSize.group(1);
	          long lSize = 0;

	          lSize = Long.parseLong(strSize);
	          cf.setSize(lSize);
	        }
	      } catch (Exception e) {
	        LogServiceFactory.getInstance().logDebug( "CS size parsing. ContentUnmarshallingPostProcessing", e);
	      }

	      // Save the file
	      ContentFileDbPersister.Default.getInstance().persist(cf);

	      // Clear from attribute
	      cnt.setUrl(null);
	      cnt.setOfflineName(null);

	    }

	    // Update
	    cnt.setContentHandler(ContentHandlerInfo.Item.getHandle());

	    // Strip everything up to the CS internals marker
	    Matcher mRepair = BBCMS_INTERNALS_PATTERN.matcher(cnt.getBody().getText());
	    String strRepairedText = mRepair.replaceAll("");

	    // Update body
	    FormattedText ftUpdated =  new FormattedText(strRepairedText, cnt.getBody().getType());
	    cnt.setBody(ftUpdated);

	  } catch (Exception e) {
	    throw new PersistenceException(e);
	  }
	}

	/*
	 * Fixes issues with non-@X@ formated paths
	 */
	private void doEmbeddedFileConsistancyCheck(Content cnt) throws PersistenceException {
	  try {

	    // Replace all non-contex @x@ embdeed files
	    Matcher mRepair = WEBDAV_PATH_PATTERN.matcher(cnt.getBody().getText());
	    String strRepairedText = mRepair.replaceAll("@X@EmbeddedFile.requestUrlStub@X@bbcswebdav");

	    // Replace broken escaped embed paths
	    Matcher mRepairBrokenEmbed = BROKEN_EMBED_PATTERN.matcher(strRepairedText);
	    strRepairedText = mRepairBrokenEmbed.replaceAll("@X@");

	    // Remove the broken quicktime object tags
	    Matcher mRepairBrokenObject = BROKEN_OBJECT_PATTERN.matcher(strRepairedText);
	    strRepairedText = mRepairBrokenObject.replaceAll("");

	    // Replace the broken width=1 height=1 with default
	    Matcher mRepairBrokenQTWidthHeightFrom61 = BROKEN_QT_WIDTH_HEIGHT_PATTERN.matcher(strRepairedText);
	    strRepairedText = mRepairBrokenQTWidthHeightFrom61.replaceAll("width=320 height=240 type=video/quicktime");

	    // Update body
	    FormattedText ftUpdated =  new FormattedText(strRepairedText, cnt.getBody().getType());
	    cnt.setBody(ftUpdated);


	  } catch (Exception e) {
	    throw new PersistenceException(e);
	  }
	}


	/*
	 * Turns embedded files of assignments into linked files
	 */
	private void doAssignmentCorrection(Content cnt) throws PersistenceException
	{

	  try
	  {


	    List<ContentFile> listContentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(cnt.getId());
	    Iterator<ContentFile> iterFiles = listContentFiles.iterator();

	    if (!listContentFiles.isEmpty()) {

            ContentFileDbPersister persister = null;

	        // Switch embedded assignment files to links
	        while (iterFiles.hasNext())
	        {
	          ContentFile cFile = iterFiles.next();

	          if (cFile.getAction() == ContentFile.Action.EMBED && cnt.getContentHandler().equalsIgnoreCase(ContentHandlerInfo.Assignment.getHandle()))
	          {
	            cFile.setAction(ContentFile.Action.LINK);
	           if(persister == null)
	            persister = ContentFileDbPersister.Default.getInstance();
	           // Bb context setup to persist the new linked file
               ContextManagerFactory.getInstance().getContext().setAttribute(
                   "blackboard.persist.content.ContentFileDbPersisterImpl.impl.ContentFileContentObject",cnt);
	           persister.persist(cFile);
	          }
	        }
	      }
	  }
	  catch (Exception e)
	  {
	    throw new PersistenceException(e);
	  }

	}

}
