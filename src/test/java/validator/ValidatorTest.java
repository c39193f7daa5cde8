/*
 * Tests Validator through main, with System.out captured, and as a library called per declaration
 * type, using the D112 plug-in jar in target/lib. main takes the type, the XML file, the error
 * file, a version or year-period, and one more value. It prints return = n, where n is the error
 * count or a negative code.
 */
package validator;

import static org.junit.Assert.*;

import dec.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Teste pentru linia de comanda si pentru utilizarea ca biblioteca, cu plug-in-ul
 * target/lib/D112Validator.jar (din stubs/).
 */
public class ValidatorTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Ruleaza main si intoarce ce a afisat.
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Restoring System.out in finally keeps later tests printing to the console even when main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            Validator.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static String read(String file) throws Exception {
        return Files.readString(Path.of(file));
    }

    static String write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void general() throws Exception {
        String ok = write(_tmp.getRoot(), "ok.xml", "<d/>");
        assertTrue(run("D112", ok, "0", "X", "1").contains("return = 0;"));
        // Error file 0 is passed on as the default, so the plug-in writes <xml>.err.txt, which
        // stays empty for a valid file.
        assertEquals("", read(ok + ".err.txt"));
        String bad = write(_tmp.getRoot(), "bad.xml", "<d>");
        // The unclosed root makes parsing fail, and the parser message is the only error.
        assertTrue(run("D112", bad, "0", "X", "3").contains("return = 1;"));
        assertTrue(read(bad + ".err.txt").contains("XML document structures must start and end"));
    }

    @Test
    public void version() throws Exception {
        String xml = write(_tmp.getRoot(), "v.xml", "<d/>");
        String err = new File(_tmp.getRoot(), "out.err").getPath();
        String last = new Validator().getLastVersion("D112");
        assertTrue(run("D112", xml, err, last, "1").contains("return = 0;"));
        // J0 is not a known version, so one error naming it is written even though the XML parses.
        assertTrue(run("D112", xml, err, "J0", "1").contains("return = 1;"));
        assertTrue(read(err).contains("J0"));
    }

    @Test
    public void period() throws Exception {
        String xml = write(_tmp.getRoot(), "p.xml", "<d an=\"2024\" luna=\"3\"/>");
        // 2024-L3 is expected to reach the plug-in as year 2024 and month 3, matching the root
        // attributes.
        assertTrue(run("D112", xml, "0", "2024-L3", "1").contains("return = 0;"));
        // Year and month both differ, giving two errors.
        assertTrue(run("D112", xml, "0", "2023-L4", "1").contains("return = 2;"));
    }

    @Test
    public void missingPlugin() throws Exception {
        String xml = write(_tmp.getRoot(), "m.xml", "<d/>");
        // With no D999Validator.jar, main prints -8 and writes the reason to <xml>.log.
        assertTrue(run("D999", xml, "0", "X", "1").contains("return = -8;"));
        assertTrue(read(xml + ".log").contains("nu gasesc "));
        assertTrue(read(xml + ".log").contains("D999Validator.jar"));
        // getOptions gives null for a type whose jar is missing.
        assertNull(new Validator().getOptions("D999"));
    }

    @Test
    public void badArguments() {
        assertEquals("numar incorect de parametri", run("D112", "f.xml", "0").trim());
        assertEquals("parametru an-luna incorect", run("D112", "f.xml", "0", "2024-L", "1").trim());
        assertEquals("parametru an-luna/versiune incorect", run("D112", "f.xml", "0", "2024", "1").trim());
    }

    @Test
    public void library() throws Exception {
        Validator validator = new Validator();
        Options[] options = validator.getOptions("D112");
        assertEquals(1, options.length);
        assertEquals(1, options[0].getBit());
        assertEquals("oprire la prima eroare", options[0].getDescription());
        String xml = write(_tmp.getRoot(), "l.xml", "<d an=\"2023\" luna=\"4\"/>");
        validator.useOptions("D112", 0);
        assertEquals(2, validator.parseDocument("D112", xml, "", 2024, 3, "L"));
        assertEquals(2, validator.getInfo().getNrErrors());
        validator.useOptions("D112", 1);
        // Bit 1 keeps only the first error, the year mismatch, which the plug-in adds before the
        // month one.
        assertEquals(1, validator.parseDocument("D112", xml, "", 2024, 3, "L"));
        assertEquals(1, validator.getInfo().getNrErrors());
        assertTrue(validator.getInfo().getFirstError().contains("2023"));
        validator.useOptions("D112", 0);
    }
}
