package kd.macc.cad.formplugin.feealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * Base of the allocation bill edit plug-ins: each gives the query object of its page.
 */
public abstract class MfgAllocBaseEditPlugin extends AbstractBillPlugIn {
    public abstract MfgFeeAllocImportParam getPageImportDto();
}
