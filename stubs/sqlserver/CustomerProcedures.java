/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

public class CustomerProcedures {
}
