/*
 * Command-line runner: splits the arguments into job arguments, --show queries and a user id, runs
 * the seed SQL, then dispatches one named command to the allocation, import, check or form code
 * and prints its result. The seed script runs before the user is set and the command runs, because
 * every command reads the seeded tables. The --show queries run last, so they see the rows the
 * command wrote.
 */
package kd.macc.cad.example;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.mfgfee.alloc.BasicProdAlloc;
import kd.macc.cad.algox.mfgfee.alloc.InnerAlloc;
import kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc;
import kd.macc.cad.business.check.MfgFeeCollectAndSourceDiffCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.servicehelper.MatUseServiceHelper;

/**
 * Plays the host's part: opens the stand-in database, runs the seed SQL file, sets the current
 * user, runs one job and prints what it returned and the rows of each --show query.
 * Usage: seed.sql [--user id] [command [args...]] [--show "select ..."]...
 */
public class Main {
    public static void main(String[] args) throws Exception {
        List<String> jobArgs = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        // User id used when --user is absent.
        String user = "1";
        // Index 0 is the seed file, so parsing starts at 1; --show and --user consume the next
        // argument, and everything else forms the command and its arguments in order. For "x.sql
        // check a --show q", jobArgs is [check, a]. A trailing --show or --user with no value
        // makes args[++i] throw.
        for (int i = 1; i < args.length; i++) {
            if ("--show".equals(args[i])) {
                shows.add(args[++i]);
            } else if ("--user".equals(args[i])) {
                user = args[++i];
            } else {
                jobArgs.add(args[i]);
            }
        }
        try (Reader seed = new FileReader(args[0])) {
            DB.runScript(seed);
        }
        RequestContext.get().setUserId(user);
        // With no command only the seed script and the --show queries run.
        if (!jobArgs.isEmpty()) {
            System.out.println("result: " + run(jobArgs.get(0), jobArgs.subList(1, jobArgs.size())));
        }
        for (String sql : shows) {
            System.out.println(sql);
            for (Map<String, Object> row : DB.queryForPrint(sql)) {
                System.out.println("  " + row);
            }
        }
    }

    /**
     * Each command reads its arguments by position; arguments passed to ids are comma-separated
     * lists.
     */
    private static Object run(String command, List<String> args) {
        switch (command) {
            case "inner-alloc":
                return new InnerAlloc().doInnerAlloc(ids(args.get(0)), args.get(1));
            case "matuse":
                // matuse takes ids, a long and two strings, then two optional id lists at
                // positions 4 and 5, each passed as null when absent.
                return MatUseServiceHelper.importMatUse(ids(args.get(0)), Long.valueOf(args.get(1)),
                        args.size() > 4 ? ids(args.get(4)) : null, args.size() > 5 ? ids(args.get(5)) : null,
                        args.get(2), args.get(3), null);
            case "collect": {
                // The second argument serves both as a parameter key and, parsed as a long, as the
                // single id in the set; the third argument is that key's value.
                Map<String, Object> param = new HashMap<>();
                param.put(args.get(1), Long.valueOf(args.get(2)));
                param.put("appnum", args.get(3));
                param.put("operation", args.size() > 4 ? args.get(4) : null);
                MfgfeeBillImportHelper.importMfgFeeBillBySys(Long.valueOf(args.get(0)),
                        Collections.singleton(Long.valueOf(args.get(1))), new ArrayList<>(), param);
                // Reports the checkResult entry the import left in the map, or "saved" when there
                // is none.
                return param.getOrDefault("checkResult", "saved");
            }
            case "check": {
                // check takes seven positional arguments: task type, task id, check result id,
                // org, cost account, period and app number.
                CalcCheckContext context = new CalcCheckContext();
                context.setTaskType(args.get(0));
                context.setTaskId(Long.valueOf(args.get(1)));
                context.setCheckResultId(Long.valueOf(args.get(2)));
                context.setOrgId(Long.valueOf(args.get(3)));
                context.setCostAccountId(Long.valueOf(args.get(4)));
                context.setPeriodId(Long.valueOf(args.get(5)));
                context.setAppNum(args.get(6));
                // A single check item with fixed id, name, level "2" and unit process 100 is built
                // for the action.
                SingleCalcCheckContext item = new SingleCalcCheckContext();
                item.setItemId(1L);
                item.setItemName("Fee collection against its sources");
                item.setCheckLevel("2");
                item.setUnitProcess(100);
                MfgFeeCollectAndSourceDiffCheckAction action = new MfgFeeCollectAndSourceDiffCheckAction();
                action.setContext(context);
                action.setSingleCheckContext(item);
                action.execute();
                // An error recorded on the check report takes precedence over the item's pass
                // state.
                String error = recordedError(context.getCheckResultId());
                if (error != null) {
                    return "error, " + error;
                }
                // A failed check prints its result followed by the number of detail rows.
                return item.isPass() ? "pass" : item.getCheckResult() + ", details: " + item.getCheckDetailResult().size();
            }
            case "import":
                return ImportCommand.run(args);
            case "calc-report-form":
                return Forms.calcReportForm(Long.parseLong(args.get(0)));
            case "calc-report-list":
                return Forms.calcReportList(args.get(0), args.get(1), args.get(2));
            case "basic-alloc-form":
                // The operation argument is optional; without it the form is only opened.
                return Forms.basicAllocForm(Long.parseLong(args.get(0)), args.size() > 1 ? args.get(1) : null);
            case "basic-alloc":
                return new BasicProdAlloc().doBasicAlloc(ids(args.get(0)), args.get(1));
            case "nonprod-alloc":
                return new NotProdAlloc().doNotProdAlloc(ids(args.get(0)), args.get(1));
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** The errlog of the check report's last entry when it records an error (dtstatus 3), else null. */
    private static String recordedError(Long checkResultId) {
        // A missing report and a report without entries both give null.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(checkResultId, "sca_calcreport");
        DynamicObjectCollection entries = report == null ? null : report.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Only the last entry is inspected; errors on earlier entries are ignored.
        DynamicObject entry = entries.get(entries.size() - 1);
        return "3".equals(entry.getString("dtstatus")) ? entry.getString("errlog") : null;
    }

    /** Comma-separated ids. */
    private static List<Long> ids(String csv) {
        // "1,2,3" gives [1, 2, 3]; a blank or non-numeric part makes Long.valueOf throw
        // NumberFormatException.
        return Arrays.stream(csv.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }
}
