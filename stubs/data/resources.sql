CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB);
