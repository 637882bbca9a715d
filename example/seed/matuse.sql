-- Material use import: two audited production issue bills (one unaudited, skipped) for order
-- entries 9001 and 9002, and an earlier material use row of 9001 that the import replaces.
RUNSCRIPT FROM 'example/seed/base.sql';
insert into t_bos_costcenter (fid, fnumber, fname, faccountorgid, fmanuorgid, forgduty) values
  (3701, 'CC1', 'Machining', 100, 100, 4), (3702, 'CC2', 'Assembly', 100, 100, 4);
insert into t_bd_material (fid, fnumber, fname) values (3711, 'M1', 'Steel bar'), (3712, 'M2', 'Bolt');
insert into t_im_mdc_mftproissue (fid, fbillno, forgid, fmanuorgid, fbizdate, fbillstatus) values
  (3721, 'ISS-1', 100, 100, '2026-01-10 00:00:00', 'C'), (3722, 'ISS-2', 100, 100, '2026-01-12 00:00:00', 'C'),
  (3723, 'ISS-3', 100, 100, '2026-01-15 00:00:00', 'A');
insert into t_im_mdc_mftproissueentry (fentryid, fid, fseq, fcostcenterid, fmaterialid, fqty, fmftorderentry) values
  (37211, 3721, 1, 3701, 3711, 10, 9001), (37212, 3721, 2, 3702, 3712, 40, 9002),
  (37221, 3722, 1, 3701, 3711, 5, 9001), (37231, 3723, 1, 3701, 3711, 7, 9001);
insert into t_cad_matusecollect (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, fqty, fmftorderentry, fappnum)
  values (3731, 100, 100, 3701, 3711, 99, 9001, 'sca');
