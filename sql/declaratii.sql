-- Declaratiile puse in asteptare pentru agenti (validator.DECConnection).
-- stare: 0 - in asteptare, 1 - preluata, 2 - eroare (fara fisier sau tip)
-- optiuni: masca de optiuni data validatorului (useOptions)
CREATE TABLE declaratii (
    id serial PRIMARY KEY,
    agent_id integer NOT NULL,
    fisier varchar(255),
    tip varchar(20),
    an integer NOT NULL,
    luna integer NOT NULL,
    tip_perioada varchar(1),
    optiuni integer NOT NULL DEFAULT 0,
    stare integer NOT NULL DEFAULT 0
);
