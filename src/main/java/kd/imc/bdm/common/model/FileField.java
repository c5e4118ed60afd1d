/*
 * Describes one column of an import template. fieldCode is the key under which a parsed row map
 * holds the cell value. checkNull in AbstractImportPlugin looks up that key and names fieldName in
 * its error.
 */
package kd.imc.bdm.common.model;

/**
 * 导入模板的一列：字段标识、列名、是否必填、模板中的顺序与文件中的列号(从 1 开始)
 */
public class FileField {
    private String fieldCode;
    private String fieldName;
    private boolean required;
    private int fieldOrder;
    private int colIndex;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(int fieldOrder) {
        this.fieldOrder = fieldOrder;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
