/*
 * Inlocuitor (stand-in) pentru validatorul propriu al declaratiei D112, care este cod extern:
 * verifica doar ca fisierul este XML bine format, versiunea si perioada (atributele an, luna
 * ale radacinii). Se construieste in target/lib/D112Validator.jar.
 */
package d112validator;

import dec.Info;
import dec.Options;
import dec.Validation;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class Validator implements Validation {
    // versiunile cunoscute; ultima este cea mai noua
    private static final String[] VERSIUNI = {"J1", "J2"};
    // optiunea "oprire la prima eroare"
    private static final long PRIMA_EROARE = 1;
    private Connection _con = null;
    private long _option = 0;
    private Info _info = null;

    public void setDbConnection(Connection con) {
        _con = con;
    }

    public int parseDocument(String xmlFile, String errFile) {
        return finish(xmlFile, errFile, new ArrayList<String>(), parse(xmlFile));
    }

    public int parseDocument(String xmlFile, String errFile, String version) {
        List<String> errors = new ArrayList<String>();
        if (!Arrays.asList(VERSIUNI).contains(version))
            errors.add("versiune necunoscuta: " + version);
        return finish(xmlFile, errFile, errors, parse(xmlFile));
    }

    public int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada) {
        List<String> errors = new ArrayList<String>();
        Object root = parse(xmlFile);
        if (root instanceof Element) {
            String val = ((Element) root).getAttribute("an");
            if (!val.equals(Integer.toString(an)))
                errors.add("an " + val + " diferit de " + an);
            val = ((Element) root).getAttribute("luna");
            if (!val.equals(Integer.toString(luna)))
                errors.add("luna " + val + " diferita de " + luna);
        }
        return finish(xmlFile, errFile, errors, root);
    }

    /**
     * @return elementul radacina, sau mesajul parserului la eroare
     */
    private Object parse(String xmlFile) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile)).getDocumentElement();
        } catch (Throwable ex) {
            return ex.toString();
        }
    }

    /**
     * Adauga eroarea de parsare, aplica optiunea, scrie fisierul de erori si seteaza info.
     * @return numarul de erori
     */
    private int finish(String xmlFile, String errFile, List<String> errors, Object root) {
        if (root instanceof String)
            errors.add(0, (String) root);
        if ((_option & PRIMA_EROARE) != 0 && errors.size() > 1)
            errors = errors.subList(0, 1);
        try (PrintWriter out = new PrintWriter(errFile.equals("") ? xmlFile + ".err.txt" : errFile)) {
            for (String err : errors)
                out.println(err);
        } catch (Throwable ex) {
            errors.add(ex.toString());
        }
        _info = new Info(errors.size(), errors.isEmpty() ? null : errors.get(0));
        return errors.size();
    }

    public Info getInfo() {
        return _info;
    }

    public Options[] getOptions() {
        return new Options[] {new Options(PRIMA_EROARE, "oprire la prima eroare")};
    }

    public void useOptions(long option) {
        _option = option;
    }

    public String getLastVersion() {
        return VERSIUNI[VERSIUNI.length - 1];
    }
}
