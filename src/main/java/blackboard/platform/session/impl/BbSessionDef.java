/*
 * Attribute names under which BbSessionImpl stores its fields in its _bbAttributes store; each
 * constant is the key passed to the matching getter and setter.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObjectDef;

public interface BbSessionDef
  extends BbObjectDef
{
  String ID_HASH = "IdHash";
  String ID_SECUREHASH = "IdSecureHash";
  String USER_ID = "UserId";
  String USER_NAME = "UserName";
  String BATCH_UID = "BatchUid";
  String TIMESTAMP = "Timestamp";
  String ONE_TIME_TOKEN = "OneTimeToken";
  String USER = "User";
  String FINGERPRINT = "Fingerprint";
  String FILE_SERVER_HASH = "FileServerHash";
  String FILE_ONE_TIME_HASH = "FileOneTimeHash";
  String USER_ID_SOS_PK2 = "UserIdPk2";
}
