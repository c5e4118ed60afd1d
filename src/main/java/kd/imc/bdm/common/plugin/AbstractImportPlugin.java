/*
 * Base for Excel import pages. On upload it caches the file path, shows the file panel and rejects
 * files whose suffix ExcelHelper does not accept. Otherwise it opens the file as a POI workbook
 * and hands it to the subclass's uploadFile. A download click calls downloadTemplate. resetFile
 * deletes the cached upload and hides the panel, and checkNull helps subclasses report blank
 * columns.
 */
package kd.imc.bdm.common.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 导入页：上传按钮 btnupload 收到文件后读成工作簿交给 uploadFile；btndownload 下载模板；filepanel 显示已上传的文件
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Page cache key for the uploaded file path, read back by resetFile to delete the file.
     */
    private static final String FILE_PATH = "import_file_path";

    @Override
    public void registerListener(EventObject e) {
        Button upload = this.getControl("btnupload");
        upload.addUploadListener(this);
        this.addClickListeners("btndownload");
    }

    @Override
    public void click(EventObject evt) {
        if ("btndownload".equals(((Control) evt.getSource()).getKey())) {
            downloadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded URL is used.
        String filepath = String.valueOf(evt.getUrls()[0]);
        // Cached before validation so that resetFile can delete a rejected file as well.
        this.getPageCache().put(FILE_PATH, filepath);
        this.getView().setVisible(Boolean.TRUE, "filepanel");
        // The suffix keeps the dot, e.g. a/b.xlsx gives .xlsx, and a path without a dot gives an
        // empty suffix.
        String suffix = filepath.contains(".") ? filepath.substring(filepath.lastIndexOf('.')) : "";
        if (!ExcelHelper.isExcelFile(suffix)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传 xls 或 xlsx 格式的文件", "AbstractImportPlugin_0",
                    "imc-bdm-common"));
            resetFile();
            return;
        }
        // The first stream and the workbook are closed when uploadFile returns, so subclasses must
        // finish with the workbook inside that call; uploadFile also gets a second stream opened
        // on the same path.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filepath);
             Workbook workbook = WorkbookFactory.create(in)) {
            uploadFile(filepath, FileServiceFactory.getAttachmentFileService().getInputStream(filepath), workbook);
        } catch (IOException e) {
            // On a read error the uploaded file stays cached and the panel stays visible.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件读取失败：%s", "AbstractImportPlugin_1",
                    "imc-bdm-common"), e.getMessage()));
        }
    }

    /**
     * 处理上传的文件
     */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook);

    protected abstract void downloadTemplate();

    /**
     * 清除已上传的文件
     */
    protected void resetFile() {
        String filepath = this.getPageCache().get(FILE_PATH);
        if (StringUtils.isNotBlank(filepath)) {
            FileServiceFactory.getAttachmentFileService().delete(filepath);
            this.getPageCache().remove(FILE_PATH);
        }
        this.getView().setVisible(Boolean.FALSE, "filepanel");
    }

    /**
     * 必填列为空时记下错误
     */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> row, FileField field) {
        // A null field skips the check. The row map must hold the POI Row under the key row, where
        // the error is recorded.
        if (field != null && StringUtils.isBlank(row.get(field.getFieldCode()))) {
            ExcelHelper.setErrorMessage((Row) row.get("row"), field, String.format(ResManager.loadKDString("%s不能为空",
                    "AbstractImportPlugin_2", "imc-bdm-common"), field.getFieldName()), errMap);
        }
    }
}
