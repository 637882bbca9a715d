-- Compound cost driver tests (ids 330000-339999). Org 330100 (sca), sender center 330021, beneficiaries
-- 330022-330024, cost objects 330041/42 (materials 330031/32); org 330200 holds the broken standard.
-- Cost-center drivers: 330081 {22:1, 23:3, 24:2}, 330082 {22:5, 23:0} (custom), 330094 resource use {22:10}.
-- Cost-object drivers: 330083 {41:2, 42:4}, 330084 {41:8}; material driver 330087 {31:30, 32:10}.
delete from t_cad_allocreportdetail where fentryid in (select e.fentryid from t_cad_allocreportentry e
  join t_cad_allocreport r on r.fid = e.fid where r.forgid between 330000 and 339999);
delete from t_cad_allocreportentry where fid in (select fid from t_cad_allocreport where forgid between 330000 and 339999);
delete from t_cad_allocreport where forgid between 330000 and 339999;
delete from t_cad_alloccreportentry where fid in (select fid from t_cad_alloccalcreport where forgid between 330000 and 339999);
delete from t_cad_alloccalcreport where forgid between 330000 and 339999;
delete from t_cad_mfgfeealloccoentry where fid between 330000 and 339999;
delete from t_cad_mfgfeeallocco where fid between 330000 and 339999;
delete from t_cad_nonprodallocentry where fid between 330000 and 339999;
delete from t_cad_nonprodalloc where fid between 330000 and 339999;
delete from t_sca_overheadallotcostentry where fid between 330000 and 339999;
delete from t_sca_overheadallotcost where fid between 330000 and 339999;
delete from t_sca_mfgfeeallocstdsubentry where fdetailid between 330000 and 339999;
delete from t_sca_mfgfeeallocstdentry where fid between 330000 and 339999;
delete from t_sca_mfgfeeallocstdnew where fid between 330000 and 339999;
delete from t_sca_diycostdriverentry where fid between 330000 and 339999;
delete from t_sca_diycostdriver where fid between 330000 and 339999;
delete from t_sca_resourceuseentry where fid between 330000 and 339999;
delete from t_sca_resourceuse where fid between 330000 and 339999;
delete from t_mpdm_resources where fid between 330000 and 339999;
delete from t_cad_costdriverresource where fid between 330000 and 339999;
delete from t_cad_costdriver where fid between 330000 and 339999;
delete from t_cad_costobject where fid between 330000 and 339999;
delete from t_bd_currency where fid between 330000 and 339999;
delete from t_bd_period where fid between 330000 and 339999;
insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (330001, 'P330001', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
insert into t_bd_currency (fid, fnumber, famtprecision) values (330002, 'C330002', 2);
insert into t_cad_costobject (fid, fproducttype, fisoutsource, fmaterialid) values (330041, 'C', '0', 330031), (330042, 'C', '0', 330032);
-- Compound: 330085 = 330081*2+330082, 330088 = 330083*330087; 330089 names itself, 330090 names the disabled
-- 330093, 330095 has an unmatched bracket.
insert into t_cad_costdriver (fid, fnumber, fname, fstatus, fenable, fappnum, fallocclass, fislinkresource, fmatchpattern, fiscomplexcd, fformula) values
  (330081, 'D81', 'Area', 'C', '1', 'sca', 'COSTCENTER', '0', '', '0', ''), (330082, 'D82', 'Heads', 'C', '1', 'sca', 'COSTCENTER', '0', '', '0', ''),
  (330083, 'D83', 'Hours', 'C', '1', 'sca', 'COSTOBJECT', '0', '', '0', ''), (330084, 'D84', 'Runs', 'C', '1', 'sca', 'COSTOBJECT', '0', '', '0', ''),
  (330087, 'D87', 'Weight', 'C', '1', 'sca', 'MATERIAL', '0', '', '0', ''), (330093, 'D93', 'Off', 'C', '0', 'sca', 'COSTCENTER', '0', '', '0', ''),
  (330094, 'D94', 'Machine', 'C', '1', 'sca', 'COSTCENTER', '1', 'resource', '0', ''),
  (330085, 'K85', 'Mixed', 'C', '1', 'sca', '', '0', '', '1', '330081*2+330082'), (330088, 'K88', 'Load', 'C', '1', 'sca', '', '0', '', '1', '330083*330087'),
  (330089, 'K89', 'Self', 'C', '1', 'sca', '', '0', '', '1', '330089+1'), (330090, 'K90', 'Disabled', 'C', '1', 'sca', '', '0', '', '1', '330081+330093'),
  (330095, 'K95', 'Bracket', 'C', '1', 'sca', '', '0', '', '1', '(330081+330082');
insert into t_cad_costdriverresource (fpkid, fid, fbasedataid) values (330094, 330094, 330091);
insert into t_mpdm_resources (fid, fstatus) values (330091, 'C');
insert into t_sca_resourceuse (fid, fbillno, fbillstatus, forgid, fcostcenterid, fresourceid, fappnum, fbookdate) values
  (330075, 'RU75', 'C', 330100, 330022, 330091, 'sca', '2026-01-10 00:00:00');
insert into t_sca_resourceuseentry (fentryid, fid, fseq, ffactuse) values (330751, 330075, 1, 10);
insert into t_sca_diycostdriver (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum, feffectperiodid, feffectdate, fexpdate) values
  (330071, 'DIY71', 330100, 330011, 330021, 330081, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (330072, 'DIY72', 330100, 330011, 330021, 330082, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (330073, 'DIY73', 330100, 330011, 330021, 330083, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (330074, 'DIY74', 330100, 330011, 330021, 330084, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (330077, 'DIY77', 330100, 330011, 330021, 330087, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
  (330076, 'DIY76', 330200, 330011, 330021, 330083, 'sca', 330001, '2026-01-01 00:00:00', '2027-01-01 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fcostobjectid, fmatnumid, fentryqty) values
  (330711, 330071, 1, 330022, 0, 0, 1), (330712, 330071, 2, 330023, 0, 0, 3), (330713, 330071, 3, 330024, 0, 0, 2),
  (330721, 330072, 1, 330022, 0, 0, 5), (330722, 330072, 2, 330023, 0, 0, 0), (330731, 330073, 1, 0, 330041, 0, 2),
  (330732, 330073, 2, 0, 330042, 0, 4), (330741, 330074, 1, 0, 330041, 0, 8), (330771, 330077, 1, 0, 0, 330031, 30),
  (330772, 330077, 2, 0, 0, 330032, 10), (330761, 330076, 1, 0, 330041, 0, 1);
-- Non-production standard of 330021 by 330085, and bill 330601 of 1700 on it.
insert into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fcostcenterid, fissender, fisexpense, fisbeneficiary, fallocmold, fappnum) values
  (330061, 'STD61', 'C', 330100, 330021, '1', '1', '1', 'A', 'sca');
insert into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values (330611, 330061, 1, 330051, 330085);
insert into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid) values
  (330612, 330611, 1, 330022), (330613, 330611, 2, 330023), (330614, 330611, 3, 330024);
insert into t_cad_nonprodalloc (fid, fbillno, fbillstatus, forgid, fcostaccountid, fperiodid, fcurrencyid, fcostcenterid, fexpenseitemid, famount, fallocstatus, fappnum) values
  (330601, 'NP601', 'C', 330100, 330011, 330001, 330002, 330021, 330051, 1700, '0', 'sca');
-- Cost-object standards: 330088 in org 330100 (bill 330701 of 1000), 330090 in org 330200, whose bill 330702
-- goes by 330083.
insert into t_sca_overheadallotcost (fid, fbillno, fbillstatus, forgid, fcostcenterid) values
  (330065, 'OH65', 'C', 330100, 330021), (330066, 'OH66', 'C', 330200, 330021);
insert into t_sca_overheadallotcostentry (fentryid, fid, fseq, fcostdriverid) values (330651, 330065, 1, 330088), (330661, 330066, 1, 330090);
insert into t_cad_mfgfeeallocco (fid, fbillno, forgid, fcostaccountid, fperiodid, fcurrencyid, fbenefcostcenterid, fcostdriverid, famount, fallocstatus) values
  (330701, 'IA701', 330100, 330011, 330001, 330002, 330021, 330088, 1000, '0'),
  (330702, 'IA702', 330200, 330011, 330001, 330002, 330021, 330083, 1000, '0');
