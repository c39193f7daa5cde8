/*
 * Carries the result of the last validation, the error count and the first error text, which a
 * validator builds after a run and returns from getInfo.
 */
package dec;

/**
 * Informatii despre ultima validare: numarul de erori si textul primei erori.
 */
public class Info {
    // numarul de erori
    private int _nrErrors;
    // textul primei erori; null daca nu sunt erori
    private String _firstError;

    public Info(int nrErrors, String firstError) {
        _nrErrors = nrErrors;
        _firstError = firstError;
    }

    public int getNrErrors() {
        return _nrErrors;
    }

    public String getFirstError() {
        return _firstError;
    }
}
