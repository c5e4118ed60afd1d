/*
 * Creates one bos_download_center record and saves it at once, tied to the form the view shows and
 * to the given file key, file type and time.
 */
package kd.imc.bdm.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 下载中心
 */
public class DownLoadCenterHelper {

    /**
     * 为当前用户记录一条下载任务
     */
    public static void saveDownLoadCenter(IFormView view, String fileKey, int fileType, Date createTime) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_download_center");
        // The owner is the user of the current request, not a value passed in.
        task.set("user", RequestContext.get().getUserId());
        task.set("formid", view.getFormShowParameter().getFormId());
        task.set("filekey", fileKey);
        task.set("filetype", fileType);
        task.set("createtime", createTime);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
