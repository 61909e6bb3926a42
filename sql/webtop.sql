-- webtop schema and seed rows for McKoi 1.0.5, where "SEQUENCE" must stay quoted

create table ACCOUNT (
    ACCOUNT_ID          INT          NOT NULL,
    USERNAME            VARCHAR(100) NOT NULL UNIQUE,
    PASSWORD            VARCHAR(255) NOT NULL,
    FIRSTNAME           VARCHAR(100),
    LASTNAME            VARCHAR(100),
    STATUS              CHAR(1)      NOT NULL,
    ADMIN               CHAR(1),
    NEED_PWORD_CHANGE   CHAR(1),
    QUOTA_SIZE          BIGINT,
    LAST_LOGIN          TIMESTAMP,
    primary key (ACCOUNT_ID) );

create table "SEQUENCE" (
    SEQUENCE_ID         INT          NOT NULL,
    NAME                VARCHAR(100) NOT NULL UNIQUE,
    CURRENT_VALUE       BIGINT       NOT NULL,
    primary key (SEQUENCE_ID) );

create table FOLDER (
    FOLDER_ID           INT          NOT NULL,
    PARENT_ID           INT,
    ACCOUNT_ID          INT          NOT NULL,
    NAME                VARCHAR(255) NOT NULL,
    EDITABLE            CHAR(1),
    FOLDER_TYPE         CHAR(1),
    "SEQUENCE"          INT,
    SHARED              CHAR(1),
    SHARED_PASSWORD     VARCHAR(100),
    READ_ONLY           CHAR(1),
    primary key (FOLDER_ID) );

create table ELEMENT_TYPE (
    ELEMENT_TYPE_ID     INT          NOT NULL,
    NAME                VARCHAR(100),
    DESCRIPTION         VARCHAR(255),
    EXTENSION           VARCHAR(20),
    MIME_TYPE           VARCHAR(100),
    ICON_URL            VARCHAR(255),
    primary key (ELEMENT_TYPE_ID) );

create table ELEMENT (
    ELEMENT_ID          INT          NOT NULL,
    FOLDER_ID           INT          NOT NULL,
    ELEMENT_TYPE_ID     INT,
    ACCOUNT_ID          INT          NOT NULL,
    NAME                VARCHAR(255),
    ELEMENT_DATA        LONGVARBINARY,
    ELEMENT_SIZE        BIGINT,
    ELEMENT_DATE        TIMESTAMP,
    SENDER              VARCHAR(255),
    HAS_READ            CHAR(1),
    HAS_ATTACHMENTS     CHAR(1),
    ERROR_MSG           VARCHAR(255),
    SHARED              CHAR(1),
    SHARED_PASSWORD     VARCHAR(100),
    READ_ONLY           CHAR(1),
    primary key (ELEMENT_ID) );

create table EMAIL (
    EMAIL_ID            INT          NOT NULL,
    FOLDER_ID           INT          NOT NULL,
    ELEMENT_TYPE_ID     INT,
    ACCOUNT_ID          INT          NOT NULL,
    NAME                VARCHAR(255),
    ELEMENT_DATA        LONGVARBINARY,
    ELEMENT_SIZE        BIGINT,
    ELEMENT_DATE        TIMESTAMP,
    SENDER              VARCHAR(255),
    HAS_READ            CHAR(1),
    HAS_ATTACHMENTS     CHAR(1),
    ERROR_MSG           VARCHAR(255),
    SHARED              CHAR(1),
    SHARED_PASSWORD     VARCHAR(100),
    READ_ONLY           CHAR(1),
    REMOTE_UID          VARCHAR(255),
    EMAIL_ACCOUNT_ID    INT,
    RECEIVER            LONGVARCHAR,
    primary key (EMAIL_ID) );

create table EMAIL_ACCOUNT (
    EMAIL_ACCOUNT_ID    INT          NOT NULL,
    ACCOUNT_ID          INT          NOT NULL,
    NAME                VARCHAR(255),
    EMAIL_ADDRESS       VARCHAR(255),
    USERNAME            VARCHAR(100),
    PASSWORD            VARCHAR(100),
    FIRSTNAME           VARCHAR(100),
    LASTNAME            VARCHAR(100),
    POP3_SERVER         VARCHAR(255),
    POP3_PORT           VARCHAR(10),
    SMTP_SERVER         VARCHAR(255),
    SMTP_PORT           VARCHAR(10),
    PRIMARY_ACCOUNT     CHAR(1),
    SIGNATURE           LONGVARCHAR,
    REMOVE_MSGS         CHAR(1),
    IS_ACTIVE           CHAR(1),
    ERROR_MSG           VARCHAR(255),
    REQUEST_RECEIPT     CHAR(1),
    REQUEST_READ        CHAR(1),
    REQUEST_DELETE      CHAR(1),
    IS_LIST_ADDRESS     CHAR(1),
    MODERATED_LIST      CHAR(1),
    ACCOUNT_TYPE        CHAR(1),
    DELETE_REMOTE_MSG   CHAR(1),
    primary key (EMAIL_ACCOUNT_ID) );

create table REMINDER_FREQUENCY (
    REMINDER_FREQUENCY_ID INT        NOT NULL,
    ELEMENT_ID          INT          NOT NULL,
    START_DATE          TIMESTAMP,
    END_DATE            TIMESTAMP,
    LAST_RUN_DATE       TIMESTAMP,
    FREQUENCY           BIGINT,
    EMAIL_TO            VARCHAR(255),
    REMINDER_TYPE       CHAR(1),
    primary key (REMINDER_FREQUENCY_ID) );

create table MAIL_FILTER (
    MAIL_FILTER_ID      INT          NOT NULL,
    ACCOUNT_ID          INT          NOT NULL,
    FILTER_NAME         VARCHAR(255),
    SEND_OR_RECV        CHAR(1),
    "SEQUENCE"          INT,
    ACTIVE              CHAR(1),
    STOP_FILTERS        CHAR(1),
    primary key (MAIL_FILTER_ID) );

create table USER_RULE (
    USER_RULE_ID        INT          NOT NULL,
    MAIL_FILTER_ID      INT          NOT NULL,
    USER_TEXT_1         VARCHAR(255),
    USER_TEXT_2         VARCHAR(255),
    USER_TEXT_3         VARCHAR(255),
    EXCEPTION           CHAR(1),
    RULE_NAME           VARCHAR(50),
    primary key (USER_RULE_ID) );

create table USER_ACTION (
    USER_ACTION_ID      INT          NOT NULL,
    MAIL_FILTER_ID      INT          NOT NULL,
    USER_TEXT_1         LONGVARCHAR,
    USER_TEXT_2         VARCHAR(255),
    USER_TEXT_3         VARCHAR(255),
    ACTION_NAME         VARCHAR(50),
    primary key (USER_ACTION_ID) );

create table SHARED_SERVER (
    SHARED_SERVER_ID    INT          NOT NULL,
    ACCOUNT_ID          INT          NOT NULL,
    HOSTNAME            VARCHAR(255),
    ALIAS               VARCHAR(255),
    PORT                VARCHAR(10),
    ERROR_MSG           VARCHAR(255),
    primary key (SHARED_SERVER_ID) );

create table EMAIL_SEARCH (
    EMAIL_SEARCH_ID     INT          NOT NULL,
    ACCOUNT_ID          INT          NOT NULL,
    EMAIL_ID            INT          NOT NULL );

create table ELEMENT_GROUP (
    ELEMENT_GROUP_ID    INT          NOT NULL,
    ELEMENT_ID          INT          NOT NULL,
    GROUP_NAME          VARCHAR(255) NOT NULL,
    primary key (ELEMENT_GROUP_ID) );

create table LIST_ADDRESS (
    LIST_ADDRESS_ID     INT          NOT NULL,
    EMAIL_ACCOUNT_ID    INT,
    ADDRESS             VARCHAR(255) NOT NULL,
    LAST_MSG_DATE       TIMESTAMP,
    SUBSCRIBE_DATE      TIMESTAMP,
    primary key (LIST_ADDRESS_ID) );

create table IM_PROFILE (
    IM_PROFILE_ID       INT          NOT NULL,
    ACCOUNT_ID          INT          NOT NULL,
    NAME                VARCHAR(255),
    USERNAME            VARCHAR(100),
    PASSWORD            VARCHAR(100),
    SERVER_NAME         VARCHAR(255),
    PORT                VARCHAR(10),
    IM_RESOURCE         VARCHAR(255),
    INVISIBLE           CHAR(1)      NOT NULL,
    PRIMARY_PROFILE     CHAR(1)      NOT NULL,
    AUTO_LOGIN          CHAR(1)      NOT NULL );

create table GATEWAY_INFO (
    GATEWAY_INFO_ID     INT          NOT NULL,
    IM_PROFILE_ID       INT          NOT NULL,
    TYPE                VARCHAR(100),
    SERVER_JID          VARCHAR(255),
    USERNAME            VARCHAR(100),
    PASSWORD            VARCHAR(100),
    INFO_TEXT1          VARCHAR(255),
    INFO_TEXT2          VARCHAR(255),
    INFO_TEXT3          VARCHAR(255) );

create table DELETED_UID (
    EMAIL_ACCOUNT_ID    INT          NOT NULL,
    UID                 VARCHAR(255) NOT NULL );

insert into ELEMENT_TYPE (ELEMENT_TYPE_ID, NAME, DESCRIPTION, EXTENSION, MIME_TYPE, ICON_URL) values
    ( 0, 'Note',       'Text note',             'txt',      'text/plain',                    '/images/icons/txt.gif'),
    ( 1, 'Email',      'Email message',         'eml',      'message/rfc822',                '/images/icons/eml.gif'),
    ( 2, 'Contact',    'Contact',               'contact',  'text/plain',                    '/images/icons/contact.gif'),
    (14, 'Unknown',    'Unknown file type',     NULL,       'application/octet-stream',      '/images/icons/unknown.gif'),
    (21, 'Calendar',   'Calendar day',          'calendar', 'text/plain',                    '/images/icons/calendar.gif'),
    (22, 'Reminder',   'Reminder',              'reminder', 'text/plain',                    '/images/icons/reminder.gif'),
    (30, 'HTML',       'HTML document',         'html',     'text/html',                     '/images/icons/html.gif'),
    (31, 'HTML',       'HTML document',         'htm',      'text/html',                     '/images/icons/htm.gif'),
    (32, 'GIF',        'GIF image',             'gif',      'image/gif',                     '/images/icons/gif.gif'),
    (33, 'JPEG',       'JPEG image',            'jpg',      'image/jpeg',                    '/images/icons/jpg.gif'),
    (34, 'JPEG',       'JPEG image',            'jpeg',     'image/jpeg',                    '/images/icons/jpeg.gif'),
    (35, 'PNG',        'PNG image',             'png',      'image/png',                     '/images/icons/png.gif'),
    (36, 'Bitmap',     'Bitmap image',          'bmp',      'image/bmp',                     '/images/icons/bmp.gif'),
    (37, 'PDF',        'PDF document',          'pdf',      'application/pdf',               '/images/icons/pdf.gif'),
    (38, 'Word',       'Word document',         'doc',      'application/msword',            '/images/icons/doc.gif'),
    (39, 'Excel',      'Excel spreadsheet',     'xls',      'application/vnd.ms-excel',      '/images/icons/xls.gif'),
    (40, 'PowerPoint', 'PowerPoint slides',     'ppt',      'application/vnd.ms-powerpoint', '/images/icons/ppt.gif'),
    (41, 'RTF',        'Rich text document',    'rtf',      'application/rtf',               '/images/icons/rtf.gif'),
    (42, 'CSV',        'Comma separated values','csv',      'text/csv',                      '/images/icons/csv.gif'),
    (43, 'XML',        'XML document',          'xml',      'text/xml',                      '/images/icons/xml.gif'),
    (44, 'ZIP',        'ZIP archive',           'zip',      'application/zip',               '/images/icons/zip.gif'),
    (45, 'GZIP',       'Gzip archive',          'gz',       'application/x-gzip',            '/images/icons/gz.gif'),
    (46, 'MP3',        'MP3 audio',             'mp3',      'audio/mpeg',                    '/images/icons/mp3.gif'),
    (47, 'WAV',        'WAV audio',             'wav',      'audio/x-wav',                   '/images/icons/wav.gif'),
    (48, 'AVI',        'AVI video',             'avi',      'video/x-msvideo',               '/images/icons/avi.gif'),
    (49, 'MPEG',       'MPEG video',            'mpg',      'video/mpeg',                    '/images/icons/mpg.gif'),
    (50, 'QuickTime',  'QuickTime video',       'mov',      'video/quicktime',               '/images/icons/mov.gif'),
    (51, 'vCard',      'vCard contact',         'vcf',      'text/x-vcard',                  '/images/icons/vcf.gif'),
    (52, 'iCalendar',  'iCalendar file',        'ics',      'text/calendar',                 '/images/icons/ics.gif');

-- admin / admin (password = Password("admin", ServiceManager.saltString))
insert into ACCOUNT (ACCOUNT_ID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, STATUS, ADMIN, NEED_PWORD_CHANGE, QUOTA_SIZE, LAST_LOGIN) values
    (1, 'admin', '503387da0794107167c017bed4395fc46f53d994f0d75ca83a7ab8311ad68f22', NULL, NULL, 'A', 'Y', 'N', 0, NULL);

-- the admin's root folder and the folders each service's installService makes
insert into FOLDER (FOLDER_ID, PARENT_ID, ACCOUNT_ID, NAME, EDITABLE, FOLDER_TYPE, "SEQUENCE", SHARED, SHARED_PASSWORD, READ_ONLY) values
    ( 1, NULL, 1, 'admin',     'N', NULL,   0, 'N', NULL, 'N'),
    ( 2,    1, 1, 'Email',     'N', 'E',   -6, 'N', NULL, 'N'),
    ( 3,    2, 1, 'Inbox',     'N', 'E',   -6, 'N', NULL, 'N'),
    ( 4,    2, 1, 'Draft',     'N', 'E',   -5, 'N', NULL, 'N'),
    ( 5,    2, 1, 'Sent',      'N', 'E',   -4, 'N', NULL, 'N'),
    ( 6,    2, 1, 'Outbox',    'N', 'E',   -3, 'N', NULL, 'N'),
    ( 7,    2, 1, 'Spam',      'N', 'E',   -2, 'N', NULL, 'N'),
    ( 8,    2, 1, 'Trash',     'N', 'E',   -1, 'N', NULL, 'N'),
    ( 9,    1, 1, 'Calendar',  'N', 'A',   -1, 'N', NULL, 'N'),
    (10,    1, 1, 'Notes',     'N', 'N',   -1, 'N', NULL, 'N'),
    (11,    1, 1, 'Webfiles',  'N', 'W',   -1, 'N', NULL, 'N'),
    (12,    1, 1, 'Reminders', 'N', 'R',   -1, 'N', NULL, 'N'),
    (13,    1, 1, 'Contacts',  'N', 'C',  -30, 'N', NULL, 'N'),
    (14,   13, 1, 'A',         'N', 'C',  -29, 'N', NULL, 'N'),
    (15,   13, 1, 'B',         'N', 'C',  -28, 'N', NULL, 'N'),
    (16,   13, 1, 'C',         'N', 'C',  -27, 'N', NULL, 'N'),
    (17,   13, 1, 'D',         'N', 'C',  -26, 'N', NULL, 'N'),
    (18,   13, 1, 'E',         'N', 'C',  -25, 'N', NULL, 'N'),
    (19,   13, 1, 'F',         'N', 'C',  -24, 'N', NULL, 'N'),
    (20,   13, 1, 'G',         'N', 'C',  -23, 'N', NULL, 'N'),
    (21,   13, 1, 'H',         'N', 'C',  -22, 'N', NULL, 'N'),
    (22,   13, 1, 'I',         'N', 'C',  -21, 'N', NULL, 'N'),
    (23,   13, 1, 'J',         'N', 'C',  -20, 'N', NULL, 'N'),
    (24,   13, 1, 'K',         'N', 'C',  -19, 'N', NULL, 'N'),
    (25,   13, 1, 'L',         'N', 'C',  -18, 'N', NULL, 'N'),
    (26,   13, 1, 'M',         'N', 'C',  -17, 'N', NULL, 'N'),
    (27,   13, 1, 'N',         'N', 'C',  -16, 'N', NULL, 'N'),
    (28,   13, 1, 'O',         'N', 'C',  -15, 'N', NULL, 'N'),
    (29,   13, 1, 'P',         'N', 'C',  -14, 'N', NULL, 'N'),
    (30,   13, 1, 'Q',         'N', 'C',  -13, 'N', NULL, 'N'),
    (31,   13, 1, 'R',         'N', 'C',  -12, 'N', NULL, 'N'),
    (32,   13, 1, 'S',         'N', 'C',  -11, 'N', NULL, 'N'),
    (33,   13, 1, 'T',         'N', 'C',  -10, 'N', NULL, 'N'),
    (34,   13, 1, 'U',         'N', 'C',   -9, 'N', NULL, 'N'),
    (35,   13, 1, 'V',         'N', 'C',   -8, 'N', NULL, 'N'),
    (36,   13, 1, 'W',         'N', 'C',   -7, 'N', NULL, 'N'),
    (37,   13, 1, 'X',         'N', 'C',   -6, 'N', NULL, 'N'),
    (38,   13, 1, 'Y',         'N', 'C',   -5, 'N', NULL, 'N'),
    (39,   13, 1, 'Z',         'N', 'C',   -4, 'N', NULL, 'N'),
    (40,   13, 1, '0-9',       'N', 'C',   -3, 'N', NULL, 'N'),
    (41,   13, 1, 'misc',      'N', 'C',   -2, 'N', NULL, 'N');

insert into "SEQUENCE" (SEQUENCE_ID, NAME, CURRENT_VALUE) values
    (1, 'ACCOUNT_ID', 1),
    (2, 'FOLDER_ID', 41);
