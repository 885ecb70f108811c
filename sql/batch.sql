-- Database 1: BATCH. Tables and views the batch programs use (session schema dbo).
-- Statements are separated by GO lines. Staging tables (TR_*) keep the loaders' text as loaded.
CREATE TABLE BN_LOG (
    DATE            VARCHAR(8),
    TYPE            VARCHAR(2)
)
GO
CREATE TABLE CUST (
    ID              VARCHAR(11),
    GENDER          VARCHAR(2),
    BIRTH_M         VARCHAR(2),
    BIRTH_D         VARCHAR(2),
    CODE            VARCHAR(2),
    GUARD           CHAR(1),
    STAFF           CHAR(1),
    NAME            NVARCHAR(100),
    BRTH_DT         DATE,
    EMAIL           NVARCHAR(100),
    MOBILE          VARCHAR(16),
    ADDR1           NVARCHAR(300),
    ADDR2           NVARCHAR(300),
    ACC_BR          VARCHAR(4),
    SFA             VARCHAR(10)
)
GO
CREATE TABLE CUST_BONUS (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    MGM_TYPE        VARCHAR(2),
    MGM_GUID        VARCHAR(36),
    CUSTID          VARCHAR(11),
    PTYPE           VARCHAR(36),
    CNT             INT,
    DATE            VARCHAR(8),
    KIND            NVARCHAR(200),
    MOVE            DATETIME,
    SEQ             VARCHAR(26),
    TYPE            INT
)
GO
CREATE TABLE CUST_LIMIT (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    MGM_GUID        VARCHAR(36),
    CUSTID          VARCHAR(11),
    DATE            DATETIME,
    DATA            VARCHAR(8)
)
GO
CREATE TABLE CUST_PRODUCT (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    CUSTID          VARCHAR(11),
    CATEGORY_A      VARCHAR(6),
    CATEGORY_B      VARCHAR(6),
    CATEGORY_C      VARCHAR(6),
    CATEGORY_D      VARCHAR(6),
    ACC_NUM         VARCHAR(19),
    AMONUT          DECIMAL(20,4),
    APPLY_DT        DATE,
    RMK_DT          DATE,
    PAY_TRANS       CHAR(1),
    EXPIRY_DT       DATE,
    CARD_TYPE       NVARCHAR(20),
    ENABLE_DT       DATE,
    MST_CARD        CHAR(1),
    NEW_CARD        CHAR(1),
    MOD_ID          VARCHAR(20),
    MOD_TIME        DATETIME,
    COF_ID          VARCHAR(20),
    COF_TIME        DATETIME
)
GO
CREATE TABLE CUST_SERVICE (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    CUSTID          VARCHAR(11),
    SVC_ID          VARCHAR(6),
    ACC_NUM         VARCHAR(19),
    APPLY_DT        DATE,
    RMK_DT          DATE,
    ENABLE_DT       DATE,
    MOD_ID          VARCHAR(20),
    MOD_TIME        DATETIME,
    COF_ID          VARCHAR(20),
    COF_TIME        DATETIME
)
GO
-- TR_DT holds yyyyMMdd (SKCBTRSI, SKCBPRCC) or yyyyMMddHHmmss (SKCBDPT) text, so it stays VARCHAR.
CREATE TABLE CUST_TRANSATION (
    GUID            VARCHAR(36) NOT NULL PRIMARY KEY,
    CUST_ID         VARCHAR(11),
    DATE            VARCHAR(8),
    TR_DT           VARCHAR(14),
    CATEGORY_A      VARCHAR(6),
    CATEGORY_B      VARCHAR(6),
    CATEGORY_C      VARCHAR(6),
    CATEGORY_D      VARCHAR(6),
    ACC_NUM         VARCHAR(19),
    AUT_CODE        VARCHAR(10),
    AMONUT          DECIMAL(20,4),
    FEE             DECIMAL(20,4),
    TR_PATH         VARCHAR(6),
    TR_TYPE         VARCHAR(2),
    TR_CODE         VARCHAR(10),
    MCC_CODE        VARCHAR(10)
)
GO
-- One JSON DailyLog per date.
CREATE TABLE DAILY_LOG (
    DATE            VARCHAR(8) NOT NULL PRIMARY KEY,
    CONTENT         NVARCHAR(MAX)
)
GO
-- One JSON TransferLog per date.
CREATE TABLE TR_LOG (
    DATE            VARCHAR(8) NOT NULL PRIMARY KEY,
    CONTENT         NVARCHAR(MAX)
)
GO
CREATE TABLE TR_AGAPL (
    ACCIDNO         VARCHAR(13),
    PRODID          VARCHAR(7),
    APPLYDATE       VARCHAR(8),
    STOPDATE        VARCHAR(8),
    STATDATE        VARCHAR(8)
)
GO
CREATE TABLE TR_ATALAPL (
    ATALA_ID_CODE       VARCHAR(11),
    ATALA_ACC_ID_NO     VARCHAR(13),
    ATALA_APPLY_DATE    VARCHAR(8),
    ATALA_NOW_STAT      VARCHAR(2),
    ATALA_CHG_DATE      VARCHAR(8),
    ATALA_USED_DATE     VARCHAR(8)
)
GO
CREATE TABLE TR_ATMASTER (
    ATMST_ID_CODE           VARCHAR(11),
    ATMST_IDENT_KIND        VARCHAR(2),
    ATMST_NOW_STAT          VARCHAR(2),
    ATMST_ACC_ID_NO         VARCHAR(13),
    ATMST_IDENT_DATE        VARCHAR(8),
    ATMST_CHG_DATE          VARCHAR(8),
    ATMST_ATM_APPLY_ITEM    NVARCHAR(10)
)
GO
CREATE TABLE TR_ATRECORD (
    DATE            VARCHAR(8),
    TXNSEQNO        VARCHAR(17),
    CHGAMT          VARCHAR(6)
)
GO
CREATE TABLE TR_AUM (
    CUST_ID         VARCHAR(11),
    MONTH           VARCHAR(6),
    AUM             DECIMAL(18,2)
)
GO
CREATE TABLE TR_BRSP (
    ID              VARCHAR(10),
    NAME            NVARCHAR(20),
    EMAIL           NVARCHAR(50),
    TEL             VARCHAR(20)
)
GO
CREATE TABLE TR_BRSP_BA (
    ID              VARCHAR(10),
    BRANCH          VARCHAR(4)
)
GO
CREATE TABLE TR_CFACCONT (
    ACCIDNO         VARCHAR(13),
    CLSDATE         VARCHAR(8)
)
GO
CREATE TABLE TR_CRMAC1 (
    AC0001          VARCHAR(11),
    AC0009          DECIMAL(18,4),
    AC0017          VARCHAR(12),
    AC0026          VARCHAR(8)
)
GO
CREATE TABLE TR_CRMBDS (
    BD0001          VARCHAR(12),
    BD0013          VARCHAR(2)
)
GO
CREATE TABLE TR_CRMFUS (
    FUD001          VARCHAR(4)
)
GO
CREATE TABLE TR_CRMTR1 (
    TN0001          VARCHAR(11),
    TN0002          VARCHAR(11),
    TN0003          VARCHAR(8),
    TN0010          DECIMAL(18,4),
    TN0012          DECIMAL(18,4),
    TN0013          NVARCHAR(1),
    TN0019          VARCHAR(12),
    TN0024          VARCHAR(1),
    TN0000          VARCHAR(8)
)
GO
CREATE TABLE TR_CZRATE (
    CURRCODE        VARCHAR(3),
    TXNDATE         VARCHAR(8),
    CLOSERAT        VARCHAR(12),
    CLOSFLAG        VARCHAR(1)
)
GO
CREATE TABLE TR_FEE (
    CUST_ID         VARCHAR(11),
    MONTH           VARCHAR(6),
    FEE             INT
)
GO
CREATE TABLE TR_FSCST (
    IDCODE          VARCHAR(11),
    ACCIDNO         VARCHAR(13),
    CUSTSTAT        VARCHAR(2),
    OPENDATE        VARCHAR(8),
    CLSDATE         VARCHAR(8)
)
GO
CREATE TABLE TR_FSMST (
    ACCIDNO         VARCHAR(13),
    CURCD           VARCHAR(3),
    BAL             VARCHAR(20)
)
GO
CREATE TABLE TR_FSTXN (
    DATE            VARCHAR(8),
    IDCODE          VARCHAR(11),
    ENTRYDT         VARCHAR(14),
    TXNIDCD         VARCHAR(5),
    ACCIDNO         VARCHAR(13),
    CURCD           VARCHAR(3),
    TXNAMT          VARCHAR(20),
    CHANNEL         VARCHAR(2),
    TXNSEQ          VARCHAR(13)
)
GO
CREATE TABLE TR_FTCST (
    IDCODE          VARCHAR(11),
    ACCIDNO         VARCHAR(13),
    CUSTSTAT        VARCHAR(2),
    OPENDATE        VARCHAR(8),
    CLSDATE         VARCHAR(8)
)
GO
CREATE TABLE TR_FTMST (
    ACCIDNO         VARCHAR(13),
    CURCD           VARCHAR(3),
    BAL             VARCHAR(20),
    TISTATCD        VARCHAR(1)
)
GO
CREATE TABLE TR_FTTXR (
    DATE            VARCHAR(8),
    ENTRYDT         VARCHAR(14),
    TXNIDCD         VARCHAR(5),
    ACCIDNO         VARCHAR(13),
    CURCD           VARCHAR(3),
    TXNAMT          VARCHAR(20),
    CHANNEL         VARCHAR(2),
    TXNSEQ          VARCHAR(13)
)
GO
CREATE TABLE TR_H_SFA (
    ID              VARCHAR(10),
    NAME            NVARCHAR(20),
    EMAIL           NVARCHAR(50),
    TEL             VARCHAR(20)
)
GO
CREATE TABLE TR_H_SFA_BA (
    ID              VARCHAR(10),
    BRANCH          VARCHAR(4)
)
GO
CREATE TABLE TR_LNAPPLY (
    LNAPL_APL_NO    VARCHAR(50),
    LNAPL_DATE      VARCHAR(8)
)
GO
CREATE TABLE TR_LNAPPROV (
    LNLNP_APRV_NO   VARCHAR(12),
    LNLNP_PROJ_CODE VARCHAR(5),
    LNLNP_CENT_CODE VARCHAR(4)
)
GO
CREATE TABLE TR_LNLOAN (
    LNLOA_APRV_NO       VARCHAR(12),
    LNLOA_ID_CODE       VARCHAR(11),
    LNLOA_LN_ID_NO      VARCHAR(18),
    LNLOA_REC_STAT      VARCHAR(1),
    LNLOA_FST_LN_DATE   VARCHAR(8),
    LNLOA_DUE_DATE      VARCHAR(8),
    LNLOA_LN_BAL        DECIMAL(15,2)
)
GO
CREATE TABLE TR_NBLIN (
    ID              VARCHAR(11),
    DATE            VARCHAR(8),
    LIN_DT          DATE,
    CH              VARCHAR(2),
    COUNT           INT
)
GO
CREATE TABLE TR_QAMST (
    IDCODE          VARCHAR(11),
    PRDCODE         VARCHAR(7),
    ACCIDNO         VARCHAR(13),
    BAL             VARCHAR(20),
    OPENDATE        VARCHAR(8)
)
GO
CREATE TABLE TR_QATXN (
    DATE            VARCHAR(8),
    IDCODE          VARCHAR(11),
    ENTRYDT         VARCHAR(14),
    TXNIDCD         VARCHAR(5),
    ACCIDNO         VARCHAR(13),
    TXNAMT          VARCHAR(20),
    TXNSEQ          VARCHAR(13)
)
GO
CREATE TABLE TR_SAMST (
    IDCODE          VARCHAR(11),
    PRDCODE         VARCHAR(7),
    ACCIDNO         VARCHAR(13),
    BAL             VARCHAR(20),
    OPENDATE        VARCHAR(8),
    STKFLAG         VARCHAR(1),
    VISAFLAG        VARCHAR(6)
)
GO
CREATE TABLE TR_SATXN (
    DATE            VARCHAR(8),
    IDCODE          VARCHAR(11),
    ENTRYDT         VARCHAR(14),
    TXNIDCD         VARCHAR(5),
    ACCIDNO         VARCHAR(13),
    TXNAMT          VARCHAR(20),
    TXNSEQ          VARCHAR(13)
)
GO
CREATE TABLE TR_SFA (
    ID              VARCHAR(10),
    NAME            NVARCHAR(20),
    EMAIL           NVARCHAR(50),
    TEL             VARCHAR(20)
)
GO
CREATE TABLE TR_SFA_BA (
    ID              VARCHAR(10),
    BRANCH          VARCHAR(4)
)
GO
CREATE TABLE TR_TICUSTER (
    IDCODE          VARCHAR(11),
    ACCIDNO         VARCHAR(13),
    BAL             VARCHAR(20),
    CUSTSTAT        VARCHAR(2),
    OPENDATE        VARCHAR(8),
    CLSDATE         VARCHAR(8)
)
GO
CREATE TABLE TR_TIMASTER (
    ACCIDNO         VARCHAR(13),
    PRDCODE         VARCHAR(7),
    TIACCIDNO       VARCHAR(13),
    TIAMT           VARCHAR(50)
)
GO
CREATE TABLE TR_TITXNREC (
    DATE            VARCHAR(8),
    ENTRYDT         VARCHAR(14),
    TXNIDCD         VARCHAR(5),
    ACCIDNO         VARCHAR(13),
    TXNAMT          VARCHAR(20),
    TXNSEQ          VARCHAR(13)
)
GO
CREATE TABLE TR_W_SFA (
    ID              VARCHAR(10),
    NAME            NVARCHAR(20),
    EMAIL           NVARCHAR(50),
    TEL             VARCHAR(20)
)
GO
CREATE TABLE TR_W_SFA_BA (
    ID              VARCHAR(10),
    BRANCH          VARCHAR(4)
)
GO
-- The loans of TR_LNLOAN as CUST_PRODUCT rows for LoanProductUpdate: application date from TR_LNAPPLY
-- and project/centre codes from TR_LNAPPROV, both joined on the approval number that each loan file
-- carries after the customer ID. A = CMD001 for a loan without a due date (the loader turns 99999999
-- into NULL: an open-ended credit line), CMD000 for a loan with one; B/C = approval project/centre code.
CREATE VIEW V_SKCBPTLN AS
SELECT l.LNLOA_ID_CODE,
       CASE WHEN l.LNLOA_DUE_DATE IS NULL THEN 'CMD001' ELSE 'CMD000' END AS A,
       p.LNLNP_PROJ_CODE AS B,
       p.LNLNP_CENT_CODE AS C,
       l.LNLOA_LN_ID_NO,
       l.LNLOA_LN_BAL,
       a.LNAPL_DATE,
       l.LNLOA_DUE_DATE,
       l.LNLOA_FST_LN_DATE
  FROM TR_LNLOAN l
  LEFT JOIN TR_LNAPPLY a ON a.LNAPL_APL_NO = l.LNLOA_APRV_NO
  LEFT JOIN TR_LNAPPROV p ON p.LNLNP_APRV_NO = l.LNLOA_APRV_NO
GO
-- One row per customer of CUST with the flags and counts BonusCaculaterUtil reads:
-- GU guardian (CUST.GUARD), ST staff (CUST.STAFF), NB net banking held (service SVC004),
-- TC electronic guard held (service SVC005), PR payroll account (a product with PAY_TRANS = 'Y'),
-- DM holds a primary credit card (MST_CARD = 'Y'), DN has a newly issued card (NEW_CARD = 'Y'),
-- SVI / PRD the number of CUST_SERVICE / CUST_PRODUCT rows. A service is held while RMK_DT IS NULL.
CREATE VIEW V_CUST AS
SELECT c.ID,
       c.GENDER,
       c.BIRTH_M AS BM,
       c.BIRTH_D AS BD,
       c.CODE,
       CAST(CASE WHEN c.GUARD = 'Y' THEN 1 ELSE 0 END AS BIT) AS GU,
       CAST(CASE WHEN c.STAFF = 'Y' THEN 1 ELSE 0 END AS BIT) AS ST,
       CAST(CASE WHEN EXISTS (SELECT 1 FROM CUST_SERVICE s
                               WHERE s.CUSTID = c.ID AND s.SVC_ID = 'SVC004' AND s.RMK_DT IS NULL)
                 THEN 1 ELSE 0 END AS BIT) AS NB,
       CAST(CASE WHEN EXISTS (SELECT 1 FROM CUST_SERVICE s
                               WHERE s.CUSTID = c.ID AND s.SVC_ID = 'SVC005' AND s.RMK_DT IS NULL)
                 THEN 1 ELSE 0 END AS BIT) AS TC,
       CAST(CASE WHEN EXISTS (SELECT 1 FROM CUST_PRODUCT p
                               WHERE p.CUSTID = c.ID AND p.PAY_TRANS = 'Y')
                 THEN 1 ELSE 0 END AS BIT) AS PR,
       (SELECT COUNT(*) FROM CUST_SERVICE s WHERE s.CUSTID = c.ID) AS SVI,
       (SELECT COUNT(*) FROM CUST_PRODUCT p WHERE p.CUSTID = c.ID) AS PRD,
       CAST(CASE WHEN EXISTS (SELECT 1 FROM CUST_PRODUCT p
                               WHERE p.CUSTID = c.ID AND p.MST_CARD = 'Y')
                 THEN 1 ELSE 0 END AS BIT) AS DM,
       CAST(CASE WHEN EXISTS (SELECT 1 FROM CUST_PRODUCT p
                               WHERE p.CUSTID = c.ID AND p.NEW_CARD = 'Y')
                 THEN 1 ELSE 0 END AS BIT) AS DN
  FROM CUST c
GO
