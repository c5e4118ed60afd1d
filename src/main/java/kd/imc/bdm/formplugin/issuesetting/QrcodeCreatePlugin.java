/*
 * Shows an organization's generated QR code in an HTML custom control and lets the user download
 * it as a PNG. afterCreateNewData finds the org by number and builds an https host address from
 * the mobile cloud setting. It generates the code as base64, binds it with a file name, then sets
 * qrcodestatus to "1" on the org and, if pkId is given, on the static QR code setting. The
 * download button sends a "download" key to the control, and customEvent handles a "download"
 * event whose arguments hold the image as a data URL. The page cache carries rowIndex, qrcodeName
 * and STATUS between these requests for the download and the close.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.helper.QrCodeUtil;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class QrcodeCreatePlugin extends AbstractFormPlugin {

	private static final String CUSTOM_CONTROL_QRIMAGE = "qrcodeimage";

	private static final Log LOGGER = LogFactory.getLog(QrcodeCreatePlugin.class);

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[] {"toolbarap"});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "exist":
			getView().returnDataToParent("clodse");
			getView().close();
			break;
		case "btn_download":
			downloadQrcode();
			break;
		default:
			break;
		}
	}

	/**
	 * 下载二维码
	 */
	private void downloadQrcode() {
		HashMap<String, Object> params = new HashMap<>(16);
		params.put("eventKey", "download");
		// Binds only the event key; the image itself is not sent from here.
		ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();

		String orgName = (String)customParams.get("orgName");
		String epName = (String)customParams.get("epName");
		// 缓存主列表对应的行索引
		getPageCache().put("rowIndex", String.valueOf(customParams.get("rowIndex")));
		String orgNumber = (String)customParams.get("orgNumber");
		getPageCache().put("orgNumber", orgNumber);
		DynamicObject[] orgArray = BusinessDataServiceHelper.load("bdm_org", "id",
				new QFilter("number", QCP.equals, orgNumber).toArray());
		// No org for the number throws, so nothing is bound or updated.
		if (null == orgArray || orgArray.length == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("没有找到组织编号为%s对应的组织信息",
				"QrcodeCreatePlugin_5", "imc-bdm-formplugin", new Object[0]), orgNumber));
		}
		String orgId = String.valueOf(orgArray[0].get("id"));

		HashMap<String, Object> params = new HashMap<>(16);

		String unifyUrl;
		if (UnitTestHelper.isUnitTest()) {
			unifyUrl = "http://demo.example/demo";
		} else {
			unifyUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");

		}
		// A blank URL stops here without setting STATUS, so beforeClosed returns nothing to the
		// parent.
		if (StringUtils.isBlank(unifyUrl)) {
			getView().showErrorNotification(
					ResManager.loadKDString("请先初始化移动云", "QrcodeCreatePlugin_2", "imc-bdm-formplugin", new Object[0]));
			return;
		}
		unifyUrl = unifyUrl.substring(unifyUrl.indexOf("//") + 2);
		// 只保留主机部分，地址中可能没有路径
		int slashIndex = unifyUrl.indexOf('/');
		unifyUrl = "https://" + (slashIndex >= 0 ? unifyUrl.substring(0, slashIndex) : unifyUrl);
		String tableQrCode;
		try {
			tableQrCode = QrCodeUtil.generateCodeAsBase64Str(unifyUrl, "2", orgId);
		} catch (Exception e1) {
			// Any generation failure is logged with its cause and surfaced as a localized
			// KDBizException.
			LOGGER.error(e1.getMessage(), e1);
			throw new KDBizException(
					ResManager.loadKDString("生成二维码失败", "QrcodeCreatePlugin_3", "imc-bdm-formplugin", new Object[0]));
		}
		// The same data URL prefix is stripped again in customEvent before decoding, so the two
		// must match.
		params.put("qrCode", "data:image/png;base64," + tableQrCode);

		String desc = "-";
		// For enterprise "E" and org "O" the name is "E-O"; the download later appends a localized
		// suffix and the PNG extension.
		String fileName = epName + desc + orgName;
		// 缓存下载文件名
		getPageCache().put("qrcodeName", fileName);
		params.put("orgName", fileName);
		ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);

		// 将org组织二维码状态置1
		DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "qrcodestatus",
				new QFilter("number", QCP.equals, orgNumber).toArray());
		// Runs on every successful open, even when the flag is already "1".
		if (array.length > 0) {
			array[0].set("qrcodestatus", "1");
			SaveServiceHelper.update(array[0]);
		}
		getPageCache().put("STATUS", "SUCCESS");
		// 若传入了pkId，则将对应静态二维码设置的二维码状态置1
		if (customParams.containsKey("pkId")) {
			// The parameter is cast straight to Long, so a caller must pass it as a Long.
			Long pkId = (Long)customParams.get("pkId");
			DynamicObject staticQrCodeObject =
				BusinessDataServiceHelper.loadSingle(pkId, "bdm_static_qrcode_setting");
			staticQrCodeObject.set("qrcodestatus", "1");
			SaveServiceHelper.update(staticQrCodeObject);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getEventName();
		if ("download".equals(key)) {
			// The prefix is removed and the rest is Base64-decoded into the bytes saved as the PNG
			// file.
			String eventArgs = e.getEventArgs().replace("data:image/png;base64,", "");
			byte[] decode = Base64.getDecoder().decode(eventArgs);
			ByteArrayInputStream in = new ByteArrayInputStream(decode);
			String qrcodeName = getPageCache().get("qrcodeName");
			String downloadName = qrcodeName + ResManager.loadKDString("开票二维码", "QrCodeCreatePlugin_0",
					"imc-bdm-formplugin", new Object[0]);

			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(downloadName + "." + FileType.PNG.getFileExtension(), in, 5000);
			getView().openUrl(urls);
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The row index goes back to the parent only after the code was generated and the org flag
		// updated.
		if ("SUCCESS".equals(getPageCache().get("STATUS"))) {
			getView().returnDataToParent(getPageCache().get("rowIndex"));
		}
	}

}
