/* Part of the platform stand-in: an open form. It creates the form's plug-ins from its metadata, fires their events in the
 * platform's order, keeps what the user sees of each control, and runs clicks, toolbar items, operations, confirms and child forms. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.entity.property.FieldProp;
import kd.bos.list.BillList;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.form.events.ClientCallBackEvent;

public class FormViewImpl implements IFormView {
    private static int pages;
    private static final Map<String, Supplier<Control>> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("entrygrid", EntryGrid::new);
        CONTROL_TYPES.put("iframe", IFrame::new);
        CONTROL_TYPES.put("filtergrid", FilterGrid::new);
        CONTROL_TYPES.put("billlist", BillList::new);
        CONTROL_TYPES.put("label", Label::new);
        CONTROL_TYPES.put("html", Html::new);
        CONTROL_TYPES.put("richtext", RichTextEditor::new);
        CONTROL_TYPES.put("transfer", TransferContainer::new);
        CONTROL_TYPES.put("button", Button::new);
        CONTROL_TYPES.put("tab", kd.bos.form.container.Tab::new);
        CONTROL_TYPES.put("tree", kd.bos.form.control.TreeView::new);
        CONTROL_TYPES.put("search", kd.bos.form.control.Search::new);
        CONTROL_TYPES.put("custom", CustomControl::new);
    }

    protected final Session session;
    protected final FormMeta meta;
    private final FormShowParameter parameter;
    private final FormViewImpl parent;
    private final String pageId;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> listeners = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemListeners = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private DynamicObject copySource;
    private final List<String> clientCallBacks = new ArrayList<>();

    public FormViewImpl(Session session, FormShowParameter parameter, FormViewImpl parent) {
        this.session = session;
        this.meta = FormMeta.get(parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = parameter.getPageId() == null ? "page" + (++pages) : parameter.getPageId();
        this.model = new FormModel(this, meta.getEntityType());
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    /** Opens the page: plug-ins, registerListener, preOpenForm, the data, beforeBindData, afterBindData. */
    public void open() {
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        session.push(this);
        Trace.say("opened " + meta.getId() + (pkId() == null ? "" : " " + pkId()));
        fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            Trace.say("not opened: " + preOpen.getCancelMessage());
            closed = true;
            session.remove(this);
            return;
        }
        loadData();
        fire(plugin -> plugin.beforeBindData(event));
        fire(plugin -> plugin.afterBindData(event));
        afterBind();
    }

    protected void afterBind() {
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId()
                : meta.getPkParam() == null ? null : parameter.getCustomParam(meta.getPkParam());
    }

    protected void loadData() {
        EventObject event = new EventObject(this);
        if (copySource != null) {
            model.copyFrom(copySource);
            fire(plugin -> plugin.afterCopyData(event));
        } else if (pkId() != null && model.load(pkId())) {
            fire(plugin -> plugin.afterLoadData(event));
        } else {
            kd.bos.entity.datamodel.events.BizDataEventArgs create = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            fire(plugin -> plugin.createNewData(create));
            model.createNewData();
            fire(plugin -> plugin.afterCreateNewData(event));
        }
    }

    /** Opens a new page of this form with a copy of its record. */
    public FormViewImpl copy() {
        FormShowParameter copyParameter = new FormShowParameter();
        copyParameter.setFormId(parameter.getFormId());
        FormViewImpl copy = new FormViewImpl(session, copyParameter, null);
        copy.copySource = model.getDataEntity();
        copy.open();
        return copy;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public void addListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            itemListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** Records and prints a change of what the user sees of a control. */
    public void changeState(String key, String what, Object value) {
        changeState(key, what, value, true);
    }

    public void changeState(String key, String what, Object value, boolean print) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(what, value);
        if (print) {
            String shown = String.valueOf(value);
            // long text (image or QR data) is shown by its start and length; lists whole
            Trace.say(meta.getId() + "." + key + " " + what + " = "
                    + (value instanceof String && shown.length() > 400 ? shown.substring(0, 120) + "... (" + shown.length() + " characters)" : shown));
        }
    }

    public Object getState(String key, String what) {
        return states.getOrDefault(key, Collections.emptyMap()).get(what);
    }

    public boolean isClosed() {
        return closed;
    }

    public void click(String key) {
        Control control = getControl(key);
        List<AbstractFormPlugin> targets = listeners.getOrDefault(key, Collections.emptyList());
        if (control == null || targets.isEmpty()) {
            throw new IllegalArgumentException("nothing listens to a click on " + key);
        }
        EventObject event = new EventObject(control);
        for (AbstractFormPlugin plugin : targets) {
            plugin.click(event);
        }
    }

    public void itemClick(String itemKey) {
        String toolbar = meta.getToolbarOf(itemKey, this instanceof ListView);
        if (toolbar == null) {
            throw new IllegalArgumentException("form " + meta.getId() + " has no toolbar item " + itemKey);
        }
        String operation = meta.getControl(toolbar, this instanceof ListView).getJSONObject("items").getString(itemKey);
        ItemClickEvent event = new ItemClickEvent(getControl(toolbar), itemKey, operation);
        for (AbstractFormPlugin plugin : itemClickTargets(toolbar)) {
            plugin.itemClick(event);
        }
        if (operation != null && !operation.isEmpty()) {
            invokeOperation(operation);
        }
    }

    /** The plug-ins that registered the toolbar, for clicks or for item clicks. */
    protected List<AbstractFormPlugin> itemClickTargets(String toolbar) {
        List<AbstractFormPlugin> targets = new ArrayList<>(itemListeners.getOrDefault(toolbar, Collections.emptyList()));
        for (AbstractFormPlugin plugin : listeners.getOrDefault(toolbar, Collections.emptyList())) {
            if (!targets.contains(plugin)) {
                targets.add(plugin);
            }
        }
        return targets;
    }

    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no question is open");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(plugin -> plugin.confirmCallBack(event));
        }
    }

    public String getFormId() {
        return meta.getId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getEntityId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject declared = meta.getControl(key, this instanceof ListView);
            if (declared != null) {
                String type = declared.getString("type");
                control = CONTROL_TYPES.getOrDefault(type, Control::new).get();
            } else if (fieldProp(key) != null) {
                String kind = fieldProp(key).getKind();
                control = "combo".equals(kind) ? new ComboEdit() : "basedata".equals(kind) ? new BasedataEdit()
                        : "text".equals(kind) ? new kd.bos.form.field.TextEdit() : new FieldEdit();
            } else {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** A control's metadata. */
    public com.alibaba.fastjson.JSONObject controlMeta(String key) {
        return meta.getControl(key, this instanceof kd.bos.mvc.list.ListView);
    }

    /** A field of the header or of an entry. */
    public FieldProp fieldProp(String key) {
        if (meta.getEntityType().getProperty(key) instanceof FieldProp) {
            return (FieldProp) meta.getEntityType().getProperty(key);
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : meta.getEntityType().getProperties()) {
            if (prop instanceof kd.bos.entity.property.EntryProp) {
                Object field = ((kd.bos.entity.property.EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(key);
                if (field instanceof FieldProp) {
                    return (FieldProp) field;
                }
            }
        }
        return null;
    }

    /** The user picks a row in a basedata field's F7 list: before (filters, cancel), the value, after. */
    public void f7(String key, Object pk, int row) {
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, row);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(before));
        if (before.isCancel()) {
            return;
        }
        String target = ((kd.bos.entity.property.BasedataProp) fieldProp(key)).getBaseEntityId();
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(before.getCustomQFilters());
        DynamicObject chosen = Store.get().reference(target, pk);
        filters.add(new kd.bos.orm.query.QFilter("id", "=", chosen.getPkValue()));
        if (Store.get().query(target, filters.toArray(new kd.bos.orm.query.QFilter[0])).isEmpty()) {
            throw new IllegalArgumentException(pk + " is not among the rows the F7 list of " + key + " offers");
        }
        if (row >= 0) {
            model.setValue(key, chosen.getPkValue(), row);
        } else {
            model.setValue(key, chosen.getPkValue());
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, row, chosen.getPkValue());
        edit.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(after));
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** Closes the page; the parent that showed it hears of it in closedCallBack with what was returned. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent beforeClosed = new kd.bos.form.events.BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(beforeClosed));
        closed = true;
        session.remove(this);
        Trace.say("closed " + meta.getId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            Trace.say("closedCallBack " + parent.meta.getId() + " " + event.getActionId()
                    + (returnData == null ? "" : " <- " + returnData));
            if (parameter.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) parameter.getCloseCallBack().getPlugin()).closedCallBack(event);
            } else {
                parent.fire(plugin -> plugin.closedCallBack(event));
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Trace.say("returned " + (data instanceof DynamicObject ? Store.describe(data) : data));
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            changeState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            changeState(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            changeState(key + "[" + row + "]", "enable", enable);
        }
    }

    /**
     * Only prints the address, whereas the platform has the client open it in a browser window.
     */
    @Override
    public void openUrl(String url) {
        Trace.say("open url " + url);
    }

    @Override
    public void showTipNotification(String message) {
        Trace.say("tip: " + message);
    }

    /**
     * ms is ignored here; on the platform it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer ms) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Trace.say("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Trace.say("success: " + message);
    }

    /**
     * ms is ignored here, as in showTipNotification, whereas the platform uses it for how long the
     * notice stays shown.
     */
    @Override
    public void showSuccessNotification(String message, Integer ms) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Trace.say("message: " + message);
    }

    /**
     * The message type is ignored here; the platform uses it to choose the kind of dialog shown.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Trace.say("message: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail.trim()));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    /**
     * Only prints the question and keeps the listener for answer. types and buttonNames are
     * ignored here, whereas the platform shows a dialog whose buttons can be relabelled through
     * buttonNames.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        Trace.say("confirm (" + options + "): " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void showForm(FormShowParameter child) {
        // the client carries custom parameters as JSON: the module's own beans, maps and lists arrive as JSON objects and arrays
        child.getCustomParams().replaceAll((key, value) -> value != null && (value.getClass().getName().startsWith("kd.imc.")
                || value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject)
                || value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray))
                ? com.alibaba.fastjson.JSON.toJSON(value) : value);
        (child instanceof ListShowParameter ? new ListView(session, child, this) : new FormViewImpl(session, child, this)).open();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Trace.say(meta.getId() + " status = " + status);
    }

    @Override
    public void showLoading(LocaleString message) {
        Trace.say("loading: " + message);
    }

    /**
     * Does nothing here, whereas the platform removes the loading mask that showLoading put up.
     */
    @Override
    public void hideLoading() {
    }

    /**
     * No timer runs here: the delay is only printed, and the call-back waits until
     * fireClientCallBack. The platform's client calls back by itself once the given milliseconds
     * pass.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        Trace.say("client callback " + name + " in " + milliseconds + " ms");
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /** A custom control raises an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(plugin -> plugin.customEvent(args));
    }

    /** The user uploads a file with a button: its upload listeners hear before and after the file service keeps it. */
    public void upload(String key, String name, byte[] content) {
        Button button = getControl(key);
        List<Map<String, Object>> infos = new ArrayList<>();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", name);
        info.put("size", content.length);
        infos.add(info);
        BeforeUploadEvent before = new BeforeUploadEvent(button, infos);
        button.getUploadListeners().forEach(listener -> listener.beforeUpload(before));
        String path = FileServiceFactory.getAttachmentFileService().upload(name, content);
        Trace.say("file uploaded " + path);
        UploadEvent after = new UploadEvent(button, new Object[]{path});
        button.getUploadListeners().forEach(listener -> listener.afterUpload(after));
    }

    /** The page's timer fires: the named call-back, or the first one asked for. */
    public void fireClientCallBack(String name) {
        String fired = name == null && !clientCallBacks.isEmpty() ? clientCallBacks.get(0) : name;
        if (fired == null || !clientCallBacks.remove(fired)) {
            throw new IllegalStateException("no client callback " + (name == null ? "" : name) + " is waiting");
        }
        ClientCallBackEvent event = new ClientCallBackEvent(this, fired);
        fire(plugin -> plugin.clientCallBack(event));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject operation = meta.getOperation(operateKey);
        if (operation == null && !"refresh".equals(operateKey)) {
            throw new IllegalArgumentException("form " + meta.getId() + " has no operation " + operateKey);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (operation == null || "refresh".equals(operation.getString("type"))) {
            refreshData();
        } else if ("copy".equals(operation.getString("type"))) {
            copy();
        } else if (operation.containsKey("entry")) {
            entryOperation(operation.getString("type"), operation.getString("entry"));
        } else {
            result = Operations.execute(meta, operateKey, operationData());
            afterOperation(operation.getString("type"), result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** The entry operations (newentry, deleteentry, moveentryup, moveentrydown) on the grid's selected row. */
    private void entryOperation(String type, String entry) {
        EntryGrid grid = getControl(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int row = grid.getSelectRows().length > 0 ? grid.getSelectRows()[0] : -1;
        if ("newentry".equals(type)) {
            grid.selectRows(new int[]{model.createNewEntryRow(entry)});
        } else if (row < 0) {
            showTipNotification("请选择要操作的行");
        } else if ("deleteentry".equals(type)) {
            model.deleteEntryRow(entry, row);
            grid.selectRows(rows.isEmpty() ? new int[0] : new int[]{Math.min(row, rows.size() - 1)});
        } else {
            int other = "moveentryup".equals(type) ? row - 1 : row + 1;
            if (other >= 0 && other < rows.size()) {
                rows.add(other, rows.remove(row));
                grid.selectRows(new int[]{other});
            }
        }
        Trace.say(meta.getId() + "." + entry + " rows = " + rows.size());
    }

    protected List<DynamicObject> operationData() {
        return Collections.singletonList(model.getDataEntity());
    }

    protected void afterOperation(String type, OperationResult result) {
        if ("save".equals(type) && result.isSuccess()) {
            model.setDataChanged(false);
        }
    }

    /** The refresh operation: the stored record is shown again; a page with no stored record starts anew. */
    protected void refreshData() {
        Object pk = model.getDataEntity().getPkValue();
        Trace.say("refreshed " + meta.getId());
        EventObject event = new EventObject(this);
        if (pk != null && model.load(pk)) {
            fire(plugin -> plugin.afterLoadData(event));
        } else {
            model.createNewData();
            fire(plugin -> plugin.afterCreateNewData(event));
        }
        fire(plugin -> plugin.beforeBindData(event));
        fire(plugin -> plugin.afterBindData(event));
    }

    /**
     * Does nothing here, whereas the platform sends the control's current value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing here, whereas the platform sends the whole page's current data to the client.
     */
    @Override
    public void updateView() {
    }
}
