/*
 * Tests the bulk org-update import: template download, workbook upload, the error workbook, the
 * permission check and the per-file lock. Files pass through the common temp file cache. The form
 * records either an "open url" Trace line or a url custom parameter. The test reads those bytes
 * back with Apache POI and checks particular cells.
 */
package kd.imc.bdm.formplugin;

import static kd.imc.bdm.formplugin.Play.saw;
import static kd.imc.bdm.formplugin.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import standin.Session;
import standin.Store;
import standin.Trace;

class OrgUpdateImportTest {

    @Test
    void templateDownloads() throws Exception {
        start("data orgupdate.json", "open bdm_org_update_import", "click btndownload");
        // The cache key is the text after the 9-character "open url " prefix of the first such
        // line.
        String url = Trace.lines().stream().filter(line -> line.startsWith("open url ")).findFirst().get().substring(9);
        try (Workbook template = WorkbookFactory.create(new ByteArrayInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().get(url)))) {
            // Row 1, cell 0 of the first sheet holds the required org-code header.
            assertEquals("*组织编码", template.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void uploadAppliesGoodRowsAndReportsBadOnes() throws Exception {
        // u2 lacks the batch-import permission, so the upload is refused.
        Session s = start("data orgupdate.json", "login u2 SH", "open bdm_org_update_import", "upload btnupload orgs-update.xlsx");
        assertTrue(saw("error: 无“批量导入”权限，请联系管理员。"));
        s.run("login u1 SH");
        s.run("open bdm_org_update_import");
        // The errors file yields two failed rows; the returned url points at an error workbook
        // whose column 19 joins all messages for a row into one cell, checked here on row 3.
        s.run("upload btnupload orgs-update-errors.xlsx");
        Map<String, Object> result = s.top().getFormShowParameter().getCustomParams();
        assertEquals(2, result.get("fail"));
        byte[] errors = CacheFactory.getCommonCacheFactory().getTempFileCache().get((String) result.get("url"));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(errors))) {
            String gzErrors = workbook.getSheetAt(0).getRow(3).getCell(19).getStringCellValue();
            assertTrue(gzErrors.contains("地址电话不能为空") && gzErrors.contains("企业资质为卷烟企业时，企业开始时间必填"));
        }
        s.run("close");
        // A clean file updates org 3's enterprise name.
        s.run("upload btnupload orgs-update.xlsx");
        assertEquals("广州示例电子有限公司", Store.get().load("bdm_org", 3).getDynamicObject("epinfo").getString("name"));
        // Holding the lock keyed by the file name makes a second upload of the same name be
        // refused.
        s.run("lock bdm.org.import.file.name.orgs-update.xlsx");
        s.run("open bdm_org_update_import");
        s.run("upload btnupload orgs-update.xlsx");
        assertTrue(saw("tip: 相同名称的文件【orgs-update.xlsx】正在处理，请稍候再试"));
    }

    @Test
    void aRowWhoseUpdateThrowsIsReportedAsFailedAndTheDefaultDeviceIsItsNumber() throws Exception {
        // Writes a variant of the good file to target: row 3 gets an unparsable date, row 2 a
        // device number and a formula address, and evaluateAll caches formula results so the
        // import reads the computed text.
        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(Paths.get("src/test/resources/orgs-update.xlsx")));
             OutputStream out = Files.newOutputStream(Paths.get("target/orgs-update-bad-date.xlsx"))) {
            workbook.getSheetAt(0).getRow(3).getCell(8).setCellValue("2025年1月");
            workbook.getSheetAt(0).getRow(2).createCell(18).setCellValue("661234567890");
            workbook.getSheetAt(0).getRow(2).getCell(4).setCellFormula("\"上海市示例路\"&\" 021-1\"");
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        // The relative path climbs out of src/test/resources to reach the written file.
        Session s = start("data orgupdate.json", "data orgupdate-device.json", "open bdm_org_update_import",
                "upload btnupload ../../../target/orgs-update-bad-date.xlsx");
        // Row 2 still applies: its device number becomes defaultdev, and the seller address stores
        // the formula's computed value.
        assertEquals("661234567890", Store.get().load("bdm_org", 2).getString("defaultdev"));
        assertEquals(1, Store.get().query("sim_invoice_setting", new QFilter("invoiceaddr", "=", "上海市示例路 021-1").toArray()).size());
        // Only the bad-date row fails, its column 19 holding the date-format message.
        Map<String, Object> result = s.top().getFormShowParameter().getCustomParams();
        assertEquals(1, result.get("fail"));
        byte[] errors = CacheFactory.getCommonCacheFactory().getTempFileCache().get((String) result.get("url"));
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(errors))) {
            assertEquals("日期格式不正确：2025年1月", workbook.getSheetAt(0).getRow(3).getCell(19).getStringCellValue());
        }
    }
}
