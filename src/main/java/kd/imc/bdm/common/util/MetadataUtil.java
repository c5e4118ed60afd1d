package kd.imc.bdm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

/**
 * 元数据
 */
public class MetadataUtil {

    /**
     * 实体是否存在
     */
    public static boolean exists(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber) != null;
        } catch (KDException e) {
            return false;
        }
    }
}
