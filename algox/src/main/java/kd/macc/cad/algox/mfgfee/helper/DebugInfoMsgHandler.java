/*
 * Appends info messages to the remark_tag text of the cad_allocreport record whose id is given at
 * construction, saving after each message.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.IInfoMsgHandler;

import org.apache.commons.lang3.StringUtils;

public class DebugInfoMsgHandler implements IInfoMsgHandler, Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportId;

    public DebugInfoMsgHandler(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public void dealInfoMsg(String infoMsg) {
        if (StringUtils.isEmpty(infoMsg)) {
            return;
        }
        // The report is loaded through the cache with only the id and remark fields. If no report
        // is found, the message is dropped.
        DynamicObject allocReport = BusinessDataServiceHelper.loadSingleFromCache(reportId,
                "cad_allocreport", "id,remark,remark_tag");
        if (allocReport != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(allocReport.getString("remark_tag"));
            sb.append(infoMsg);
            // Only the first 1,000,000 characters are kept. Once the text reaches that length,
            // newer messages are cut off and the earlier text stays.
            allocReport.set("remark_tag", StringUtils.substring(sb.toString(), 0, 1000000));
            SaveServiceHelper.update(allocReport);
        }

    }

}
