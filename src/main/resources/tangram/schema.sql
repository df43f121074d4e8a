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
