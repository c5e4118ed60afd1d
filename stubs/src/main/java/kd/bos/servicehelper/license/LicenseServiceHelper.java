/* Stand-in for the platform's licence service. It is a licence check and always refuses: no group has licences and
 * none has a validity range. Nothing may set it otherwise. */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class LicenseServiceHelper {
    public static int getLicenseCount(long licenseGroupId) {
        return 0;
    }

    public static Map<String, Date> getLicenseDateRange(long licenseGroupId) {
        return Collections.emptyMap();
    }
}
