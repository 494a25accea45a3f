-- Sample groupsettings.db: the group's alerts(id, type, name, title, message, error); none for an account without its own.
CREATE TABLE IF NOT EXISTS alerts (id INTEGER PRIMARY KEY, type INTEGER, name INTEGER, title TEXT, message TEXT, error INTEGER);
