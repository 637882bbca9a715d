-- Basic allocation (sca): bill 350051 of 1000 on cost center 351001, expense item 350011, split by
-- user-defined driver 350021 over centers 352002 (30) and 353003 (70).
delete from t_cad_basicallocentry where fid = 350051;
delete from t_cad_basicalloc where fid = 350051;
delete from t_cad_allocreportdetail where fentryid in (select e.fentryid from t_cad_allocreportentry e join t_cad_allocreport r on r.fid = e.fid where r.forgid = 350100);
delete from t_cad_allocreportentry where fid in (select fid from t_cad_allocreport where forgid = 350100);
delete from t_cad_allocreport where forgid = 350100;
merge into t_bos_org (fid, fnumber, fname) key (fid) values (350100, 'ORG350100', 'Business test org');
merge into t_bd_period (fid, fnumber, fname, fbegindate, fenddate) key (fid)
  values (350001, '2026-01', 'January 2026', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
merge into t_bd_currency (fid, fnumber, fname, famtprecision) key (fid) values (350002, 'CNY', 'Yuan', 2);
merge into t_bd_costaccount (fid, fnumber, fname, forgid) key (fid) values (350003, 'CA350003', 'Account', 350100);
merge into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) key (fid)
  values (351001, 'CC351001', 'Workshop', 350100, 4), (352002, 'CC352002', 'Line B', 350100, 4), (353003, 'CC353003', 'Line C', 350100, 4);
merge into t_bd_expenseitem (fid, fnumber, fname) key (fid) values (350011, 'E350011', 'Power'), (350012, 'E350012', 'Rent');
merge into t_cad_costdriver (fid, fnumber, fname, fstatus, fappnum, fallocclass) key (fid)
  values (350021, 'D350021', 'Own driver', 'C', 'sca', 'COSTCENTER');
merge into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fappnum) key (fid)
  values (350031, 'S350031', 'C', 350100, 351001, '1', '1', '1', 'C', 'sca');
merge into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) key (fentryid) values (350032, 350031, 1, 350011, 350021);
merge into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid) key (fdetailid)
  values (350033, 350032, 1, 352002), (350034, 350032, 2, 353003);
merge into t_sca_diycostdriver (fid, fbillno, fbillstatus, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate) key (fid)
  values (350041, 'V350041', 'C', 350100, 350003, 351001, 350021, 'sca', 350001, '2026-01-01 00:00:00', '2099-12-31 00:00:00');
merge into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fentryqty) key (fentryid)
  values (350042, 350041, 1, 352002, 30), (350043, 350041, 2, 353003, 70);
insert into t_cad_basicalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid,
    fsrcbilltype, famount, fexpenseitemid, fcostdriverid, fallocstatus, fappnum)
  values (350051, 'BA350051', 'C', 350100, 350003, 350001, 350002, 351001, 'A', 1000, 350011, 350021, '0', 'sca');
