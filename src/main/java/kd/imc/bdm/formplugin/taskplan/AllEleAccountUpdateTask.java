/*
 * Scheduled task that refreshes the all-electronic authorization and enterprise information
 * through AllEleAuthHelper. It returns early only when both the tenant-level and list-level auth
 * checks are negative. Any exception is logged and swallowed, so the scheduler never sees this run
 * fail.
 */
package kd.imc.bdm.formplugin.taskplan;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

public class AllEleAccountUpdateTask extends AbstractTask {
	

	private static Log LOGGER = LogFactory.getLog(AllEleAccountUpdateTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		
		if (!AllEleAuthHelper.isTenantAuthed() && !AllEleAuthHelper.isListExistAuthInfo()) {
			LOGGER.info("AllEleAccountUpdateTask:noClientInfo");
			return;
		}
		try {
			AllEleAuthHelper.saveAuthAndEpInfo(null);
		} catch (Exception e) {
			// Logged at info level and not rethrown, so a failed update leaves the previous data
			// in place until the next run.
			LOGGER.info("AllEleAccountUpdateTask:fail"+e.getMessage(),e);
		}
	}

}
