-- Database 3: ODS, database STAGE. Business-day calendar read as STAGE..STG_D_ETLBZD.
-- CAL_DT_CHAR is the calendar day as yyyyMMdd, LST_BZ_DT the last business day before it.
CREATE TABLE STG_D_ETLBZD (
    CAL_DT_CHAR     VARCHAR(8),
    LST_BZ_DT       DATE,
    BZ_FLAG         CHAR(1)
)
GO
