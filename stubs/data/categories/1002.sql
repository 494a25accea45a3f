-- Sample category 1002 (Drugs) for the stub content server and the tests: the SQL that builds its database.
-- One statement per line; comments on their own lines. Records (ct.data) are PalmDOC LZ77 streams as
-- utility/DeCompressor reads them: plain ASCII text is such a stream as it is.
-- Links: <a l="catCode:record[#anchor]">, <a l="#anchor"> in the same record, <a l="app:catCode:image"> an image.
CREATE TABLE ct (name INTEGER PRIMARY KEY, title TEXT, type INTEGER, data BLOB);
INSERT INTO ct (name, title, type, data) VALUES (1, 'Lidocaine', 0, CAST('<h2>Lidocaine</h2><p>Local anaesthetic. Max dose < 4.5 mg/kg without <a l="1002:2">epinephrine</a>.</p><p>Back to <a l="1001:2&fromcrosslinks=t">Gloving</a>.</p><p>Report reactions to <a href="mailto:drugs@example.com">drugs@example.com</a>.</p>' AS BLOB));
INSERT INTO ct (name, title, type, data) VALUES (2, 'Epinephrine', 0, CAST('<h2>Epinephrine</h2><p>See <a l="#dosing">dosing</a> or <a l="1002:1">Lidocaine</a>.</p><a name="dosing"></a><h3>Dosing</h3><p>0.5 mg IM into the thigh; repeat after 5 minutes.</p>' AS BLOB));
INSERT INTO ct (name, title, type, data) VALUES (5, 'Acknowledgements', 0, CAST('<h2>Acknowledgements</h2><p>Drug monographs reviewed by the pharmacy team.</p>' AS BLOB));
-- properties; rid/len name the category's mask resource in resources.db
CREATE TABLE pt (name TEXT, value TEXT);
INSERT INTO pt (name, value) VALUES ('rid', '9001');
INSERT INTO pt (name, value) VALUES ('len', '16');
INSERT INTO pt (name, value) VALUES ('fts', 'true');
INSERT INTO pt (name, value) VALUES ('limitedfts', 'true');
INSERT INTO pt (name, value) VALUES ('title', 'Drug Guide');
INSERT INTO pt (name, value) VALUES ('abt', '5');
-- blobs by name: images, videos, js
CREATE TABLE dt (name TEXT, data BLOB);
-- full-text search: docid is the record, wordcount its number of words
CREATE VIRTUAL TABLE docs USING fts4(title, body, wordcount);
INSERT INTO docs (docid, title, body, wordcount) VALUES (1, 'Lidocaine', 'Lidocaine Local anaesthetic. Max dose < 4.5 mg/kg without epinephrine. Back to Gloving. Report reactions to drugs@example.com.', '17');
INSERT INTO docs (docid, title, body, wordcount) VALUES (2, 'Epinephrine', 'Epinephrine See dosing or Lidocaine. Dosing 0.5 mg IM into the thigh; repeat after 5 minutes.', '16');
INSERT INTO docs (docid, title, body, wordcount) VALUES (5, 'Acknowledgements', 'Acknowledgements Drug monographs reviewed by the pharmacy team.', '8');
-- the index: nodes (tabs) and their records in position order
CREATE TABLE idx (id INTEGER, position INTEGER, name TEXT);
INSERT INTO idx (id, position, name) VALUES (1, 1, 'Drugs A-Z');
CREATE TABLE idxrec (node INTEGER, position INTEGER, record INTEGER);
INSERT INTO idxrec (node, position, record) VALUES (1, 1, 2);
INSERT INTO idxrec (node, position, record) VALUES (1, 2, 1);
