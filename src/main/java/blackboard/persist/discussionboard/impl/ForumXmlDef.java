/*
 * Holds the string constants used as XML tag names for a forum's settings, its identifiers such as
 * CONFERENCEID, GROUPID and UUID, and its message tags. As an interface extending CommonXmlDef, it
 * gives any implementing class these names and the common ones without qualification. Each value
 * is the exact upper-case tag text, so changing a value changes the tag everywhere the constant is
 * used.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Fields of an interface are implicitly public static final, so the explicit modifiers change
 * nothing. Names are in alphabetical order up to TRACKINGWHENCOLLECTING, and POSTFIRST and UUID
 * follow out of that order.
 */
public interface ForumXmlDef
extends CommonXmlDef
{
    /**
     * The constant name reads ALLDELETETREE but the tag text is ALLOWDELETETREE, so searches for
     * the tag must use the value.
     */
    public static final String STR_XML_ALLDELETETREE = "ALLOWDELETETREE";
    public static final String STR_XML_ALLOWADMINATTACHALWAYS = "ALLOWADMINATTACHALWAYS";
    public static final String STR_XML_ALLOWADMINEDITALL = "ALLOWADMINEDITALL";
    public static final String STR_XML_ALLOWADMINREMOVEMESSAGE = "ALLOWADMINREMOVEMESSAGE";
    public static final String STR_XML_ALLOWADMINRESPONDALWAYS = "ALLOWADMINRESPONDALWAYS";
    /**
     * The value keeps the letters TRHEAD exactly as the name does, and a tag spelled with THREAD
     * does not match this constant.
     */
    public static final String STR_XML_ALLOWADMINTRHEADLOCK = "ALLOWADMINTRHEADLOCK";
    public static final String STR_XML_ALLOWADMINVIEWANONYMOUS = "ALLOWADMINVIEWANONYMOUS";
    public static final String STR_XML_ALLOWANONYMOUSPOSTINGS = "ALLOWANONYMOUSPOSTINGS";
    public static final String STR_XML_ALLOWAUTHOREDIT = "ALLOWAUTHOREDIT";
    public static final String STR_XML_ALLOWAUTHORREMOVE = "ALLOWAUTHORREMOVE";
    public static final String STR_XML_ALLOWBLOCKINGUSERS = "ALLOWBLOCKINGUSERS";
    public static final String STR_XML_ALLOWCUSTOMSETTINGS = "ALLOWCUSTOMSETTINGS";
    public static final String STR_XML_ALLOWFILEATTACHMENTS = "ALLOWFILEATTACHMENTS";
    public static final String STR_XML_ALLOWFORUMGRADING = "ALLOWFORUMGRADING";
    public static final String STR_XML_ALLOWLOCKSINARCHIVE = "ALLOWLOCKSINARCHIVE";
    public static final String STR_XML_ALLOWMAILTOINARCHIVES = "ALLOWMAILTOINARCHIVES";
    public static final String STR_XML_ALLOWMEMBERRATE = "ALLOWMEMBERRATE";
    public static final String STR_XML_ALLOWMESSAGETAGGING = "ALLOWMESSAGETAGGING";
    public static final String STR_XML_ALLOWNEWTHREADS = "ALLOWNEWTHREADS";
    public static final String STR_XML_ALLOWPUBLISHWITHOUTPREVIEW = "ALLOWPUBLISHWITHOUTPREVIEW";
    public static final String STR_XML_ALLOWQUOTE = "ALLOWQUOTE";
    public static final String STR_XML_ALLOWSORTANDORDISTINCTION = "ALLOWSORTANDORDISTINCTION";
    public static final String STR_XML_ALLOWSORTREVERSE = "ALLOWSORTREVERSE";
    public static final String STR_XML_ALLOWSUBSCRIBEFORUM = "ALLOWSUBSCRIBEFORUM";
    public static final String STR_XML_ALLOWSUBSCRIBETHREAD = "ALLOWSUBSCRIBETHREAD";
    public static final String STR_XML_ALLOWTHREADALIGNMENTS = "ALLOWTHREADALIGNMENTS";
    public static final String STR_XML_ALLOWTHREADGRADING = "ALLOWTHREADGRADING";
    public static final String STR_XML_ANONYMOUSNAME = "ANONYMOUSNAME";
    public static final String STR_XML_COLORS = "COLORS";
    public static final String STR_XML_CONFERENCEID = "CONFERENCEID";
    public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
    public static final String STR_XML_ENDDATE = "ENDDATE";
    public static final String STR_XML_ENFORCEMODERATION = "ENFORCEMODERATION";
    public static final String STR_XML_FORUM = "FORUM";
    public static final String STR_XML_FORUMDEFAULTSFORNEWMESSAGES = "FORUMDEFAULTSFORNEWMESSAGES";
    public static final String STR_XML_FORUMGRADEHANDLE = "FORUMGRADEHANDLE";
    public static final String STR_XML_GIVEADMINPRIVILEGESTOGRADER = "GIVEADMINPRIVILEGESTOGRADER";
    public static final String STR_XML_GIVEADMINPRIVILEGESTOTA = "GIVEADMINPRIVILEGESTOTA";
    public static final String STR_XML_GROUPID = "GROUPID";
    public static final String STR_XML_HIDEARCHIVEDMESSAGES = "HIDEARCHIVEDMESSAGES";
    public static final String STR_XML_HIDEFROMACCESSLISTSYSADMINANDINSTRUCTOR = "HIDEFROMACCESSLISTSYSADMINANDINSTRUCTOR";
    public static final String STR_XML_INCLUDEMESSAGESUBSCRIPTION = "INCLUDEMESSAGESUBSCRIPTION";
    public static final String STR_XML_ISHTML = "ISHTML";
    public static final String STR_XML_ISNEWLINELITERAL = "ISNEWLINELITERAL";
    public static final String STR_XML_LASTVIEWEDBG = "LASTVIEWEDBG";
    public static final String STR_XML_LASTVIEWEDFG = "LASTVIEWEDFG";
    public static final String STR_XML_LISTINGFONTSIZE = "LISTINGFONTSIZE";
    public static final String STR_XML_LISTINGINCLUDESEMAILANCHOR = "LISTINGINCLUDESEMAILANCHOR";
    public static final String STR_XML_LISTINGINCLUDESHITS = "LISTINGINCLUDESHITS";
    public static final String STR_XML_LISTINGSUBJECTTRUNCATEADJUSTMENT = "LISTINGSUBJECTTRUNCATEADJUSTMENT";
    public static final String STR_XML_MAXATTACHMENTATONETIMECOUNT = "MAXATTACHMENTATONETIMECOUNT";
    public static final String STR_XML_MAXATTACHMENTCOUNT = "MAXATTACHMENTCOUNT";
    public static final String STR_XML_MAXATTACHMENTLIMITKB = "MAXATTACHMENTLIMITKB";
    public static final String STR_XML_MESSAGEBODYBG = "MESSAGEBODYBG";
    public static final String STR_XML_MESSAGEBODYFG = "MESSAGEBODYFG";
    public static final String STR_XML_MESSAGEDATESHOWSECONDARY = "MESSAGEDATESHOWSECONDARY";
    public static final String STR_XML_MESSAGEDATEUPDATEDISPRIMARY = "MESSAGEDATEUPDATEDISPRIMARY";
    public static final String STR_XML_MESSAGEHEADERBG = "MESSAGEHEADERBG";
    public static final String STR_XML_MESSAGEHEADERFG = "MESSAGEHEADERFG";
    public static final String STR_XML_MESSAGEMAILTOFG = "MESSAGEMAILTOFG";
    public static final String STR_XML_MESSAGENEWINCLUDESCURRENT = "MESSAGENEWINCLUDESCURRENT";
    public static final String STR_XML_MESSAGESHOWHITSTOALL = "MESSAGESHOWHITSTOALL";
    public static final String STR_XML_MESSAGESORTBODYBG = "MESSAGESORTBODYBG";
    public static final String STR_XML_MESSAGESTATUSSHOWN = "MESSAGESTATUSSHOWN";
    public static final String STR_XML_MESSAGETHREADS = "MESSAGETHREADS";
    public static final String STR_XML_MESSAGETRACKHITS = "MESSAGETRACKHITS";
    public static final String STR_XML_MESSAGEWITHTHREADVIEWER = "MESSAGEWITHTHREADVIEWER";
    public static final String STR_XML_MESSAGEWITHTHREADWALKER = "MESSAGEWITHTHREADWALKER";
    /**
     * The tag text here is MSG, not MESSAGE; the MESSAGE* values are separate tags.
     */
    public static final String STR_XML_MSG = "MSG";
    public static final String STR_XML_NEWMESSAGELISTINGFG = "NEWMESSAGELISTINGFG";
    public static final String STR_XML_OLDMESSAGELISTINGFG = "OLDMESSAGELISTINGFG";
    public static final String STR_XML_SHOWADVANCEDCONFIG = "SHOWADVANCEDCONFIG";
    public static final String STR_XML_STARTDATE = "STARTDATE";
    public static final String STR_XML_TEXT = "TEXT";
    public static final String STR_XML_THREADARCHIVE = "THREADARCHIVE";
    public static final String STR_XML_TITLE = "TITLE";
    public static final String STR_XML_TRACKINGWHENCOLLECTING = "TRACKINGWHENCOLLECTING";
    public static final String STR_XML_POSTFIRST = "POSTFIRST";
    public static final String STR_XML_UUID = "UUID";
}
