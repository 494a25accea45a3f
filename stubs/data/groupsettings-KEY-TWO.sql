-- KEY-TWO's groupsettings.db: an alert, and the error message (error=1) shown instead when fetching the alerts failed.
CREATE TABLE IF NOT EXISTS alerts (id INTEGER PRIMARY KEY, type INTEGER, name INTEGER, title TEXT, message TEXT, error INTEGER);
INSERT INTO alerts VALUES (1, 0, 0, 'New in Drugs', 'Drugs has new monographs this month.', 0);
INSERT INTO alerts VALUES (2, 0, 0, 'Alerts not updated', 'The alerts could not be fetched and may be out of date.', 1);
