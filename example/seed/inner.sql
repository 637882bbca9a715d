-- Cost-center-internal allocation (sca): bill 7001 of 1000 on cost center 21 by completed quantity,
-- split over cost objects 41 (30 completed) and 42 (70 completed).
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bd_costaccount (fid, fnumber, fname, forgid) values (11, 'CA1', 'Main cost account', 100);
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) values (21, 'CC21', 'Assembly', 100, 4);
insert into t_bd_material (fid, fnumber, fname) values (31, 'M31', 'Pump'), (32, 'M32', 'Valve');
insert into t_cad_costobject (fid, fnumber, fname, fproducttype, fisoutsource, fmaterialid)
  values (41, 'CO41', 'Pump order', 'C', '0', 31), (42, 'CO42', 'Valve order', 'C', '0', 32);
insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fappnum, fallocclass)
  values (844089614712364032, 'FINISH', 'Completed quantity', 'C', 'sca', 'COSTOBJECT');
insert into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, forgid, fcostcenterid, fcompleteqty, fappnum, fbookdate)
  values (51, 'FO51', 'C', 100, 21, 30, 'sca', '2026-01-15 00:00:00'), (52, 'FO52', 'C', 100, 21, 70, 'sca', '2026-01-20 00:00:00');
insert into t_cad_factnedoutputbillentry (fentryid, fid, fseq, fcostobjectid) values (511, 51, 1, 41), (521, 52, 1, 42);
insert into t_cad_mfgfeeallocco (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid,
    fbenefcostcenterid, fcostdriverid, famount, fallocstatus, fappnum)
  values (7001, 'IA7001', 'A', 100, 11, 202601, 1, 21, 844089614712364032, 1000, '0', 'sca');
