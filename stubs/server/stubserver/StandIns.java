/*
 * Starts the stand-ins for the app's servers on this machine (the catalogue web service on port
 * 8080 and the portal's import API on port 443), then runs the main class named by the first
 * argument with the remaining arguments. The JVM is to be given -Djdk.net.hosts.file=stubs/hosts
 * and the portal's key store as trust store, as pom.xml does for the start command and the tests.
 */
package stubserver;

import java.io.File;
import java.util.Arrays;

public final class StandIns {

    public static void main(String[] args) throws Exception {
        CatalogueServer.start("127.0.0.1", 8080, new File("stubs/server/catalogue.xml"));
        PortalServer.start("127.0.0.1", 443, new File(System.getProperty("javax.net.ssl.trustStore")),
                "changeit".toCharArray(), System.getProperty("portal.user", "demo"), System.getProperty("portal.password", "demo"));
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
