-- Fee import tests (ids 340000-349999): org 340100 per-kind rows, org 340110 merge/zero/referenced
-- rows, org 340120 an auxiliary production bill.
delete from t_cad_mfgfeebill where fid between 340000 and 349999;
delete from t_cad_auxprodallocentry where fid between 340000 and 349999;
delete from t_cad_auxprodallocexpentry where fid in (select fid from t_cad_auxprodalloc where forgid between 340000 and 349999);
delete from t_cad_auxprodalloc where forgid between 340000 and 349999;
delete from t_cad_nonprodalloc where forgid between 340000 and 349999;
delete from t_cad_basicpcomentry where fid in (select fid from t_cad_basicalloc where forgid between 340000 and 349999);
delete from t_cad_basicpparentry where fid in (select fid from t_cad_basicalloc where forgid between 340000 and 349999);
delete from t_cad_basicalloc where forgid between 340000 and 349999;
delete from t_cad_mfgfeealloccocomexp where fid in (select fid from t_cad_mfgfeeallocco where forgid between 340000 and 349999);
delete from t_cad_mfgfeealloccosrcexp where fid in (select fid from t_cad_mfgfeeallocco where forgid between 340000 and 349999);
delete from t_cad_mfgfeeallocco where forgid between 340000 and 349999;
insert into t_cad_mfgfeebill (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  fexpenseitemid, ftotalamount, fappnum) values
  (340001, 'FB1', 340100, 340200, 202601, 340100, 340500, 340301, 340401, 100, 'sca'),
  (340002, 'FB2', 340100, 340200, 202601, 340100, 340500, 340301, 340402, 50, 'sca'),
  (340003, 'FB3', 340100, 340200, 202601, 340100, 340500, 340301, 340401, 20, 'sca'),
  (340004, 'FB4', 340100, 340200, 202601, 340100, 340500, 340302, 340401, 30, 'sca'),
  (340011, 'FB11', 340110, 340200, 202601, 340110, 340500, 340301, 340401, 100, 'sca'),
  (340012, 'FB12', 340110, 340200, 202601, 340110, 340500, 340301, 340402, 50, 'sca'),
  (340013, 'FB13', 340110, 340200, 202601, 340110, 340500, 340302, 340401, 40, 'sca'),
  (340014, 'FB14', 340110, 340200, 202601, 340110, 340500, 340302, 340401, -40, 'sca'),
  (340015, 'FB15', 340110, 340200, 202601, 340110, 340500, 340301, 340401, 0, 'sca');
-- Allocated auxiliary production bill: its split over beneficiary centers feeds the type B import.
insert into t_cad_auxprodalloc (fid, fbillno, forgid, fcostaccountid, fperiodid, fmanuorgid, fcurrencyid, fcostcenterid,
  famount, fallocstatus, fappnum) values (340601, 'AUX1', 340120, 340200, 202601, 340120, 340500, 340301, 110, '1', 'sca');
insert into t_cad_auxprodallocentry (fentryid, fid, fseq, fbenefcostcenterid, fexpenseitemid, fallocamt) values
  (340611, 340601, 1, 340302, 340401, 60), (340612, 340601, 2, 340302, 340402, 10), (340613, 340601, 3, 340303, 340401, 40);
