CREATE TABLE pt (name TEXT, value TEXT);
INSERT INTO pt VALUES ('title', 'Skills');
