/*
 * Stand-in for the launcher agent (not the real one): the separate program that
 * BootstrapMain.startAgentProcess starts as `java -jar agent.jar` in the launcher directory.
 * It only says that it started, and in which directory, then exits. stubs/run.sh builds it.
 */
public class LauncherAgent {
    public static void main(String[] args) {
        System.out.println("Launcher agent stand-in started in " + System.getProperty("user.dir"));
    }
}
