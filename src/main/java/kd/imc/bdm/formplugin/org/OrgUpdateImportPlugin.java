/*
 * Imports an Excel sheet of enterprise data and uses it to update organizations that already
 * exist, together with their enterprise base info, enterprise info and invoice setting records.
 * uploadFile holds a lock on the file name and checks that the sheet has 1 to 5000 data rows. It
 * then parses the rows against a JSON column template and hands them to fillInData, which turns
 * display labels into stored codes. checkAndUpdateOrgs groups the rows by organization number and
 * checks each row while holding a lock on its tax number. Each row that passes goes through
 * updateOrg and updateTitle and gets a permission grant. Errors from parsing and from the checks
 * build up in one shared errMap, which decides whether the form closes or shows an error report.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ConfirmationEnum;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.EnterpriseQualificationEnum;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 组织企业信息更新导入
 */
@SuppressWarnings("unused")
public class OrgUpdateImportPlugin extends AbstractImportPlugin {

    /**
     * The JSON file in this directory describes the columns; it maps the sheet's header row to
     * field codes. TEMPLATE_NAME is the blank workbook served by downloadTemplate.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_JSON_NAME = "orgImport.json";
    public static final String TEMPLATE_NAME = "企业信息导入模板.xlsx";

    /**
     * The same localized tip covers two cases: the sheet has no data rows, or parsing returns an
     * empty list.
     */
    public static final String getNullDataTips() {
        return ResManager.loadKDString("请填充数据再引入", "OrgUpdateImportPlugin_0", "imc-bdm-formplugin",
                new Object[0]);
    }

    private static final Log LOGGER = LogFactory.getLog(OrgUpdateImportPlugin.class);
    /**
     * Used with Pattern.matches, so the whole tax number must match one branch. That means exactly
     * 15, 17, 18 or 20 word characters (letters, digits, underscore). An 18-character alphanumeric
     * number passes; a 16-character one fails.
     */
    public static final String REGEX = "\\w{15}$|\\w{17}$|\\w{18}$|\\w{20}$";
    /**
     * Lock-key prefixes for DLock. The file name is appended to the first, and the tax number is
     * appended directly to the second, which has no trailing dot.
     */
    public static final String CACHE_KEY_FILE = "bdm.org.import.file.name.";
    public static final String CACHE_KEY_TAX_NO = "bdm.org.import.epinfo.taxno";

    @Override
    public void afterCreateNewData(EventObject e) {
        // A fresh form starts with the file panel hidden.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
    }

    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        File file = new File(filepath);
        String fileName = file.getName();
        // The permission check runs before the file lock is taken, so a user without permission
        // never holds the lock.
        PermissionHelper.checkPermission("bdm", "bdm_org", ImcPermItemEnum.BDM_ORG_BATCH_IMPORT);
        // Serializes uploads that share a file name. A null result means another upload with that
        // name still holds the lock, and the method returns without entering the try, so there is
        // nothing to unlock.
        DLock fileLock = checkDoing(CACHE_KEY_FILE + fileName);

        LOGGER.info("【企业批量导入】接收到文件【{}】的请求，开始处理", fileName);
        if (fileLock == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("相同名称的文件【%s】正在处理，请稍候再试",
                    "OrgUpdateImportPlugin_30", "imc-bdm-formplugin", new Object[0]), fileName), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // The suffix keeps the dot, so "orgs.xlsx" gives ".xlsx". The suffix is used for both the
        // Excel-type test and the error-file name.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        try {
            // 判断文件类型
            if (!ExcelHelper.isExcelFile(suffix)) {
                // A non-Excel suffix ends the upload with no message; the finally block still
                // releases the lock.
                return;
            }
            // 首行为标题行
            int startRow = 2;
            // 获取excel数据行数
            int endRow = workbook.getSheetAt(0).getLastRowNum();
            //总数据量
            int dataNum = endRow - (startRow - 1);
            // The header sits at zero-based row startRow-1 = 1 and data starts at row 2, so the
            // count is the last row index minus 1. A last row index of 11 gives 10 data rows; a
            // sheet with only title and header gives 0.
            if (dataNum < 1) {
                this.getView().showTipNotification(getNullDataTips(), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // One import is capped at 5000 data rows. Larger files are rejected before any
            // parsing.
            if (dataNum > 5000) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("一次最多引入5000个企业信息", "OrgUpdateImportPlugin_16", "imc-bdm-formplugin", new Object[0]),
                                CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // 读取模板文件
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1),
                    ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME));
            // Looks up column metadata by field code so errors can be placed on the right cell. If
            // two columns share a code, the first one wins.
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            //错误信息
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            // fillInData rewrites the parsed maps in place. An unknown equipment type throws,
            // which goes to the catch below and ends the whole file before any row is checked or
            // saved.
            if (!CollectionUtils.isEmpty(list)) {
                // 填充下拉框数据
                fillInData(list);

                Map<String, Object> returnMap = checkAndUpdateOrgs(list, fieldMap, errMap);
                // The count comes back as an Integer stored in an Object map, so it is read back
                // through toString and parseInt.
                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                // Full success needs every parsed row saved and no error entries at all. Only then
                // is the file reset, "refresh" returned to the parent form and the form closed.
                // Otherwise a result view shows the total count, the success count and the error
                // workbook.
                if (successSize == list.size() && kd.bos.orm.util.CollectionUtils.isEmpty(errMap)) {
                    super.resetFile();
                    this.getView().returnDataToParent("refresh");
                    getView().close();
                } else {
                    ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this,
                            "sim_original_bill_import", "sim_inv_import_result");
                }
            } else {
                this.getView().showTipNotification(getNullDataTips(), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the user still sees the
            // exception type.
            this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            LOGGER.error("【企业批量导入】组织导入出错", e);
        } finally {
            LOGGER.info("【企业批量导入】文件【{}】处理结束", fileName);
            // fileLock can only be non-null here, because the null case returned before the try.
            fileLock.unlock();
        }
    }

    private DLock checkDoing(String key) {
        DLock lock = DLock.create(key);
        // Waits up to the 1000 timeout for the lock. On failure it returns null instead of
        // throwing, so every caller must test for null before unlocking.
        if (!lock.tryLock(1000L)) {
            lock = null;
            LOGGER.info("【企业批量导入】数据【{}】正在处理，请稍候再试", key);
        }
        return lock;
    }

    /**
     * 数据检查
     *
     * @return 成功条数
     */
    private Map<String, Object> checkAndUpdateOrgs(List<Map<String, Object>> list, Map<String, FileField> fieldMap, Map<String, String> errMap) {

        // 根据组织编码分类
        Map<String, List<Map<String, Object>>> orgListMap = list.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("number"), LinkedHashMap::new, Collectors.toList()));
        //预加载组织数据
        Map<String, DynamicObject> orgMap = loadOrg(list);
        // Rows are grouped by organization number in first-seen order, and all referenced
        // organizations are loaded in one query before the loop. Progress logging counts groups,
        // not rows: totalNum is the number of distinct organization numbers.
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = orgListMap.entrySet();
        // Counts rows whose save steps finished without a KDBizException. Its value goes back to
        // uploadFile as "successSize".
        AtomicLong successSize = new AtomicLong(0L);
        int execIndex = 1;
        int totalNum = entries.size();
        for (Map.Entry<String, List<Map<String, Object>>> orgs : entries) {
            // The group's tax number comes from its first row. Every row in the group is checked
            // against it and locked on it. If org "A01" has rows with tax numbers X and then Y,
            // the second row fails the same-tax-number check.
            String taxNo = (String) orgs.getValue().get(0).get("epinfo.number");
            LOGGER.info("【企业批量导入】处理进度: 总数{},当前处理第{}条，税号{}", totalNum, execIndex, taxNo);
            for (Map<String, Object> org : orgs.getValue()) {
                Map<String, String> rowErrMap = Maps.newHashMap();
                boolean checkFlag = true;
                // These required-column checks report into rowErrMap rather than checkFlag. Any
                // entry in rowErrMap still fails the row once all checks have run.
                checkNull(rowErrMap, org, fieldMap.get("name"));
                checkNull(rowErrMap, org, fieldMap.get("number"));
                checkNull(rowErrMap, org, fieldMap.get("epinfo.name"));
                checkNull(rowErrMap, org, fieldMap.get("epinfo.number"));
                checkNull(rowErrMap, org, fieldMap.get("epinfo.addr"));
                checkNull(rowErrMap, org, fieldMap.get("epinfo.openuserbank"));
                String currTaxNo = (String) org.get("epinfo.number");
                //加锁处理
                DLock dataLock = checkDoing(CACHE_KEY_TAX_NO + taxNo);
                try {
                    if (dataLock == null) {
                        checkFlag = false;
                        String errorMsg = ResManager.loadKDString("当前数据正在处理，请稍候再试", "OrgUpdateImportPlugin_1", "imc-bdm-formplugin",
                                new Object[0]);
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"), errorMsg, rowErrMap);
                    }

                    String number = (String) org.get("number");
                    if (StringUtils.isBlank(number)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("number"),
                                ResManager.loadKDString("组织编码不能为空", "OrgUpdateImportPlugin_18", "imc-bdm-formplugin", new Object[0]), rowErrMap);
                    }
                    // The map holds the live objects that updateOrg changes. A second row with the
                    // same organization number is therefore checked against values the first row
                    // has already written.
                    DynamicObject currOrg = orgMap.get(number);

                    // 税号格式不合法时不更新
                    if (!Pattern.matches(REGEX, taxNo)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                                ResManager.loadKDString("税号格式不正确", "OrgUpdateImportPlugin_46", "imc-bdm-formplugin", new Object[0]), rowErrMap);
                    }
                    if (!taxNo.equals(currTaxNo)) {

                        checkFlag = false;

                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                                ResManager.loadKDString("相同组织编号，税号必须相同", "OrgUpdateImportPlugin_19", "imc-bdm-formplugin", new Object[0]),
                                rowErrMap);
                    }
                    // The import only updates organizations; a number missing from bdm_org is an
                    // error, and no new organization is created.
                    if (null == currOrg && StringUtils.isNotBlank(number)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("number"), String.format(ResManager
                                .loadKDString("该组织编号[%s]未引入到发票云企业信息表中，请先前往发票云，基础资料，企业管理引入组织。",
                                        "OrgUpdateImportPlugin_20", "imc-bdm-formplugin", new Object[0]),
                                org.get("number")), rowErrMap);
                    }

                    String name = (String) org.get("name");
                    if (currOrg != null) {
                        String currOrgName = currOrg.getString("name");
                        // The organization name can't be changed through this import. The file
                        // value must equal the stored name exactly.
                        if (!name.equals(currOrgName)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("name"),
                                    String.format(ResManager.loadKDString("该组织名称[%s]与系统的不一致，请修改后再重新上传。", "OrgUpdateImportPlugin_32",
                                            "imc-bdm-formplugin", new Object[0]), org.get("name")), rowErrMap);
                        }

                    }

                    // 检查有无重复组织或企业
                    if (currOrg != null && checkFlag) {
                        checkFlag = !checkRepeat(currOrg, org, fieldMap, rowErrMap);
                    }

                    String publicPerson = (String) org.get("publicperson");
                    // The limit is measured with GBKUtils.getGBKLength, not String.length, so it
                    // counts differently from a plain character count.
                    if (GBKUtils.getGBKLength(publicPerson) > 16) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("publicperson"),
                                String.format(ResManager.loadKDString("法人名称[%s]长度超长,不能超过16个字", "OrgUpdateImportPlugin_33",
                                        "imc-bdm-formplugin", new Object[0]), org.get("publicperson")), rowErrMap);
                    }
                    String specifications = (String) org.get("specifications");
                    // specifications already holds a code from fillInData. The two tobacco
                    // qualification codes need both validity dates. Any other code, including the
                    // "0" used for unknown labels, skips this check.
                    if (EnterpriseQualificationEnum.TOBACCO_PRODUCE.getCode().equals(specifications)
                            || EnterpriseQualificationEnum.TOBACCO_WHOLESALE.getCode().equals(specifications)) {
                        Object startTime = org.get("tobaccoexpirestarttime");
                        Object endTime = org.get("tobaccoexpireendtime");
                        if (StringUtils.isBlank(startTime)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("tobaccoexpirestarttime"),
                                    ResManager.loadKDString("企业资质为卷烟企业时，企业开始时间必填", "OrgUpdateImportPlugin_35", "imc-bdm-formplugin",
                                            new Object[0]), rowErrMap);
                        }
                        if (StringUtils.isBlank(endTime)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("tobaccoexpireendtime"),
                                    ResManager.loadKDString("企业资质为卷烟企业时，企业结束时间必填", "OrgUpdateImportPlugin_36", "imc-bdm-formplugin",
                                            new Object[0]), rowErrMap);
                        }
                    }
                    String issueChannel = (String) org.get("issuechannel");
                    String authType = (String) org.get("authtype");
                    // Either the issue channel or the auth type set to the Leqi option makes role
                    // and Leqi ID required. Labels that fillInData could not match become "", so
                    // they never trigger this block.
                    if (EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode().equals(issueChannel)
                            || EnterpriseConstant.AuthTypeEnum.NATURAL_SYSTEM_AUTH.getCode().equals(authType)) {
                        String leqiId = (String) org.get("leqiid");
                        String enterpriseRole = (String) org.get("enterpriserole");
                        if (StringUtils.isEmpty(enterpriseRole)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("enterpriserole"), ResManager
                                    .loadKDString("数电开票渠道或者收票通道为乐企平台时，企业角色必填", "OrgUpdateImportPlugin_37",
                                            "imc-bdm-formplugin", new Object[0]), rowErrMap);
                        }
                        if (StringUtils.isEmpty(leqiId)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("leqiid"), ResManager
                                    .loadKDString("数电开票渠道或者收票通道为乐企平台时，乐企ID必填", "OrgUpdateImportPlugin_38",
                                            "imc-bdm-formplugin", new Object[0]), rowErrMap);
                        }
                        // A user unit must name the tax number of an existing access-unit base
                        // info. On a match the row stores that record's key as accessepinfo and an
                        // empty leqisecret, and updateOrg saves both.
                        if (EnterpriseConstant.EnterpriseRoleEnum.USER_UNIT.getCode().equals(enterpriseRole)) {
                            String accessTaxNo = (String) org.get("accesstaxno");
                            if (StringUtils.isEmpty(accessTaxNo)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("accesstaxno"),
                                        ResManager.loadKDString("企业角色为使用单位时，接入单位税号必填", "OrgUpdateImportPlugin_39",
                                                "imc-bdm-formplugin", new Object[0]), rowErrMap);
                            } else {
                                QFilter qFilter = new QFilter("number", "=", accessTaxNo).and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
                                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number",
                                        qFilter.toArray());
                                if (epInfo == null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("accesstaxno"),
                                            ResManager.loadKDString("该对应接入单位税号不存在，请重新输入", "OrgUpdateImportPlugin_40",
                                                    "imc-bdm-formplugin", new Object[0]), rowErrMap);
                                } else {
                                    org.put("accessepinfo", epInfo.getPkValue());
                                    org.put("leqisecret", "");
                                }
                            }
                        } else if (EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode().equals(enterpriseRole)) {
                            String leqiSecret = (String) org.get("leqisecret");
                            if (StringUtils.isEmpty(leqiSecret)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("leqisecret"),
                                        ResManager.loadKDString("企业角色为接入单位时，乐企秘钥必填", "OrgUpdateImportPlugin_41",
                                                "imc-bdm-formplugin", new Object[0]), rowErrMap);
                            } else {
                                QFilter qFilter = new QFilter("leqiid", "=", leqiId).and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
                                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number",
                                        qFilter.toArray());
                                if (epInfo != null && !epInfo.getString("number").equals(taxNo)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("leqiid"),
                                            ResManager.loadKDString("该乐企id已存在对应接入企业，请重新输入", "OrgUpdateImportPlugin_42",
                                                    "imc-bdm-formplugin", new Object[0]), rowErrMap);
                                } else {
                                    org.put("accessepinfo", 0);
                                }
                            }
                        }
                    }
                    // Row errors are copied into the shared map only once all checks have run, so
                    // a row reports all of its failures together.
                    if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(rowErrMap)) {
                        checkFlag = false;
                        errMap.putAll(rowErrMap);
                    }
                    // orgDB and currOrg come from the same map entry, so the permission grant uses
                    // the id of the organization just updated.
                    if (checkFlag) {
                        try {
                            DynamicObject orgDB = orgMap.get(number);
                            // 更新组织
                            updateOrg(currOrg, org);
                            // 创建发票管控信息
                            updateTitle(org);
                            // 为当前操作人添加企业权限
                            InputPermissionUtils.savePermission(orgDB.getLong("id"));
                            successSize.getAndAdd(1L);
                        } catch (KDBizException e) {
                            // A KDBizException, including the one updateOrg throws after a
                            // rollback, is recorded against the one-based sheet row: row index 4
                            // becomes "第5行". Other exception types leave this method and are
                            // handled by uploadFile's catch.
                            errMap.put(String.format(ResManager.loadKDString("第%s行", "OrgUpdateImportPlugin_28",
                                    "imc-bdm-formplugin", new Object[0]), ((Row) org.get("row")).getRowNum() + 1), e.getMessage());
                        }
                    }
                    LOGGER.info("【企业批量导入】处理进度: 总数{},第{}条，税号{}处理结束，准备处理下一条", totalNum, execIndex, taxNo);
                } finally {
                    if (dataLock != null) {
                        dataLock.unlock();
                    }

                }
            }
            // Advances once per organization group, matching the totalNum used in the progress
            // logs.
            execIndex++;
        }
        // The returned map carries only "successSize", as an Integer.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        return returnMap;
    }


    private void updateTitle(Map<String, Object> org) {

        Object taxNo = org.get("epinfo.number");
        Object addr = org.get("epinfo.addr");
        Object bank = org.get("epinfo.openuserbank");

        // An invoice setting is created only when none matches all three of tax number, address
        // and bank. Existing settings are never changed.
        QFilter qFilter = new QFilter("taxno", "=", taxNo).and(new QFilter("invoiceaddr", "=", addr)).and(new QFilter("openuserbank", "=", bank));
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "invoiceaddr,openuserbank", qFilter.toArray());
        if (null == invoiceSettings || invoiceSettings.length == 0) {
            DynamicObject titleSetting = createTitleSetting(taxNo, addr, bank);
            ImcSaveServiceHelper.save(titleSetting);
        }
    }

    /**
     * 创建发票管控数据表
     *
     * @param taxNo       税号
     * @param addrtel     地址
     * @param bankaccount 开户银行 账号
     * @return 发票管控表
     */
    private DynamicObject createTitleSetting(Object taxNo, Object addrtel, Object bankaccount) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
        obj.set("invoiceaddr", addrtel);
        obj.set("openuserbank", bankaccount);
        obj.set("taxno", taxNo);
        // New invoice settings start with ischeck set to "0".
        obj.set("ischeck", "0");
        return obj;
    }

    /**
     * 更新组织信息
     */
    private void updateOrg(DynamicObject orgDb, Map<String, Object> orgMap) {

        // Base info is read from the organization's epinfo reference, while enterprise info comes
        // from TaxUtils. Whichever is missing is created with a new global id. A new base info is
        // linked to the organization, which is then flagged as enterprise main org "1".
        DynamicObject epBaseInfo = (DynamicObject) orgDb.get("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDb);

        if (Objects.isNull(epBaseInfo)) {
            epBaseInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
            final long globalLongId = DBServiceHelper.genGlobalLongId();
            epBaseInfo.set("id", globalLongId);
            orgDb.set("epinfo", epBaseInfo);
            orgDb.set("enterprisemainorg", "1");
        }
        if (Objects.isNull(epInfo)) {
            final long globalLongId = DBServiceHelper.genGlobalLongId();
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("id", globalLongId);
            epInfo.set("epinfo", epBaseInfo);
        }

        // For a newly created base info, checkIsPermission finds no permission record for the
        // fresh id, so the tax number and name from the file are always written.
        if (!this.checkIsPermission(epBaseInfo)) {
            //企业未授权启用时才变更名称和税号
            epBaseInfo.set("number", orgMap.get("epinfo.number"));
            epBaseInfo.set("name", orgMap.get("epinfo.name"));
        }
        epBaseInfo.set("isvoucher", orgMap.get("isvoucher"));
        epBaseInfo.set("authtype", orgMap.get("authtype"));
        epBaseInfo.set("issuechannel", orgMap.get("issuechannel"));
        epBaseInfo.set("enterpriserole", orgMap.get("enterpriserole"));
        epBaseInfo.set("leqiid", orgMap.get("leqiid"));
        epBaseInfo.set("leqisecret", orgMap.get("leqisecret"));
        epBaseInfo.set("publicperson", orgMap.get("publicperson"));
        epBaseInfo.set("accessepinfo", orgMap.get("accessepinfo"));
        try {
            epBaseInfo.set("org", orgDb.getPkValue());
        } catch (Exception ignored) {
        }
        // The tobacco dates are parsed from the cell strings. They are written for every row, not
        // only for tobacco qualifications.
        epInfo.set("tobaccoexpirestarttime", DateUtils.stringToDate((String) orgMap.get("tobaccoexpirestarttime")));
        epInfo.set("tobaccoexpireendtime", DateUtils.stringToDate((String) orgMap.get("tobaccoexpireendtime")));

        //默认设备编号
        String devNo = (String) orgMap.get("defaultdev");
        // The default device is looked up by device number and the base info's tax number, which
        // may have just been overwritten above. An unknown device leaves the organization's
        // defaultdev unchanged.
        if (StringUtils.isNotBlank(devNo)) {
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(devNo, epBaseInfo.getString("number"));
            if (equipment != null) {
                orgDb.set("defaultdev", equipment.getString("equipmentno"));
            }
        }

        String specifications = (String) orgMap.get("specifications");
        epInfo.set("tobaccomark", specifications);

        // All three saves share one transaction. On failure it is marked for rollback and the
        // error is rethrown as KDBizException, so the row loop records it instead of stopping. The
        // CA request comes only after a successful commit.
        TXHandle tx = TX.required();
        try {
            ImcSaveServiceHelper.save(epBaseInfo);
            ImcSaveServiceHelper.save(epInfo);
            ImcSaveServiceHelper.save(orgDb);
        } catch (Exception e) {
            LOGGER.error("【企业批量导入】InvoiceIsmcSyncToImcServiceFail:" + e.getMessage(), e);
            tx.markRollback();
            throw new KDBizException(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
        } finally {
            tx.close();
        }
        this.createCA(epBaseInfo);
    }

    private void createCA(DynamicObject epBaseInfo) {
        try {
            // A CA request is made only when castatus is not "1" and a legal person is set. The
            // response is only logged, and any exception is caught here, so CA problems never fail
            // the import row.
            String caStatus = epBaseInfo.getString("castatus");
            String publicPerson = epBaseInfo.getString("publicperson");
            if (!"1".equals(caStatus) && StringUtils.isNotBlank(publicPerson)) {

                String taxNo = epBaseInfo.getString("number"), epName = epBaseInfo.getString("name");

                MsgResponse response = CAService.caApply(epName, taxNo, publicPerson);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("【企业批量导入】CA申请返回：" + JSONObject.toJSONString(response));
                }
            }
        } catch (Exception e) {
            LOGGER.error("【企业批量导入】申请CA出现异常", e);
        }
    }

    /**
     * 判断是否授权启用
     */
    private boolean checkIsPermission(DynamicObject baseEp) {

        // Returns true only when a bdm_invoice_permission record for this base info exists with
        // authstate "1". A null base info counts as not authorized.
        if (baseEp == null) {
            return false;
        }
        //判断是否授权启用
        QFilter qFilter = new QFilter("epinfo", "=", baseEp.getPkValue());
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("bdm_invoice_permission", "authstate", qFilter.toArray());
        if (permission != null && "1".equals(permission.getString("authstate"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否可以修改
     *
     * @return true 则可以修改
     */
    private boolean checkIsEdit(DynamicObject dynamicObject) {
        DynamicObject[] equipmentDynamicObjectList = EquipmentUtil
                .getEquipmentDynamicObjectsByOrg(dynamicObject);

        if (equipmentDynamicObjectList != null && equipmentDynamicObjectList.length > 0) {
            for (DynamicObject equipment : equipmentDynamicObjectList) {
                String equipmentAuth = equipment.getString("authstatus");
                if ("1".equals(equipmentAuth)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkRepeat(DynamicObject currOrg, Map<String, Object> org, Map<String, FileField> fieldMap,
            Map<String, String> rowErrMap) {
        String epName = (String) org.get("epinfo.name");
        String taxNo = (String) org.get("epinfo.number");
        String orgEpName = currOrg.getString("epinfo.name");
        String orgTaxNo = currOrg.getString("epinfo.number");
        String number = (String) org.get("number");
        // True when both file values equal the organization's current enterprise name and tax
        // number. Only when one of them differs does the search for another organization using
        // that name or tax number run.
        boolean baseInfoChange = epName.equals(orgEpName) && taxNo.equals(orgTaxNo);
        if (!baseInfoChange) {
            DynamicObject otherEp = checkBindOtherEp(number, taxNo, epName);
            // Example: A01 is bound to tax X, the row gives tax Y, and B02 already uses Y. The
            // error names B02 and is written on both the name cell and the tax-number cell; their
            // field orders are joined with "|".
            if (otherEp != null) {
                //该企业已经绑定其他组织，不允许重复导入
                FileField epNameField = fieldMap.get("epinfo.name");
                FileField taxNoField = fieldMap.get("epinfo.number");
                ExcelHelper.setEpRepeatErrorMessage((Row) org.get("row"),
                        String.format(ResManager.loadKDString("企业的名称或者税号已绑定组织[%s]，不允许重复导入", "OrgUpdateImportPlugin_43",
                                "imc-bdm-formplugin", new Object[0]), otherEp.getString("name")), rowErrMap, epNameField.getColIndex() - 1,
                        taxNoField.getColIndex() - 1, epNameField.getFieldOrder() + "|" + taxNoField.getFieldOrder());
                return true;
            }
        }
        //已绑定的情况下判断
        if (StringUtils.isNotEmpty(orgEpName) && StringUtils.isNotEmpty(orgTaxNo)
                && this.checkIsPermission(currOrg.getDynamicObject("epinfo"))) {
            if (!taxNo.equals(orgTaxNo)) {
                //组织已授权，税号不允许修改
                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                        String.format(ResManager.loadKDString("当前组织已绑定税号[%s]。", "OrgUpdateImportPlugin_44", "imc-bdm-formplugin",
                                new Object[0]), org.get("epinfo.number")), rowErrMap);
                return true;
            } else if (!epName.equals(orgEpName)) {
                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.name"),
                        String.format(ResManager.loadKDString("当前组织已绑定企业[%s]。", "OrgUpdateImportPlugin_45", "imc-bdm-formplugin",
                                new Object[0]), org.get("epinfo.name")), rowErrMap);

                return true;
            }
        }
        return false;
    }

    private DynamicObject checkBindOtherEp(String number, String taxNo, String epName) {

        // The filter is (tax number = taxNo OR enterprise name = epName) AND organization number
        // differs from the row's. loadSingle returns one matching organization, which supplies the
        // name shown in the error.
        QFilter qFilter = new QFilter("epinfo.number", "=", taxNo);
        qFilter.or("epinfo.name", "=", epName);
        QFilter nFilter = new QFilter("number", "!=", number);
        return BusinessDataServiceHelper.loadSingle("bdm_org", "name", new QFilter[]{qFilter, nFilter});
    }

    private Map<String, DynamicObject> loadOrg(List<Map<String, Object>> list) {
        // All organization numbers in the file are collected into one set so a single "in" query
        // loads them. Duplicate numbers in the file are queried once.
        HashSet<String> numberSet = Sets.newHashSetWithExpectedSize(list.size());
        for (Map<String, Object> map : list) {
            final String number = (String) map.get("number");
            numberSet.add(number);
        }
        QFilter qFilter = new QFilter("number", "in", numberSet);
        // All bdm_org properties are loaded because these same objects are later changed and saved
        // by updateOrg.
        final DynamicObject[] load = BusinessDataServiceHelper.load("bdm_org",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true), qFilter.toArray());
        if (load.length == 0) {
            return Maps.newHashMap();
        }
        // The result is keyed by organization number; if two records share a number, the later one
        // wins. An empty result gives an empty mutable map.
        return Arrays.stream(load).collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v2));
    }


    /**
     * 填充下拉框字段值
     */
    private void fillInData(List<Map<String, Object>> list) {
        // Each row's display labels are replaced by stored codes in place. Equipment type is
        // strict: an unknown label throws for the whole file. The other fields fall back to
        // defaults: qualification "0", the NO value for isvoucher, and "" for auth type, issue
        // channel and enterprise role.
        for (Map<String, Object> map : list) {
            //设备类型
            String equipmenttype = (String) map.get("equipmenttype");
            if (StringUtils.isNotBlank(equipmenttype)) {
                // The converted code is written back before the blank test. When the label is
                // unknown, the exception that follows still ends the whole file.
                equipmenttype = EquipmentType.getCodeByName(equipmenttype);
                map.put("equipmenttype", equipmenttype);
                if (StringUtils.isBlank(equipmenttype)) {
                    throw new KDBizException(ResManager.loadKDString("设备类型不正确", "OrgUpdateImportPlugin_27",
                            "imc-bdm-formplugin", new Object[0]));
                }
            }
            //企业资质
            String specifications = (String) map.get("specifications");
            EnterpriseQualificationEnum enterpriseQualification = EnterpriseQualificationEnum.getByName(specifications);
            map.put("specifications", Objects.isNull(enterpriseQualification) ? "0" : enterpriseQualification.getCode());

            //启用传递销货单
            String isVoucher = (String) map.get("isvoucher");
            ConfirmationEnum confirmationEnum = ConfirmationEnum.getByDesc(isVoucher);
            map.put("isvoucher", Objects.isNull(confirmationEnum) ? ConfirmationEnum.NO.getValue() : confirmationEnum.getValue());
            //认证方式
            String authType = (String) map.get("authtype");
            EnterpriseConstant.AuthTypeEnum authTypeEnum = EnterpriseConstant.AuthTypeEnum.getByName(authType);
            map.put("authtype", Objects.isNull(authTypeEnum) ? "" : authTypeEnum.getCode());
            //开票渠道
            String issueChannel = (String) map.get("issuechannel");
            EnterpriseConstant.IssueChannelEnum issueChannelEnum = EnterpriseConstant.IssueChannelEnum.getByName(issueChannel);
            map.put("issuechannel", Objects.isNull(issueChannelEnum) ? "" : issueChannelEnum.getCode());
            //企业角色
            String enterpriseRole = (String) map.get("enterpriserole");
            EnterpriseConstant.EnterpriseRoleEnum enterpriseRoleEnum = EnterpriseConstant.EnterpriseRoleEnum.getByName(enterpriseRole);
            map.put("enterpriserole", Objects.isNull(enterpriseRoleEnum) ? "" : enterpriseRoleEnum.getCode());
        }
    }

    @Override
    protected void downloadTemplate() {
        // Serves the blank workbook named by TEMPLATE_NAME from the same template directory as the
        // column JSON.
        ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
    }

}
