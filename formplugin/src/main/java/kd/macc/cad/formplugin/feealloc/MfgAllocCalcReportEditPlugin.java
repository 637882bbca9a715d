/*
 * Lists, on an edit form, the business bills behind each entry row and lets the user open any of
 * them. After data binding, the distinct bill entity numbers found in the rows are looked up in
 * the entity metadata cache once each. Their display names are then written into each row's bill
 * type column, and the form is left unmodified. Clicking a row's hyperlink opens the referenced
 * bill read-only in a new main tab, but only if that bill still exists.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description: 费用分配计算表 编辑界面插件类
 */
public class MfgAllocCalcReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String ENTRY = "entryentity";
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        Object bizBillId = getModel().getEntryEntity(ENTRY).get(e.getRowIndex()).get("bizbillid");
        String bizEntityNumber = getModel().getEntryEntity(ENTRY).get(e.getRowIndex()).getString("billtypenum");
        // A missing bill, or a row whose entity number and id do not match a record, makes the
        // click do nothing.
        if (!QueryServiceHelper.exists(bizEntityNumber, bizBillId)){ return; }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(bizEntityNumber);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPkId(bizBillId);
        // The page id joins this page's id with the bill id, so opening the same bill twice from
        // this page yields the same page id.
        formShowParameter.setPageId(this.getPageCache().getPageId() + bizBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
        if (CadEmptyUtils.isEmpty(entryEntity)){
            return;
        }
        // Rows with a blank entity number are skipped here, so no metadata lookup is attempted for
        // them.
        Map<String, Set<Long>> entityToIdsMap = new HashMap<>(16);
        entryEntity.forEach((entry)->{
            String entityNumber = entry.getString("billtypenum");
            if (StringUtils.isNotBlank(entityNumber)) {
                entityToIdsMap.computeIfAbsent(entityNumber, (s)-> {
                    return new HashSet(2);
                }).add(entry.getLong("bizbillid"));
            }

        });
        if (CadEmptyUtils.isEmpty(entityToIdsMap)){
            return;
        }
        Map<String, String> entityNameMap = new HashMap(16);
        Iterator iterator = entityToIdsMap.entrySet().iterator();
        // Lookups run once per distinct entity number, not per row: ten rows spread over two bill
        // types cost two metadata calls.
        while(iterator.hasNext()){
            Map.Entry<String, Set<Long>> entryMap = (Map.Entry)iterator.next();
            String entityNumber = entryMap.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            entityNameMap.put(entityNumber, type.getDisplayName().getLocaleValue());
        }
        // beginInit/endInit wrap the writes so the derived names are set without firing field
        // change events.
        getModel().beginInit();
        entryEntity.forEach((entry)->{
            String entityNumber = entry.getString("billtypenum");
            // A row with a blank entity number has no map entry and gets null as its bill type
            // name.
            entry.set("billtype", entityNameMap.get(entityNumber));
        });
        getModel().endInit();
        this.getView().updateView("entryentity");
        // Without this reset, filling the derived names would mark the form as changed and could
        // prompt on close.
        this.getModel().setDataChanged(false);
    }
}
