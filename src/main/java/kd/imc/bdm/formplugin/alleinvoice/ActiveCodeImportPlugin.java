/*
 * A dialog for importing an activation code. Pressing the OK button checks that a code was
 * entered, then asks the user to confirm the current tenant's name. The confirm result flows
 * through confirmCallBack into active. active holds a distributed lock while the code is saved,
 * logs a count summary, and shows it in a second confirm. Closing that second confirm closes this
 * dialog.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcLogHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 类说明 : 激活码导入
 */
public class ActiveCodeImportPlugin extends AbstractFormPlugin {
    /**
     * The value active compares the confirm result against; click also passes it directly in
     * unit-test mode.
     */
    private static final int YES = 6;
    private static final Log LOGGER = LogFactory.getLog(ActiveCodeImportPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        // Both OK presses and the unit-test shortcut stop here when the code is blank, so active
        // is never reached with an empty code from this path.
        if ("btnok".equals(key)) {
            String code = (String) getModel().getValue("code");
            if (StringUtils.isBlank(code)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入激活码。", "ActiveCodeImportPlugin_0", "imc-bdm-formplugin"));
                return;
            }
            String tenant = RequestContext.get().getTenantInfo().getName();
            // In unit-test mode active runs at once with the accepted value; there is no return,
            // so the tenant confirm below is still opened afterwards.
            if (UnitTestHelper.isUnitTest()) {
                active(ActiveCodeImportPlugin.YES);
            }
            ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("本次导入的租户为：%s,是否继续导入", "ActiveCodeImportPlugin_13", "imc-bdm-formplugin"),
                    tenant), "activecode");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int result = messageBoxClosedEvent.getResult().getValue();
        // active returns true only when the lock could not be taken; every other path returns
        // false and falls through to the activeSuccess check, which cannot match this callback id.
        if ("activecode".equals(callBackId)) {
            if (active(result)) {
                return;
            }
        }
        // Raised by the summary confirm that active shows after a successful save.
        if ("activeSuccess".equals(callBackId)) {
            this.getView().close();
        }
    }

    public boolean active(int result) {
        String code = (String) getModel().getValue("code");
        LOGGER.info("activecode import, code length:" + (code == null ? 0 : code.length()));
        String opName = ResManager.loadKDString("导入激活码", "ActiveCodeImportPlugin_1", "imc-bdm-formplugin");
        // Any other result value skips the import entirely and returns false.
        if (ActiveCodeImportPlugin.YES == result) {
            String lockKey = "activecode_activetenant";
            // The lock key is fixed, so imports across all users contend for one lock;
            // try-with-resources releases it when the block exits, including on exceptions.
            try (DLock lock = DLock.create(lockKey)) {
                if (!lock.tryLock(10)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("未获取到锁");
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("当前激活码正在被其他用户使用，请稍后再试。", "ActiveCodeImportPlugin_6",
                            "imc-bdm-formplugin"));
                    return true;
                }
                AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(code);
                Integer totalQueryNum = dto.getTotalQueryNum();
                Integer success = dto.getSuccessNum();
                // Worked example: 5 queryable records with 3 saved gives 2 not imported; a null
                // count would fail unboxing here and land in the generic Exception handler below.
                int error = totalQueryNum - success;
                String totalDescription = String.format(ResManager.loadKDString("本授权可导入%1$s条数据，本次导入成功%2$s条，未导入%3$s条。",
                        "ActiveCodeImportPlugin_14", "imc-bdm-formplugin"), totalQueryNum, success, error);
                ImcLogHelper.addLog("bdm", "bdm_einvoice_account", opName, totalDescription);
                // The activeSuccess id routes the OK press back to confirmCallBack, which closes
                // this dialog.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activeSuccess", this);
                this.getView().showConfirm(totalDescription,
                        AllEleAuthHelper.getDescription(),
                        MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
            } catch (KDBizException e) {
                String message = e.getMessage();
                LOGGER.error(message, e);
                // String.valueOf turns a null message into the text "null", so the prefix check
                // never fails on null.
                if (String.valueOf(message).startsWith("Connect")) {
                    String errMsg = String.format(ResManager.loadKDString("导入失败:%s", "ActiveCodeImportPlugin_15", "imc-bdm-formplugin"), message);
                    this.getView().showErrorNotification(errMsg);
                    // Connection errors are shown and logged but not rethrown, so active then
                    // returns false.
                    ImcLogHelper.addLog("bdm", "bdm_einvoice_account", opName, errMsg);
                } else if (StringUtils.isBlank(message)) {
                    String errMsg = ResManager.loadKDString("导入失败", "ActiveCodeImportPlugin_12", "imc-bdm-formplugin");
                    ImcLogHelper.addLog("bdm", "bdm_einvoice_account", opName, errMsg);
                    // A KDBizException thrown inside this catch is not caught by the sibling
                    // Exception handler; it propagates to the caller.
                    throw new KDBizException(errMsg);
                } else {
                    ImcLogHelper.addLog("bdm", "bdm_einvoice_account", opName, message);
                    throw e;
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                ImcLogHelper.addLog("bdm", "bdm_einvoice_account", opName, e.getMessage());
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("导入失败:%s", "ActiveCodeImportPlugin_15", "imc-bdm-formplugin"), e.getMessage()));
            }
        }
        return false;
    }
}
