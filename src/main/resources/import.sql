INSERT INTO Account (unid) VALUES (1), (2);
INSERT INTO Partitions (unid, name, account_unid) VALUES (1, 'North', 1), (2, 'South', 1);
INSERT INTO CredTemplate (unid, tag, account_unid, pinUnique) VALUES (1, 'CARD_PIN', 1, NULL), (2, 'UNIQUE_PIN', 1, TRUE), (3, 'CARD_PIN', NULL, NULL), (4, 'UNIQUE_PIN', NULL, TRUE);
