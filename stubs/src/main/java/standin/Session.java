/* Part of the platform stand-in: one user's session, the open pages and the commands that play the user (see Runner). */
package standin;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TransferContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Session {
    private static final Pattern ENTRY_FIELD = Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)");

    private final Deque<FormViewImpl> views = new ArrayDeque<>();
    private final Path base;

    /** A new session over an empty store; files named in commands are read from base. */
    public Session(Path base) {
        this.base = base;
        Store.get().clear();
        Trace.clear();
        RequestContext.set(new RequestContext());
        CacheFactory.getCommonCacheFactory().clearAll();
        DLock.releaseAll();
        DynamicObject cloudUrl = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        cloudUrl.set("config_type", "bdm_ismc_config");
        cloudUrl.set("config_key", "cloud_url");
        cloudUrl.set("config_value", InvoiceCloud.start());
        MailServer.start();
        CustomsApi.start();
        Store.get().save(cloudUrl);
        for (String[] setting : new String[][]{{"bdm_sms_gateway", "url", InvoiceCloud.address() + "/sms"},
                {"bdm_sms_gateway", "account", SmsGateway.ACCOUNT}, {"bdm_lqpt", "base_url", InvoiceCloud.address() + "/lqpt"},
                {"bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url", InvoiceCloud.address() + "/imac"}}) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            config.set("config_type", setting[0]);
            config.set("config_key", setting[1]);
            config.set("config_value", setting[2]);
            Store.get().save(config);
        }
        for (String entity : FormMeta.allIds()) {
            DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entityObject.set("id", entity);
            entityObject.set("number", entity);
            entityObject.set("name", FormMeta.get(entity).getName());
            Store.get().save(entityObject);
        }
        Trace.clear();
    }

    void push(FormViewImpl view) {
        views.push(view);
    }

    void remove(FormViewImpl view) {
        views.remove(view);
    }

    /** The page the user is on. */
    public FormViewImpl top() {
        if (views.isEmpty()) {
            throw new IllegalStateException("no page is open");
        }
        return views.peek();
    }

    /** Runs one command; what goes wrong is shown as the platform would show it, and the session goes on. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        Trace.say(line.startsWith("#") ? line : "> " + line);
        if (line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        try {
            execute(words[0], words.length > 1 ? words[1] : null, words.length > 2 ? words[2] : null);
        } catch (KDException e) {
            Trace.say("error: " + e.getMessage());
        } catch (RuntimeException e) {
            Trace.say("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        ThreadPools.awaitIdle();
    }

    private void execute(String command, String arg, String rest) {
        switch (command) {
            case "login":
                String[] orgAndTenant = rest.split("\\s+", 2);
                login(arg, orgAndTenant[0], orgAndTenant.length > 1 ? orgAndTenant[1] : "");
                break;
            case "data":
                try {
                    Store.get().loadFile(base.resolve(arg));
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException("cannot read " + arg + ": " + e.getMessage());
                }
                break;
            case "open":
            case "child":
                open(command, arg, rest);
                break;
            case "list":
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(arg);
                new ListView(this, parameter, null).open();
                break;
            case "set":
                set(arg, rest == null ? "" : rest);
                break;
            case "click":
                top().click(arg);
                break;
            case "item":
                top().itemClick(arg);
                break;
            case "op":
                top().invokeOperation(arg);
                break;
            case "select":
                if (top() instanceof ListView) {
                    ((ListView) top()).select(Arrays.stream(arg.split(",")).mapToInt(Integer::parseInt).toArray());
                } else if (top().getControl(arg) instanceof TransferContainer) {
                    ((TransferContainer) top().getControl(arg)).choose(Arrays.asList(rest == null ? new String[0] : rest.split(",")));
                } else {
                    ((EntryGrid) top().getControl(arg)).selectRows(Arrays.stream(rest.split(",")).mapToInt(Integer::parseInt).toArray());
                }
                break;
            case "link":
                ((ListView) top()).hyperlink(Integer.parseInt(arg), rest);
                break;
            case "filter":
                String[] filterRow = rest.split("\\s+", 3);
                ((FilterGrid) top().getControl(arg)).addRow(filterRow[0], filterRow[1], filterRow.length > 2 ? filterRow[2] : null);
                break;
            case "choose":
                ((ListView) top()).choose(arg, rest);
                break;
            case "cache":
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                if (rest != null) {
                    cache.put(arg, rest);
                }
                Trace.say("cache " + arg + " = " + cache.get(arg));
                break;
            case "event":
                String[] eventWords = rest.split("\\s+", 2);
                top().customEvent(arg, eventWords[0], eventWords.length > 1 ? eventWords[1] : "");
                break;
            case "upload":
                try {
                    Path file = base.resolve(rest);
                    top().upload(arg, file.getFileName().toString(), java.nio.file.Files.readAllBytes(file));
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException("cannot read " + rest + ": " + e.getMessage());
                }
                break;
            case "f7":
                Matcher f7Field = ENTRY_FIELD.matcher(arg);
                if (f7Field.matches()) {
                    while (top().getModel().getEntryRowCount(f7Field.group(1)) <= Integer.parseInt(f7Field.group(2))) {
                        top().getModel().createNewEntryRow(f7Field.group(1));
                    }
                    top().f7(f7Field.group(3), rest, Integer.parseInt(f7Field.group(2)));
                } else {
                    top().f7(arg, rest, -1);
                }
                break;
            case "import":
                importFile(arg, rest);
                break;
            case "node":
                ListView tree = (ListView) top();
                kd.bos.entity.tree.TreeNode clicked = tree.getTreeModel().getRoot() == null ? null : tree.getTreeModel().getRoot().getTreeNode(arg);
                tree.getTreeView().treeNodeClick(clicked == null ? null : clicked.getParentid(), arg);
                break;
            case "callback":
                top().fireClientCallBack(arg);
                break;
            case "browse":
                browse(String.valueOf(top().getState(arg, "src")));
                break;
            case "lock":
                DLock.holdElsewhere(arg);
                Trace.say("another user holds lock " + arg);
                break;
            case "task":
                task(arg, rest);
                break;
            case "answer":
                top().answer(MessageBoxResult.valueOf(arg.substring(0, 1).toUpperCase() + arg.substring(1).toLowerCase()));
                break;
            case "close":
                top().close();
                break;
            case "tree":
                String[] treeWords = rest.split("\\s+");
                kd.bos.form.control.TreeView treeView = top().getControl(arg);
                if ("drag".equals(treeWords[0])) {
                    treeView.drag(treeWords[1], treeWords[2], treeWords[3]);
                } else if ("expand".equals(treeWords[0])) {
                    treeView.expand(treeWords[1]);
                } else {
                    for (String nodeId : treeWords[1].split(",")) {
                        treeView.check(nodeId, "check".equals(treeWords[0]));
                    }
                }
                break;
            case "search":
                ((kd.bos.form.control.Search) top().getControl(arg)).enter(rest == null ? "" : rest);
                break;
            case "focus":
                FormViewImpl page = views.stream().filter(view -> view.getFormId().equals(arg)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no open page " + arg));
                views.remove(page);
                views.push(page);
                Trace.say("on " + arg);
                break;
            case "show":
                show(top());
                break;
            case "dump":
                Trace.say("rows of " + arg + ":");
                Store.get().dump(arg).forEach(row -> Trace.say("  " + row));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private void login(String user, String org, String tenant) {
        DynamicObject userRow = find("bos_user", user);
        DynamicObject orgRow = find("bos_org", org);
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userRow.getPkValue()));
        context.setOrgId((Long) orgRow.getPkValue());
        context.getTenantInfo().setName(tenant);
        RequestContext.set(context);
        Trace.say("logged in as " + userRow.get("name") + " in " + orgRow.get("name"));
    }

    private static DynamicObject find(String entity, String key) {
        QFilter filter = new QFilter("number", "=", key);
        if (key.matches("\\d+")) {
            filter.or("id", "=", Long.parseLong(key));
        }
        List<DynamicObject> rows = Store.get().query(entity, filter.toArray());
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("no " + entity + " " + key);
        }
        return rows.get(0);
    }

    /** The user's browser opens a page that a control shows. */
    private static void browse(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            Trace.say("page: " + InvoiceCloud.read(in));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot open " + url + ": " + e.getMessage());
        }
    }

    /** import FORM FILE: the rows of a JSON array go through the form's import plug-in. */
    private void importFile(String formId, String file) {
        List<String> classes = FormMeta.get(formId).getImportPlugins();
        try {
            kd.bos.form.plugin.impt.BatchImportPlugin plugin = (kd.bos.form.plugin.impt.BatchImportPlugin) Class.forName(
                    classes.isEmpty() ? "kd.bos.form.plugin.impt.BatchImportPlugin" : classes.get(0)).getDeclaredConstructor().newInstance();
            plugin.setBillFormId(FormMeta.get(formId).getEntityId());
            com.alibaba.fastjson.JSONArray rows = com.alibaba.fastjson.JSON.parseArray(
                    new String(java.nio.file.Files.readAllBytes(base.resolve(file)), java.nio.charset.StandardCharsets.UTF_8));
            List<kd.bos.form.plugin.impt.ImportBillData> data = new java.util.ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                data.add(new kd.bos.form.plugin.impt.ImportBillData(rows.getJSONObject(i), i + 1));
            }
            kd.bos.entity.api.ApiResult result = plugin.importRows(data, new kd.bos.entity.plugin.ImportLogger());
            Trace.say("import " + (result.getSuccess() ? "done" : "failed: " + result.getMessage()));
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalArgumentException("cannot import " + file + ": " + e);
        }
    }

    /** task CLASS [name=value ...]: the scheduler runs a task in the user's context. */
    private static void task(String className, String rest) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String word : rest == null ? new String[0] : rest.split("\\s+")) {
            params.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        try {
            ((AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run task " + className + ": " + e);
        }
        Trace.say("task done " + className);
    }

    /** open FORM [PK] [name=value ...]: a page of its own; child FORM ...: a page that the current page showed. */
    private void open(String command, String formId, String rest) {
        Map<String, Object> params = new LinkedHashMap<>();
        Object pk = null;
        for (String word : rest == null ? new String[0] : rest.split("\\s+")) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                String value = word.substring(eq + 1);
                params.put(word.substring(0, eq), value.matches("\\d+L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1))
                        : "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            } else {
                pk = word;
            }
        }
        String entity = FormMeta.get(formId).getEntityId();
        List<String> numberFields = new java.util.ArrayList<>(Arrays.asList("number", "billno"));
        numberFields.addAll(FormMeta.get(entity).getListFields());
        for (String numberField : numberFields) {
            if (pk != null && Store.get().load(entity, pk) == null && FormMeta.get(entity).getEntityType().getProperty(numberField) != null) {
                List<DynamicObject> byNumber = Store.get().query(entity, new QFilter(numberField, "=", pk).toArray());
                pk = byNumber.isEmpty() ? pk : byNumber.get(0).getPkValue();
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        params.forEach(parameter::setCustomParam);
        FormViewImpl parent = null;
        if ("child".equals(command)) {
            parent = top();
            parameter.setCloseCallBack(new CloseCallBack(null, formId));
        }
        new FormViewImpl(this, parameter, parent).open();
    }

    /** set FIELD VALUE, or set ENTRY[ROW].FIELD VALUE (a row past the end is added; ROW becomes the current row). */
    private void set(String field, String value) {
        Matcher matcher = ENTRY_FIELD.matcher(field);
        if (matcher.matches()) {
            int row = Integer.parseInt(matcher.group(2));
            while (top().getModel().getEntryRowCount(matcher.group(1)) <= row) {
                top().getModel().createNewEntryRow(matcher.group(1));
            }
            Object grid = top().getControl(matcher.group(1));
            if (grid instanceof EntryGrid && !Arrays.equals(((EntryGrid) grid).getSelectRows(), new int[]{row})) {
                ((EntryGrid) grid).selectRows(new int[]{row});
            }
            top().getModel().setValue(matcher.group(3), value, row);
        } else if (top().getControl(field) instanceof RichTextEditor) {
            ((RichTextEditor) top().getControl(field)).setText(value);
        } else {
            top().getModel().setValue(field, value);
        }
    }

    private void show(FormViewImpl view) {
        DynamicObject data = view.getModel().getDataEntity();
        Trace.say("page " + view.getFormId() + (Store.describe(data.getPkValue()).matches("null|0") ? "" : " " + data.getPkValue()));
        if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
            Trace.say("  parameters " + view.getFormShowParameter().getCustomParams());
        }
        for (IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                for (int i = 0; i < rows.size(); i++) {
                    for (IDataEntityProperty field : rows.getDynamicObjectType().getProperties()) {
                        Trace.say("  " + prop.getName() + "[" + i + "]." + field.getName() + " = "
                                + Store.describe(rows.get(i).get(field.getName())));
                    }
                }
            } else {
                Trace.say("  " + prop.getName() + " = " + Store.describe(data.get(prop.getName())));
            }
        }
    }
}
