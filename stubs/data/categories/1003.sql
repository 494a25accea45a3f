-- The flashcards category database: its decks and their cards.
CREATE TABLE decks (id INTEGER PRIMARY KEY, title TEXT, creator TEXT, description TEXT, num_compartments INTEGER);
CREATE TABLE flashcards (id INTEGER PRIMARY KEY, deck_id INTEGER, question TEXT, answer TEXT);
INSERT INTO decks VALUES (1, 'Units', 'Skills editors', 'Common units of measure.', 3);
INSERT INTO decks VALUES (2, 'Vital signs', 'Skills editors', 'Normal adult resting values.', 4);
INSERT INTO flashcards VALUES (11, 1, 'How many milligrams are in a gram?', '1000');
INSERT INTO flashcards VALUES (12, 1, 'How many millilitres are in a litre?', '1000');
INSERT INTO flashcards VALUES (13, 1, 'How many grams are in a kilogram?', '1000');
INSERT INTO flashcards VALUES (21, 2, 'Resting heart rate?', '60 to 100 beats per minute');
INSERT INTO flashcards VALUES (22, 2, 'Respiratory rate?', '12 to 20 breaths per minute');
INSERT INTO flashcards VALUES (23, 2, 'Body temperature?', 'About 37 degrees Celsius');
INSERT INTO flashcards VALUES (24, 2, 'Blood pressure?', 'Below 120/80 mmHg');
INSERT INTO flashcards VALUES (25, 2, 'Oxygen saturation?', '95 to 100 percent');
INSERT INTO flashcards VALUES (26, 2, 'Capillary refill?', 'Under 2 seconds');
