/*
 * Fills the org and cost account filter columns of a list with combo items and defaults, and keeps
 * the chosen org ids in the page cache so the cost account column can be built from them. On
 * filter init the org column is reset first, which writes the org cache; the cost account column
 * then reads that cache back, so the order of the two steps matters. Subclasses can override the
 * reset and lookup methods and set isCostAccountDef to leave the cost account without a default.
 */
package kd.macc.cad.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * List plug-in base with an accounting org filter and a cost account filter: the orgs of the current
 * app, and the cost accounts enabled for the chosen org.
 */
public abstract class BaseOrgAndCostAccountListPlugin extends AbstractListPlugin {
    protected static final String ORG_FIELD = "org";
    private static final String COSTACCOUNT_FIELD = "costaccount";
    /**
     * When true the cost account filter has no default.
     */
    protected boolean isCostAccountDef;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonFilterColumn orgColumn = args.getFilterColumn(ORG_FIELD);
        if (orgColumn != null) {
            // Passing the column's current values lets a preset selection, rather than the
            // default, go into the cache.
            resetOrg(orgColumn, orgColumn.getValues());
        }
        CommonFilterColumn costAccountColumn = args.getFilterColumn(COSTACCOUNT_FIELD);
        if (costAccountColumn != null) {
            // Reads the ids written by putOrgCache; without a cache entry the list is empty and
            // the cost account column gets no items.
            String org = getPageCache().get(ORG_FIELD);
            List<Object> orgIds = org == null ? new ArrayList<>() : SerializationUtils.fromJsonString(org, List.class);
            resetCostAccount(costAccountColumn, orgIds);
        }
    }

    /**
     * Sets the org choices, defaults the column to the first org and caches the given ids, or that
     * first org when none are given. With no orgs the items are cleared and the cache is left
     * unchanged.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> acctOrgs = getORGComboItemList();
        commonFilterColumn.setComboItems(acctOrgs);
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        String defOrgId = acctOrgs.get(0).getValue();
        commonFilterColumn.setDefaultValues(Collections.singletonList(defOrgId));
        // Orgs [A, B] with no current values give default A and cache [A]; current values [B] keep
        // default A but cache [B].
        putOrgCache(CadEmptyUtils.isEmpty(orgIdList) ? Collections.singletonList(defOrgId) : orgIdList);
    }

    /**
     * Rebuilds the cost account choices for the org ids; with none it removes the cached account,
     * otherwise it defaults to the first account, or to "" when isCostAccountDef is set, and
     * caches that default.
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        commonFilterColumn.setComboItems(comboItems);
        if (CadEmptyUtils.isEmpty(comboItems)) {
            getPageCache().remove(COSTACCOUNT_FIELD);
            return;
        }
        String defVal = isCostAccountDef ? "" : comboItems.get(0).getValue();
        commonFilterColumn.setDefaultValue(defVal);
        getPageCache().put(COSTACCOUNT_FIELD, defVal);
    }

    protected List<ComboItem> getORGComboItemList() {
        // Orgs come from OrgHelper, which reads the system control rows with enabled entries.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
        return getComboItems("bos_org", new QFilter("id", "in", orgIds));
    }

    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        String appNum = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        List<ComboItem> comboItems = new ArrayList<>();
        // Items are appended org by org in list order, so an account enabled for two orgs appears
        // twice.
        for (Object orgId : orgIds) {
            comboItems.addAll(getComboItems("bd_costaccount",
                    StartCostHelper.getEnabledCostAccountIdsFilter(Long.parseLong(orgId.toString()), appNum)));
        }
        return comboItems;
    }

    protected void putOrgCache(List<Object> orgIds) {
        // Stored as JSON text so filterContainerInit can read it back as a list.
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(orgIds));
    }

    /**
     * Loads id and name ordered by number; each row becomes an item whose caption is the name and
     * whose value is the id as text.
     */
    private List<ComboItem> getComboItems(String entity, QFilter filter) {
        List<ComboItem> comboItems = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,name", filter.toArray(), "number")) {
            comboItems.add(new ComboItem(row.getString("name"), row.getString("id")));
        }
        return comboItems;
    }
}
