/*
 * Finds a tax number's platform setting with one bdm_lqpt_ep_config query on taxno. It returns an
 * LqEpConfig of that tax number and the stored baseurl, which may be blank, or null when no row
 * matches.
 */
package kd.imc.bdm.lqpt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.lqpt.model.LqEpConfig;

/**
 * 乐企平台
 */
public class LqptService {

    /**
     * 税号的乐企配置(bdm_lqpt_ep_config)，未配置时为 null
     */
    public LqEpConfig getLqEpConfig(String taxNo) {
        DynamicObject config = QueryServiceHelper.queryOne("bdm_lqpt_ep_config", "taxno,baseurl",
                new QFilter("taxno", "=", taxNo).toArray());
        return config == null ? null : new LqEpConfig(taxNo, config.getString("baseurl"));
    }
}
