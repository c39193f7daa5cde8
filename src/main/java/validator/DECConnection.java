/*
 * Holds one JDBC connection and claims work from the declaratii table; connectDB must succeed
 * before the other methods, which assume _con is set. getDeclaratie locks the agent's lowest
 * pending row and sets its state in the same transaction. It then returns either the row's fields
 * or a message with a negative code. Failures come back as text or codes, never as exceptions.
 */
package validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Conexiunea cu baza de date din care agentul ia declaratiile (tabela declaratii,
 * sql/declaratii.sql). Stare: 0 - in asteptare, 1 - preluata, 2 - eroare.
 */
public class DECConnection {
    // conexiunea JDBC
    private Connection _con = null;

    /**
     * Deschide conexiunea.
     * @param connection URL JDBC
     * @param user utilizator
     * @param pwd parola
     * @return null - conectat; altfel textul erorii
     */
    public String connectDB(String connection, String user, String pwd) {
        try {
            _con = DriverManager.getConnection(connection, user, pwd);
            return null;
        } catch (Throwable ex) {
            return ex.toString();
        }
    }

    public Connection getConnection() {
        return _con;
    }

    /**
     * Ia urmatoarea declaratie in asteptare a agentului si o marcheaza preluata.
     * @param agentId id agent
     * @return {fisier, optiuni, tip declaratie, an, luna, tip perioada}; la eroare
     * {mesaj, mod negativ}: -1 nu mai sunt declaratii, -2 eroare baza de date,
     * -4 declaratie incompleta
     */
    public Object[] getDeclaratie(int agentId) {
        // SKIP LOCKED skips a row already locked by another transaction instead of waiting on it,
        // so agents sharing the table do not claim the same row.
        try (PreparedStatement sel = _con.prepareStatement("SELECT id, fisier, tip, an, luna, tip_perioada, optiuni"
                + " FROM declaratii WHERE agent_id = ? AND stare = 0 ORDER BY id LIMIT 1 FOR UPDATE SKIP LOCKED");
             PreparedStatement upd = _con.prepareStatement("UPDATE declaratii SET stare = ? WHERE id = ?")) {
            // Autocommit is off so the row lock from the select holds until the state update
            // commits; the finally block turns it back on.
            _con.setAutoCommit(false);
            sel.setInt(1, agentId);
            ResultSet rs = sel.executeQuery();
            if (!rs.next())
                return new Object[] {"nu mai sunt declaratii", -1};
            int id = rs.getInt(1);
            boolean incomplet = rs.getString(2) == null || rs.getString(3) == null;
            // A row missing fisier or tip goes to state 2, not 1, so later calls skip it.
            upd.setInt(1, incomplet ? 2 : 1);
            upd.setInt(2, id);
            upd.executeUpdate();
            _con.commit();
            if (incomplet)
                return new Object[] {"declaratia " + id + " nu are fisier sau tip", -4};
            // Indexes follow the select list, so optiuni, column 7, is the second array element.
            return new Object[] {rs.getString(2), rs.getInt(7), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getString(6)};
        } catch (Throwable ex) {
            try {
                _con.rollback();
            } catch (Throwable e) {
            }
            return new Object[] {ex.toString(), -2};
        } finally {
            try {
                _con.setAutoCommit(true);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Inchide conexiunea.
     */
    public void close() {
        try {
            _con.close();
        } catch (Throwable ex) {
        }
    }
}
