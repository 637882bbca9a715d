/*
 * Runs the manufacturing overhead allocation bill imports as AlgoX jobs. Each public method
 * follows the same path: it wraps the given DataSet in a new job session and groups its rows by
 * organisation, cost account, manufacturing org, period and a cost-center field. It reduces each
 * group with an import function built from the input row metadata and the parameter map, then
 * writes to an output shaped by that function's target row metadata. It commits with a 60-minute
 * limit and returns a row count of the output read back from the session.
 */
package kd.macc.cad.algox.mfgfee.importer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.function.AuxProdToBasicProdBillImportFun;
import kd.macc.cad.algox.function.NonProAndPoolToBasImpFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeAuxProdImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeInnerCostcenterImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeNonProdImporterFunction;

/**
 * 生产间接费用分配单引入
 */
public class MfgFeeImportAlgoxService {
	
	private static final Log LOG = LogFactory.getLog(MfgFeeImportAlgoxService.class);
	
	/**
	 * Each method appends its own suffix to this prefix, so every session name identifies the
	 * import kind, e.g. "MfgAllocImport-nonProd".
	 */
	private static final String ALGOX_KEY_PRE = "MfgAllocImport";
	/**
	 * Per-bill grouping key: it includes id and expenseitem, so rows from different source ids
	 * never fall into the same group.
	 */
	private static String[] groupByFields = { "id", "org", "costaccount", "manuorg", "period",
											"costcenter", "subelement", "expenseitem",
											"productgroup", "costdriver", "costobject", "outsourcetype" };
	/**
	 * Merge grouping key: it is the per-bill key without id and expenseitem. Rows that differ only
	 * in those two fields share one group, e.g. two ids in the same cost center, subelement and
	 * cost object are reduced together.
	 */
	private static String[] mergeGroupByFields = { "org", "costaccount", "manuorg", "period",
			"costcenter", "subelement",	"productgroup", "costdriver", "costobject", "outsourcetype" };
	
	/**
	 * Non-production import, with one group per cost center and expense item.
	 */
	public int nonProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-nonProd");
		Input processingAllocInput = new DataSetInput(ds);
		DataSetX processingAllocDx = session.fromInput(processingAllocInput);
		MfgFeeNonProdImporterFunction func = new MfgFeeNonProdImporterFunction(ds.getRowMeta(), paramMap);
		DataSetX mainDs = processingAllocDx.groupBy(new String[] { "org", "costaccount", "manuorg", "period",
				"costcenter", "expenseitem" }).reduceGroup(func);
		DataSetOutput resultSet = new DataSetOutput(MfgFeeNonProdImporterFunction.targetRowMeta);
		// The output id is kept before the job runs, because after the commit it is the only
		// handle for reading the result back from the session.
		String resultId = resultSet.getId();
		mainDs.output(resultSet);
		try {
			// The commit runs the grouped job and waits at most 60 minutes; commit and running
			// timeouts propagate to the caller.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// The result can only be read after a successful commit, since the output exists only once
		// the job has run.
		return session.readDataSet(resultId).count("row", false);
	}
	
	/**
	 * Auxiliary production import; it also logs how long the job took.
	 */
	public int auxProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
		long time = System.currentTimeMillis();
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-auxProd");
		Input processingAllocInput = new DataSetInput(ds);
		DataSetX processingAllocDx = session.fromInput(processingAllocInput);
		MfgFeeAuxProdImporterFunction func = new MfgFeeAuxProdImporterFunction(ds.getRowMeta(), paramMap);
		// Unlike the non-production import, expenseitem is not in the key, so all expense items of
		// one cost center are reduced as one group.
		DataSetX mainDs = processingAllocDx.groupBy(new String[] { "org", "costaccount", "manuorg", "period",
				"costcenter"}).reduceGroup(func);
		DataSetOutput resultSet = new DataSetOutput(MfgFeeAuxProdImporterFunction.targetRowMeta);
		String resultId = resultSet.getId();
		mainDs.output(resultSet);
		try {
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// Logs the elapsed milliseconds from method entry through commit; the final row count is
		// not included.
		LOG.info(ResManager.loadKDString("辅助生产分配单引入algox处理结果集耗时：{}ms", "MfgFeeImportAlgoxService_0", "macc-cad-algox", new Object[0]), (System.currentTimeMillis() - time));
		return session.readDataSet(resultId).count("row", false);
	}

	/**
	 * Basic production import from non-production and pool data, using the same six-field key as
	 * the non-production import.
	 */
	public int basProdFroNonProAndPooImp(DataSet dataSet, Map<String, Object> paramMap) {
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-basicFromNotAux");
		Input processingAllocInput = new DataSetInput(dataSet);
		DataSetX dataSetX = session.fromInput(processingAllocInput);
		NonProAndPoolToBasImpFunction function = new NonProAndPoolToBasImpFunction(dataSet.getRowMeta(), paramMap);
		DataSetX mainDataSet = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"}).reduceGroup(function);
		DataSetOutput dataSetOutput = new DataSetOutput(NonProAndPoolToBasImpFunction.targetRowMeta);
		String resultId = dataSetOutput.getId();
		mainDataSet.output(dataSetOutput);
		try {
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}

		return session.readDataSet(resultId).count("row", false);
	}

	/**
	 * Basic production import from auxiliary production; it groups by benefcostcenter rather than
	 * costcenter.
	 */
	public int basicProFroAuxProImp(DataSet dataSet, Map<String, Object> paramMap) {
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-basicFromAux");
		Input processingAllocInput = new DataSetInput(dataSet);
		DataSetX dataSetX = session.fromInput(processingAllocInput);
		AuxProdToBasicProdBillImportFun function = new AuxProdToBasicProdBillImportFun(dataSet.getRowMeta(), paramMap);
		DataSetX mainDataSet = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "benefcostcenter"}).reduceGroup(function);
		DataSetOutput dataSetOutput = new DataSetOutput(AuxProdToBasicProdBillImportFun.targetRowMeta);
		String resultId = dataSetOutput.getId();
		mainDataSet.output(dataSetOutput);
		try {
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}

		return session.readDataSet(resultId).count("row", false);
	}

	public int innerCostCenterBillImport(DataSet ds, Map<String, Object> paramMap) {
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-innerCostCenter");
		Input processingAllocInput = new DataSetInput(ds);
		DataSetX processingAllocDx = session.fromInput(processingAllocInput);
		MfgFeeInnerCostcenterImporterFunction func = new MfgFeeInnerCostcenterImporterFunction(ds.getRowMeta(), paramMap);
		// paramMap must hold a Boolean under isMergeBill; a missing key fails with a
		// NullPointerException on unboxing.
		boolean isMergeBill = (Boolean)paramMap.get("isMergeBill");
		DataSetX mainDs;
		// The flag picks the grouping key: merged bills use the shorter key, otherwise each source
		// id is reduced separately.
		if(isMergeBill){
			mainDs = processingAllocDx.groupBy(mergeGroupByFields).reduceGroup(func);
		}else {
			mainDs = processingAllocDx.groupBy(groupByFields).reduceGroup(func);
		}

		DataSetOutput resultSet = new DataSetOutput(MfgFeeInnerCostcenterImporterFunction.targetRowMeta);
		String resultId = resultSet.getId();
		mainDs.output(resultSet);
		try {
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// The count is taken from the output after the commit, as in the other imports.
		return session.readDataSet(resultId).count("row", false);
	}
}
