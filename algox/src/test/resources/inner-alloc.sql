-- Cost-center-internal allocation tests (ids 320000-329999). Org 320100 sca (center 320021 values,
-- 320024 zero values, 320029 none), 320200 aca, 320300 eca, 320400 sca with multi-factory on.
delete from t_cad_allocreportdetail where fentryid in (select fentryid from t_cad_allocreportentry where fid in
  (select fid from t_cad_allocreport where forgid between 320000 and 329999));
delete from t_cad_allocreportentry where fid in (select fid from t_cad_allocreport where forgid between 320000 and 329999);
delete from t_cad_allocreport where forgid between 320000 and 329999;
delete from t_cad_alloccreportentry where fid between 320000 and 329999;
delete from t_cad_alloccalcreport where fid between 320000 and 329999;
delete from t_cad_mfgfeealloccoentry where fid between 320000 and 329999;
delete from t_cad_mfgfeeallocco where fid between 320000 and 329999;
delete from t_bd_period where fid between 320000 and 329999;
delete from t_bd_currency where fid between 320000 and 329999;
delete from t_bos_costcenter where fid between 320000 and 329999;
delete from t_cad_costobject where fid between 320000 and 329999;
delete from t_cad_factnedoutputbillentry where fid between 320000 and 329999;
delete from t_cad_factnedoutputbill where fid between 320000 and 329999;
delete from t_cad_plannedoutputbill where fid between 320000 and 329999;
delete from t_sca_resourceuseentry where fid between 320000 and 329999;
delete from t_sca_resourceuse where fid between 320000 and 329999;
delete from t_mpdm_resourcesentry where fid between 320000 and 329999;
delete from t_mpdm_resources where fid between 320000 and 329999;
delete from t_cad_costdriverresource where fid between 320000 and 329999;
delete from t_cad_costdriver where fid between 320000 and 329999;
delete from t_sca_diycostdriverentry where fid between 320000 and 329999;
delete from t_sca_diycostdriver where fid between 320000 and 329999;
delete from t_aca_equivalententry where fid between 320000 and 329999;
delete from t_aca_equivalent where fid between 320000 and 329999;
delete from t_aca_wipcostcheckentry where fid between 320000 and 329999;
delete from t_aca_wipcostcheck where fid between 320000 and 329999;
delete from t_cad_productintogroupentry where fid between 320000 and 329999;
delete from t_cad_productintogroup where fid between 320000 and 329999;
delete from t_bos_appparameter where fid between 320000 and 329999;
delete from t_cad_bgparam where fid between 320000 and 329999;
insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (320001, 'P320001', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
insert into t_bd_currency (fid, fnumber, famtprecision) values (320002, 'C320002', 2);
insert into t_bos_costcenter (fid, fnumber, fname) values (320021, 'CC21', 'Center 21'), (320022, 'CC22', 'Center 22'),
  (320023, 'CC23', 'Center 23'), (320024, 'CC24', 'Center 24'), (320025, 'CC25', 'Center 25'), (320029, 'CC29', 'Center 29');
-- 320043 is outsourced, 320044 is no product (type 'P').
insert into t_cad_costobject (fid, fproducttype, fisoutsource, fmaterialid) values (320041, 'C', '0', 320031),
  (320042, 'C', '0', 320032), (320043, 'C', '1', 320033), (320044, 'P', '0', 320034);
-- Completion: 320051/52 finish 1:2 (320054 on the non-product object), 320053 outsourced, 320057 zero,
-- 320055/56 the two factories of org 320400.
insert into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostcenterid, fcompleteqty, fappnum, fbookdate) values
  (320051, 'FO51', 'C', 320100, 0, 320021, 1, 'sca', '2026-01-10 00:00:00'), (320052, 'FO52', 'C', 320100, 0, 320021, 2, 'sca', '2026-01-11 00:00:00'),
  (320053, 'FO53', 'C', 320100, 0, 320021, 5, 'sca', '2026-01-12 00:00:00'), (320054, 'FO54', 'C', 320100, 0, 320021, 7, 'sca', '2026-01-12 00:00:00'),
  (320057, 'FO57', 'C', 320100, 0, 320024, 0, 'sca', '2026-01-12 00:00:00'),
  (320055, 'FO55', 'C', 320400, 320401, 320025, 1, 'sca', '2026-01-12 00:00:00'), (320056, 'FO56', 'C', 320400, 320402, 320025, 1, 'sca', '2026-01-12 00:00:00');
insert into t_cad_factnedoutputbillentry (fentryid, fid, fseq, fcostobjectid) values (320051, 320051, 1, 320041), (320052, 320052, 1, 320042),
  (320053, 320053, 1, 320043), (320054, 320054, 1, 320044), (320057, 320057, 1, 320041), (320055, 320055, 1, 320041), (320056, 320056, 1, 320042);
insert into t_cad_plannedoutputbill (fid, fbillno, fbillstatus, faccountorgid, fcostcenterid, fcostobjectid, fqty, fwipqty, fappnum, fbizdate) values
  (320061, 'PO61', 'C', 320100, 320021, 320041, 3, 1, 'sca', '2026-01-05 00:00:00'), (320062, 'PO62', 'C', 320100, 320021, 320042, 1, 0, 'sca', '2026-01-05 00:00:00');
-- Machine hours: workhour 10 turns 2 into 120 minutes.
insert into t_mpdm_resources (fid, fstatus) values (320091, 'C');
insert into t_mpdm_resourcesentry (fentryid, fid, fseq, fitemclasstype) values (320091, 320091, 1, 'mpdm_equipment');
insert into t_sca_resourceuse (fid, fbillno, fbillstatus, forgid, fcostcenterid, fresourceid, fappnum, fbookdate) values
  (320071, 'RU71', 'C', 320100, 320021, 320091, 'sca', '2026-01-10 00:00:00'), (320074, 'RU74', 'C', 320300, 320023, 320091, 'eca', '2026-01-10 00:00:00');
insert into t_sca_resourceuseentry (fentryid, fid, fseq, fcostobjectid, fmaterialid, fworkhour, ffacthour, ffactuse) values
  (320711, 320071, 1, 320041, 320031, 10, 2, 0), (320712, 320071, 2, 320042, 320032, 0, 60, 0),
  (320741, 320074, 1, 320041, 320031, 0, 0, 1), (320742, 320074, 2, 320042, 320032, 0, 0, 3);
-- User-defined drivers 320081 (sca) and 320083 (eca); 320084 is eca's resource-linked driver.
insert into t_cad_costdriver (fid, fstatus, fenable, fappnum, fallocclass, fislinkresource, fmatchpattern) values
  (320081, 'C', '1', 'sca', 'COSTOBJECT', '0', ''), (320083, 'C', '1', 'eca', 'COSTOBJECT', '0', ''), (320084, 'C', '1', 'eca', 'COSTOBJECT', '1', 'resource');
insert into t_cad_costdriverresource (fpkid, fid, fbasedataid) values (320084, 320084, 320091);
insert into t_sca_diycostdriver (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate) values
  (320072, 'DIY72', 320100, 320011, 320021, 320081, 'sca', 320001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (320073, 'DIY73', 320300, 320011, 320023, 320083, 'eca', 320001, '2026-01-01 00:00:00', '2027-01-01 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fcostobjectid, fentryqty) values
  (320721, 320072, 1, 320041, 1), (320722, 320072, 2, 320042, 4), (320731, 320073, 1, 320041, 2), (320732, 320073, 2, 320042, 3);
insert into t_aca_equivalent (fid, fbillno, forgid, fcostaccountid, fperiodid) values (320063, 'EQ63', 320200, 320011, 320001);
insert into t_aca_equivalententry (fentryid, fid, fseq, fcostcenterid, fcostobjectid, fmaterialid, ftotalvalen) values
  (320631, 320063, 1, 320022, 320041, 320031, 1), (320632, 320063, 2, 320022, 320042, 320032, 3);
insert into t_aca_wipcostcheck (fid, forgid, fcostaccountid, fperiodid) values (320064, 320200, 320011, 320001);
insert into t_aca_wipcostcheckentry (fentryid, fid, fseq, fcostcenterid, fcostobjectid, fmaterialid, fendproducting) values
  (320641, 320064, 1, 320022, 320041, 320031, 3), (320642, 320064, 2, 320022, 320042, 320032, 2);
-- Product groups: 320095 (type 3) holds material 320031 only; 320096 is of another type.
insert into t_cad_productintogroup (fid, fgrouptype) values (320095, '3'), (320096, '1');
insert into t_cad_productintogroupentry (fentryid, fid, fseq, fmaterialid) values (320095, 320095, 1, 320031), (320096, 320096, 1, 320032);
insert into t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fkey, fvalue) values
  (320401, '/KIUHEXROK3D', '10', 320400, 0, 'multifactoryaccount', 'true');
-- Allocation bills, amount 100 each, by driver: 320701 finish, 320702 planned, 320703 WIP, 320704 machine hours,
-- 320705 user-defined, 320706 outsourced finish, 320708/09 finish in product groups, 320710 none, 320711 zero,
-- 320712 no period; 320721 aca equivalent, 320722 aca period-end WIP; 320731 eca user-defined, 320732 eca resource;
-- 320741 multi-factory.
insert into t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fcurrencyid, fmanuorgid, fbenefcostcenterid, fcostdriverid, fproductgroupid, famount, fallocstatus) values
  (320701, 'IA701', 320100, 320011, 320001, 320002, 0, 320021, 844089614712364032, 0, 100, '0'),
  (320702, 'IA702', 320100, 320011, 320001, 320002, 0, 320021, 844089929922698240, 0, 100, '0'),
  (320703, 'IA703', 320100, 320011, 320001, 320002, 0, 320021, 844090213742861312, 0, 100, '0'),
  (320704, 'IA704', 320100, 320011, 320001, 320002, 0, 320021, 1028144987130497024, 0, 100, '0'),
  (320705, 'IA705', 320100, 320011, 320001, 320002, 0, 320021, 320081, 0, 100, '0'),
  (320706, 'IA706', 320100, 320011, 320001, 320002, 0, 320021, 844089614712364033, 0, 100, '0'),
  (320708, 'IA708', 320100, 320011, 320001, 320002, 0, 320021, 844089614712364032, 320095, 100, '0'),
  (320709, 'IA709', 320100, 320011, 320001, 320002, 0, 320021, 844089614712364032, 320096, 100, '0'),
  (320710, 'IA710', 320100, 320011, 320001, 320002, 0, 320029, 844089614712364032, 0, 100, '0'),
  (320711, 'IA711', 320100, 320011, 320001, 320002, 0, 320024, 844089614712364032, 0, 100, '0'),
  (320712, 'IA712', 320100, 320011, 320009, 320002, 0, 320021, 844089614712364032, 0, 100, '0'),
  (320721, 'IA721', 320200, 320011, 320001, 320002, 0, 320022, 844090490004888587, 0, 100, '0'),
  (320722, 'IA722', 320200, 320011, 320001, 320002, 0, 320022, 844090490004888586, 0, 100, '0'),
  (320731, 'IA731', 320300, 320011, 320001, 320002, 0, 320023, 320083, 0, 100, '0'),
  (320732, 'IA732', 320300, 320011, 320001, 320002, 0, 320023, 320084, 0, 100, '0'),
  (320741, 'IA741', 320400, 320011, 320001, 320002, 320401, 320025, 844089614712364032, 0, 100, '0');
