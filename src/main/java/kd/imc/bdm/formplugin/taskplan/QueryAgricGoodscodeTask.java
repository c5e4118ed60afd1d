/*
 * Scheduled task that fetches the agricultural product goods code list and upserts it into
 * bdm_agric_goodscode. A distributed lock lets only one run proceed at a time, and a run that
 * cannot take the lock just logs and exits. query picks one tax number from qualifying
 * enterprises, tries role "1" before role "2", and sends a single request with API type
 * CXFPNCPSPBMLB. It then saves each returned item by its goods code. A cached string under "Lq-"
 * plus the API type replaces the remote call when present.
 */
package kd.imc.bdm.formplugin.taskplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.service.LqptService;

/**
 * 定时查询乐企农产品商品编码并保存入库<br>
 */
public class QueryAgricGoodscodeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(QueryAgricGoodscodeTask.class);

    private static final String AGRIC_GOODSCODE = "bdm_agric_goodscode";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        LOGGER.info("QueryAgricGoodscodeTask开始... ");
        // tryLock does not wait, and the try-with-resources closes the lock when query returns or
        // throws; an exception from query still leaves execute without the end log.
        try(DLock tLock = DLock.create("RimQueryAgricGoodscodeTask","RimQueryAgricGoodscodeTask")) {
            if (tLock.tryLock()) {
                query();
            } else {
                LOGGER.info("RimQueryAgricGoodscodeTask-Lock");
            }
        }
        LOGGER.info("QueryAgricGoodscodeTask结束... ");
    }

    private void query() {
        String taxNo = checkTaxNo("1");
        // Role "2" is tried only on null; a role "1" result of "" means a configured enterprise
        // lacks a base URL, so searching stops and the empty check below ends the run.
        if(taxNo == null){
            taxNo = checkTaxNo("2");
        }
        if (StringUtils.isEmpty(taxNo)){
            LOGGER.info("没有开启乐企能力并且配置完整的税号");
            return;
        }
        JSONObject param = new JSONObject();
        // The same tax number is sent as both gfsbh and nsrsbh.
        param.put("gfsbh",taxNo);
        param.put("nsrsbh",taxNo);
        param.put("api_type","CXFPNCPSPBMLB");
        JSONObject result = invokeService(param);
        // Only errcode "0000" is processed; a null result or any other code ends the run without
        // logging.
        if(result != null && "0000".equals(result.getString("errcode"))){
            JSONObject data = result.getJSONObject("data");
            if(data!=null){
                JSONArray fpspbmlb = data.getJSONArray("fpspbmlb");
                if(CollectionUtils.isEmpty(fpspbmlb)){
                    return;
                }
                // Items are saved one by one, and each save catches its own errors, so one bad
                // item does not stop the rest.
                for (int i=0;i<fpspbmlb.size();i++){
                    JSONObject fpspbm = fpspbmlb.getJSONObject(i);
                    saveData(fpspbm);
                }
            }
        }
    }

    private String checkTaxNo(String role){
        // The filter selects enterprises where (authtype = "5" or issuechannel = "2") and
        // enterpriserole equals the given role.
        QFilter filter1= new QFilter("authtype","=","5").or(new QFilter("issuechannel", "=","2"));
        QFilter filter2= new QFilter("enterpriserole", "=", role);
        DynamicObjectCollection baseinfos = QueryServiceHelper.query("bdm_enterprise_baseinfo", "number", new QFilter[]{filter1, filter2});
        LqptService lqptService = new LqptService();
        if (!CollectionUtils.isEmpty(baseinfos)) {
            // The first enterprise with a non-null config decides the result. It returns its
            // number when the base URL is set and "" when it is blank. Enterprises with no config
            // are skipped, and null is returned if none has one.
            for (DynamicObject baseinfo : baseinfos) {
                LqEpConfig config = lqptService.getLqEpConfig(baseinfo.getString("number"));
                if(config == null){
                    continue;
                }
                if (StringUtils.isBlank(config.getBaseUrl())) {
                    LOGGER.info("没有配置乐企BaseUrl");
                    return "";
                }
                return baseinfo.getString("number");
            }
        }
        return null;
    }

    private JSONObject invokeService(JSONObject param){
        LOGGER.info("请求乐企接口参数:{}",param);
        // The key is "Lq-" plus the API type, e.g. "Lq-CXFPNCPSPBMLB"; a non-empty cached value is
        // parsed and used as the response.
        String unitTestResult = CacheHelper.get("Lq-" + param.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)){
            return JSONObject.parseObject(unitTestResult);
        }else{
            // Dispatches to the bdm DeductApiService "send" method with the parameter object as
            // its only argument and casts the reply to JSONObject.
            return (JSONObject)DispatchServiceHelper.invokeBizService("imc", "bdm",
                    "DeductApiService", "send", new Object[]{param});
        }
    }

    private void saveData(JSONObject fpspbm){
        if(fpspbm==null){
            return;
        }
        // The goods code spbm is the match key; items without one are dropped.
        String goodsCode = fpspbm.getString("spbm");
        if(StringUtils.isEmpty(goodsCode)){
            return;
        }
        try{
            QFilter qFilter = new QFilter( "number", "=", goodsCode);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(AGRIC_GOODSCODE,
                    "id,number,name,tax_classification_code,createtime,modifytime,resource,status,enable", qFilter.toArray());
            // New records get createtime, status "A" and enable "1"; existing ones keep their own
            // values for these three fields.
            if(dynamicObject==null){
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(AGRIC_GOODSCODE);
                dynamicObject.set("createtime",new Date());
                dynamicObject.set("status", "A");
                dynamicObject.set("enable", "1");
            }
            // Every save overwrites modifytime, resource, name and tax classification code, so
            // repeated runs keep the latest values from the response.
            dynamicObject.set("modifytime",new Date());
            dynamicObject.set("resource","1");
            dynamicObject.set("number",goodsCode);
            dynamicObject.set("name",new LocaleString(fpspbm.getString("sphfwmc")));
            dynamicObject.set("tax_classification_code",fpspbm.getString("ssflbm"));
            ImcSaveServiceHelper.save(dynamicObject);
        }catch(Throwable throwable){
            LOGGER.error("保存农产品编码入库失败" + goodsCode,throwable);
        }
    }
}
