-- KEY-ONE's resources.db: a one-channel account (1001 only), with notes and no PubMed or flashcards.
CREATE TABLE IF NOT EXISTS resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB);
INSERT INTO resources (id, type, extra, blob) VALUES (9001, 'MSK', '', X'92D7B8992311E58FCEEBF096C884696D');
INSERT INTO resources VALUES (1104, 'NTS', 'Notes', NULL);
