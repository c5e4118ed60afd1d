/* Part of the platform stand-in: the data model of an open form. setValue records the change and fires propertyChanged. */
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormModel implements IDataModel {
    private final FormViewImpl view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean dataChanged;
    private boolean initializing;

    public FormModel(FormViewImpl view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        // an entry's "default" in the metadata is the number of blank rows a new record starts with
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getDefaultValue() instanceof Number) {
                for (int i = 0; i < ((Number) ((EntryProp) prop).getDefaultValue()).intValue(); i++) {
                    getEntryEntity(prop.getName()).addNew();
                }
            }
        }
        dataChanged = false;
    }

    /** Shows a stored record; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject loaded = Store.get().load(type.getName(), pk);
        if (loaded != null) {
            data = loaded;
            dataChanged = false;
        }
        return loaded != null;
    }

    /** Shows a copy of a record: the same values, no key. */
    public void copyFrom(DynamicObject source) {
        createNewData();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                data.set(prop.getName(), source.get(prop.getName()));
            }
        }
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null || type.getPrimaryKeyName().equals(key)) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return prop.getName();
            }
        }
        throw new IllegalArgumentException("form " + view.getFormId() + " has no field " + key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(Math.max(row, 0));
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : currentRow(entry));
    }

    /** The row an entry field without a row index means: the grid's first selected row, else the first. */
    private int currentRow(String entry) {
        Object grid = view.getControl(entry);
        return grid instanceof kd.bos.form.control.EntryGrid && ((kd.bos.form.control.EntryGrid) grid).getSelectRows().length > 0
                ? ((kd.bos.form.control.EntryGrid) grid).getSelectRows()[0] : 0;
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : currentRow(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        Object old = holder.get(key);
        String before = Store.describe(old);
        holder.set(key, value);
        Object now = holder.get(key);
        if (before.equals(Store.describe(now)) && (old == null) == (now == null)) {
            return;
        }
        dataChanged = true;
        if (initializing) {
            return;
        }
        String entry = entryOf(key);
        Trace.say("value " + view.getFormId() + "." + (entry == null ? "" : entry + "[" + row + "].") + key
                + " = " + Store.describe(now));
        IDataEntityProperty prop = holder.getDynamicObjectType().getProperty(key) == null
                ? holder.getDynamicObjectType().getPrimaryKey() : holder.getDynamicObjectType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(row, holder, old, now)});
        // heard just before propertyChanged, with the value already in place
        view.fire(plugin -> plugin.beforePropertyChanged(args));
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here, and the same whole record, entries included, comes back either
     * way; on the platform the flag decides whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        int row = getEntryRowCount(entryKey) - 1;
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args =
                new kd.bos.entity.datamodel.events.AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), row);
        view.fire(plugin -> plugin.afterAddRow(args));
        return row;
    }

    /** While initialising, values change without events. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /**
     * No beforeDeleteRow or afterDeleteRow event is fired here, unlike the platform's model, whose
     * plug-ins hear both.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    /** Drops the entry rows in which nothing differs from a new row. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                DynamicObject blank = new DynamicObject(rowType);
                getEntryEntity(prop.getName()).removeIf(row -> rowType.getProperties().stream().allMatch(field ->
                        Store.describe(row.get(field.getName())).equals(Store.describe(blank.get(field.getName())))));
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
