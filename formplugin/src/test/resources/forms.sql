-- Forms: orgs 360100 (ORGA) and 360200 (ORGB, multi-factory), their enabled cost accounts, calc
-- report 360501 (rows over an existing and a missing source bill), list rows, and basic bills:
-- 360051 unallocated (A, sca, splits 1000 by driver 360021 over 362002/363003), 360052 confirmed
-- (A, downstream bill 360061), 360053 allocated (B, aca, org 360200, manuorg 360300).
delete from t_cad_basicallocentry where fid between 360000 and 369999;
delete from t_cad_basicalloc where fid between 360000 and 369999;
delete from t_cad_mfgfeeallocco where fid between 360000 and 369999;
delete from t_cad_alloccreportentry where fid between 360000 and 369999;
delete from t_cad_alloccalcreport where fid between 360000 and 369999;
merge into t_bos_org (fid, fnumber, fname) key (fid)
  values (360100, 'ORGA', 'Org A'), (360200, 'ORGB', 'Org B'), (360300, 'ORGM', 'Factory M');
merge into t_bd_period (fid, fnumber, fname, fbegindate, fenddate) key (fid)
  values (360001, '2026-01', 'January 2026', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
merge into t_bd_currency (fid, fnumber, fname, famtprecision) key (fid) values (360002, 'CNY', 'Yuan', 2);
merge into t_bd_costaccount (fid, fnumber, fname, forgid) key (fid)
  values (360003, 'CA1', 'Account A', 360100), (360004, 'CA2', 'Account B1', 360200), (360005, 'CA3', 'Account B2', 360200);
merge into t_cal_sysctrlentity (fid, forgid) key (fid) values (360006, 360100), (360007, 360200);
merge into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled) key (fentryid)
  values (360008, 360006, 1, 360003, '1'), (360009, 360007, 1, 360004, '1'), (360010, 360007, 2, 360005, '1');
merge into t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fkey, fvalue) key (fid)
  values (360015, '/KIUHEXROK3D', '10', 360200, 0, 'multifactoryaccount', 'true');
merge into t_bos_costcenter (fid, fnumber, fname, faccountorgid, fmanuorgid, forgduty) key (fid)
  values (361001, 'CC1', 'Workshop', 360100, 0, 4), (362002, 'CC2', 'Line B', 360100, 0, 4),
  (363003, 'CC3', 'Line C', 360100, 0, 4), (364004, 'CC4', 'Line M', 360200, 360300, 4), (365005, 'CC5', 'Line N', 360200, 0, 4);
merge into t_bd_expenseitem (fid, fnumber, fname) key (fid) values (360011, 'E1', 'Power');
merge into t_cad_costdriver (fid, fnumber, fname, fstatus, fappnum, fallocclass) key (fid)
  values (360021, 'D1', 'Own driver', 'C', 'sca', 'COSTCENTER');
merge into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fappnum) key (fid)
  values (360031, 'S1', 'C', 360100, 361001, '1', '1', '1', 'C', 'sca');
merge into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) key (fentryid) values (360032, 360031, 1, 360011, 360021);
merge into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid) key (fdetailid)
  values (360033, 360032, 1, 362002), (360034, 360032, 2, 363003);
merge into t_sca_diycostdriver (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate) key (fid)
  values (360041, 'V1', 'C', 360100, 360003, 361001, 360021, 'sca', 360001, '2026-01-01 00:00:00', '2099-12-31 00:00:00');
merge into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fentryqty) key (fentryid)
  values (360042, 360041, 1, 362002, 30), (360043, 360041, 2, 363003, 70);
insert into t_cad_basicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid,
    fmanuorgid, fsrcbilltype, famount, fexpenseitemid, fcostdriverid, fallocstatus, fappnum)
  values (360051, 'BA1', 'C', 360100, 360003, 360001, 360002, 361001, 0, 'A', 1000, 360011, 360021, '0', 'sca'),
  (360052, 'BA2', 'C', 360100, 360003, 360001, 360002, 361001, 0, 'A', 500, 360011, 360021, '2', 'sca'),
  (360053, 'BA3', 'C', 360200, 360004, 360001, 360002, 364004, 360300, 'B', 0, 0, 0, '1', 'aca');
insert into t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fbenefcostcenterid, fallocstatus)
  values (360061, 'IA1', 360100, 360003, 360001, 362002, '2'), (360062, 'IA2', 360200, 360004, 360001, 365005, '2'),
  (360063, 'IA3', 360200, 360004, 360001, 364004, '1');
merge into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, forgid, fappnum) key (fid) values (360601, 'FO1', 'C', 360100, 'sca');
insert into t_cad_alloccalcreport (fid, forgid, fcostaccountid, fallocbillno, falloctime, fappnum, fiscalcdata)
  values (360501, 360100, 360003, 'R1', '2026-01-02 00:00:00', 'sca', '0'),
  (360502, 360100, 360003, 'R2', '2026-01-03 00:00:00', 'sca', '1'),
  (360503, 360100, 360003, 'R3', '2026-01-04 00:00:00', 'aca', '0'),
  (360504, 360100, 360003, 'R0', '2026-01-05 00:00:00', 'sca', '0'),
  (360505, 360200, 360005, 'R5', '2026-01-06 00:00:00', 'sca', '0'),
  (360506, 360200, 360004, 'R6', '2026-01-07 00:00:00', 'sca', '0');
insert into t_cad_alloccreportentry (fentryid, fid, fseq, fbizbillid, fbilltypenum, fbillnumber)
  values (360511, 360501, 1, 360601, 'cad_factnedoutputbill', 'FO1'), (360512, 360501, 2, 360699, 'sca_resourceuse', 'RU9'),
  (360513, 360501, 3, 0, '', '');
