-- Sample resources.db: resources(id, type, extra, blob). One statement per line.
CREATE TABLE IF NOT EXISTS resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB);
-- the categories' mask (pt rid 9001, len 16): random bytes
INSERT INTO resources (id, type, extra, blob) VALUES (9001, 'MSK', '', X'92D7B8992311E58FCEEBF096C884696D');
-- flashcards: the Grasp category; extra is its name, blob the code of its database (categories/1003.sql)
INSERT INTO resources VALUES (1103, 'FCD', 'Flashcards', CAST('1003' AS BLOB));
-- PubMed: the MLC resource enables the PubMed category (MedlineCategory); extra is its name
INSERT INTO resources VALUES (1301, 'MLC', 'Journal citations', NULL);
-- notes: the account keeps notes (the Notes category); no MBN resource, so no blue notes
INSERT INTO resources VALUES (1104, 'NTS', 'Notes', NULL);
