/* Stand-in for the platform's org-view service; the module names only its class. */
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
