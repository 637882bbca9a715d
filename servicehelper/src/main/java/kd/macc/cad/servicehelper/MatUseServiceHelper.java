/*
 * Passes a material-use import request to the macc/cad matUseService and returns its string-keyed
 * result map.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class MatUseServiceHelper {
    public static Map<String, String> importMatUse(final List<Long> mftOrderEntryIds, final Long acctOrg, final List<Long> costCenters,
                                                   final List<Long> manuOrgIds, final String appNum, final String entityId, final String progressId) {
        // The arguments are passed by position in the Object array, so their order must match the
        // parameter order of the service's importMatUse; the returned object is cast unchecked to
        // a string map.
        final Map<String, String> resultInfo = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse", new Object[] { mftOrderEntryIds, acctOrg,
                costCenters, manuOrgIds, appNum, entityId, progressId });
        return resultInfo;
    }
}
