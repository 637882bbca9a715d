/*
 * Drives the edit form of a basic fee allocation bill, around unconfirming, automatic allocation
 * and field visibility. Unconfirm is cancelled outright when downstream cost center allocation
 * bills are already confirmed. If downstream bills merely exist, the first attempt is cancelled
 * behind a Yes/No dialog. Yes reruns op_unconfirm with an option variable that lets it pass the
 * check. An existing bill still in unallocated status is allocated once when bound, with its id
 * kept in the page cache so the refresh that follows does not allocate again. Before binding, the
 * source bill type and the app id decide which tabs and fields are shown or enabled.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 基本费用分配单 单据编辑插件类
 */
public class MfgBasicAllocEditPlugin extends MfgAllocBaseEditPlugin {
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page cache key holding the id of the bill that has already been allocated automatically on
     * this page.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
    /**
     * Serves both as the confirm dialog callback id and as the operation option variable marking a
     * confirmed retry.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {

            case "op_unconfirm":
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // Without a query object, the downstream checks cannot run, so unconfirm is
                // cancelled.
                if(importDto == null){
                    args.setCancel(true);
                    return;
                }
                // Confirmed downstream bills block unconfirm entirely; a tip is shown and the
                // operation is cancelled.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53cd\u786e\u8ba4\u5931\u8d25\u3002\u4e0b\u6e38\u6210\u672c\u4e2d\u5fc3\u5185\u5206\u914d\u5355\u5df2\u7ecf\u786e\u8ba4\uff0c\u4e0d\u5141\u8bb8\u53cd\u786e\u8ba4\u3002", "MfgBasicAllocEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // This check matches downstream bills in any status, so reaching it means they
                // exist but none is confirmed.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco")) {
                    RefObject<String> afterConfirm = new RefObject();
                    // The variable is present only when confirmCallBack reinvoked the operation;
                    // on a first attempt, the dialog is shown and this run is cancelled.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("\u53cd\u786e\u8ba4\u4f1a\u5220\u9664\u4e0b\u6e38\u5206\u914d\u5355\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u6267\u884c\u201c\u53cd\u786e\u8ba4\u201d\u64cd\u4f5c\u3002", "MfgBasicAllocEditPlugin_1", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }

        }
    }

    /**
     * 获取当前页面查询对象
     */
    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        // Org, cost account and period ids are read from the header fields of the bound bill.
        param.setOrg(getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(getModel().getDataEntity().getLong("period.id"));
        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
        param.setManuorg(manuorg);
        // A manuorg id of 0 means no manufacturing org is chosen; any other id turns factory mode
        // on and narrows the cost centers.
        if(manuorg==0){
            param.setEnableFactory(false);
        }else {
            param.setEnableFactory(true);
        }
        if(param.isEnableFactory()){
            // Cost centers are resolved for the org and manufacturing org within the "sca" app.
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }
        return param;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer to this plugin's own dialog retries the operation, with the variable
        // set so beforeDoOperation skips the dialog.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            getView().invokeOperation("op_unconfirm", operationOption);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New bills skip the base binding logic, manuorg visibility and auto allocation.
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        super.afterBindData(e);
        setManuOrg();
        //防止无限触发重新分配，同一单据只自动分配一次
        String allocStatus = getModel().getDataEntity().getString("allocstatus");
        Long id = getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // For example, bill 1001 unallocated with an empty cache stores "1001", allocates and
        // refreshes; the rebind after the refresh finds "1001" cached and does not allocate again.
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocStatus)&&( cacheId == null || !StringUtils.equals(id.toString(),cacheId))){
            this.getPageCache().put(KEY_IS_AUTOALLOC,id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            // doAlloc has already requested a refresh before this one.
            getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }


    }

    private void setManuOrg() {
        String costAccount = getModel().getDataEntity().getString("costaccount.id");
        // manuorg is shown only when a cost account is set and multi-factory is enabled for it.
        boolean enableMulFactory = costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        this.getView().setVisible(enableMulFactory, "manuorg");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            // After the allocation operation runs, the service allocates the current bill and the
            // form is refreshed to show the result.
            case "allocation":
                Long id = getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding so field visibility is settled before the data appears.
        String srcType = getModel().getDataEntity().getString("srcbilltype");
        if (StringUtils.isNotBlank(srcType)) {
            setCarryTypeAndFieldEnableByType(srcType.trim());
        }
        String appId = getView().getFormShowParameter().getAppId();
        // In the sca app, the product group field is hidden.
        if ("sca".equals(appId)) {
            getView().setVisible(false, "productgroup");
        }
    }


    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            // The result is displayed through the list plugin's shared helper; any exception
            // becomes an error notification, and a refresh is still requested.
            MfgAllocResult allocResult = service.doAlloc(ids, getView().getFormShowParameter().getAppId());
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        getView().invokeOperation(KEY_REFRESH, OperateOption.create());
    }


    private void setCarryTypeAndFieldEnableByType(String srcType) {
        // Every control is first made visible and enabled, so hiding done for an earlier source
        // type does not carry over. Type "A" then hides only tabap; any other type hides
        // advconap2, expenseitem and costdriver.
        this.getView().setVisible(true, new String[]{"tabap"});
        this.getView().setEnable(true, new String[]{"expenseitem"});
        this.getView().setEnable(true, new String[]{"costdriver"});
        this.getView().setVisible(true, new String[]{"advconap2"});
        this.getView().setVisible(true, new String[]{"expenseitem"});
        this.getView().setVisible(true, new String[]{"costdriver"});
        if (StringUtils.equals("A", srcType)) {
            this.getView().setVisible(false, new String[]{"tabap"});
            this.getView().setEnable(true, new String[]{"expenseitem"});
            this.getView().setEnable(true, new String[]{"costdriver"});
        } else {
            this.getView().setVisible(false, new String[]{"advconap2"});
            this.getView().setVisible(false, new String[]{"expenseitem"});
            this.getView().setVisible(false, new String[]{"costdriver"});
        }

    }


}
