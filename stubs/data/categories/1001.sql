-- Sample category 1001 (Skills) for the stub content server and the tests: the SQL that builds its database.
-- One statement per line; comments on their own lines. Records (ct.data) are PalmDOC LZ77 streams as
-- utility/DeCompressor reads them: plain ASCII text is such a stream as it is; the X'..' record is compressed.
-- Links: <a l="catCode:record[#anchor]">, <a l="#anchor"> in the same record, <a l="app:catCode:image"> an image.
-- Web links are <a href="...">; viewdb://docs/<name>.pdf is a PDF under the base URL (the stub serves it).
CREATE TABLE ct (name INTEGER PRIMARY KEY, title TEXT, type INTEGER, data BLOB);
-- record 1, compressed from this text (\x95 is a Windows-1252 bullet):
--   <h2>Hand Washing</h2>
--   <p>Wash hands before and after every patient contact. See also <a l="1001:2">Gloving</a> and the <a l="#steps">steps</a> below.</p>
--   <t>&bull;Wet hands with warm water.</t><t>&bull;Apply soap and rub hands for at least 20 seconds.</t><t>\x95Rinse hands and dry them.</t>
--   <p><a l="app:1001:hands.png">Figure 1: washing hands</a></p>
--   <a name="steps"></a><h3>Steps</h3>
--   <p><I>Rinse</I> with water at 40<S>o</S>C; keep CO<s>2</s> foam away from the eyes.</p>
--   <palm>Tap the figure to enlarge it.</palm><ppc>Click the figure to enlarge it.</ppc>
--   <p><col c="red">Never</col> reuse a towel. Questions to <a href="mailto:skills@example.com">skills@example.com</a>.</p>
INSERT INTO ct (name, title, type, data) VALUES (1, 'Hand Washing', 0, X'3C68323E48616E64D7617368696E673C2F80880A3C703E8081E880D073E265666F7265E181306166746572E576657279F0617469656E74E36F6E746163742ED36581286C736F203C61EC3D22313030313A32223E476C6F7682D2613E82227468658114237374657073223E803A810262656C6F772E3C2F708420743E2662756C6C3B576574844C77697468F761726D802884408140743E813E4170706C79F36F6170833272756281B485E8E174EC65617374203230F3658590647381F5019552696E7365816481D16486E085206D810A8859856B6170703A869A81522E706E67223E4669677588D0313A848889FA823B8659862361EE616D653D22874C80CA68333E53878B80508302493E84223C2F493E87258B3985A834303C533E6F3C2F533E433BEB656570C34F3C733E323C2F733E86C8616DE1776179E6726F6D8AC265796586C983D970616C6D3E54887080C166854B746FE56E6C61726765E974814181213C7070633E436C69636B815F815F815E8128856A636F6CE33D22726564223E4E90513C2F80983EF265758A386181C877656C2ED175657374696F6E7382518840687265663D226D61696C746F3A736B696C6C73406578616D706C652E636F6D902880A780A48971866A');
INSERT INTO ct (name, title, type, data) VALUES (2, 'Gloving', 0, CAST('<h2>Gloving</h2><p>Put on gloves after <a l="1001:1#steps">washing hands</a>.</p><p>For local anaesthesia see <a l="1002:1&fromcrosslinks=t">Lidocaine</a>.</p><p><img src="img:1001:hands.png"/></p><video controls><source type="video/mp4" src="vid:1001:clip.mp4"></video><p>Print the <a href="viewdb://docs/gloving.pdf">gloving checklist</a> or read the <a href="https://www.example.com/gloving">guideline</a>.</p><p>Then take the <a l="1001:3">Skills Quiz</a>.</p>' AS BLOB));
INSERT INTO ct (name, title, type, data) VALUES (3, 'Skills Quiz', 2, CAST('<p>Skills Quiz: three questions on hand hygiene and gloving.</p>' AS BLOB));
INSERT INTO ct (name, title, type, data) VALUES (9, 'Acknowledgements', 0, CAST('<h2>Acknowledgements</h2><p>Thanks to the reviewers of the skills chapters.</p>' AS BLOB));
-- properties; rid/len name the category's mask resource in resources.db
CREATE TABLE pt (name TEXT, value TEXT);
INSERT INTO pt (name, value) VALUES ('rid', '9001');
INSERT INTO pt (name, value) VALUES ('len', '16');
INSERT INTO pt (name, value) VALUES ('fts', 'true');
INSERT INTO pt (name, value) VALUES ('limitedfts', 'false');
INSERT INTO pt (name, value) VALUES ('title', 'Clinical Skills');
INSERT INTO pt (name, value) VALUES ('abt', '9');
-- blobs by name: images, videos, js
CREATE TABLE dt (name TEXT, data BLOB);
INSERT INTO dt (name, data) VALUES ('hands.png', X'89504E470D0A1A0A0000000D4948445200000018000000180806000000E0773DF80000004C4944415478DA6360180C40AF74DB7F6C98268652C532520D27C912720D27CA124A0DC76B09B50CC769C9D0B680DA866358326AC108B06034A3D1BD3C1AB8E29A2E150E5DAA4CBA54FAD4020021CD842EF71E9AC20000000049454E44AE426082');
INSERT INTO dt (name, data) VALUES ('clip.mp4', X'000000186674797069736F6D0000020069736F6D6D703431');
INSERT INTO dt (name, data) VALUES ('skills.js', X'66756E6374696F6E2075625175697A436F756E742829207B2072657475726E20333B207D0A');
-- full-text search: docid is the record, wordcount its number of words
CREATE VIRTUAL TABLE docs USING fts4(title, body, wordcount);
INSERT INTO docs (docid, title, body, wordcount) VALUES (1, 'Hand Washing', 'Hand Washing Wash hands before and after every patient contact. See also Gloving and the steps below. Wet hands with warm water. Apply soap and rub hands for at least 20 seconds. Rinse hands and dry them. Figure 1: washing hands Steps Rinse with water at 40oC; keep CO2 foam away from the eyes. Tap the figure to enlarge it. Click the figure to enlarge it. Never reuse a towel. Questions to skills@example.com.', '73');
INSERT INTO docs (docid, title, body, wordcount) VALUES (2, 'Gloving', 'Gloving Put on gloves after washing hands. For local anaesthesia see Lidocaine. Then take the Skills Quiz.', '17');
INSERT INTO docs (docid, title, body, wordcount) VALUES (9, 'Acknowledgements', 'Acknowledgements Thanks to the reviewers of the skills chapters.', '9');
-- the index: nodes (tabs) and their records in position order
CREATE TABLE idx (id INTEGER, position INTEGER, name TEXT);
INSERT INTO idx (id, position, name) VALUES (1, 1, 'Procedures');
INSERT INTO idx (id, position, name) VALUES (2, 2, 'Quizzes');
CREATE TABLE idxrec (node INTEGER, position INTEGER, record INTEGER);
INSERT INTO idxrec (node, position, record) VALUES (1, 1, 1);
INSERT INTO idxrec (node, position, record) VALUES (1, 2, 2);
INSERT INTO idxrec (node, position, record) VALUES (2, 1, 3);
-- exams: ts the exams (id = the exam record's code, ct type 2), tq the questions with their answers and
-- the number of the right one, tp an exam's properties
CREATE TABLE ts (id INTEGER, title TEXT);
CREATE TABLE tq (id INTEGER, test_id INTEGER, q_order INTEGER, question TEXT, answer1 TEXT, answer2 TEXT, answer3 TEXT, answer4 TEXT, correct INTEGER);
CREATE TABLE tp (test_id INTEGER, name TEXT, value TEXT);
INSERT INTO ts (id, title) VALUES (3, 'Skills Quiz');
INSERT INTO tq (id, test_id, q_order, question, answer1, answer2, answer3, answer4, correct) VALUES (31, 3, 2, 'How long should hands be rubbed with soap?', '5 seconds', '10 seconds', '20 seconds', '1 minute', 3);
INSERT INTO tq (id, test_id, q_order, question, answer1, answer2, answer3, answer4, correct) VALUES (32, 3, 1, 'When are hands washed?', 'Before and after patient contact', 'Only after patient contact', NULL, NULL, 1);
INSERT INTO tq (id, test_id, q_order, question, answer1, answer2, answer3, answer4, correct) VALUES (33, 3, 3, 'When are gloves put on?', 'Before washing hands', 'After washing hands', 'Instead of washing hands', NULL, 2);
INSERT INTO tp (test_id, name, value) VALUES (3, 'randomize', 'false');
