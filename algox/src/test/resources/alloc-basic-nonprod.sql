-- Basic production and non-production allocation tests (ids 310000-319999). One org per scenario:
-- 310201 DIY split (sca/aca/eca) and type B bills, 310202 preset driver, fallback and onward allocation,
-- 310203 execution conditions, 310204 several standards, 310205 no standard / zero values, 310206 circular,
-- 310207 two chains to one center, 310208 non-production (multi-factory). Centers 310101-310108 (A-H), items 310011-310013, drivers 310021-310023;
-- the preset (system) drivers keep the ids the code names.
delete from t_cad_allocreportdetail where fentryid in (select e.fentryid from t_cad_allocreportentry e
  join t_cad_allocreport r on r.fid = e.fid where r.forgid between 310000 and 319999);
delete from t_cad_allocreportentry where fid in (select fid from t_cad_allocreport where forgid between 310000 and 319999);
delete from t_cad_allocreport where forgid between 310000 and 319999;
delete from t_cad_basicallocentry where fid between 310000 and 319999;
delete from t_cad_basicpcomsubentry where fentryid between 310000 and 319999;
delete from t_cad_basicpparsubentry where fentryid between 310000 and 319999;
delete from t_cad_basicpcomentry where fid between 310000 and 319999;
delete from t_cad_basicpparentry where fid between 310000 and 319999;
delete from t_cad_basicalloc where fid between 310000 and 319999;
delete from t_cad_nonprodallocentry where fid between 310000 and 319999;
delete from t_cad_nonprodalloc where fid between 310000 and 319999;
delete from t_sca_mfgfeeallocstdsubentry where fdetailid between 310000 and 319999;
delete from t_sca_mfgfeeallocstdentry where fentryid between 310000 and 319999;
delete from t_sca_mfgfeeallocstdnew where fid between 310000 and 319999;
delete from t_sca_diycostdriverentry where fentryid between 310000 and 319999;
delete from t_sca_diycostdriver where fid between 310000 and 319999;
delete from t_cad_costcentergroupentry where fentryid between 310000 and 319999;
delete from t_cad_costcentergroup where fid between 310000 and 319999;
delete from t_cad_plannedoutputbill where fid between 310000 and 319999;
delete from t_cad_factnedoutputbillentry where fentryid between 310000 and 319999;
delete from t_cad_factnedoutputbill where fid between 310000 and 319999;
delete from t_sca_resourceuseentry where fentryid between 310000 and 319999;
delete from t_sca_resourceuse where fid between 310000 and 319999;
delete from t_cad_debugsetting where fid between 310000 and 319999;
merge into t_bd_period (fid, fnumber, fbegindate, fenddate) key (fid)
  values (310001, '2026-01', '2026-01-01 00:00:00', '2026-01-31 23:59:59');
merge into t_bd_currency (fid, fnumber, famtprecision) key (fid) values (310002, 'C310002', 2);
merge into t_bd_expenseitem (fid, fnumber, fname) key (fid)
  values (310011, 'E1', 'Power'), (310012, 'E2', 'Rent'), (310013, 'E3', 'Water');
merge into t_bos_costcenter (fid, fnumber, fname, faccountorgid, forgduty) key (fid) values
  (310101, 'A', 'Center A', 310201, 4), (310102, 'B', 'Center B', 310201, 4), (310103, 'C', 'Center C', 310201, 4),
  (310104, 'D', 'Center D', 310201, 4), (310105, 'E', 'Center E', 310201, 4), (310106, 'F', 'Center F', 310201, 4),
  (310107, 'G', 'Center G', 310201, 4), (310108, 'H', 'Center H', 310201, 4);
merge into t_cad_costdriver (fid, fnumber, fstatus, fenable, fappnum, fallocclass) key (fid)
  values (310021, 'D1', 'C', '1', 'sca', 'COSTCENTER'), (310022, 'D2', 'C', '1', 'sca', 'COSTCENTER'),
  (844089929922698240, 'PLANQTY', 'C', '1', 'sca', 'COSTCENTER'),
  (844089929922698251, 'PLANQTY2', 'C', '1', 'aca', 'COSTCENTER');
merge into t_cad_costdriver (fid, fnumber, fstatus, fenable, fappnum, fallocclass, fislinkresource, fmatchpattern, fmatchreport)
  key (fid) values (310023, 'D3', 'C', '1', 'eca', 'COSTCENTER', '1', 'resource', 'total');
merge into t_cad_costdriverresource (fpkid, fid, fbasedataid) key (fpkid) values (310024, 310023, 310031);
merge into t_mpdm_resources (fid, fnumber, fstatus) key (fid) values (310031, 'R1', 'C');
merge into t_mpdm_resourcesentry (fentryid, fid, fseq, fitemclasstype) key (fentryid) values (310032, 310031, 1, 'mpdm_manuperson');
-- Standards: sender center, expense item, driver, beneficiaries (sub-entries). allocmold C basic, A non-production.
insert into t_sca_mfgfeeallocstdnew (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostcenterid, fcostcentergroupid,
  fissender, fisexpense, fisbeneficiary, fallocmold, fexecondition, fappnum) values
  (310301, 'S1', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310302, 'S2', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'C', '', 'aca'),
  (310303, 'S3', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'C', '', 'eca'),
  (310305, 'S5', 'C', 310201, 310201, 310106, 0, '1', '1', '1', 'C', '', 'aca'),
  (310306, 'S6', 'C', 310201, 310201, 310106, 0, '1', '1', '1', 'C', '', 'eca'),
  (310307, 'S7', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'A', '', 'sca'),
  (310308, 'S8', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'A', '', 'aca'),
  (310309, 'S9', 'C', 310201, 310201, 310101, 0, '1', '1', '1', 'A', '', 'eca'),
  (310311, 'S11', 'C', 310202, 310202, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310312, 'S12', 'C', 310202, 310202, 310102, 0, '1', '1', '1', 'C', '', 'sca'),
  (310313, 'S13', 'C', 310202, 310202, 310106, 0, '1', '1', '1', 'C', '', 'sca'),
  (310321, 'S21', 'C', 310203, 310203, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310322, 'S22', 'C', 310203, 310203, 310107, 0, '1', '1', '1', 'C', 'NO_WORK', 'sca'),
  (310323, 'S23', 'C', 310203, 310203, 310108, 0, '1', '1', '1', 'C', 'NO_COM', 'sca'),
  (310331, 'S31', 'C', 310204, 310204, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310332, 'S32', 'C', 310204, 310204, 0, 310601, '0', '1', '1', 'C', '', 'sca'),
  (310341, 'S41', 'C', 310205, 310205, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310351, 'S51', 'C', 310206, 310206, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310352, 'S52', 'C', 310206, 310206, 310102, 0, '1', '1', '1', 'C', '', 'sca'),
  (310371, 'S71', 'C', 310207, 310207, 310101, 0, '1', '1', '1', 'C', '', 'sca'),
  (310372, 'S72', 'C', 310207, 310207, 310102, 0, '1', '1', '1', 'C', '', 'sca'),
  (310373, 'S73', 'C', 310207, 310207, 310103, 0, '1', '1', '1', 'C', '', 'sca'),
  (310374, 'S74', 'C', 310207, 310207, 310104, 0, '1', '1', '1', 'C', '', 'sca'),
  (310381, 'S81', 'C', 310208, 310208, 310101, 0, '1', '1', '1', 'A', '', 'sca'),
  (310382, 'S82', 'C', 310208, 310208, 310106, 0, '1', '1', '1', 'A', '', 'sca'),
  (310383, 'S83', 'C', 310208, 310208, 310108, 0, '1', '1', '1', 'A', '', 'sca');
insert into t_sca_mfgfeeallocstdentry (fentryid, fid, fseq, fexpenseitemid, fcostdriverid) values
  (310401, 310301, 1, 310011, 310021), (310402, 310302, 1, 310011, 310021), (310403, 310303, 1, 310011, 310021),
  (310405, 310305, 1, 310012, 844089929922698251),
  (310406, 310306, 1, 310012, 310023), (310407, 310307, 1, 310011, 310021), (310408, 310308, 1, 310011, 310021),
  (310409, 310309, 1, 310011, 310021),
  (310411, 310311, 1, 310011, 844089929922698240), (310412, 310312, 1, 310011, 310021), (310413, 310313, 1, 310012, 310022),
  (310421, 310321, 1, 310011, 310021), (310422, 310322, 1, 310011, 310021), (310423, 310323, 1, 310012, 310021),
  (310431, 310331, 1, 310011, 310021), (310432, 310332, 1, 310011, 310021), (310441, 310341, 1, 310011, 310021),
  (310451, 310351, 1, 310011, 310021), (310452, 310352, 1, 310011, 310021),
  (310471, 310371, 1, 310011, 310021), (310472, 310372, 1, 310011, 310021), (310473, 310373, 1, 310011, 310021),
  (310474, 310374, 1, 310011, 310021),
  (310481, 310381, 1, 310011, 310021), (310482, 310382, 1, 310012, 844089929922698240),
  (310483, 310383, 1, 310011, 310021);
insert into t_sca_mfgfeeallocstdsubentry (fdetailid, fentryid, fseq, fbenefcostcenterid) values
  (310501, 310401, 1, 310102), (310502, 310401, 2, 310103), (310503, 310402, 1, 310102), (310504, 310402, 2, 310103),
  (310505, 310403, 1, 310102), (310506, 310403, 2, 310103),
  (310509, 310405, 1, 310102), (310510, 310405, 2, 310103), (310517, 310406, 1, 310102), (310518, 310406, 2, 310103),
  (310519, 310407, 1, 310102), (310520, 310407, 2, 310103), (310525, 310408, 1, 310102), (310526, 310408, 2, 310103),
  (310527, 310409, 1, 310102), (310528, 310409, 2, 310103),
  (310511, 310411, 1, 310102), (310512, 310411, 2, 310103), (310513, 310412, 1, 310104), (310514, 310412, 2, 310105),
  (310515, 310413, 1, 310102), (310516, 310413, 2, 310103),
  (310521, 310421, 1, 310102), (310522, 310421, 2, 310107), (310523, 310422, 1, 310102), (310524, 310423, 1, 310102),
  (310531, 310431, 1, 310102), (310532, 310432, 1, 310103), (310541, 310441, 1, 310102), (310542, 310441, 2, 310103),
  (310551, 310451, 1, 310102), (310552, 310452, 1, 310101),
  (310571, 310471, 1, 310102), (310572, 310471, 2, 310103), (310573, 310472, 1, 310104), (310574, 310473, 1, 310104),
  (310575, 310474, 1, 310105), (310576, 310474, 2, 310106),
  (310581, 310481, 1, 310102), (310582, 310481, 2, 310103), (310583, 310482, 1, 310102), (310584, 310482, 2, 310103),
  (310585, 310483, 1, 310102), (310586, 310483, 2, 310103);
-- A sender group holding center A makes org 310204 have several standards on A.
insert into t_cad_costcentergroup (fid, fnumber, forgid, fstatus, fenable, feffectdate, fexpdate)
  values (310601, 'G1', 310204, 'C', '1', '2000-01-01 00:00:00', '2099-12-31 00:00:00');
insert into t_cad_costcentergroupentry (fentryid, fid, fseq, fcostcenterid) values (310611, 310601, 1, 310101);
-- User-defined driver values: sender center (0 = any), beneficiaries and quantities.
insert into t_sca_diycostdriver (fid, fbillno, forgid, fmanuorgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum,
  feffectperiodid, feffectdate, fexpdate) values
  (310701, 'V1', 310201, 310201, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310702, 'V2', 310201, 310201, 310003, 310101, 310021, 'aca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310703, 'V3', 310201, 310201, 310003, 310101, 310021, 'eca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310711, 'V11', 310202, 310202, 310003, 310102, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310712, 'V12', 310202, 310202, 310003, 0, 310022, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310721, 'V21', 310203, 310203, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310722, 'V22', 310203, 310203, 310003, 310107, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310723, 'V23', 310203, 310203, 310003, 310108, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310741, 'V41', 310205, 310205, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310751, 'V51', 310206, 310206, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310752, 'V52', 310206, 310206, 310003, 310102, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310771, 'V71', 310207, 310207, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310772, 'V72', 310207, 310207, 310003, 310102, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310773, 'V73', 310207, 310207, 310003, 310103, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310774, 'V74', 310207, 310207, 310003, 310104, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310781, 'V81', 310208, 310208, 310003, 310101, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00'),
  (310783, 'V83', 310208, 310208, 310003, 310108, 310021, 'sca', 310001, '2025-01-01 00:00:00', '2099-01-01 00:00:00');
insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fentryqty) values
  (310801, 310701, 1, 310102, 30), (310802, 310701, 2, 310103, 70), (310803, 310702, 1, 310102, 50),
  (310804, 310702, 2, 310103, 50), (310805, 310703, 1, 310102, 25), (310806, 310703, 2, 310103, 75),
  (310811, 310711, 1, 310104, 1), (310812, 310711, 2, 310105, 3), (310813, 310712, 1, 310102, 1), (310814, 310712, 2, 310103, 1),
  (310821, 310721, 1, 310102, 30), (310822, 310721, 2, 310107, 70), (310823, 310722, 1, 310102, 1), (310824, 310723, 1, 310102, 1),
  (310841, 310741, 1, 310102, 0), (310842, 310741, 2, 310103, 0),
  (310851, 310751, 1, 310102, 1), (310852, 310752, 1, 310101, 1),
  (310871, 310771, 1, 310102, 1), (310872, 310771, 2, 310103, 3), (310873, 310772, 1, 310104, 1), (310874, 310773, 1, 310104, 1),
  (310875, 310774, 1, 310105, 1), (310876, 310774, 2, 310106, 1),
  (310881, 310781, 1, 310102, 30), (310882, 310781, 2, 310103, 70), (310883, 310783, 1, 310102, 0), (310884, 310783, 2, 310103, 0);
-- Preset driver sources: planned quantities (B 1, C 2 in orgs 310202 and 310208; aca in 310201) and
-- resource hours (eca, B 1, C 4).
insert into t_cad_plannedoutputbill (fid, fbillno, fbillstatus, faccountorgid, fmanuorgid, fcostcenterid, fqty, fappnum, fbizdate) values
  (310907, 'P7', 'C', 310201, 310201, 310102, 1, 'aca', '2026-01-15 00:00:00'),
  (310908, 'P8', 'C', 310201, 310201, 310103, 3, 'aca', '2026-01-15 00:00:00'),
  (310901, 'P1', 'C', 310202, 310202, 310102, 1, 'sca', '2026-01-15 00:00:00'),
  (310902, 'P2', 'C', 310202, 310202, 310103, 2, 'sca', '2026-01-15 00:00:00'),
  (310903, 'P3', 'C', 310208, 310208, 310102, 1, 'sca', '2026-01-15 00:00:00'),
  (310904, 'P4', 'C', 310208, 310208, 310103, 2, 'sca', '2026-01-15 00:00:00');
insert into t_sca_resourceuse (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostcenterid, fresourceid, fappnum, fbookdate) values
  (310921, 'R1', 'C', 310201, 310201, 310102, 310031, 'eca', '2026-01-15 00:00:00'),
  (310922, 'R2', 'C', 310201, 310201, 310103, 310031, 'eca', '2026-01-15 00:00:00');
insert into t_sca_resourceuseentry (fentryid, fid, fseq, ffacthour) values (310923, 310921, 1, 1), (310924, 310922, 1, 4);
-- H (NO_COM) has a completion in 310203, so its standard does not apply.
insert into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, forgid, fmanuorgid, fcostcenterid, fcompleteqty, fappnum, fbookdate)
  values (310911, 'F1', 'C', 310203, 310203, 310108, 5, 'sca', '2026-01-15 00:00:00');
insert into t_cad_factnedoutputbillentry (fentryid, fid, fseq) values (310912, 310911, 1);
-- Basic bills X* (X2 of type B with a com and a parallel entry), non-production bills N*.
insert into t_cad_basicalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  fsrcbilltype, famount, fexpenseitemid, fallocstatus, fappnum) values
  (311001, 'X1', 310201, 310003, 310001, 310201, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311002, 'X2', 310201, 310003, 310001, 310201, 310002, 310101, 'B', 150, 310011, '0', 'sca'),
  (311003, 'X3', 310201, 310003, 310001, 310201, 310002, 310106, 'A', 100, 310012, '0', 'sca'),
  (311011, 'X11', 310202, 310003, 310001, 310202, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311012, 'X12', 310202, 310003, 310001, 310202, 310002, 310106, 'A', 100, 310012, '0', 'sca'),
  (311021, 'X21', 310203, 310003, 310001, 310203, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311022, 'X22', 310203, 310003, 310001, 310203, 310002, 310108, 'A', 100, 310012, '0', 'sca'),
  (311023, 'X23', 310203, 310003, 310001, 310203, 310002, 310107, 'A', 100, 310011, '0', 'sca'),
  (311031, 'X31', 310204, 310003, 310001, 310204, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311041, 'X41', 310205, 310003, 310001, 310205, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311042, 'X42', 310205, 310003, 310001, 310205, 310002, 310102, 'A', 100, 310011, '0', 'sca'),
  (311051, 'X51', 310206, 310003, 310001, 310206, 310002, 310101, 'A', 1000, 310011, '0', 'sca'),
  (311071, 'X71', 310207, 310003, 310001, 310207, 310002, 310101, 'A', 1000, 310011, '0', 'sca');
insert into t_cad_basicpcomentry (fentryid, fid, fseq, fcomexpenseitemid, fcomcostdriverid, fallocamount)
  values (311101, 311002, 1, 310011, 310021, 100);
insert into t_cad_basicpparentry (fentryid, fid, fseq, fcomparexpitemid, fparexpenseitemid, fparallocamount)
  values (311111, 311002, 1, 310011, 310013, 50);
insert into t_cad_nonprodalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  fexpenseitemid, famount, fallocstatus, fappnum) values
  (311080, 'N0', 310201, 310003, 310001, 310201, 310002, 310101, 310011, 1000, '0', 'sca'),
  (311081, 'N1', 310208, 310003, 310001, 310208, 310002, 310101, 310011, 1000, '0', 'sca'),
  (311082, 'N2', 310208, 310003, 310001, 310208, 310002, 310106, 310012, 100, '0', 'sca'),
  (311083, 'N3', 310208, 310003, 310001, 310208, 310002, 310108, 310011, 100, '0', 'sca'),
  (311084, 'N4', 310208, 310003, 310001, 310208, 310002, 310105, 310011, 100, '0', 'sca'),
  (311085, 'N5', 310208, 310003, 310001, 310208, 310002, 310101, 310011, 50, '0', 'sca');
-- Org 310208 accounts per factory (multi-factory on).
merge into t_bos_appparameter (fid, fappid, fviewtype, forgid, facctbook, fkey, fvalue)
  key (fid) values (310010, '/KIUHEXROK3D', '10', 310208, 0, 'multifactoryaccount', 'true');
