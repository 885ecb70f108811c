-- Database 2: BONUS. Tables and the view the batch programs use (session schema dbo).
-- Statements are separated by GO lines.
CREATE TABLE BNK_TRANS (
    GUID            VARCHAR(36),
    TRAN_CODE       VARCHAR(10),
    TRAN_NAME       NVARCHAR(100),
    TRAN_TYPE       VARCHAR(20)
)
GO
CREATE TABLE BONUS_MGM_A (
    GUID            VARCHAR(36),
    TRNID           VARCHAR(36),
    TRNTM           VARCHAR(36),
    PTYPE           VARCHAR(36),
    CNT             INT,
    CNT_LMT         INT,
    STATUS          VARCHAR(10),
    ON_LINE         CHAR(1),
    AUM             CHAR(1),
    AUM1            DECIMAL(18,4),
    AUM2            DECIMAL(18,4),
    ACC_NP          CHAR(1),
    BIRTHDAY        CHAR(1),
    SALARY          CHAR(1),
    OPEN_ACC        CHAR(1),
    DAYS            INT,
    LIST            CHAR(1),
    PLUS_LINK       VARCHAR(10),
    EMP_ACC         CHAR(1),
    SALARY_ACC      CHAR(1),
    NB_N_HELD       CHAR(1),
    TC_N_HELD       CHAR(1),
    FOREIGNER       CHAR(1),
    STR_DATE        DATETIME,
    END_DATE        DATETIME
)
GO
CREATE TABLE BONUS_MGM_B (
    GUID            VARCHAR(36),
    MRTID           VARCHAR(36),
    STATUS          VARCHAR(10),
    GIVEPOINTS_DAY  VARCHAR(2),
    ON_LINE         CHAR(1),
    AUM             CHAR(1),
    AUM1            DECIMAL(18,4),
    AUM2            DECIMAL(18,4),
    ACC_NP          CHAR(1),
    BIRTHDAY        CHAR(1),
    SALARY          CHAR(1),
    OPEN_ACC        CHAR(1),
    DAYS            INT,
    LIST            CHAR(1),
    PLUS_LINK       VARCHAR(10),
    EMP_ACC         CHAR(1),
    SALARY_ACC      CHAR(1),
    NB_N_HELD       CHAR(1),
    TC_N_HELD       CHAR(1),
    FOREIGNER       CHAR(1),
    STR_DATE        DATETIME,
    END_DATE        DATETIME
)
GO
CREATE TABLE BONUS_MGM_C (
    GUID            VARCHAR(36),
    ACTID           VARCHAR(20),
    ACTNAME         NVARCHAR(100),
    ON_LINE         CHAR(1),
    AUM             CHAR(1),
    AUM1            DECIMAL(18,4),
    AUM2            DECIMAL(18,4),
    EQ_CODE         VARCHAR(100),
    LIST            CHAR(1),
    EMP_ACC         CHAR(1),
    SALARY_ACC      CHAR(1),
    NB_N_HELD       CHAR(1),
    TC_N_HELD       CHAR(1),
    FOREIGNER       CHAR(1),
    STR_DATE        DATETIME,
    END_DATE        DATETIME
)
GO
CREATE TABLE BONUS_MOVE (
    MGM_GUID        VARCHAR(36),
    MGM_TYPE        VARCHAR(2),
    MOVE            DATETIME
)
GO
CREATE TABLE BONUS_TYPE (
    GUID            VARCHAR(36),
    TYPE_ID         VARCHAR(20),
    TYPE_NAME       NVARCHAR(100)
)
GO
CREATE TABLE CUST (
    CUSTID          VARCHAR(11),
    NAME            NVARCHAR(100),
    EMAIL           NVARCHAR(100)
)
GO
-- Point ledger: CNT points given, CONVERTED of them used or cleared, valid until VALID_DT.
CREATE TABLE CUST_BONUS (
    GUID            VARCHAR(36),
    CUSTID          VARCHAR(11),
    PTYPE           VARCHAR(36),
    CNT             INT,
    CONVERTED       INT,
    GIVE_DT         DATETIME,
    TRAN_DT         DATETIME,
    VALID_DT        DATE
)
GO
CREATE TABLE MGM_AID (
    GUID            VARCHAR(36),
    MGM_GUID        VARCHAR(36),
    MGM_FACTOR      VARCHAR(2),
    PTYPE           VARCHAR(36),
    CNT             INT,
    PDT_HOLD        CHAR(1),
    CATGY_A         VARCHAR(500),
    CATGY_B         VARCHAR(500),
    CATGY_C         VARCHAR(500),
    CATGY_D         VARCHAR(500),
    PD_APPLICATION  CHAR(1),
    SERVICE_ID      VARCHAR(500),
    SER_APPLICATION CHAR(1),
    F_TRANID        VARCHAR(10),
    F_TRAN_PATH     VARCHAR(10),
    F_TRAN_VOLUME   INT,
    F_TRAN_COUNT    INT,
    AUM             CHAR(1),
    AUM1            DECIMAL(18,4),
    AUM2            DECIMAL(18,4),
    AUM_MTH         INT,
    TRN_DOING       VARCHAR(500),
    TRN_PATH        VARCHAR(500),
    TRN_VOLUME      INT,
    TRN_COUNT       INT,
    TRN_HAND        INT,
    HANDFEE         CHAR(1),
    HAND_AUM1       INT,
    HAND_AUM2       INT,
    HAND_MTH        INT,
    HAND_SUM        INT,
    OTHER           NVARCHAR(200),
    CARD_SETTING    CHAR(1),
    MASTER_CARD     CHAR(1),
    NEW_CARD        CHAR(1),
    ONLINE_BANK     CHAR(1),
    LOGIN_COUNT     INT
)
GO
CREATE TABLE MGM_LIST (
    MGM_GUID        VARCHAR(36),
    CUSTID          VARCHAR(11)
)
GO
CREATE TABLE MRTING (
    GUID            VARCHAR(36),
    ACT_ID          VARCHAR(10),
    ACT_NAME        NVARCHAR(100)
)
GO
CREATE TABLE SYS_MAIL (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    SUBJECT         NVARCHAR(200),
    BODY            NVARCHAR(MAX),
    FM_NAME         NVARCHAR(100),
    FM_MAIL         NVARCHAR(100),
    TO_NAME         NVARCHAR(100),
    TO_ID           NVARCHAR(100),
    TO_MAIL         NVARCHAR(100),
    CC_NAME         NVARCHAR(100),
    CC_MAIL         NVARCHAR(100),
    CATEGORY        VARCHAR(20),
    SEND_TYPE       VARCHAR(1),
    ISSUE_TIME      DATETIME,
    SEND_TIME       DATETIME,
    RETRY           INT
)
GO
CREATE TABLE SYS_PARAM (
    PARAM_ID        VARCHAR(36),
    CODE            VARCHAR(50),
    CONTENTS        NVARCHAR(200),
    NOTE            NVARCHAR(200),
    STR_DATE        DATETIME,
    END_DATE        DATETIME,
    COF_ID          VARCHAR(20),
    COF_TIME        DATETIME
)
GO
CREATE TABLE SYS_ROLE (
    ROLE_ID         VARCHAR(36),
    ROLE_NAME       NVARCHAR(50)
)
GO
CREATE TABLE SYS_USER (
    USER_ID         VARCHAR(20),
    NAME            NVARCHAR(20),
    EMAIL           NVARCHAR(50),
    TEL             VARCHAR(20)
)
GO
CREATE TABLE SYS_USERROLE (
    USER_ID         VARCHAR(20),
    ROLE_ID         VARCHAR(36)
)
GO
CREATE TABLE SYS_USER_BR (
    USER_ID         VARCHAR(20),
    BRANCH          VARCHAR(4)
)
GO
-- Points still held per customer, point type and expiry date: the unconverted part (CNT - CONVERTED)
-- of the CUST_BONUS rows that ClearBonus has not cleared and whose VALID_DT has not passed.
CREATE VIEW CUST_ADD_VIEW AS
SELECT CUSTID,
       PTYPE,
       SUM(CNT - ISNULL(CONVERTED, 0)) AS CNT,
       VALID_DT
  FROM CUST_BONUS
 WHERE ISNULL(CONVERTED, 0) < CNT
   AND (VALID_DT IS NULL OR VALID_DT >= CAST(GETDATE() AS DATE))
 GROUP BY CUSTID, PTYPE, VALID_DT
GO
