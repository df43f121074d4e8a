-- Tabuľky programu Tangram v schéme užívateľa.

-- Spoločné a užívateľské globálne premenné (uzivatel je null pre spoločné).
CREATE TABLE TNGVAR (
  kluc VARCHAR2(100) NOT NULL,
  uzivatel VARCHAR2(30),
  hodnota VARCHAR2(4000)
);

-- Verzia schémy; schéma programu je tá, ktorá obsahuje túto tabuľku.
CREATE TABLE VERZIE (
  verzia VARCHAR2(30) NOT NULL
);

-- Daňové priznania k DPH (formulár DPH_PRIZNANIE); UZAMKNUTY=1 zakazuje uloženie.
CREATE TABLE DPH_PRIZNANIA (
  ID NUMBER(10) PRIMARY KEY,
  UZAMKNUTY NUMBER(1) DEFAULT 0 NOT NULL,
  ICO VARCHAR2(12),
  R01 NUMBER(15,2),
  R02 NUMBER(15,2),
  R03 NUMBER(15,2),
  R04 NUMBER(15,2),
  R05 NUMBER(15,2)
);

-- Záznamy Doch (formulár DOCH); UZAMKNUTY=1 zakazuje uloženie.
CREATE TABLE DOCH (
  ID NUMBER(10) PRIMARY KEY,
  UZAMKNUTY NUMBER(1) DEFAULT 0 NOT NULL,
  MENO VARCHAR2(50),
  DNI NUMBER(3),
  HODINY NUMBER(6,2)
);
