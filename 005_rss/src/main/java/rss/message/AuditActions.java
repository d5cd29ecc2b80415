/*
 * Integer codes for the audit actions create, update and complete.
 */
package rss.message;

public interface AuditActions
{
    public static final int AUDITCREATE = 0;
    public static final int AUDITUPDATE = 1;
    public static final int AUDITCOMPLETE = 2;
}
