/*
 * Filters and sorts the list of fee allocation calculation reports, and handles an org and cost
 * account passed in by the caller. The list is always limited to rows whose iscalcdata is false.
 * When an appnum parameter is present, it is also limited to that value. Sorting always ends with
 * alloctime descending. When the form is opened with an "org" custom parameter, the org and cost
 * account filter columns take the passed org and cost account as defaults on their first reset
 * only. orgFlag and accountFlag are cleared after that use, and later resets fall back to the
 * first combo item. F7 selection in the filter is narrowed to orgs with multi-factory enabled, and
 * to cost accounts enabled for the cached org.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 费用分配计算表 单据列表插件类
 */
public class MfgAllocCalcReportListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * 第一次进列表选中当前会计主体进行过滤
     */
    private volatile boolean orgFlag = true;
    /**
     * Cost account counterpart of orgFlag; it is set to false once the passed costAccount
     * parameter has been applied as the default.
     */
    private volatile boolean accountFlag = true;

    @Override
    public void setFilter(SetFilterEvent e) {
        //添加额外过滤条件
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("iscalcdata", "=", Boolean.FALSE));
        Object appNum = getView().getFormShowParameter().getCustomParam("appnum");
        if (appNum != null) {
            String appNumStr = appNum.toString();
            if (!StringUtils.isEmpty(appNumStr)) {
                qFilters.add(new QFilter("appnum", "=", appNumStr));
            }
        }
        //设置默认排序
        String orderBy = e.getOrderBy();
        // An empty sort gives "alloctime desc"; a user sort of "billno asc" becomes "billno
        // asc,alloctime desc".
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "alloctime desc";
        } else {
            orderBy = orderBy.concat(",alloctime desc");
        }
        e.setOrderBy(orderBy);
    }

    @Override
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        //带入组织参数时，首次按传入组织过滤
        String orgId = (String) getView().getFormShowParameter().getCustomParam("org");
        // Without an org parameter, the base class decides the org filter items and defaults.
        if (orgId == null) {
            super.resetOrg(commonFilterColumn, orgIdList);
        } else {
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            listcomitem.clear();
            List<ComboItem> acctOrgs = getORGComboItemList();
            // With no org items available, the column stays empty and no org ids are cached.
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                return;
            }
            String defOrgId = null;
            commonFilterColumn.setComboItems(acctOrgs);
            ComboItem item = acctOrgs.get(0);
            // defOrgId is null at this point, so it always takes the first combo item's value.
            defOrgId = kd.bos.util.StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
            // An empty selection becomes the passed org on the first reset, and the first combo
            // item on later ones; a non-empty selection is kept as is.
            if (CadEmptyUtils.isEmpty(orgIdList) && orgFlag) {
                orgIdList = Collections.singletonList(orgId);
            } else if (CadEmptyUtils.isEmpty(orgIdList)) {
                orgIdList = Collections.singletonList(defOrgId);
            }
            if (orgFlag) {
                commonFilterColumn.setDefaultValues(Collections.singletonList(orgId));
                orgFlag = false;
            } else {
                commonFilterColumn.setDefaultValues(Collections.singletonList(defOrgId));
            }
            // The chosen org ids are cached through the base class for later use by the list.
            putOrgCache(orgIdList);
        }
    }

    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        String orgId = (String) getView().getFormShowParameter().getCustomParam("org");
        if (orgId == null) {
            super.resetCostAccount(commonFilterColumn, orgIdList);
        } else {
            List<ComboItem> listComItem = commonFilterColumn.getComboItems();
            listComItem.clear();
            List<ComboItem> comboItems = null;
            // On the first reset, accounts are loaded for the passed org and the current orgIdList
            // is ignored; afterwards they follow orgIdList.
            if (accountFlag) {
                comboItems = getCostAccountComboItemListBy(Collections.singletonList(orgId));
            } else {
                comboItems = getCostAccountComboItemListBy(orgIdList);
            }
            if (CollectionUtils.isEmpty(comboItems)) {
                // With no accounts, the cached cost account is dropped so a value from a previous
                // org is not reused.
                this.getPageCache().remove("costaccount");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);

            ComboItem item = comboItems.get(0);
            // isCostAccountDef comes from the base class; when it is true, the default is blank
            // instead of the first account.
            String defVal = isCostAccountDef ? "" : item.getValue();
            if (!accountFlag) {
                commonFilterColumn.setDefaultValue(defVal);
            } else {
                //首次进入时使用传入的成本账簿作为默认值
                String accountId = (String) getView().getFormShowParameter().getCustomParam("costAccount");
                commonFilterColumn.setDefaultValue(accountId);
                accountFlag = false;
            }
            this.getPageCache().put("costaccount", defVal);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // startsWith matches the org field and any field whose name extends it.
        if (fieldName.startsWith("org")) {
            List<Long> orgEnableMultiFactoryIds = OrgHelper.getOrgEnableMultiFactory(OrgHelper.getCurrAccountOrg(getBillEntityId(),getView().getFormShowParameter().getAppId()));
            args.getQfilters().add(new QFilter("id", "in", orgEnableMultiFactoryIds));
        }
        if (fieldName.startsWith("costaccount")) {
            String accountOrgId = null;
            //获取会计主体缓存
            String org = this.getPageCache().get(ORG_FIELD);
            if (org != null) {
                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                accountOrgId = list.get(0);
            }
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                // No filter is added when no org is cached, so every account the base plugin
                // allows stays selectable.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(Long.parseLong(accountOrgId), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                args.getQfilters().add(enabledCostAccountIdsFilter);
            }
        }
    }

}
