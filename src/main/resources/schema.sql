-- The tables and columns that the SDI module reads and writes, with the one parameters row.

create table export_xml_pa_parametri (
    id int auto_increment primary key,
    fe_tipo_vis_fattura varchar(1) default 'I',
    serie_fatt_acq varchar(10) default '',
    tras_cod_fiscale varchar(28),
    cede_p_iva varchar(28),
    provider_username varchar(255),
    provider_password varchar(255),
    provider_key1 varchar(255),
    provider_key2 varchar(255)
);
insert into export_xml_pa_parametri (id) values (1);

create table dati_azienda (
    partita_iva varchar(28),
    codice_fiscale varchar(28)
);

create table clie_forn (
    codice int auto_increment primary key,
    tipo char(1),
    ragione_sociale varchar(255),
    cognome varchar(255),
    nome varchar(255),
    indirizzo varchar(255),
    cap varchar(10),
    localita varchar(255),
    provincia varchar(10),
    paese varchar(10),
    piva_cfiscale varchar(28),
    cfiscale varchar(28),
    persona_fisica char(1),
    obsoleto char(1)
);

create table codici_iva (
    codice varchar(10) primary key,
    percentuale decimal(5,2),
    descrizione varchar(255),
    descrizione_breve varchar(50),
    codice_natura_xmlpa varchar(10)
);

create table test_fatt (
    id int auto_increment primary key,
    cliente int,
    fe_stato char(1)
);

create table test_fatt_xmlpa (
    id_fattura int primary key,
    fe_upload_filename varchar(255),
    fe_inviata_ts datetime,
    fe_provider_invio varchar(50)
);

create table test_fatt_xmlpa_status (
    id int auto_increment primary key,
    id_fattura int,
    numero_notifica int,
    ts_notifica datetime(3),
    stato char(1),
    stato_provider varchar(255),
    provider varchar(50),
    utente_invoicex varchar(100),
    utente_so varchar(100)
);

create table test_fatt_acquisto (
    id int auto_increment primary key,
    fornitore int,
    serie varchar(10),
    numero int,
    anno int,
    data date,
    serie_doc varchar(20),
    numero_doc varchar(20),
    data_doc date,
    tipo_fattura int,
    sconto1 decimal(5,2),
    sconto2 decimal(5,2),
    sconto3 decimal(5,2),
    importo decimal(15,2),
    imponibile decimal(15,2),
    iva decimal(15,2),
    totale_da_pagare decimal(15,2),
    totale_da_pagare_finale decimal(15,2),
    totale_imponibile_pre_sconto decimal(15,2),
    totale_ivato_pre_sconto decimal(15,2),
    totale_ritenuta decimal(15,2) default 0,
    totaleRivalsa decimal(15,2) default 0,
    fe_stato char(1)
);

create table test_fatt_acquisto_xmlpa (
    id int auto_increment primary key,
    id_fattura int,
    file_xml longtext,
    file_xml_ts bigint,
    fe_upload_filename varchar(255),
    fe_inviata_ts datetime,
    fe_provider_invio varchar(50)
);

create table test_fatt_acquisto_xmlpa_status like test_fatt_xmlpa_status;

create table righ_fatt_acquisto (
    id int auto_increment primary key,
    id_padre int,
    serie varchar(10),
    numero int,
    anno int,
    riga int,
    descrizione text,
    quantita decimal(15,5),
    prezzo decimal(15,5),
    totale_imponibile decimal(15,2),
    sconto1 decimal(5,2),
    sconto2 decimal(5,2),
    iva varchar(10),
    flag_ritenuta varchar(2)
);
