/*
 * Validates the detail rows of goods-info records before an operation goes through. It first
 * rejects bad unit-conversion rates and rows duplicated within one record. It then searches other
 * stored bdm_goods_info records of the same org and priority for rows with the same material,
 * material type, goods name, goods code or expense item. validate runs checkItems per entity, and
 * checkItems calls checkRestoreRow, then for each batch of 200 rows has
 * getItemFilterAndSetMessages build an OR filter through the get*Filter helpers and fill a message
 * list; showErrorTip turns any hit into text. Every failure is a KDBizException that validate
 * turns into an error on that entity, so each entity reports at most one problem.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.formplugin.goodsinfo.message.GoodsInfoItemMessage;

/**
 *  商品信息 - 页面表头条件 已经存在
 **/
public class GoodsInfoItemValidator extends AbstractValidator {


    /**
     * Writes info lines when a batch is cut at 200 rows and for each row key reported as already
     * existing.
     */
    private static final Log LOGGER = LogFactory.getLog(GoodsInfoItemValidator.class);


    /**
     * Each entity is checked on its own: a KDBizException from one entity only stops that entity's
     * checks, and the loop moves on to the next. Other exception types are not caught and
     * propagate out of validate.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject goodsInfo = dataEntity.getDataEntity();
            try {
                checkItems(goodsInfo);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * 校验明细
     * @param goodsInfo
     */
    private void checkItems(DynamicObject goodsInfo) {
        DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
        if (CollectionUtils.isEmpty(items)) {
            // A record with no detail rows has nothing to compare, so it passes without any query.
            return;
        }
        //重复行校验
        this.checkRestoreRow(items);

        long id = goodsInfo.getLong("id");
        Long priority = goodsInfo.getLong("priority");
        //分批筛选，保证filter不会过大

        int  loopTime= items.size() /200+ (items.size() %200 >0?1:0);
        // loopTime is the row count divided by 200, rounded up. 450 rows give 2 + 1 = 3 batches
        // and 400 rows give exactly 2; batch i covers rows 200*i to 200*i+199.
        for(int i=0;i<loopTime;i++){
            // messageList is rebuilt for every batch and holds only this batch's row keys, in row
            // order, so showErrorTip can only report rows of the batch just queried.
            List<GoodsInfoItemMessage> messageList = Lists.newArrayListWithExpectedSize(items.size());
            QFilter itemFilter = this.getItemFilterAndSetMessages(items, messageList, i);
            // The org and priority clauses scope the search: a conflict means another record of
            // the same org and priority already lists an equal row.
            QFilter filter = new QFilter("org", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.get("org")));
            filter.and("priority", QCP.equals, priority);
            // When the id is 0 no self-exclusion is added, and every stored record of that org and
            // priority is searched. Otherwise the record itself is excluded so it cannot match its
            // own stored rows.
            if (id != 0L) {
                filter.and("id", QCP.not_equals, id);
            }
            filter.and(itemFilter);

            // Loads only the id and the detail-entry fields that showErrorTip reads when building
            // its keys.
            String selectProperties = "id,bdm_goods_info_item.sourcetype,bdm_goods_info_item.material_name,bdm_goods_info_item.materialtype,bdm_goods_info_item.material_no,bdm_goods_info_item.material_modelnum,bdm_goods_info_item.modelnum_code,bdm_goods_info_item.expenseitem";
            DynamicObject[] infos = BusinessDataServiceHelper.load("bdm_goods_info", selectProperties, filter.toArray());
            // Whole records come back, including their rows that did not match the filter, so
            // showErrorTip intersects them with messageList again. It always throws, so the first
            // batch with any hit ends the check and later batches are never queried.
            if (infos.length > 0) {
                this.showErrorTip(messageList, infos);
            }
        }
    }

    /**
     * 格式化错误信息
     * @param messageList
     * @param infos
     */
    private void showErrorTip(List<GoodsInfoItemMessage> messageList, DynamicObject[] infos) {
        // messageSet gets a key for every row of every loaded record. The keys are built the same
        // way getItemFilterAndSetMessages builds keys for the new rows, so contains can pair them;
        // the pairing depends on GoodsInfoItemMessage equality.
        Set<GoodsInfoItemMessage> messageSet = Sets.newHashSet();
        StringBuilder sb = new StringBuilder();
        for (DynamicObject info : infos) {
            DynamicObjectCollection infoItems = info.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject infoItem : infoItems) {
                // Rows of type MATERIAL or with a blank source type fall to the else branch and
                // are keyed by name and model. Material-type rows are keyed by the type's name
                // only, and expense rows by the expense item name. Goods-name rows get a
                // name-and-model key plus a separate code-only key when a goods code is present.
                if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(infoItem.getString("sourcetype"))
                        && !StringUtils.isBlank(infoItem.getString("sourcetype"))) {
                    if (GoodsInfoConstant.SourceTypeEnum.MATERIAL_TYPE.getCode().equals(infoItem.getString("sourcetype"))) {
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getDynamicObject("materialtype").getString("name")));
                    } else if (GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode().equals(infoItem.getString("sourcetype"))) {
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"),
                                infoItem.getString("material_modelnum")));
                        String modelCode = infoItem.getString("modelnum_code");
                        if (StringUtils.isNotBlank(modelCode)) {
                            messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), "", "",
                                    modelCode));
                        }
                    } else if (GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode().equals(infoItem.getString("sourcetype"))) {
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("expenseitem.name")));
                    }
                } else {
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"), infoItem.getString("material_modelnum")));
                }
            }
        }
        // Walks this batch's keys in row order. A key found in messageSet becomes "商品编码:<code>"
        // when it is a code key, and "<type label>:<name>" otherwise, followed by ",规格型号:<model>"
        // when a model is set. For example, a goods-name row A with model X appends the type
        // label, ":A" and ",规格型号:X".
        for (int i = 0; i < messageList.size(); i++) {
            GoodsInfoItemMessage message = messageList.get(i);
            String name = message.getName();
            String type = GoodsInfoConstant.SourceTypeEnum.getValueByCode(message.getSourceType()).getValue();
            String modelUnit = message.getModelUnit();
            String modelCode = message.getModelCode();
            if (messageSet.contains(message)) {
                if (StringUtils.isNotBlank(modelCode)) {
                    String tipMsg = ResManager.loadKDString("商品编码:", "GoodsInfoItemValidator_13", "imc-bdm-formplugin");
                    sb.append(tipMsg).append(modelCode);
                } else {
                    sb.append(type).append(':').append(name);
                }
                if (StringUtils.isNotBlank(modelUnit)) {
                    String tipMsg = String.format(ResManager.loadKDString("%1$s规格型号:%2$s", "GoodsInfoItemValidator_14", "imc-bdm-formplugin"), ",", modelUnit);
                    sb.append(tipMsg);
                }
                if (i < messageList.size() - 1) {
                    sb.append('，');
                }
                LOGGER.info(message.toString());
            }
        }
        // Thrown every time this method runs, even when no key matched and sb is empty. validate
        // catches it and records the text on the entity.
        throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"优先级已存在，请修改后重新提交。", "GoodsInfoItemValidator_3", "imc-bdm-formplugin"), sb));
    }

    /**
     * 行重复校验
     */
    private void checkRestoreRow(List<DynamicObject> items) {

        // Holds the keys of rows already seen in this record. The first row whose key is already
        // present throws, so only the first duplicate is reported.
        Set<GoodsInfoItemMessage> messagesSet = Sets.newHashSetWithExpectedSize(items.size());
        for (DynamicObject item : items) {

            GoodsInfoConstant.SourceTypeEnum sourceType = GoodsInfoConstant.SourceTypeEnum.getValueByCode(item.getString("sourcetype"));
            // A non-blank modelnum_rate must parse as a BigDecimal and must not be flagged by
            // BigDecimalUtil.lessZero. A parse failure and a flagged value give the same message,
            // because the inner throw is itself caught by the catch below and rethrown. A blank
            // rate skips this check.
            String modelnumRate = item.getString("modelnum_rate");
            if (StringUtils.isNotBlank(modelnumRate)) {
                try {
                    BigDecimal bigDecimal = new BigDecimal(modelnumRate);
                    if (BigDecimalUtil.lessZero(bigDecimal)) {
                        throw new KDBizException(ResManager.loadKDString("单位转换率：只填填写正数数字", "GoodsInfoItemValidator_4", "imc-bdm-formplugin"));
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("单位转换率：只填填写正数数字", "GoodsInfoItemValidator_4", "imc-bdm-formplugin"));
                }
            }
            // There is no case for MATERIAL rows, so duplicates among them are not caught within
            // the record. They are only compared against stored records later.
            switch (sourceType) {
                case MATERIAL_TYPE:
                    // The key joins name and number with a colon, so two material types with the
                    // same name but different numbers count as distinct rows.
                    String materialTypeName = item.getString("materialtype.name")
                            + ":" + item.getString("materialtype.number");
                    GoodsInfoItemMessage message = new GoodsInfoItemMessage(item.getString("sourcetype"), materialTypeName);
                    if (messagesSet.contains(message)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("物料分类:%s 已重复", "GoodsInfoItemValidator_5", "imc-bdm-formplugin"), message.getName()));
                    } else {
                        messagesSet.add(message);
                    }
                    break;
                case GOODS_NAME:
                    // The goods-name key includes the model, so name A with models X and Y is
                    // allowed. Two rows with name A and model X throw "商品名称:A,规格型号:X 已重复".
                    message = new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum"));
                    if (messagesSet.contains(message)) {
                        StringBuilder tip = new StringBuilder(ResManager.loadKDString("商品名称:", "GoodsInfoItemValidator_6", "imc-bdm-formplugin"));
                        tip.append(message.getName());
                        appendModelUnit(message.getModelUnit(), tip);
                        tip.append(ResManager.loadKDString(" 已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin"));
                        throw new KDBizException(tip.toString());
                    }
                    messagesSet.add(message);
                    // The goods code gets its own key with a blank name and model. Two rows with
                    // different names but the same code still clash.
                    String modelnumCode = item.getString("modelnum_code");
                    if (StringUtils.isNotBlank(modelnumCode)) {
                        message = new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", modelnumCode);
                        if (messagesSet.contains(message)) {
                            StringBuilder tip = new StringBuilder(ResManager.loadKDString("商品编码:", "GoodsInfoItemValidator_1", "imc-bdm-formplugin"));
                            tip.append(message.getModelCode());
                            tip.append(ResManager.loadKDString(" 已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin"));
                            throw new KDBizException(tip.toString());
                        }
                        messagesSet.add(message);
                    }
                    break;
                case EXPENSE_ITEM:
                    // Expense rows are keyed by number and name joined with an underscore.
                    String name = item.getString("expenseitem.number")
                            + "_" + item.getString("expenseitem.name");

                    message = new GoodsInfoItemMessage(item.getString("sourcetype"), name);
                    if (messagesSet.contains(message)) {
                        StringBuilder tip = new StringBuilder(ResManager.loadKDString("费用项目:", "GoodsInfoItemValidator_8", "imc-bdm-formplugin"));
                        tip.append(message.getName());
                        tip.append(ResManager.loadKDString(" 已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin"));
                        throw new KDBizException(tip.toString());
                    }
                    messagesSet.add(message);
                    break;
            }
        }
    }

    /**
     * 格式化错误信息 拼装
     *
     * @param modelUnit
     * @param tip
     */
    private void appendModelUnit(String modelUnit, StringBuilder tip) {
        // Appends the model part only when a model is set, so a duplicate without a model reads
        // "商品名称:A 已重复".
        if (StringUtils.isNotBlank(modelUnit)) {
            tip.append(",").append(ResManager.loadKDString("规格型号:", "GoodsInfoItemValidator_2", "imc-bdm-formplugin")).append(modelUnit);
        }
    }


    /**
     * 根据明细行构建过滤条件 是否存在条件
     * @param items
     * @param messageList
     * @param seq
     * @return
     */
    private QFilter getItemFilterAndSetMessages(List<DynamicObject> items, List<GoodsInfoItemMessage> messageList,int seq) {
        // Builds the existence filter for one batch of at most 200 rows and appends each row's
        // keys to messageList. Each source type also checks its required field and throws when
        // that field is missing, so a later row with an empty field fails the whole record.
        List<Long> materialTypePks = Lists.newArrayListWithCapacity(items.size());
        QFilter materialFilter = null;
        QFilter goodsNameFilter = null;
        QFilter modelCodeFilter = null;
        QFilter expenseFilter = null;
        // Each type's accumulated clause is OR-ed onto this id-equals-null seed, so the result is
        // one disjunction. A batch that adds no clauses is left with only the seed.
        QFilter itemFilter = new QFilter("id", QCP.equals, null);
        int start = 200*seq;
        int count=0;
        // Example with seq 1 and 450 rows: start is 200, count reaches 200 after row 399, and at i
        // = 400 the break ends the batch. The last batch simply stops at the end of the list.
        for (int i = start; i < items.size(); i++){
             DynamicObject item=items.get(i);
             if(count>=200){
                 LOGGER.info("getItemFilterAndSetMessages:"+seq);
                 break;
             }
             count++;

            String sourceTypeCode = item.getString("sourcetype");
            GoodsInfoConstant.SourceTypeEnum sourceTypeEnum = GoodsInfoConstant.SourceTypeEnum.getValueByCode(sourceTypeCode);
            switch (sourceTypeEnum) {
                case MATERIAL:
                    if (StringUtils.isBlank(item.get("material_no"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为\"物料\"时，物料不能为空", "GoodsInfoItemValidator_9", "imc-bdm-formplugin"));
                    }
                    materialFilter = getMaterialFilter(materialFilter, item);

                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));
                    break;
                case MATERIAL_TYPE:
                    if (Objects.isNull(item.get("materialtype"))||
                            StringUtils.isBlank(item.get("sourcetype"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为\"物料分类\"时’，物料分类不能为空", "GoodsInfoItemValidator_10", "imc-bdm-formplugin"));
                    }
                    // Material-type rows only collect primary keys. After the loop they form a
                    // single IN clause, which does not constrain the source type, unlike the
                    // per-row clauses of the other types.
                    materialTypePks.add(Long.parseLong(String.valueOf(item.getDynamicObject("materialtype").getPkValue())));
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getDynamicObject("materialtype").getString("name")));
                    break;
                case GOODS_NAME:
                    if (Objects.isNull(item.get("material_name"))||
                            StringUtils.isBlank(item.get("material_name"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为\"商品\"时,商品名称不能为空", "GoodsInfoItemValidator_11", "imc-bdm-formplugin"));
                    }
                    goodsNameFilter = getGoodsNameFilter(goodsNameFilter, item);
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));

                    // A goods code adds a second key and a second filter clause for the same row,
                    // so messageList can hold more entries than the batch has rows.
                    if (StringUtils.isNotBlank(item.get("modelnum_code"))) {
                        modelCodeFilter = getModelCodeFilter(modelCodeFilter, item);
                        messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", item.getString("modelnum_code")));
                    }
                    break;
                case EXPENSE_ITEM:
                    if (Objects.isNull(item.get("expenseitem"))||
                            StringUtils.isBlank(item.get("expenseitem"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为\"费用项目\"时,费用项目不能为空", "GoodsInfoItemValidator_12", "imc-bdm-formplugin"));
                    }
                    expenseFilter = getExpenseFilter(expenseFilter, item);
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("expenseitem.name")));
                    break;
            }
        }

        // modelCodeFilter can only be non-null when goodsNameFilter is, because both are set in
        // the GOODS_NAME case. That is why its OR sits inside the goods-name check.
        if (materialFilter != null) {
            itemFilter.or(materialFilter);
        }

        if(!CollectionUtils.isEmpty(materialTypePks)) {
            QFilter materialTypeFilter = new QFilter("bdm_goods_info_item.materialtype", QCP.in, materialTypePks);
            itemFilter.or(materialTypeFilter);
        }

        if (null != goodsNameFilter) {
            itemFilter.or(goodsNameFilter);
            if (modelCodeFilter != null) {
                itemFilter.or(modelCodeFilter);
            }
        }

        if (null != expenseFilter) {
            itemFilter.or(expenseFilter);
        }
        return itemFilter;
    }

    /**
     * 查询是否存在明细行 物料
     * @param materialFilter
     * @param item
     * @return
     */
    private QFilter getMaterialFilter(QFilter materialFilter, DynamicObject item) {
        // The first call creates the clause. Later calls build a clause for the current row and OR
        // it onto the accumulated filter, which must change in place because the result of or is
        // not used. The material id, source type MATERIAL and, if set, the model must all match.
        if (null == materialFilter) {
            materialFilter = new QFilter("bdm_goods_info_item.material_no", QCP.equals,
                    item.getDynamicObject("material_no").getLong("id"));
            materialFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode());
            setModelNumFilter(item, materialFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_no", QCP.equals,
                    item.getDynamicObject("material_no").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode());
            setModelNumFilter(item, qFilter);
            materialFilter.or(qFilter);
        }
        return materialFilter;
    }

    /**
     * 查询是否存在明细行 商品
     * @param goodsNameFilter
     * @param item
     * @return
     */
    private QFilter getGoodsNameFilter(QFilter goodsNameFilter, DynamicObject item) {
        // Same accumulation as for materials, but matched on the goods name text with source type
        // GOODS_NAME and the model when set.
        if (null == goodsNameFilter) {
            goodsNameFilter = new QFilter("bdm_goods_info_item.material_name", QCP.equals,
                    item.get("material_name"));
            goodsNameFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, goodsNameFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_name", QCP.equals,
                    item.get("material_name"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, qFilter);
            goodsNameFilter.or(qFilter);
        }
        return goodsNameFilter;
    }

    /**
     * 查询是否存在明细行 商品编码
     * @param modelCodeFilter
     * @param item
     * @return
     */
    private QFilter getModelCodeFilter(QFilter modelCodeFilter, DynamicObject item) {
        // A goods-code clause also requires source type GOODS_NAME, and the model when one is set.
        if (null == modelCodeFilter) {
            modelCodeFilter = new QFilter("bdm_goods_info_item.modelnum_code", QCP.equals,
                    item.get("modelnum_code"));

            modelCodeFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, modelCodeFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.modelnum_code", QCP.equals,
                    item.get("modelnum_code"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.GOODS_NAME.getCode());
            setModelNumFilter(item, qFilter);
            modelCodeFilter.or(qFilter);
        }
        return modelCodeFilter;
    }

    /**
     * 查询是否存在明细行 费用项目
     * @param expenseFilter
     * @param item
     * @return
     */
    private QFilter getExpenseFilter(QFilter expenseFilter, DynamicObject item) {
        // Expense clauses match only on the expense item id and source type EXPENSE_ITEM; no model
        // condition is added.
        if (null == expenseFilter) {
            expenseFilter = new QFilter("bdm_goods_info_item.expenseitem", QCP.equals,
                    item.getDynamicObject("expenseitem").getLong("id"));

            expenseFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode());
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.expenseitem", QCP.equals,
                    item.getDynamicObject("expenseitem").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", QCP.equals, GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode());
            expenseFilter.or(qFilter);
        }
        return expenseFilter;
    }

    /**
     * 设置规格型号 是否查询
     * @param item
     * @param qFilter
     */
    private void setModelNumFilter(DynamicObject item, QFilter qFilter) {
        // A blank model adds no condition, so a new row without a model matches stored rows of the
        // same material or name whatever their model. With model X, only stored rows with model X
        // match.
        String modelNum = item.getString("material_modelnum");
        if (StringUtils.isNotBlank(modelNum)) {
            qFilter.and("bdm_goods_info_item.material_modelnum", QCP.equals, modelNum);
        }
    }

}
