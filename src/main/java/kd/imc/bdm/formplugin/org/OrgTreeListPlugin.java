/*
 * Limits both the organization tree and the list rows to the current request's organization plus
 * every organization below it. queryChildIdsIncludeCurrentOrg starts from RequestContext's org id,
 * and queryOrgIds then walks bdm_org_tree_list by parent, depth-first, with one load per node.
 * initializeTree and setFilter each apply the resulting ids as an "id in" filter.
 */
package kd.imc.bdm.formplugin.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织架构列表插件
 */
public class OrgTreeListPlugin extends StandardTreeListPlugin {

    /**
     * 组织的树，只能包含当前组织及其下级
     */
    public void initializeTree(EventObject e) {
        // Adding the filter to the tree model's own filter list keeps nodes outside the subtree
        // from being built.
        ITreeModel treeModel = getTreeListView().getTreeModel();
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        Object[] objects = queryChildIdsIncludeCurrentOrg();
        QFilter idFilter = new QFilter("id", "in", objects);
        treeFilter.add(idFilter);
    }

    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        // The current node is set to the user's organization before the standard build runs.
        e.setCurrNodeId(String.valueOf(RequestContext.get().getOrgId()));
        super.beforeBuildTreeNode(e);
    }

    public void setFilter(SetFilterEvent e) {
        Object[] objects = queryChildIdsIncludeCurrentOrg();
        QFilter idFilter = new QFilter("id", "in", objects);
        e.getCustomQFilters().add(idFilter);
    }

    /**
     * 查询所有下级的id，包括本级
     */
    private Object[] queryChildIdsIncludeCurrentOrg() {
        long orgId = RequestContext.get().getOrgId();
        ArrayList<Object> list = new ArrayList<>();
        // The current organization goes first, so it is still included when it has no children.
        list.add(orgId);
        queryOrgIds(orgId, list);
        return list.toArray();
    }

    /**
     * 递归遍历下级的id，只到最后一级
     */
    private void queryOrgIds(Object parentId, ArrayList<Object> list) {
        QFilter parentIdFilter = new QFilter("parent", "=", parentId);
        // Children are loaded and recursed into in order, so ids come out depth-first. Example:
        // org 1 with children 2 and 3, where 2 has child 4, gives [1, 2, 4, 3].
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org_tree_list", "id", parentIdFilter.toArray());
        if (null != objs && objs.length > 0) {
            for (DynamicObject obj : objs) {
                Object childId = obj.get("id");
                list.add(childId);
                queryOrgIds(childId, list);
            }
        }
    }
}
