-- Fee collection and its check (sca): org 100, cost account 11, January 2026. Audited sources: AP
-- business bill 8101 (300 + 500 on center 21 / item 61), AP finance bill 8201 (1200 on 22 / 62) and
-- voucher 8301 (40 on 22 / 61); bill 8102 (unaudited) and 8103 (February) are left out. The stored
-- fee bills hold 500 for 21 / 61 (a fresh collection gives 800) and 1200 for 22 / 62, none for 22 / 61.
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bd_costaccount (fid, fnumber, fname, forgid) values (11, 'CA1', 'Main cost account', 100);
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty)
  values (21, 'CC21', 'Assembly', 100, 4), (22, 'CC22', 'Paint', 100, 4);
insert into t_bd_expenseitem (fid, fnumber, fname) values (61, 'E61', 'Power'), (62, 'E62', 'Rent');
insert into t_cad_subelementexpense (fid, forgid, fexpenseitemid) values (6101, 100, 61), (6201, 100, 62);
insert into t_ap_busbill (fid, fbillno, forgid, fcurrencyid, fbizdate, fbillstatus)
  values (8101, 'AP8101', 100, 1, '2026-01-10 00:00:00', 'C'), (8102, 'AP8102', 100, 1, '2026-01-11 00:00:00', 'A'),
    (8103, 'AP8103', 100, 1, '2026-02-03 00:00:00', 'C');
insert into t_ap_busbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount)
  values (81011, 8101, 1, 21, 61, 300), (81012, 8101, 2, 21, 61, 500), (81021, 8102, 1, 21, 61, 90), (81031, 8103, 1, 21, 61, 70);
insert into t_ap_finapbill (fid, fbillno, forgid, fcurrencyid, fbizdate, fbillstatus)
  values (8201, 'FI8201', 100, 1, '2026-01-12 00:00:00', 'C');
insert into t_ap_finapbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (82011, 8201, 1, 22, 62, 1200);
insert into t_gl_voucher (fid, fbillno, forgid, fcurrencyid, fbizdate, fbillstatus)
  values (8301, 'GL8301', 100, 1, '2026-01-31 00:00:00', 'C');
insert into t_gl_voucherentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (83011, 8301, 1, 22, 61, 40);
insert into t_cad_mfgfeebill (fid, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid, fexpenseitemid,
    ftotalamount, fsrcbilltype, fappnum)
  values (8901, 100, 11, 202601, 1, 21, 61, 500, 'AP_BUS', 'sca'), (8902, 100, 11, 202601, 1, 22, 62, 1200, 'AP_FI', 'sca');
-- A finish-calculation task 8501 whose check item 1 is this check, and its report 8601.
insert into t_sca_taskrecord (fid, fprogress, fstarttime, fstatus) values (8501, 0, '2026-02-01 08:00:00', '1');
insert into t_sca_taskrecordentry (fentryid, fid, fseq, fdetailconfig, fsubstatus) values (85011, 8501, 1, 1, '0');
insert into t_sca_calcreport (fid, faccountorgid, fcostaccountid, fperiodid, fcurrencyid, fstarttime)
  values (8601, 100, 11, 202601, 1, '2026-02-01 08:00:00');
