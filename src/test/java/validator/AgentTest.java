/*
 * Integration tests of agent mode: each run calls Validator.main with a properties file and an
 * agent id, against the PostgreSQL server named by environment variables. Each test then checks
 * the log, the .err files and the stare column. props points xmlPath and logFile at the temporary
 * folder, so each test reads only its own output.
 */
package validator;

import static org.junit.Assert.*;
import static validator.ValidatorTest.read;
import static validator.ValidatorTest.run;
import static validator.ValidatorTest.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Teste pentru modul agent, pe serverul PostgreSQL dat de VALIDATOR_DB_URL (build.sh).
 */
public class AgentTest {
    private static final String URL = System.getenv("VALIDATOR_DB_URL");
    private static final String USER = System.getenv("VALIDATOR_DB_USER");
    private static final String PWD = System.getenv("VALIDATOR_DB_PASSWORD");

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Scrie agent.properties cu log in agent.log si xmlPath directorul temporar.
     */
    private String props(String connection, String pwd, String flush) throws Exception {
        File dir = _tmp.getRoot();
        return write(dir, "agent.properties", "user=" + USER + "\npassword=" + pwd + "\nconnection=" + connection
            + "\nxmlPath=" + dir + "\nlogFile=" + new File(dir, "agent.log") + "\nflush=" + flush + "\n");
    }

    @Test
    public void agent() throws Exception {
        assertNotNull("VALIDATOR_DB_URL lipsa", URL);
        File dir = _tmp.getRoot();
        write(dir, "ok.xml", "<d an=\"2024\" luna=\"3\"/>");
        write(dir, "bad.xml", "<d an=\"2023\" luna=\"4\"/>");
        try (Connection con = DriverManager.getConnection(URL, USER, PWD); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS declaratii");
            st.execute(Files.readString(Path.of("../sql/declaratii.sql")));
            // The assertions expect these rows to get ids 1 to 4: two files for agent 0 with
            // option masks 0 and 1, a row for agent 0 with no file, and a row for agent 1.
            st.execute("INSERT INTO declaratii (agent_id, fisier, tip, an, luna, tip_perioada, optiuni) VALUES"
                + " (0, 'ok.xml', 'D112', 2024, 3, 'L', 0), (0, 'bad.xml', 'D112', 2024, 3, 'L', 1),"
                + " (0, NULL, 'D112', 2024, 3, 'L', 0), (1, 'ok.xml', 'D112', 2024, 3, 'L', 0)");
            String log = new File(dir, "agent.log").getPath();
            run(props(URL, PWD, "N"), "0");
            assertEquals("", read(dir + "/ok.xml.err"));
            // bad.xml differs from 2024-3 in both year and month, which gives two errors, but its
            // row's mask 1 is expected to leave a single line.
            assertEquals(1, read(dir + "/bad.xml.err").lines().count());
            assertTrue(read(log).contains("eroare: declaratia 3 nu are fisier sau tip"));
            // Agent 0 claimed three rows, the incomplete one included; the agent 1 row is not
            // counted.
            assertTrue(read(log).trim().endsWith("S-au procesat 3 declaratii"));
            run(props(URL, PWD, "N"), "0");
            assertTrue(read(log).trim().endsWith("S-au procesat 0 declaratii"));
            // States by id: rows 1 and 2 done, row 3 marked as an error, row 4 still pending
            // because it belongs to agent 1.
            assertEquals("1 1 2 0 ", states(st));
            // agentul 1 ia a doua conexiune
            run(props("jdbc:postgresql://127.0.0.1:1/nu|" + URL, PWD, "N"), "1");
            assertEquals("1 1 2 1 ", states(st));
        }
    }

    private static String states(Statement st) throws Exception {
        String states = "";
        ResultSet rs = st.executeQuery("SELECT stare FROM declaratii ORDER BY id");
        while (rs.next())
            states += rs.getInt(1) + " ";
        return states;
    }

    @Test
    public void wrongPassword() throws Exception {
        assertNotNull("VALIDATOR_DB_URL lipsa", URL);
        run(props(URL, "gresita", "N"), "0");
        assertTrue(read(_tmp.getRoot() + "/agent.log").contains("eroare conectare: "));
    }

    @Test
    public void badConfiguration() throws Exception {
        assertEquals("parametru agent_id eronat", run("agent.properties", "a").trim());
        assertEquals("fisier configurare lipsa sau incorect", run(_tmp.getRoot() + "/lipsa.properties", "0").trim());
        String props = write(_tmp.getRoot(), "x.properties", "user=u\npassword=p\nconnection=c\nlogFile=l\n");
        // This file lacks xmlPath and flush, and that is reported as incorrect rather than
        // missing.
        assertEquals("fisier configurare incorect", run(props, "0").trim());
    }
}
