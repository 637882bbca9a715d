-- Forms (sca): org 100 with cost account 11, org 200 (multi-factory) with 12 and 13. Calc report 61
-- has rows over completion report 71 (exists) and resource use 79 (gone); reports 62 (calc data),
-- 63 (aca), 64 (org 200) and 65 are the list's other rows. Basic bill 81 (1000 on center 21, unallocated)
-- splits by driver 51 over centers 22 (30) and 23 (70); bill 82 is confirmed with downstream bill 91.
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bos_org (fid, fnumber, fname) values (200, 'ORG2', 'Second org');
insert into t_bd_costaccount (fid, fnumber, fname, forgid)
  values (11, 'CA1', 'Main cost account', 100), (12, 'CA2', 'Second account', 200), (13, 'CA3', 'Third account', 200);
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100), (2, 200);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled)
  values (1, 1, 1, 11, '1'), (2, 2, 1, 12, '1'), (3, 2, 2, 13, '1');
insert into t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fkey, fvalue)
  values (1, '/KIUHEXROK3D', '10', 200, 0, 'multifactoryaccount', 'true');
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty)
  values (21, 'CC21', 'Workshop', 100, 4), (22, 'CC22', 'Line B', 100, 4), (23, 'CC23', 'Line C', 100, 4);
insert into t_bd_expenseitem (fid, fnumber, fname) values (31, 'E31', 'Power');
insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fappnum, fallocclass) values (51, 'D51', 'Own driver', 'C', 'sca', 'COSTCENTER');
insert into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fappnum)
  values (41, 'S41', 'C', 100, 21, '1', '1', '1', 'C', 'sca');
insert into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values (42, 41, 1, 31, 51);
insert into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid) values (43, 42, 1, 22), (44, 42, 2, 23);
insert into t_sca_diycostdriver (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate)
  values (45, 'V45', 'C', 100, 11, 21, 51, 'sca', 202601, '2026-01-01 00:00:00', '2099-12-31 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fentryqty) values (46, 45, 1, 22, 30), (47, 45, 2, 23, 70);
insert into t_cad_basicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid,
    fsrcbilltype, famount, fexpenseitemid, fcostdriverid, fallocstatus, fappnum)
  values (81, 'BA81', 'C', 100, 11, 202601, 1, 21, 'A', 1000, 31, 51, '0', 'sca'),
  (82, 'BA82', 'C', 100, 11, 202601, 1, 21, 'A', 500, 31, 51, '2', 'sca');
insert into t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fbenefcostcenterid, fallocstatus)
  values (91, 'IA91', 100, 11, 202601, 22, '1');
insert into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, forgid, fappnum) values (71, 'FO71', 'C', 100, 'sca');
insert into t_cad_alloccalcreport (fid, forgid, fcostaccountid, fallocbillno, falloctime, fappnum, fiscalcdata)
  values (61, 100, 11, 'R61', '2026-01-02 00:00:00', 'sca', '0'), (62, 100, 11, 'R62', '2026-01-03 00:00:00', 'sca', '1'),
  (63, 100, 11, 'R63', '2026-01-04 00:00:00', 'aca', '0'), (64, 200, 13, 'R64', '2026-01-05 00:00:00', 'sca', '0'),
  (65, 100, 11, 'R65', '2026-01-06 00:00:00', 'sca', '0');
insert into t_cad_alloccreportentry (fentryid, fid, fseq, fbizbillid, fbilltypenum, fbillnumber)
  values (66, 61, 1, 71, 'cad_factnedoutputbill', 'FO71'), (67, 61, 2, 79, 'sca_resourceuse', 'RU79');
