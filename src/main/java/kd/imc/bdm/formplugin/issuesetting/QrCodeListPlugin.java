/*
 * List plugin for organizations' QR codes. setFilter shows only rows whose qrcodestatus is "1",
 * limited to the orgs the current user holds permission for. Adding a code first checks the create
 * permission and the mobile cloud URL setting before the add dialog opens; closing that dialog
 * refreshes the list. Clicking a row's qrcodestatus link opens the QR code preview for that
 * organization.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class QrCodeListPlugin extends AbstractListPlugin {

	private static final String QRCODESTATUS_TRUE = "1";

	@Override
	public void setFilter(SetFilterEvent e) {
		QFilter qrCodeStatusFilter = new QFilter("qrcodestatus", QCP.equals, QRCODESTATUS_TRUE);
		HasPermOrgResult userHasPermOrgs =
			PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
		// Users with permission on all orgs get no org restriction; others are limited to the org
		// ids PermissionServiceHelper returns.
		if (!userHasPermOrgs.hasAllOrgPerm()) {
			qrCodeStatusFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs()));
		}
		e.getCustomQFilters().add(qrCodeStatusFilter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("addqrcode".equals(itemKey)) {
			// 判断是否有权限
			PermissionHelper.checkPermission(this, ImcPermItemEnum.CREATE_QRCODE);
			// 判断是否初始化了移动云
			String value = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
			// An empty cloud URL setting shows an error and stops before the dialog opens.
			if (StringUtils.isEmpty(value)) {
				getView().showErrorNotification(ResManager.loadKDString(
					"未初始化移动云，请前往发票云->系统管理->云应用参数配置-移动云参数配置 进行初始化", "QrCodeListPlugin_0",
					"imc-bdm-formplugin", new Object[0]));
				return;
			}
			// 打开新增二维码窗口
			ViewUtil.openDialog(this, null, null, "bdm_add_qrcode", "bdm_add_qrcode");
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The list's default link handling is cancelled and replaced by the preview dialog below.
		args.setCancel(true);
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRow row = billList.getCurrentSelectedRowInfo();

		// 超链接列
		if ("qrcodestatus".equals(args.getFieldName())) {
			// 获取行数据主键属性值
			Object primaryKeyValue = row.getPrimaryKeyValue();
			// The selected row's primary key is loaded as a "bdm_org" record with just name,
			// number and epinfo.
			DynamicObject org = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_org",
				String.join(",", new String[] {"name", "number", "epinfo"}));
			// An org with no bound enterprise info raises a KDBizException, so no preview opens.
			if (null == org.get("epinfo")) {
				throw new KDBizException(ResManager.loadKDString("请先给选中组织绑定企业信息，再创建二维码",
					"QrCodeListPlugin_1", "imc-bdm-formplugin", new Object[0]));
			}
			HashMap<String, Object> map = new HashMap<>(16);
			map.put("orgName", org.get("name"));
			map.put("epName", org.getDynamicObject("epinfo").get("name"));
			// rowIndex is always "1"; the preview caches it and returns it to this list when it
			// closes.
			map.put("rowIndex", "1");
			map.put("orgNumber", org.get("number"));
			ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_previewqrcode");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the add dialog's action id triggers a refresh; closing the preview
		// ("bdm_previewqrcode") does not.
		if (closedCallBackEvent.getActionId().equals("bdm_add_qrcode")) {
			this.getView().invokeOperation("refresh");
		}
	}

}
