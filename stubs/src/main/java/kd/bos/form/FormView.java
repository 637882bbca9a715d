// Stand-in for the host platform: the form host. It binds one plug-in to a view with a model (the
// bill loaded through the ORM, or a new one for ADDNEW) and a page cache, fires the plug-in's
// events, and records what the plug-in asks the view for in public fields a test or the example
// reads. The host has no operation logic of its own except "refresh", which reloads the model.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    protected final AbstractFormPlugin plugin;
    private final FormShowParameter parameter;
    private final PageCache pageCache;
    private final Map<String, EntryGrid> grids = new HashMap<>();
    private DataModel model;
    private ConfirmCallBackListener pendingConfirm;

    /** Notifications in order, each "tip: ", "success: " or "error: " followed by the text. */
    public final List<String> notifications = new ArrayList<>();
    public final List<String> confirmations = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<String> updatedKeys = new ArrayList<>();
    /** Keys of the operations that ran (were not cancelled), in order. */
    public final List<String> operations = new ArrayList<>();

    public FormView(AbstractFormPlugin plugin, FormShowParameter parameter) {
        this.plugin = plugin;
        this.parameter = parameter;
        String pageId = parameter.getPageId();
        this.pageCache = new PageCache(pageId != null ? pageId : UUID.randomUUID().toString());
    }

    /** Binds the plug-in, lets it register its listeners and binds the data. */
    public FormView open() {
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
        refresh();
        return this;
    }

    /** Loads the model again and fires beforeBindData and afterBindData. */
    public void refresh() {
        model = new DataModel(parameter.getStatus() == OperationStatus.ADDNEW
                ? BusinessDataServiceHelper.newDynamicObject(parameter.getFormId())
                : BusinessDataServiceHelper.loadSingle(((BillShowParameter) parameter).getPkId(), parameter.getFormId()));
        plugin.beforeBindData(new EventObject(this));
        plugin.afterBindData(new EventObject(this));
    }

    /** The user clicks a hyperlink in row rowIndex of the grid key. */
    public void clickHyperLink(String key, int rowIndex) {
        EntryGrid grid = grids.get(key);
        for (HyperLinkClickListener listener : grid.hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, rowIndex));
        }
    }

    /** The user answers the open confirmation; its plug-in's confirmCallBack is fired. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        listener.plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.callBackId, result));
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public Object getControl(String key) {
        return grids.computeIfAbsent(key, k -> new EntryGrid());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirmations.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            return;
        }
        operations.add(operateKey);
        if ("refresh".equals(operateKey)) {
            refresh();
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }
}
