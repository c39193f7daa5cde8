package dec;

import java.sql.Connection;

/**
 * Interfata implementata de validatorul fiecarei declaratii
 * (clasa &lt;declaratie&gt;validator.Validator din &lt;DECLARATIE&gt;Validator.jar).
 */
public interface Validation {
    /**
     * Primeste conexiunea la baza de date.
     * @param con conexiunea
     */
    void setDbConnection(Connection con);

    /**
     * Validare generala.
     * @param xmlFile fisierul de validat
     * @param errFile fisierul de erori; "" pentru implicit
     * @return numarul de erori (0 - valid)
     */
    int parseDocument(String xmlFile, String errFile);

    /**
     * Validare pentru o versiune.
     * @param xmlFile fisierul de validat
     * @param errFile fisierul de erori; "" pentru implicit
     * @param version versiunea declaratiei
     * @return numarul de erori (0 - valid)
     */
    int parseDocument(String xmlFile, String errFile, String version);

    /**
     * Validare pentru o perioada.
     * @param xmlFile fisierul de validat
     * @param errFile fisierul de erori; "" pentru implicit
     * @param an anul
     * @param luna luna
     * @param tipPerioada tipul perioadei
     * @return numarul de erori (0 - valid)
     */
    int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada);

    /**
     * @return informatii despre ultima validare
     */
    Info getInfo();

    /**
     * @return optiunile de validare posibile
     */
    Options[] getOptions();

    /**
     * Seteaza optiunile de validare.
     * @param option masca de biti a optiunilor
     */
    void useOptions(long option);

    /**
     * @return ultima versiune cunoscuta
     */
    String getLastVersion();
}
