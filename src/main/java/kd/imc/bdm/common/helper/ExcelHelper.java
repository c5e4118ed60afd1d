/*
 * Supports Excel imports driven by a JSON column template on the classpath. readTemplate numbers
 * the template columns, and getFileFields finds each column in the header row. doParse then turns
 * each data row of the first sheet into a map of field code to cell text, plus the row itself.
 * Validation records problems in a shared errMap keyed by row and column order. showErrorResult
 * writes those messages into an extra column, saves the workbook as a temp file and opens a result
 * dialog with the counts.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 导入：模板列、读取数据行、记录各行错误并生成错误文件
 */
public class ExcelHelper {

    /**
     * 错误信息的键：行号(从 1 开始)|列在模板中的顺序
     */
    private static final String KEY_SEPARATOR = "|";

    public static boolean isExcelFile(String suffix) {
        return ".xls".equalsIgnoreCase(suffix) || ".xlsx".equalsIgnoreCase(suffix);
    }

    public static String getErrorExcelFileName(String filepath, String suffix) {
        // Keeps the part after the last slash, cuts the suffix and appends the localized marker: a
        // path ending in /a.xlsx with suffix .xlsx gives a_错误数据.xlsx; the name must end with the
        // suffix.
        String name = filepath.substring(filepath.lastIndexOf('/') + 1);
        return name.substring(0, name.length() - suffix.length()) + ResManager.loadKDString("_错误数据", "ExcelHelper_0",
                "imc-bdm-common") + suffix;
    }

    /**
     * 模板的列说明(类路径下 dir/name 的 JSON 数组：fieldCode、fieldName、required)
     */
    public static List<FileField> readTemplate(String dir, String name) throws IOException {
        List<FileField> fields = JSON.parseArray(new String(readResource(dir + "/" + name), "UTF-8"), FileField.class);
        for (int i = 0; i < fields.size(); i++) {
            // Order is the 1-based template position; error keys use it to name the column.
            fields.get(i).setFieldOrder(i + 1);
        }
        return fields;
    }

    /**
     * 按表头行的列名找出各列所在的列号；缺少必填列时拒绝
     */
    public static List<FileField> getFileFields(Row headerRow, List<FileField> template) {
        List<FileField> fields = new ArrayList<>();
        for (FileField field : template) {
            for (int i = 0; headerRow != null && i < headerRow.getLastCellNum(); i++) {
                // Asterisks are removed before comparing, so a header *名称 matches template name
                // 名称; cell text is trimmed by text.
                if (field.getFieldName().equals(text(headerRow.getCell(i)).replace("*", ""))) {
                    // colIndex is 1-based and written onto the template object itself, with 0
                    // meaning not found; a repeated header name adds the field once per match and
                    // leaves the last column.
                    field.setColIndex(i + 1);
                    fields.add(field);
                }
            }
            // Optional columns missing from the header are left out of the result, so their codes
            // do not appear in parsed rows.
            if (field.getColIndex() == 0 && field.isRequired()) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入文件与模板不一致，缺少列：%s", "ExcelHelper_1",
                        "imc-bdm-common"), field.getFieldName()));
            }
        }
        return fields;
    }

    /**
     * 从 startRow 行(从 0 开始)起的数据行：字段标识 -> 单元格文字，row -> 该行；skipBlank 时跳过空行
     */
    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fields, int startRow, boolean skipBlank,
                                                    Map<String, String> errMap) {
        Sheet sheet = workbook.getSheetAt(0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            Map<String, Object> values = new LinkedHashMap<>();
            boolean blank = true;
            for (FileField field : fields) {
                // Absent rows read as all empty strings; colIndex - 1 turns the stored position
                // back into the 0-based cell index.
                String value = row == null ? "" : text(row.getCell(field.getColIndex() - 1));
                values.put(field.getFieldCode(), value);
                blank = blank && value.isEmpty();
            }
            if (blank && skipBlank) {
                continue;
            }
            // When blank rows are kept, a missing row is created in the sheet so errors can later
            // be written onto it.
            values.put("row", row == null ? sheet.createRow(i) : row);
            rows.add(values);
        }
        return rows;
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Formula cells are judged by their cached result type, not recalculated.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
            }
            double number = cell.getNumericCellValue();
            // Whole numbers drop the fraction (12.0 gives 12, 12.5 stays 12.5); date-formatted
            // cells give yyyy-MM-dd instead.
            return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
        }
        if (type == CellType.BOOLEAN) {
            return String.valueOf(cell.getBooleanCellValue());
        }
        return type == CellType.STRING ? cell.getStringCellValue().trim() : "";
    }

    /**
     * 记下一行某列的错误
     */
    public static void setErrorMessage(Row row, FileField field, String message, Map<String, String> errMap) {
        // Key is the 1-based row number and the template order: row index 4 with field order 3
        // gives 5|3.
        addError(errMap, (row.getRowNum() + 1) + KEY_SEPARATOR + field.getFieldOrder(), message);
    }

    /**
     * 记下一行两列(企业名称与税号)共同的错误
     */
    public static void setEpRepeatErrorMessage(Row row, String message, Map<String, String> errMap, int firstCol, int secondCol,
                                               String fieldOrders) {
        addError(errMap, (row.getRowNum() + 1) + KEY_SEPARATOR + fieldOrders, message);
    }

    private static void addError(Map<String, String> errMap, String key, String message) {
        // A second message for the same key is appended after a full-width semicolon instead of
        // replacing the first.
        errMap.merge(key, message, (old, added) -> old + "；" + added);
    }

    /**
     * 在第一页末尾加“错误信息”列写入各行错误，存为临时文件，打开导入结果页(总数、成功数、失败数与错误文件)
     */
    public static void showErrorResult(Workbook workbook, int total, int successSize, Map<String, String> errMap, String errFileName,
                                       AbstractFormPlugin plugin, String entity, String resultFormId) throws IOException {
        Sheet sheet = workbook.getSheetAt(0);
        Map<Integer, String> rowErrors = new HashMap<>();
        // The first run of digits in each key is the row number, so 5|3 and 第5行 both map to row 5,
        // and messages for one row from several columns are merged.
        errMap.forEach((key, message) -> {
            // "行|列" 或 "第N行"
            int rowNum = Integer.parseInt(key.replaceAll("^\\D*(\\d+).*$", "$1"));
            rowErrors.merge(rowNum, message, (old, added) -> old + "；" + added);
        });
        // The error column goes just after the last cell of the second sheet row, taken as the
        // header; a missing row gives 0, and the -1 that getLastCellNum returns for an empty row
        // is clamped to 0.
        int errorCol = Math.max(sheet.getRow(1) == null ? 0 : sheet.getRow(1).getLastCellNum(), 0);
        if (sheet.getRow(1) != null) {
            sheet.getRow(1).createCell(errorCol).setCellValue(ResManager.loadKDString("错误信息", "ExcelHelper_2", "imc-bdm-common"));
        }
        rowErrors.forEach((rowNum, message) -> {
            // Row numbers in keys are 1-based, so rowNum - 1 is the sheet index; missing rows are
            // created.
            Row row = sheet.getRow(rowNum - 1) == null ? sheet.createRow(rowNum - 1) : sheet.getRow(rowNum - 1);
            row.createCell(errorCol).setCellValue(message);
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        Map<String, Object> params = new HashMap<>(8);
        params.put("entity", entity);
        params.put("total", total);
        params.put("success", successSize);
        // Failures are total minus successSize: 10 rows with 7 saved report 3 failed.
        params.put("fail", total - successSize);
        params.put("url", url);
        ViewUtil.openDialog(plugin, params, resultFormId, null);
    }

    /**
     * 下载类路径下的模板文件
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String name) {
        try {
            // Template bytes go into the temp file cache and the view opens its URL; an
            // IOException, including a missing resource, becomes a KDBizException.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name, new ByteArrayInputStream(readResource(dir + "/" + name)), 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static byte[] readResource(String path) throws IOException {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("no resource " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
