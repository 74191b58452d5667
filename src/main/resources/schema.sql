CREATE DATABASE IF NOT EXISTS domini;
USE domini;

-- i domini e il loro stato (0 fermo, 1 avviato)
CREATE TABLE IF NOT EXISTS dominio (
	nome VARCHAR(255) PRIMARY KEY,
	stato INT NOT NULL DEFAULT 0
);

-- chi amministra e chi usa ogni dominio
CREATE TABLE IF NOT EXISTS amministra (
	utente VARCHAR(255) NOT NULL,
	dominio VARCHAR(255) NOT NULL,
	PRIMARY KEY (utente, dominio)
);

CREATE TABLE IF NOT EXISTS usa (
	utente VARCHAR(255) NOT NULL,
	dominio VARCHAR(255) NOT NULL,
	PRIMARY KEY (utente, dominio)
);

-- il catalogo dei servizi e gli host su cui gira ciascuno
CREATE TABLE IF NOT EXISTS servizio (
	nome VARCHAR(255) PRIMARY KEY,
	uri VARCHAR(1024) NOT NULL
);

CREATE TABLE IF NOT EXISTS host_servizio (
	servizio VARCHAR(255) NOT NULL,
	host VARCHAR(255) NOT NULL,
	PRIMARY KEY (servizio, host)
);

-- i servizi che ogni dominio usa
CREATE TABLE IF NOT EXISTS servizi_dominio (
	dominio VARCHAR(255) NOT NULL,
	servizio VARCHAR(255) NOT NULL,
	PRIMARY KEY (dominio, servizio)
);
