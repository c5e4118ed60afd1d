/*
 * Evicts an org's cached push setting from the shared cache, e.g. org 100 removes the key
 * MSG_AUTH_SETTING_100.
 */
package kd.imc.bdm.common.helper.cache;

import kd.imc.bdm.common.util.CacheHelper;

/**
 * 电票推送设置(bdm_msg_auth_setting)的缓存
 */
public class MsgAuthSettingCacheHelper {

    private static final String CACHE_KEY = "MSG_AUTH_SETTING_";

    /**
     * 删除组织的推送设置缓存
     */
    public static void deleteCacheByOry(long orgId) {
        CacheHelper.remove(CACHE_KEY + orgId);
    }
}
