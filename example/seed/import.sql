-- Fee import (sca): org 100, cost account 11, January 2026. Fee bills: center 21 has 300 (item 61) +
-- 100 (item 62), center 22 has 80 and -80 (item 61, sums to zero: no bill, marked referenced by inner).
-- Allocated auxiliary production bill 8501 of center 23 split 70 / 30 over centers 21 / 22.
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bd_costaccount (fid, fnumber, fname, forgid) values (11, 'CA1', 'Main cost account', 100);
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid) values (21, 'CC21', 'Assembly', 100),
  (22, 'CC22', 'Painting', 100), (23, 'CC23', 'Power plant', 100);
insert into t_bd_expenseitem (fid, fnumber, fname) values (61, 'E61', 'Power'), (62, 'E62', 'Rent');
insert into t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
    fexpenseitemid, ftotalamount, fappnum)
  values (8401, 'FB8401', 100, 11, 202601, 100, 1, 21, 61, 300, 'sca'), (8402, 'FB8402', 100, 11, 202601, 100, 1, 21, 62, 100, 'sca'),
    (8403, 'FB8403', 100, 11, 202601, 100, 1, 22, 61, 80, 'sca'), (8404, 'FB8404', 100, 11, 202601, 100, 1, 22, 61, -80, 'sca');
insert into t_cad_auxprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid,
    fcostcenterid, famount, fallocstatus, fappnum)
  values (8501, 'AUX8501', 'A', 100, 11, 202601, 100, 1, 23, 100, '1', 'sca');
insert into t_cad_auxprodallocentry (fentryid, fid, fseq, fbenefcostcenterid, fexpenseitemid, fallocamt)
  values (8511, 8501, 1, 21, 61, 70), (8512, 8501, 2, 22, 61, 30);
