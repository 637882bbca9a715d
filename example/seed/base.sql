-- Master data shared by the example's jobs.
insert into t_bos_org (fid, fnumber, fname) values (100, 'ORG1', 'Plant org');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'M', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fbegindate, fenddate, fperiodtypeid)
  values (202601, '2026-01', 'January 2026', '2026-01-01 00:00:00', '2026-01-31 23:59:59', 1);
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', 'Yuan', 2);
