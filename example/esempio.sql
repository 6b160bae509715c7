-- The example's data: the company, a VAT code, a customer with a sales invoice ready to send, and
-- the provider keys of the stand-in hub's technical user (run.sh gives it the same).
insert into dati_azienda values ('IT01234567890', '01234567890');
update export_xml_pa_parametri set serie_fatt_acq = 'A', tras_cod_fiscale = '01234567890', cede_p_iva = '01234567890',
    provider_key1 = 'esempio', provider_key2 = 'segreto-esempio';
insert into codici_iva (codice, percentuale, descrizione) values ('22', 22, 'Iva 22%');
insert into clie_forn (codice, tipo, ragione_sociale, piva_cfiscale) values (1, 'C', 'Cliente Esempio Srl', '05555555555');
insert into test_fatt (id, cliente) values (1, 1);
insert into test_fatt_xmlpa (id_fattura) values (1);
