package validator;

import dec.Info;
import dec.LogTrace;
import dec.Options;
import dec.Validation;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Clasa cu metode pentru validare declaratii; validarea se face intr-un JAR specific
 * fiecarei declaratii (<declaratie>Validator.jar).
 * In cadrul acestui JAR exista o clasa Validator
 */
public class Validator {
    // conexiunea cu baza de date; este data ca atribut pentru clasa validator
    static DECConnection _con = null;
    // informatii despre eroare/ parsare
    Info _info = null;
    // validatoarele deja instantiate
    private static Map<String, Validation> _validators = new HashMap<String, Validation>();
    // validatorul curent
    private static Validation _crtValidation = null;
    // cale root pentru instalare
    private static String _rootPath = null;
    // cale lib pentru instalare
    private static String _libPath = null;

    static {
        // The paths are fixed once when the class loads and do not change for the life of the JVM.
        findPaths();
    }

    /**
     * Face setarile necesare pt a lucra pe un fisier; se seteaza validatorul
     * curent si conexiunea la baza de date.
     * @param decName nume declaratie
     * @return 0 - incarcat acum; 1 - deja incarcat; negativ: eroare
     */
    private int prepareDoc(String decName) {
        try {
            // The cache is static and keyed by the exact declaration name, so names differing only
            // in case get separate loaders and instances. A cache hit still makes the cached
            // validator the current one.
            _crtValidation = _validators.get(decName);
            if (_crtValidation != null) { // deja instantiat
                return 1;
            }
            if (_libPath == null || _rootPath == null) {
                logError(-9, "cale lib nedeterminata");
                return -9;
            }
            // The lib directory is searched first and then the root directory. If no lib directory
            // exists, both paths are the same directory.
            String jarName = _libPath + decName + "Validator.jar";
            File jar = new File(jarName);
            if (!jar.exists()) {
                jarName = _rootPath + decName + "Validator.jar";
                jar = new File(jarName);
                if (!jar.exists()) {
                    logError(-8, "nu gasesc " + jarName);
                    return -8;
                }
            }
            
            URLClassLoader clsLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()});
            String clsName = decName.toLowerCase() + "validator.Validator";
            // The class name is the declaration name in lower case plus "validator.Validator", so
            // "D112" loads "d112validator.Validator" from "D112Validator.jar". The class needs a
            // public no-argument constructor and must implement Validation. If it does not
            // implement Validation, the cast fails and the error is reported as -5.
            try {
                _crtValidation = (Validation) Class.forName(clsName, true, clsLoader).newInstance();
            } catch (Throwable ex) {
                clsLoader.close();
                throw ex;
            }
            // The database connection is handed over only when the validator is first created.
            // Cached validators never see a connection that is set later.
            if (_con != null) {
                _crtValidation.setDbConnection(_con.getConnection());
            }
            _validators.put(decName, _crtValidation);
            return 0;
        } catch (ClassNotFoundException ex) {
            logError(-6, ex);
            return -6;
        } catch (InstantiationException ex) {
            logError(-7, ex);
            return -7;
        } catch (IllegalAccessException ex) {
            logError(-7, ex);
            return -7;
        } catch (Throwable ex) {
            logError(-5, ex);
            return -5;
        }
    }

    /**
     * Apeleaza validatorul JAR pentru parseDocument pentru luna
     * @param decName tip declaratie
     * @param xmlFile fisierul din care se fac validarile
     * @param errFile fisierul in care se pun erorile
     * @param an an pentru care se face validarea
     * @param luna luna pentru care se face validarea
     * @param tipPerioada tipul perioadei
     * @return 0 - succes; altfel eroare
     */
    public int parseDocument(String decName, String xmlFile, String errFile, int an, int luna, String tipPerioada) {
        int ret = 0;
        try {
            int crt = prepareDoc(decName);
            if (crt < 0) {
                return crt;
            }
            ret = _crtValidation.parseDocument(xmlFile, errFile, an, luna, tipPerioada);
            // _info is replaced only after a call that returns. After a load failure or an
            // exception, it keeps the previous result.
            _info = _crtValidation.getInfo();
            return ret;
        } catch (Throwable ex) {
            logError(-5, ex);
            return -5;
        }
    }

    /**
     * Apeleaza validatorul JAR pentru parseDocument cu versiune
     * @param decName tip declaratie
     * @param xmlFile fisierul din care se fac validarile
     * @param errFile fisierul in care se pun erorile
     * @param version versiunea declaratiei
     * @return 0 - succes; altfel eroare
     */
    public int parseDocument(String decName, String xmlFile, String errFile, String version) {
        int ret =0;
        try {
            int crt = prepareDoc(decName);
            if (crt < 0) {
                return crt;
            }
            ret = _crtValidation.parseDocument(xmlFile, errFile, version);
            _info = _crtValidation.getInfo();
            return ret;
        } catch (Throwable ex) {
            logError(-5, ex);
            return -5;
        }
    }

    /**
     * Apeleaza validatorul JAR pentru parseDocument general.
     * @param decName tip declaratie
     * @param xmlFile fisierul din care se fac validarile
     * @param errFile fisierul in care se pun erorile
     * @return 0 - succes; altfel eroare
     */
    public int parseDocument(String decName, String xmlFile, String errFile) {
        int ret = 0;
        try {
            int crt = prepareDoc(decName);
            if (crt < 0) {
                return crt;
            }
            ret  = _crtValidation.parseDocument(xmlFile, errFile);
            _info = _crtValidation.getInfo();
            return ret;
        } catch (Throwable ex) {
            logError(-5, ex);
            return -5;
        }        
    }

    /**
     * Da info populate in urma parseDocument.
     *
     * @return info
     */
    public Info getInfo() {
        // This is null until a parse has completed.
        return _info;
    }

    /**
     * Ia optiunile posibile pt validare.
     * @param decName nume declaratie
     * @return un vector completat; null la eroare
     */
    public Options[] getOptions(String decName) {
        try {
            // Returns null both on load failure and when the validator itself throws.
            if (prepareDoc(decName) < 0)
                return null;
            return _crtValidation.getOptions();
        } catch (Throwable ex) {
            logError(0, ex);
            return null;
        }
    }

    /**
     * Seteaza optiunile de validare.
     * @param decName nume declaratie
     * @param option optiunile de validare
     */
    public void useOptions(String decName, long option) {
        try {
            // If loading fails, the options are not applied; the error is already logged.
            if (prepareDoc(decName) >= 0) {
                _crtValidation.useOptions(option);
            }
        } catch (Throwable ex) {
            logError(0, ex);
        }
    }

    /**
     * Ia ultima versiune posibila
     * @param decName nume declaratie
     * @return ultima versiune posibila, null la eroare
     */
    public String getLastVersion(String decName) {
        try {
            if (prepareDoc(decName) < 0)
                return null;
            return _crtValidation.getLastVersion();
        } catch (Throwable ex) {
            logError(0, ex);
            return null;
        }
    }

    /**
     * Determina caile root si lib: langa Validator.jar (cu subdirectorul "lib" daca exista)
     * sau directorul "lib" curent; la esec ambele raman null.
     */
    private static void findPaths() {
        int len = 0;
        try {
            URL url = Validator.class.getProtectionDomain().getCodeSource().getLocation();
            String par;
            try {
                // Converting through the URI decodes escapes such as %20. The raw URL path is used
                // only if that conversion fails.
                par = url.toURI().getPath();
            } catch (Throwable ex) {
                par = url.getPath();
            }
            // Everything before "Validator.jar" in the code location becomes the root. For
            // "/opt/app/Validator.jar" the root is "/opt/app/" and lib is "/opt/app/lib/".
            len = par.indexOf("Validator.jar");
            if (len >= 0) { // rulare din jar
                _rootPath = padPath(par.substring(0, len));
                _libPath = padPath(_rootPath + "lib");
                if (new File(_libPath).isDirectory())
                    return;

                _libPath = _rootPath;
                return;
            }

            // rulare neutilizand jar
            File lib = new File("lib");
            if (lib.isDirectory()) {
                _libPath = padPath(lib.getCanonicalPath());
                _rootPath = _libPath;
                return;
            }
        } catch (Throwable ex) {
        }
        // This is reached when the code runs outside the jar and there is no "lib" directory, or
        // when anything above throws. Callers then get -9.
        _rootPath = null;
        _libPath = null;
    }
    
    private static String padPath(String path) {
        // Either separator counts as already padded. Otherwise the platform separator is appended.
        if (path.endsWith("/") || path.endsWith("\\"))
            return path;
        return path + File.separator;
    }

    /**
     * main pentru test; parametri posibili:
     * <br>- fisier .properties si agentId: fisierul defineste user, password, connection,
     * xmlPath, logFile, traceFile, flush, minTraceLevel; se proceseaza declaratiile din baza de date
     * <br>- declaratie xmlFile errFile perioada nrCiclari
     * <ul>
     *  <li>declaratie: tipul declaratiei
     *  <li>xmlFile: fisierul de validat
     *  <li>errFile: nume fisier erori sau "0" pentru implicit
     *  <li>perioada
     *      "X" fara versiune
     *      "J..." versiune
     *      "an-tipLuna" pentru perioada
     *  <li>nrCiclari: numarul de rulari
     * </ul>
     * @param args
     */
    public static void main(String[] args) {
        String err = null, message = null, tipPerioada = null, decName = null;
        int year = 0, month = 0, mode = 0;
        Date sd = new Date();
        int ret = 0, agentId;
        Validator superValidator = new Validator();
        String errFile = ""; // fisier erori
        Properties props = null;
        String user = null, pwd = null, connection = null;
        String xmlPath = null, logFile = null, traceFile = null;
        int minTraceLevel = 0;
        boolean flush = false;

        if (args.length == 2) { // primul e .properties, al doilea e agent_id
            try {
                agentId = Integer.parseInt(args[1]);
            } catch (Throwable e) {
                System.out.println("parametru agent_id eronat");
                return;
            }
            try {
                props = new Properties();
                try (FileInputStream in = new FileInputStream(args[0])) {
                    props.load(in);
                }
                user = props.getProperty("user");
                pwd = props.getProperty("password");
                connection = props.getProperty("connection");
                String[] connections = connection.split("\\|");
                // The agent id picks one of the "|"-separated connections. For "a|b|c" with agent
                // 4 this gives index 1, "b". A negative agent id or a missing connection property
                // throws here and is reported as a missing or incorrect configuration.
                connection = connections[agentId % connections.length];
                xmlPath = props.getProperty("xmlPath");
                logFile = props.getProperty("logFile");
                flush = "Y".equals(props.getProperty("flush"));
                String level = props.getProperty("minTraceLevel");
                if (level != null && !level.equals("")) {
                    try {
                        minTraceLevel = Integer.parseInt(level);
                    } catch (Throwable ex) {
                        minTraceLevel = 0;
                    }
                }
                traceFile = props.getProperty("traceFile");
                if (user == null || pwd == null || connection == null
                    || xmlPath == null || logFile == null) {
                    System.out.println("fisier configurare incorect");
                    return;
                }
            } catch (Throwable e) {
                System.out.println("fisier configurare lipsa sau incorect");
                return;
            }
            xmlPath = padPath(xmlPath);
            LogTrace.init(logFile, traceFile, agentId, minTraceLevel, flush);
            // A non-null result means the log could not be written, so the session stops before
            // connecting.
            message = LogTrace.log("Inceput sesiune", 0);
            if (message != null) {
                LogTrace.close();
                System.out.println("nu pot deschide fisier log: " + message);
                return;
            }
            _con = new DECConnection();
            err = _con.connectDB(connection, user, pwd);
            if (err != null) {
                message = LogTrace.log("eroare conectare: " + err, -1);
                if (message != null)
                    System.out.println("eroare scriere fisier log" + message);
                LogTrace.close();
                return;
            }
            int cnt = 0;
            Object[] values;
            // The loop ends only when the database returns a negative mode other than -4. The
            // values are: message or file name, mode, declaration, year, month, period type.
            while (true) {
                values = _con.getDeclaratie(agentId);
                err = (String) values[0];
                mode = (Integer) values[1];
                if (mode < 0) {
                    if (mode != -4) {
                        Date ed = new Date();
                        LogTrace.log("Sfarsit sesiune (durata=" + Long.toString(ed.getTime()-sd.getTime()) + " ms): " + err, 0);
                        LogTrace.log("S-au procesat " + cnt + " declaratii", (cnt != 0)?1:3);
                    } else {
                        LogTrace.log("eroare: " + err, 2);
                    }
                    // -4: se continua cu urmatoarea declaratie; altfel sfarsit sesiune
                    if (mode != -4) {
                        _con.close();
                        LogTrace.close();
                        return;
                    }
                } else {
                    errFile = xmlPath + err;
                    // The mode from the database is applied as the option mask before each parse.
                    superValidator.useOptions((String) values[2], mode);
                    ret = superValidator.parseDocument(
                        (String) values[2], errFile, errFile+".err",
                        (Integer) values[3],
                        (Integer) values[4],
                        (String) values[5]);
                }
                // Declarations that returned -4 are counted too.
                cnt++;
            }
        }

        // mod linie de comanda: 5 parametri
        if (args.length != 5) {
            System.out.println("numar incorect de parametri");
            return;
        }
        decName = args[0];
        int cnt;
        try {
            cnt = Integer.parseInt(args[4]);
        } catch (Throwable e) {
            System.out.println("parametru nrCiclari eronat");
            return;
        }
        String version = args[3];
        if (version.equals("X"))
            mode = 0;
        else if (version.startsWith("J"))
            mode = 1;
        else {
            try {
                String[] constit = version.split("-");
                if (constit.length != 2) {
                    System.out.println("parametru an-luna/versiune incorect");
                    return;
                }
                year = Integer.parseInt(constit[0]);
                // For "an-L12" the first character after the dash is the period type ("L") and the
                // rest is the month (12). A missing month makes parseInt fail, which is reported
                // as an incorrect parameter.
                tipPerioada = constit[1].substring(0, 1);
                month = Integer.parseInt(constit[1].substring(1));
                mode = 2;
            } catch (Throwable er) {
                System.out.println("parametru an-luna incorect");
                return;
            }
        }
        // "0" keeps errFile empty, and the summary then reports xmlFile + ".err.txt".
        if (!args[2].equals("0"))
            errFile = args[2];
        // Options are reset to 0 once, before the repeated runs.
        superValidator.useOptions(decName, 0L);
        // The log and trace files are named after the XML file. This uses agent 0, trace level 100
        // and flush on.
        LogTrace.init(args[1] + ".log", args[1] + ".trc", 0, 100, true);
        // Every run after the first reuses the cached validator. ret keeps only the result of the
        // last run.
        for (int i = 0; i < cnt; i++) {
            switch (mode) {
                case 0:
                    ret = superValidator.parseDocument(decName, args[1], errFile);
                    break;
                case 1:
                    ret = superValidator.parseDocument(decName, args[1], errFile, version);
                    break;
                default:
                    ret = superValidator.parseDocument(decName, args[1], errFile, year, month, tipPerioada);
                    break;
            }
        }
        LogTrace.close();

        Date ed = new Date();
        System.out.println("tip declaratie = " + args[0]);
        System.out.println("xmlFile = " + args[1]);
        System.out.println("errFile = " + (errFile.equals("")?(args[1] + ".err.txt"):errFile));
        System.out.println("return = " + Integer.toString(ret) + "; durata = " + Long.toString(ed.getTime()-sd.getTime()) + " milisecunde");
    }

    /**
     * msg must be a String or a Throwable; any other type throws ClassCastException. The error
     * line is logged at level 2 and each stack frame at level 3.
     */
    private static void logError(int code, Object msg) {
        if (msg instanceof String)
            LogTrace.log("modul Validator; eroare=" + Integer.toString(code) + ": " + msg, 2);
        else {
            Throwable ex = (Throwable) msg;
            StackTraceElement[] stack = ex.getStackTrace();
            LogTrace.log("modul Validator; eroare=" + Integer.toString(code) + ": " + ex.toString(), 2);
            for (StackTraceElement el : stack)
                LogTrace.log(el.toString(), 3);
        }
    }
}
