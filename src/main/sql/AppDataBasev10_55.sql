-- Source of the bundled database src/main/assets/AppDataBasev10_55.db, read by DatabaseAccess,
-- StopQuery, RouteLoader, BusInfoFragment and MainFragment. Rebuild it with
--   rm -f src/main/assets/AppDataBasev10_55.db
--   sqlite3 src/main/assets/AppDataBasev10_55.db < src/main/sql/AppDataBasev10_55.sql
--
-- Two bus lines of Leon, Guanajuato, each in both directions. Conventions the code relies on:
-- * ids avoid those the code treats specially (e.g. 140/245/443..., whose stops stay under the line's
--   own id); a line N has direction codes N+1 (ida, direction 1) and N+2 (regreso, direction 2); the stops
--   of a direction are the rows of paradas whose id_ruta is that code (circuito = 1 would keep them
--   under N itself);
-- * the first letter of nombre_ida tells the trip planner that a leg code starting with the same
--   letter rides direction 1 (e.g. "P-A" on R-12), any other letter direction 2;
-- * ruta_ida / ruta_regreso are Google encoded polylines (1e-5 degrees, signed longitude), "0,0"
--   for no geometry;
-- * color is a signed 32-bit ARGB int;
-- * paradas.latitud and longitud are degrees * 100000, the (west) longitude stored positive;
-- * stop ids are unique and rise along each direction; tiempo is cumulative minutes, distancia
--   cumulative metres and porcentaje_ruta the percentage of the direction's length.

CREATE TABLE rutas (
    id_ruta          INTEGER PRIMARY KEY,
    color            INTEGER NOT NULL DEFAULT 0,
    nombre           TEXT    NOT NULL,
    nombre_ida       TEXT    NOT NULL,
    nombre_regreso   TEXT    NOT NULL,
    ruta_ida         TEXT    NOT NULL,
    ruta_regreso     TEXT    NOT NULL,
    num_ruta         TEXT    NOT NULL,
    circuito         INTEGER NOT NULL DEFAULT 0,
    id_ruta_ida      INTEGER NOT NULL,
    id_ruta_regreso  INTEGER NOT NULL,
    ultima_parada_i  TEXT,
    ultima_parada_r  TEXT
);

CREATE TABLE paradas (
    id               INTEGER NOT NULL,
    id_ruta          INTEGER NOT NULL,
    nombre           TEXT    NOT NULL,
    latitud          INTEGER NOT NULL,
    longitud         INTEGER NOT NULL,
    img              TEXT    NOT NULL DEFAULT '',
    tiempo           INTEGER NOT NULL DEFAULT 0,
    distancia        REAL    NOT NULL DEFAULT 0,
    porcentaje_ruta  REAL    NOT NULL DEFAULT 0
);

-- Each geometry runs through the stops of its direction, in order:
-- 301: (21.11860,-101.67570) (21.12070,-101.68430) (21.12549,-101.68670) (21.13390,-101.68930) (21.14800,-101.69300) (21.15660,-101.69430)
-- 302: (21.15640,-101.69400) (21.14780,-101.69270) (21.13370,-101.68900) (21.12530,-101.68640) (21.12050,-101.68400) (21.11840,-101.67550)
-- 401: (21.11570,-101.65820) (21.12080,-101.66800) (21.12300,-101.67700) (21.12560,-101.68690) (21.12700,-101.69700) (21.12900,-101.70500)
-- 402: (21.12880,-101.70480) (21.12680,-101.69680) (21.12540,-101.68710) (21.12280,-101.67680) (21.12060,-101.66780) (21.11550,-101.65800)
INSERT INTO rutas VALUES
    (300, -15374400, 'Arco de la Calzada - Plaza Mayor', 'Plaza Mayor', 'Arco de la Calzada',
     'gv{_CbpqkRcLvt@}\~Mqs@fOcwAbVwt@bG', 'obc`CnbukRvt@cGbwAcVns@gO~\_NbLct@',
     'R-12', 0, 301, 302, 'Plaza Mayor', 'Arco de la Calzada'),
    (400, -1086464, 'Poliforum - Colonia Obregon', 'Obregon', 'Poliforum',
     'cd{_CvbnkR{^f|@wLfw@gOz|@wGb~@oK~p@', '_v}_C~ewkRnK_q@vGs{@fOk_AvLgw@z^g|@',
     'A-45', 0, 401, 402, 'Colonia Obregon', 'Poliforum');

INSERT INTO paradas VALUES
    (1, 301, 'Arco de la Calzada', 2111860, 10167570, '', 0, 0, 0.0),
    (2, 301, 'Mercado Aldama', 2112070, 10168430, '', 3, 922, 18.2),
    (3, 301, 'Centro Poniente', 2112549, 10168670, '', 5, 1510, 29.8),
    (4, 301, 'Parque Hidalgo', 2113390, 10168930, '', 8, 2483, 49.0),
    (5, 301, 'Blvd. Campestre', 2114800, 10169300, '', 14, 4097, 80.9),
    (6, 301, 'Plaza Mayor', 2115660, 10169430, '', 17, 5063, 100.0),
    (7, 302, 'Plaza Mayor', 2115640, 10169400, '', 0, 0, 0.0),
    (8, 302, 'Blvd. Campestre', 2114780, 10169270, '', 3, 966, 19.1),
    (9, 302, 'Parque Hidalgo', 2113370, 10168900, '', 9, 2580, 51.1),
    (10, 302, 'Centro Poniente', 2112530, 10168640, '', 12, 3552, 70.3),
    (11, 302, 'Mercado Aldama', 2112050, 10168400, '', 14, 4141, 82.0),
    (12, 302, 'Arco de la Calzada', 2111840, 10167550, '', 17, 5053, 100.0),
    (13, 401, 'Poliforum', 2111570, 10165820, '', 0, 0, 0.0),
    (14, 401, 'Zona Piel', 2112080, 10166800, '', 4, 1164, 22.8),
    (15, 401, 'Barrio de San Miguel', 2112300, 10167700, '', 7, 2129, 41.6),
    (16, 401, 'Centro Poniente', 2112560, 10168690, '', 11, 3196, 62.5),
    (17, 401, 'San Juan Bosco', 2112700, 10169700, '', 14, 4255, 83.2),
    (18, 401, 'Colonia Obregon', 2112900, 10170500, '', 17, 5114, 100.0),
    (19, 402, 'Colonia Obregon', 2112880, 10170480, '', 0, 0, 0.0),
    (20, 402, 'San Juan Bosco', 2112680, 10169680, '', 3, 859, 16.8),
    (21, 402, 'Centro Poniente', 2112540, 10168710, '', 6, 1877, 36.7),
    (22, 402, 'Barrio de San Miguel', 2112280, 10167680, '', 10, 2984, 58.4),
    (23, 402, 'Zona Piel', 2112060, 10166780, '', 13, 3949, 77.2),
    (24, 402, 'Poliforum', 2111550, 10165800, '', 17, 5113, 100.0);
