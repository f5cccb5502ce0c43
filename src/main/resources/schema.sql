CREATE TABLE IF NOT EXISTS Clazz (
    clazzUid INTEGER PRIMARY KEY,
    clazzName TEXT,
    clazzDesc TEXT,
    clazzCode TEXT,
    clazzStartTime INTEGER,
    clazzEndTime INTEGER,
    clazzTimeZone TEXT,
    clazzHolidayUMCalendarUid INTEGER,
    clazzTerminologyUid INTEGER,
    clazzOwnerPersonUid INTEGER,
    isClazzActive INTEGER,
    clazzLct INTEGER
);

CREATE TABLE IF NOT EXISTS Person (
    personUid INTEGER PRIMARY KEY,
    username TEXT,
    firstNames TEXT,
    lastName TEXT,
    emailAddr TEXT,
    phoneNum TEXT,
    gender INTEGER,
    dateOfBirth INTEGER,
    personAddress TEXT,
    personType INTEGER,
    isPersonActive INTEGER,
    personLct INTEGER
);

CREATE TABLE IF NOT EXISTS ClazzLog (
    clazzLogUid INTEGER PRIMARY KEY,
    clazzLogClazzUid INTEGER,
    clazzLogScheduleUid INTEGER,
    clazzLogDate INTEGER,
    clazzLogStatus INTEGER,
    clazzLogNumPresent INTEGER,
    clazzLogNumAbsent INTEGER,
    clazzLogNumPartial INTEGER,
    clazzLogLastChangedTime INTEGER
);

CREATE TABLE IF NOT EXISTS ClazzLogAttendanceRecord (
    clazzLogAttendanceRecordUid INTEGER PRIMARY KEY,
    clazzLogAttendanceRecordClazzLogUid INTEGER,
    clazzLogAttendanceRecordPersonUid INTEGER,
    clazzLogAttendanceRecordStatus INTEGER,
    clazzLogAttendanceRecordLastChangedTime INTEGER
);

CREATE TABLE IF NOT EXISTS Schedule (
    scheduleUid INTEGER PRIMARY KEY,
    scheduleClazzUid INTEGER,
    scheduleStartTime INTEGER,
    scheduleEndTime INTEGER,
    scheduleDay INTEGER,
    scheduleFrequency INTEGER,
    scheduleActive INTEGER,
    scheduleLastChangedTime INTEGER
);

CREATE TABLE IF NOT EXISTS HolidayCalendar (
    umCalendarUid INTEGER PRIMARY KEY,
    umCalendarName TEXT,
    umCalendarCategory INTEGER,
    umCalendarActive INTEGER,
    umCalendarLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonGroup (
    groupUid INTEGER PRIMARY KEY,
    groupName TEXT,
    groupFlag INTEGER,
    groupActive INTEGER,
    groupLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonGroupMember (
    groupMemberUid INTEGER PRIMARY KEY,
    groupMemberPersonUid INTEGER,
    groupMemberGroupUid INTEGER,
    groupMemberActive INTEGER,
    groupMemberLct INTEGER
);

CREATE TABLE IF NOT EXISTS ScopedGrant (
    sgUid INTEGER PRIMARY KEY,
    sgPermissions INTEGER,
    sgGroupUid INTEGER,
    sgTableId INTEGER,
    sgEntityUid INTEGER,
    sgFlags INTEGER,
    sgLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonPicture (
    personPictureUid INTEGER PRIMARY KEY,
    personPictureUri TEXT,
    personPictureThumbnailUri TEXT,
    personPictureFileSize INTEGER,
    personPictureActive INTEGER,
    personPictureLct INTEGER
);

CREATE TABLE IF NOT EXISTS StatementEntity (
    statementIdHi INTEGER,
    statementIdLo INTEGER,
    statementActorUid INTEGER,
    statementActorPersonUid INTEGER,
    statementVerbUid INTEGER,
    statementObjectUid INTEGER,
    statementContentEntryUid INTEGER,
    statementCbUid INTEGER,
    statementClazzUid INTEGER,
    contextRegistrationHi INTEGER,
    contextRegistrationLo INTEGER,
    resultCompletion INTEGER,
    resultSuccess INTEGER,
    resultScoreScaled REAL,
    resultScoreRaw REAL,
    resultProgress INTEGER,
    resultDuration INTEGER,
    timestamp INTEGER,
    stored INTEGER,
    isSubStatement INTEGER,
    completionOrProgress INTEGER,
    contentEntryRoot INTEGER,
    statementLct INTEGER,
    PRIMARY KEY (statementIdHi, statementIdLo)
);

CREATE TABLE IF NOT EXISTS VerbEntity (
    verbUid INTEGER PRIMARY KEY,
    verbUrlId TEXT,
    verbDeleted INTEGER,
    verbLct INTEGER
);

CREATE TABLE IF NOT EXISTS ActivityEntity (
    actUid INTEGER PRIMARY KEY,
    actIdIri TEXT,
    actType TEXT,
    actMoreInfo TEXT,
    actInteractionType INTEGER,
    actCorrectResponsePatterns TEXT,
    actLct INTEGER
);

CREATE TABLE IF NOT EXISTS ClazzEnrolment (
    clazzEnrolmentUid INTEGER PRIMARY KEY,
    clazzEnrolmentPersonUid INTEGER,
    clazzEnrolmentClazzUid INTEGER,
    clazzEnrolmentRole INTEGER,
    clazzEnrolmentDateJoined INTEGER,
    clazzEnrolmentDateLeft INTEGER,
    clazzEnrolmentOutcome INTEGER,
    clazzEnrolmentLeavingReasonUid INTEGER,
    clazzEnrolmentAttendancePercentage REAL,
    clazzEnrolmentActive INTEGER,
    clazzEnrolmentLct INTEGER
);

CREATE TABLE IF NOT EXISTS ActorEntity (
    actorUid INTEGER PRIMARY KEY,
    actorPersonUid INTEGER,
    actorName TEXT,
    actorMbox TEXT,
    actorAccountName TEXT,
    actorAccountHomePage TEXT,
    actorObjectType INTEGER,
    actorLct INTEGER
);

CREATE TABLE IF NOT EXISTS CourseAssignmentSubmissionFile (
    casaUid INTEGER PRIMARY KEY,
    casaSubmissionUid INTEGER,
    casaSubmitterUid INTEGER,
    casaCaUid INTEGER,
    casaClazzUid INTEGER,
    casaMimeType TEXT,
    casaFileName TEXT,
    casaUri TEXT,
    casaSize INTEGER,
    casaDeleted INTEGER,
    casaTimestamp INTEGER
);

CREATE TABLE IF NOT EXISTS Holiday (
    holUid INTEGER PRIMARY KEY,
    holHolidayCalendarUid INTEGER,
    holName TEXT,
    holStartTime INTEGER,
    holEndTime INTEGER,
    holActive INTEGER,
    holLct INTEGER
);

CREATE TABLE IF NOT EXISTS CoursePicture (
    coursePictureUid INTEGER PRIMARY KEY,
    coursePictureUri TEXT,
    coursePictureThumbnailUri TEXT,
    coursePictureActive INTEGER,
    coursePictureLct INTEGER
);

CREATE TABLE IF NOT EXISTS Message (
    messageUid INTEGER PRIMARY KEY,
    messageSenderPersonUid INTEGER,
    messageToPersonUid INTEGER,
    messageText TEXT,
    messageTimestamp INTEGER,
    messageLct INTEGER
);

CREATE TABLE IF NOT EXISTS DiscussionPost (
    discussionPostUid INTEGER PRIMARY KEY,
    discussionPostReplyToPostUid INTEGER,
    discussionPostCourseBlockUid INTEGER,
    discussionPostClazzUid INTEGER,
    discussionPostStartedPersonUid INTEGER,
    discussionPostTitle TEXT,
    discussionPostMessage TEXT,
    discussionPostStartDate INTEGER,
    discussionPostDeleted INTEGER,
    discussionPostLct INTEGER
);

CREATE TABLE IF NOT EXISTS PeerReviewerAllocation (
    praUid INTEGER PRIMARY KEY,
    praAssignmentUid INTEGER,
    praMarkerSubmitterUid INTEGER,
    praToMarkerSubmitterUid INTEGER,
    praActive INTEGER,
    praLct INTEGER
);

CREATE TABLE IF NOT EXISTS Site (
    siteUid INTEGER PRIMARY KEY,
    siteName TEXT,
    siteGuestLogin INTEGER,
    siteRegistrationAllowed INTEGER,
    siteAuthSalt TEXT,
    siteLct INTEGER
);

CREATE TABLE IF NOT EXISTS CourseGroupMember (
    cgmUid INTEGER PRIMARY KEY,
    cgmSetUid INTEGER,
    cgmGroupNumber INTEGER,
    cgmPersonUid INTEGER,
    cgmLct INTEGER
);

CREATE TABLE IF NOT EXISTS LeavingReason (
    leavingReasonUid INTEGER PRIMARY KEY,
    leavingReasonTitle TEXT,
    leavingReasonLct INTEGER
);

CREATE TABLE IF NOT EXISTS ErrorReport (
    errUid INTEGER PRIMARY KEY,
    errCode INTEGER,
    errSeverity INTEGER,
    errTimestamp INTEGER,
    errPresenterUri TEXT,
    errAppVersion TEXT,
    errVersionCode INTEGER,
    errOperatingSys TEXT,
    errOsVersion TEXT,
    errMessage TEXT,
    errStackTrace TEXT,
    errLct INTEGER
);

CREATE TABLE IF NOT EXISTS CourseTerminology (
    ctUid INTEGER PRIMARY KEY,
    ctTitle TEXT,
    ctTerminology TEXT,
    ctLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonParentJoin (
    ppjUid INTEGER PRIMARY KEY,
    ppjParentPersonUid INTEGER,
    ppjMinorPersonUid INTEGER,
    ppjRelationship INTEGER,
    ppjEmail TEXT,
    ppjPhone TEXT,
    ppjStatus INTEGER,
    ppjApprovalTimestamp INTEGER,
    ppjInactive INTEGER,
    ppjLct INTEGER
);

CREATE TABLE IF NOT EXISTS ClazzAssignment (
    caUid INTEGER PRIMARY KEY,
    caClazzUid INTEGER,
    caTitle TEXT,
    caDescription TEXT,
    caGroupUid INTEGER,
    caActive INTEGER,
    caClassCommentEnabled INTEGER,
    caPrivateCommentsEnabled INTEGER,
    caMarkingType INTEGER,
    caRequireFileSubmission INTEGER,
    caFileType INTEGER,
    caSizeLimit INTEGER,
    caNumberOfFiles INTEGER,
    caSubmissionPolicy INTEGER,
    caPeerReviewerCount INTEGER,
    caDeadlineDate INTEGER,
    caGracePeriodDate INTEGER,
    caLct INTEGER
);

CREATE TABLE IF NOT EXISTS ClazzInvite (
    ciUid INTEGER PRIMARY KEY,
    ciPersonUid INTEGER,
    ciClazzUid INTEGER,
    ciRoleId INTEGER,
    inviteType INTEGER,
    inviteContact TEXT,
    inviteToken TEXT,
    inviteStatus INTEGER,
    inviteExpire INTEGER,
    inviteLct INTEGER
);

CREATE TABLE IF NOT EXISTS CourseAssignmentSubmission (
    casUid INTEGER PRIMARY KEY,
    casAssignmentUid INTEGER,
    casClazzUid INTEGER,
    casSubmitterUid INTEGER,
    casSubmitterPersonUid INTEGER,
    casText TEXT,
    casTimestamp INTEGER
);

CREATE TABLE IF NOT EXISTS CourseAssignmentMark (
    camUid INTEGER PRIMARY KEY,
    camAssignmentUid INTEGER,
    camClazzUid INTEGER,
    camSubmitterUid INTEGER,
    camMarkerSubmitterUid INTEGER,
    camMarkerPersonUid INTEGER,
    camMarkerComment TEXT,
    camMark REAL,
    camMaxMark REAL,
    camPenalty REAL,
    camLct INTEGER
);

CREATE TABLE IF NOT EXISTS VerbLangMapEntry (
    vlmeVerbUid INTEGER,
    vlmeLangHash INTEGER,
    vlmeLangCode TEXT,
    vlmeEntryString TEXT,
    vlmeLastModified INTEGER,
    PRIMARY KEY (vlmeVerbUid, vlmeLangHash)
);

CREATE TABLE IF NOT EXISTS PersonAuth2 (
    pauthUid INTEGER PRIMARY KEY,
    pauthMechanism TEXT,
    pauthAuth TEXT,
    pauthLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonPasskey (
    personPasskeyUid INTEGER PRIMARY KEY,
    personPasskeyPersonUid INTEGER,
    personPasskeyCredentialId TEXT,
    personPasskeyPublicKey TEXT,
    personPasskeyDeviceName TEXT,
    personPasskeyRevoked INTEGER,
    personPasskeyLct INTEGER
);

CREATE TABLE IF NOT EXISTS StateEntity (
    seActorUid INTEGER,
    seHash INTEGER,
    seActivityUid INTEGER,
    seStateId TEXT,
    seRegistrationHi INTEGER,
    seRegistrationLo INTEGER,
    seContentType TEXT,
    seContent TEXT,
    seH5PPreloaded INTEGER,
    seDeleted INTEGER,
    seTimeStored INTEGER,
    seLastMod INTEGER,
    PRIMARY KEY (seActorUid, seHash)
);

CREATE TABLE IF NOT EXISTS GroupMemberActorJoin (
    gmajGroupActorUid INTEGER,
    gmajMemberActorUid INTEGER,
    gmajLastMod INTEGER,
    PRIMARY KEY (gmajGroupActorUid, gmajMemberActorUid)
);

CREATE TABLE IF NOT EXISTS ActivityLangMapEntry (
    almeActivityUid INTEGER,
    almeHash INTEGER,
    almePropName TEXT,
    almeLangCode TEXT,
    almeValue TEXT,
    almeAieHash INTEGER,
    almeLastMod INTEGER,
    PRIMARY KEY (almeActivityUid, almeHash)
);

CREATE TABLE IF NOT EXISTS SystemPermission (
    spUid INTEGER PRIMARY KEY,
    spToPersonUid INTEGER,
    spToGroupUid INTEGER,
    spPermissionsFlag INTEGER,
    spIsDeleted INTEGER,
    spLct INTEGER
);

CREATE TABLE IF NOT EXISTS CoursePermission (
    cpUid INTEGER PRIMARY KEY,
    cpClazzUid INTEGER,
    cpToEnrolmentRole INTEGER,
    cpToPersonUid INTEGER,
    cpToGroupUid INTEGER,
    cpPermissionsFlag INTEGER,
    cpIsDeleted INTEGER,
    cpLct INTEGER
);

CREATE TABLE IF NOT EXISTS EnrolmentRequest (
    erUid INTEGER PRIMARY KEY,
    erClazzUid INTEGER,
    erClazzName TEXT,
    erPersonUid INTEGER,
    erPersonFullname TEXT,
    erRole INTEGER,
    erRequestTime INTEGER,
    erStatus INTEGER,
    erStatusSetByPersonUid INTEGER,
    erDeleted INTEGER,
    erLct INTEGER
);

CREATE TABLE IF NOT EXISTS ContentEntryParentChildJoin (
    cepcjUid INTEGER PRIMARY KEY,
    cepcjParentContentEntryUid INTEGER,
    cepcjChildContentEntryUid INTEGER,
    cepcjChildIndex INTEGER,
    cepcjDeleted INTEGER,
    cepcjLct INTEGER
);

CREATE TABLE IF NOT EXISTS ActivityExtensionEntity (
    aeeActivityUid INTEGER,
    aeeKeyHash INTEGER,
    aeeKey TEXT,
    aeeJson TEXT,
    aeeIsDeleted INTEGER,
    aeeLastMod INTEGER,
    PRIMARY KEY (aeeActivityUid, aeeKeyHash)
);

CREATE TABLE IF NOT EXISTS ActivityInteractionEntity (
    aieActivityUid INTEGER,
    aieHash INTEGER,
    aieProp INTEGER,
    aieId TEXT,
    aieIsDeleted INTEGER,
    aieLastMod INTEGER,
    PRIMARY KEY (aieActivityUid, aieHash)
);

CREATE TABLE IF NOT EXISTS StatementContextActivityJoin (
    scajFromStatementIdHi INTEGER,
    scajFromStatementIdLo INTEGER,
    scajToHash INTEGER,
    scajContextType INTEGER,
    scajToActivityUid INTEGER,
    scajToActivityId TEXT,
    scajEtag INTEGER,
    PRIMARY KEY (scajFromStatementIdHi, scajFromStatementIdLo, scajToHash)
);

CREATE TABLE IF NOT EXISTS XapiSessionEntity (
    xseUid INTEGER PRIMARY KEY,
    xseAccountPersonUid INTEGER,
    xseActorUid INTEGER,
    xseRegistrationHi INTEGER,
    xseRegistrationLo INTEGER,
    xseClazzUid INTEGER,
    xseCbUid INTEGER,
    xseContentEntryUid INTEGER,
    xseContentEntryVersionUid INTEGER,
    xseRootActivityUid INTEGER,
    xseRootActivityId TEXT,
    xseStartTime INTEGER,
    xseExpireTime INTEGER,
    xseCompleted INTEGER,
    xseLastMod INTEGER
);

CREATE TABLE IF NOT EXISTS StudentResult (
    srUid INTEGER PRIMARY KEY,
    srSourcedId TEXT,
    srCourseBlockUid INTEGER,
    srClazzUid INTEGER,
    srStudentPersonUid INTEGER,
    srStatus INTEGER,
    srScore REAL,
    srComment TEXT,
    srIsDeleted INTEGER,
    srLct INTEGER
);

CREATE TABLE IF NOT EXISTS PersonAuth (
    personAuthUid INTEGER PRIMARY KEY,
    passwordHash TEXT,
    personAuthStatus INTEGER
);

CREATE TABLE IF NOT EXISTS ContentEntry (
    contentEntryUid INTEGER PRIMARY KEY,
    contentEntryTitle TEXT,
    contentEntryDescription TEXT,
    contentEntryAuthor TEXT,
    contentEntryLeaf INTEGER,
    contentEntryPublic INTEGER,
    contentEntryInactive INTEGER,
    contentEntryLct INTEGER
);
CREATE TABLE IF NOT EXISTS SiteTerms (sTermsUid INTEGER PRIMARY KEY, sTermsActive INTEGER, sTermsLct INTEGER);
CREATE TABLE IF NOT EXISTS DoorNode (nodeId INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS DoorPrimaryKeySequence (tableId INTEGER PRIMARY KEY, nextSeq INTEGER);
