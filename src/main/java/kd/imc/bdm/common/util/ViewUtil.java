/*
 * Lets form plugins open forms and lists as modal dialogs or main tabs, push data into custom and
 * combo controls, and show yes/no confirmations. Each open method builds a show parameter, copies
 * any custom parameters, attaches a close callback naming the plugin and an action id, then calls
 * showForm. Results return to the plugin through that action id.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 页面打开、确认框
 */
public class ViewUtil {

    /**
     * 以模态弹窗打开表单，关闭时回调 callbackId(为空则不回调)
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callbackId) {
        // Opens without a caption.
        openDialog(plugin, null, customParams, formId, callbackId);
    }

    /**
     * 以指定标题的模态弹窗打开表单
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
                                  String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null parameter map is allowed and adds nothing.
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        // Only openDialog skips the callback for a null id. The tab and list openers always attach
        // one.
        if (callbackId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 在主页新页签打开表单，关闭时回调 callbackId
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
                                          String formId, String callbackId) {
        openMainNewTabPage(plugin, pageId, customParams, formId, callbackId, null);
    }

    /**
     * 在主页新页签打开表单，同一 pageId 只打开一个
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams,
                                          String formId, String callbackId, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        // The callback is attached even when callbackId is null.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 数据交给自定义控件
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        // The control under this key must be a custom control, or the assignment fails with a cast
        // error.
        CustomControl control = plugin.getView().getControl(controlKey);
        control.setData(data);
    }

    /**
     * 下拉框的选项：名称 -> 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String comboKey, Map<String, String> captionToValue) {
        List<ComboItem> items = new ArrayList<>();
        // Map keys become captions and map values become stored values. Iteration order becomes
        // option order, and EquipmentUtil passes LinkedHashMaps so options keep their query order.
        captionToValue.forEach((caption, value) -> items.add(new ComboItem(new LocaleString(caption), value)));
        ComboEdit combo = plugin.getView().getControl(comboKey);
        // Replaces the control's options without changing the model value.
        combo.setComboItems(items);
    }

    /**
     * 是/否确认框
     */
    /**
     * 是/否确认框，按钮文字为 yesText/noText，回调 callbackId
     */
    public static void openConfirm(String callbackId, String message, AbstractFormPlugin plugin, String noText, String yesText) {
        // Button texts are keyed by MessageBoxResult value. Note the argument order: noText comes
        // before yesText.
        java.util.Map<Integer, String> buttons = new java.util.HashMap<>(2);
        buttons.put(kd.bos.form.MessageBoxResult.Yes.getValue(), yesText);
        buttons.put(kd.bos.form.MessageBoxResult.No.getValue(), noText);
        // The title is empty, and the user's choice returns to the plugin with callbackId.
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackId, plugin), buttons);
    }

    /**
     * Shows a yes/no confirmation with the platform's default button texts, answering to
     * callbackId.
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callbackId) {
        // The title is empty, and the choice is delivered to the plugin through the listener.
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackId, plugin));
    }

    /**
     * 以模态弹窗打开列表(单选)
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String callbackId) {
        // Opens in lookup mode with single selection.
        openListPage(plugin, filter, billFormId, callbackId, true);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String callbackId, boolean lookUp) {
        // No rows preselected, no custom parameters and no caption.
        openListPage(plugin, filter, billFormId, callbackId, lookUp, false, null, null, null);
    }

    /**
     * 以模态弹窗打开列表，lookUp 时为选择列表，选中行返回给回调 callbackId
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String callbackId,
                                    boolean lookUp, boolean multiSelect, Object[] selectedPks,
                                    Map<String, Object> customParams, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(lookUp);
        parameter.setMultiSelect(multiSelect);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (filter != null) {
            // A null filter leaves the list unfiltered; otherwise it is added to the list's own
            // filters.
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (selectedPks != null) {
            // Preselects the rows with these primary keys.
            parameter.setSelectedRows(selectedPks);
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        // The callback is always attached, even when callbackId is null.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }
}
