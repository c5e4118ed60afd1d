package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

/**
 * 元数据
 */
public class MetadataUtil {

    /**
     * 实体的二次开发(ISV)扩展字段
     */
    public static List<String> getIsvEntityItems(String entityNumber) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isExtension()) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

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
