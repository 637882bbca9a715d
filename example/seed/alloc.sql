-- Basic production (bill 5001) and non-production (bill 6001) allocation (sca): 1000 on the sending
-- cost center 21 (expense item 31) split over centers 22 and 23 by user-defined driver values 30:70.
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bd_costaccount (fid, fnumber, fname, forgid) values (11, 'CA1', 'Main cost account', 100);
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty)
  values (21, 'CC21', 'Power plant', 100, 4), (22, 'CC22', 'Assembly', 100, 4), (23, 'CC23', 'Painting', 100, 4);
insert into t_bd_expenseitem (fid, fnumber, fname) values (31, 'E31', 'Power');
insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass)
  values (41, 'AREA', 'Floor area', 'C', '1', 'sca', 'COSTCENTER');
-- Standards of center 21: 51 basic production (allocmold C), 52 non-production (allocmold A).
insert into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostcenterid, fissender, fisexpense,
  fisbeneficiary, fallocmold, fappnum) values (51, 'STD51', 'C', 100, 100, 21, '1', '1', '1', 'C', 'sca'),
  (52, 'STD52', 'C', 100, 100, 21, '1', '1', '1', 'A', 'sca');
insert into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values (511, 51, 1, 31, 41), (521, 52, 1, 31, 41);
insert into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid)
  values (5111, 511, 1, 22), (5112, 511, 2, 23), (5211, 521, 1, 22), (5212, 521, 2, 23);
insert into t_sca_diycostdriver (fid, fbillno, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum,
  feffectperiodid, feffectdate, fexpdate) values (61, 'V61', 100, 100, 11, 21, 41, 'sca', 202601, '2026-01-01 00:00:00', '2099-01-01 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fentryqty) values (611, 61, 1, 22, 30), (612, 61, 2, 23, 70);
insert into t_cad_basicalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  fsrcbilltype, famount, fexpenseitemid, fallocstatus, fappnum) values (5001, 'BA5001', 100, 11, 202601, 100, 1, 21, 'A', 1000, 31, '0', 'sca');
insert into t_cad_nonprodalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  fexpenseitemid, famount, fallocstatus, fappnum) values (6001, 'NA6001', 100, 11, 202601, 100, 1, 21, 31, 1000, '0', 'sca');
