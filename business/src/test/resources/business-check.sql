-- Collection check: org 350400, cost account 350403, January 2026. Sources give 800 on center
-- 356001 / item 350011 and 1200 on 356002 / 350012; the stored bills hold 500 (differs), 1200
-- (agrees) and 70 on 356001 / 350012 (no source). Task record 358001 (item 358100), standard task
-- record 358002 and the reports 358003-358006 of the other task types.
delete from t_cad_mfgfeebill where forgid = 350400;
delete from t_ap_busbillentry where fid = 357101;
delete from t_ap_busbill where fid = 357101;
delete from t_ap_finapbillentry where fid = 357201;
delete from t_ap_finapbill where fid = 357201;
delete from t_sca_taskrecordentry where fid = 358001;
delete from t_sca_taskrecord where fid = 358001;
delete from t_cad_calccheckresultentry where fid in (select fid from t_cad_calccheckresult where fcalctaskrecordid = 358002);
delete from t_cad_calccheckresult where fcalctaskrecordid = 358002;
delete from t_cad_calctaskrecord where fid = 358002;
delete from t_sca_calcreportentry where fid = 358003;
delete from t_sca_calcreport where fid = 358003;
delete from t_sca_restore_calcreportentry where fid = 358004;
delete from t_sca_restore_calcreport where fid = 358004;
delete from t_sca_reductreportentry where fid = 358005;
delete from t_sca_reductreport where fid = 358005;
delete from t_aca_calcreportentry where fid = 358006;
delete from t_aca_calcreport where fid = 358006;
delete from t_sca_checkdetailentry where fid in (select fid from t_sca_checkdetail where forgid = 350400);
delete from t_sca_checkdetail where forgid = 350400;
delete from t_sca_checkreportdetailentry where fid in (select fid from t_sca_checkreportdetail where forgid = 350400);
delete from t_sca_checkreportdetail where forgid = 350400;
delete from t_sca_reductcheckdetailentry where fid in (select fid from t_sca_reductcheckdetail where forgid = 350400);
delete from t_sca_reductcheckdetail where forgid = 350400;
delete from t_aca_calcreportdetailentry where fid in (select fid from t_aca_calcreportdetail where forgid = 350400);
delete from t_aca_calcreportdetail where forgid = 350400;
merge into t_bd_period (fid, fnumber, fname, fbegindate, fenddate) key (fid)
  values (350001, '2026-01', 'January 2026', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
merge into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) key (fid)
  values (356001, 'CC356001', 'Assembly', 350400, 4), (356002, 'CC356002', 'Paint', 350400, 4);
merge into t_bd_expenseitem (fid, fnumber, fname) key (fid) values (350011, 'E350011', 'Power'), (350012, 'E350012', 'Rent');
insert into t_ap_busbill (fid, fbillno, forgid, fbizdate, fbillstatus) values (357101, 'AP357101', 350400, '2026-01-10 00:00:00', 'C');
insert into t_ap_busbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (357111, 357101, 1, 356001, 350011, 800);
insert into t_ap_finapbill (fid, fbillno, forgid, fbizdate, fbillstatus) values (357201, 'FI357201', 350400, '2026-01-12 00:00:00', 'C');
insert into t_ap_finapbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (357211, 357201, 1, 356002, 350012, 1200);
insert into t_cad_mfgfeebill (fid, forgid, fcostaccountid, fperiodid, fcostcenterid, fexpenseitemid, ftotalamount, fsrcbilltype, fappnum)
  values (357901, 350400, 350403, 350001, 356001, 350011, 500, 'AP_BUS', 'sca'), (357902, 350400, 350403, 350001, 356002, 350012, 1200, 'AP_FI', 'sca'),
    (357903, 350400, 350403, 350001, 356001, 350012, 70, 'VOUCHER', 'sca');
insert into t_sca_taskrecord (fid, fprogress, fstarttime, fstatus) values (358001, 0, '2026-02-01 08:00:00', '1');
insert into t_sca_taskrecordentry (fentryid, fid, fseq, fdetailconfig, fsubstatus) values (358011, 358001, 1, 358100, '0');
insert into t_cad_calctaskrecord (fid, fprogress, fstatus, fstarttime) values (358002, 0, '1', '2026-02-01 08:00:00');
insert into t_sca_calcreport (fid, faccountorgid, fcostaccountid, fperiodid, fstarttime) values (358003, 350400, 350403, 350001, '2026-02-01 08:00:00');
insert into t_sca_restore_calcreport (fid, forgid, fcostaccountid, fperiodid) values (358004, 350400, 350403, 350001);
merge into t_bd_currency (fid, fnumber, fname, famtprecision) key (fid) values (350002, 'CNY', 'Yuan', 2);
insert into t_sca_reductreport (fid, forgid, fcostaccountid, fperiodid, fcurrencyid) values (358005, 350400, 350403, 350001, 350002);
insert into t_aca_calcreport (fid, ftype) values (358006, '1');
