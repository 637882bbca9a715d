-- Fee collection: org 350200, cost account 350203, January 2026 (period 350001). Audited sources:
-- AP business bill 355101 (300 + 500 on center 354001 / item 350011), AP finance bill 355201 of
-- manufacturing org 350300 (1200 on 354002 / 350012), voucher 355301 (40 on 354002 / 350011);
-- 355102 is unaudited, 355103 is in February. Earlier collected bills 355901-355902, manual bill 355903.
delete from t_cad_mfgfeebill where forgid = 350200;
delete from t_ap_busbillentry where fid in (355101, 355102, 355103);
delete from t_ap_busbill where fid in (355101, 355102, 355103);
delete from t_ap_finapbillentry where fid = 355201;
delete from t_ap_finapbill where fid = 355201;
delete from t_gl_voucherentry where fid = 355301;
delete from t_gl_voucher where fid = 355301;
merge into t_bd_period (fid, fnumber, fname, fbegindate, fenddate) key (fid)
  values (350001, '2026-01', 'January 2026', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
insert into t_ap_busbill (fid, fbillno, forgid, fcurrencyid, fbizdate, fbillstatus)
  values (355101, 'AP355101', 350200, 350002, '2026-01-10 00:00:00', 'C'), (355102, 'AP355102', 350200, 350002, '2026-01-11 00:00:00', 'A'),
    (355103, 'AP355103', 350200, 350002, '2026-02-03 00:00:00', 'C');
insert into t_ap_busbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount)
  values (355111, 355101, 1, 354001, 350011, 300), (355112, 355101, 2, 354001, 350011, 500),
    (355121, 355102, 1, 354001, 350011, 90), (355131, 355103, 1, 354001, 350011, 70);
insert into t_ap_finapbill (fid, fbillno, forgid, fmanuorgid, fcurrencyid, fbizdate, fbillstatus)
  values (355201, 'FI355201', 350200, 350300, 350002, '2026-01-12 00:00:00', 'C');
insert into t_ap_finapbillentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (355211, 355201, 1, 354002, 350012, 1200);
insert into t_gl_voucher (fid, fbillno, forgid, fcurrencyid, fbizdate, fbillstatus)
  values (355301, 'GL355301', 350200, 350002, '2026-01-31 00:00:00', 'C');
insert into t_gl_voucherentry (fentryid, fid, fseq, fcostcenterid, fexpenseitemid, famount) values (355311, 355301, 1, 354002, 350011, 40);
insert into t_cad_mfgfeebill (fid, forgid, fcostaccountid, fperiodid, fcostcenterid, fexpenseitemid, ftotalamount, fsrcbilltype, fappnum)
  values (355901, 350200, 350203, 350001, 354001, 350011, 500, 'AP_BUS', 'sca'), (355902, 350200, 350203, 350001, 354002, 350012, 1200, 'AP_FI', 'sca'),
    (355903, 350200, 350203, 350001, 354001, 350012, 60, 'MANUAL', 'sca');
