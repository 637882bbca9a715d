-- Compound cost drivers (sca). Driver 805 = 801*2+802 (floor area twice plus head count) splits the
-- non-production bill 6001 and the basic bill 5001 (900 each on center 21) to centers 22 (10*2+5 = 25) and
-- 23 (30*2+5 = 65). Driver 808 = 803*807 (labour hours times the unit weight of the cost object's material)
-- splits the internal bill 7001 (1000 on center 21) to cost objects 41 (2*30 = 60) and 42 (4*10 = 40).
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bd_costaccount (fid, fnumber, fname, forgid) values (11, 'CA1', 'Main cost account', 100);
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) values
  (21, 'CC21', 'Workshop services', 100, 4), (22, 'CC22', 'Assembly', 100, 4), (23, 'CC23', 'Paint shop', 100, 4);
insert into t_bd_expenseitem (fid, fnumber, fname) values (61, 'E61', 'Rent');
insert into t_bd_material (fid, fnumber, fname) values (31, 'M31', 'Pump'), (32, 'M32', 'Valve');
insert into t_cad_costobject (fid, fnumber, fname, fproducttype, fisoutsource, fmaterialid)
  values (41, 'CO41', 'Pump order', 'C', '0', 31), (42, 'CO42', 'Valve order', 'C', '0', 32);
insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fiscomplexcd, fformula) values
  (801, 'AREA', 'Floor area', 'C', '1', 'sca', 'COSTCENTER', '0', ''), (802, 'HEADS', 'Head count', 'C', '1', 'sca', 'COSTCENTER', '0', ''),
  (803, 'HOURS', 'Labour hours', 'C', '1', 'sca', 'COSTOBJECT', '0', ''), (807, 'WEIGHT', 'Unit weight', 'C', '1', 'sca', 'MATERIAL', '0', ''),
  (805, 'SPACE', 'Area and heads', 'C', '1', 'sca', '', '1', '801*2+802'), (808, 'LOAD', 'Hours by weight', 'C', '1', 'sca', '', '1', '803*807');
insert into t_sca_diycostdriver (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate) values
  (71, 'DIY71', 100, 11, 21, 801, 'sca', 202601, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (72, 'DIY72', 100, 11, 21, 802, 'sca', 202601, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (73, 'DIY73', 100, 11, 21, 803, 'sca', 202601, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (77, 'DIY77', 100, 11, 21, 807, 'sca', 202601, '2026-01-01 00:00:00', '2027-01-01 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fcostobjectid, fmatnumid, fentryqty) values
  (711, 71, 1, 22, 0, 0, 10), (712, 71, 2, 23, 0, 0, 30), (721, 72, 1, 22, 0, 0, 5), (722, 72, 2, 23, 0, 0, 5),
  (731, 73, 1, 0, 41, 0, 2), (732, 73, 2, 0, 42, 0, 4), (771, 77, 1, 0, 0, 31, 30), (772, 77, 2, 0, 0, 32, 10);
-- Standards of center 21: non-production (A) and basic (C) by 805, internal to cost objects by 808.
insert into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fappnum)
  values (91, 'STD91', 'C', 100, 21, '1', '1', '1', 'A', 'sca'), (92, 'STD92', 'C', 100, 21, '1', '1', '1', 'C', 'sca');
insert into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values (911, 91, 1, 61, 805), (921, 92, 1, 61, 805);
insert into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid)
  values (912, 911, 1, 22), (913, 911, 2, 23), (922, 921, 1, 22), (923, 921, 2, 23);
insert into t_sca_overheadallotcost (fid, fbillno, fbillstatus, forgid, fcostcenterid) values (93, 'OH93', 'C', 100, 21);
insert into t_sca_overheadallotcostentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values (931, 93, 1, 61, 808);
insert into t_cad_nonprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid, fexpenseitemid, famount, fallocstatus, fappnum)
  values (6001, 'NP6001', 'C', 100, 11, 202601, 1, 21, 61, 900, '0', 'sca');
insert into t_cad_basicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid, fsrcbilltype, fexpenseitemid, famount, fallocstatus, fappnum)
  values (5001, 'BA5001', 'C', 100, 11, 202601, 1, 21, 'A', 61, 900, '0', 'sca');
insert into t_cad_mfgfeeallocco (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fbenefcostcenterid, fcostdriverid, famount, fallocstatus, fappnum)
  values (7001, 'IA7001', 'A', 100, 11, 202601, 1, 21, 808, 1000, '0', 'sca');
