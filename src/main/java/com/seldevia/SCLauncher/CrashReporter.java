/*
 * Handles a fatal launcher error in two stages: report captures the stack trace and a system
 * summary once, writes them to a timestamped text file in the crash-reports folder of the game
 * directory, and then queues a Swing window on the event thread. In that window the user can type
 * an optional description and either quit or send. Sending builds a JSON body by hand and posts it
 * over HTTPS to the crash-report endpoint. After that the process always exits with status 1. Two
 * volatile flags are the only shared state: one blocks repeat reports, and the other tells the
 * failure message whether a local file exists.
 */
package com.seldevia.SCLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Crash reporting for the launcher. Writes crash details to a local file and
 * shows a dialog offering the user the chance to describe what happened and
 * submit the crash report to the server.
 */
public class CrashReporter {
    /**
     * Set by the first report call and never cleared, so a crash raised while reporting, for
     * example inside the dialog, does not open a second window.
     */
    private static volatile boolean reportingCrash = false;
    /**
     * Becomes true only after the crash file has been fully written and closed. It is read on a
     * background thread when a send fails, to decide whether the message mentions the local copy.
     */
    private static volatile boolean crashFileWritten = false;
    private static final String baseUrl;

    static {
        // The host comes from the authServerAddress environment variable when it is set, otherwise
        // from a built-in host. Port 2000 is always appended, so the variable must hold a bare
        // host name without a scheme or port.
        String addr = System.getenv("authServerAddress");
        if (addr == null) addr = "auth.launcher.example";
        baseUrl = "https://" + addr + ":2000";
    }

    /** Report a crash from the launcher. Only the first call has any effect. */
    public static void report(Throwable e) {
        if (reportingCrash) return; // prevent cascade
        reportingCrash = true;

        // Both strings are built once here and shared by the file, the dialog and the JSON body,
        // so all three describe the same moment.
        String stackTrace = stackTraceToString(e);
        String sysInfo = systemInfo();

        // Write crash file to local crash-reports dir
        System.err.println("LAUNCHER CRASH: " + stackTrace);
        // The file is written synchronously on the crashing thread before any UI work, so a local
        // record exists even if the dialog never appears.
        writeCrashFile(stackTrace, sysInfo);

        // Try to show interactive dialog
        SwingUtilities.invokeLater(() -> showCrashDialog(stackTrace, sysInfo));
    }

    private static void writeCrashFile(String stackTrace, String sysInfo) {
        try {
            File crashDir = new File(LauncherPaths.getGameDirectory(), "crash-reports");
            // The result of mkdirs is ignored: if the folder cannot be made, the FileWriter below
            // throws and the catch leaves crashFileWritten false.
            crashDir.mkdirs();
            // The pattern uses no colons, so the file name is also valid on Windows. Names have
            // one-second resolution.
            String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            File crashFile = new File(crashDir, "launcher-crash-" + name + ".txt");
            try (PrintWriter w = new PrintWriter(new FileWriter(crashFile))) {
                w.println("=== Samhan Chronicles Launcher Crash Report ===");
                w.println("Time: " + LocalDateTime.now());
                w.println("Launcher Version: " + getLauncherVersion());
                w.println();
                w.println("--- System Info ---");
                w.println(sysInfo);
                w.println("--- Stack Trace ---");
                w.println(stackTrace);
            }
            // Reached only if writing and closing the file did not throw. Any failure is swallowed
            // so that reporting never raises a new exception.
            crashFileWritten = true;
        } catch (Exception ignored) {
        }
    }

    private static void showCrashDialog(String stackTrace, String sysInfo) {
        try {
            // The look and feel is set before any component is built so the window matches the
            // host system. On failure the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        JFrame frame = new JFrame("Samhan Chronicles Launcher — Crash Report");
        // Closing the window ends the process, the same as the close button does.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 350);
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.setBackground(new Color(30, 30, 35));

        // Header
        JPanel header = new JPanel(new BorderLayout(0, 6));
        header.setOpaque(false);
        JLabel title = new JLabel("Samhan Chronicles Launcher has encountered an error");
        title.setFont(new Font("SansSerif", Font.BOLD, 18));
        title.setForeground(new Color(175, 102, 0));
        JLabel subtitle = new JLabel("An error report has been generated. You can help us fix this by describing what you were doing.");
        subtitle.setFont(new Font("SansSerif", Font.PLAIN, 13));
        subtitle.setForeground(Color.LIGHT_GRAY);
        header.add(title, BorderLayout.NORTH);
        header.add(subtitle, BorderLayout.SOUTH);
        panel.add(header, BorderLayout.NORTH);

        // Description input
        JPanel descPanel = new JPanel(new BorderLayout(8, 8));
        descPanel.setOpaque(false);
        JLabel descLabel = new JLabel("What were you doing when this happened? (optional)");
        descLabel.setForeground(Color.LIGHT_GRAY);
        descLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
        descPanel.add(descLabel, BorderLayout.NORTH);

        JTextArea descArea = new JTextArea(8, 50);
        descArea.setFont(new Font("SansSerif", Font.PLAIN, 13));
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);
        descArea.setBackground(new Color(20, 20, 25));
        descArea.setForeground(Color.WHITE);
        descArea.setCaretColor(Color.WHITE);
        descArea.setBorder(BorderFactory.createLineBorder(new Color(175, 102, 0)));
        JScrollPane scroll = new JScrollPane(descArea);
        descPanel.add(scroll, BorderLayout.CENTER);
        panel.add(descPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        JButton sendButton = new JButton("Send Report & Close");
        sendButton.setFont(new Font("SansSerif", Font.BOLD, 13));
        sendButton.setBackground(new Color(175, 102, 0));
        sendButton.setForeground(new Color(30, 30, 35));
        sendButton.setFocusPainted(false);
        JButton closeButton = new JButton("Close Without Sending");
        closeButton.setFont(new Font("SansSerif", Font.PLAIN, 13));
        closeButton.setForeground(new Color(30, 30, 35));
        closeButton.setBackground(new Color(50, 50, 55));
        closeButton.setFocusPainted(false);

        // The button is disabled at once so that repeated clicks cannot start several uploads.
        sendButton.addActionListener(e -> {
            sendButton.setEnabled(false);
            sendButton.setText("Sending...");
            // The HTTP call can block for the connect and request timeouts, so it runs on its own
            // thread and the event thread keeps painting.
            new Thread(() -> {
                // The description is trimmed, so text that is only whitespace becomes empty and is
                // sent as JSON null.
                boolean ok = sendReport(stackTrace, descArea.getText().trim(), sysInfo);
                // This runs back on the event thread. The message dialog is modal, so System.exit
                // runs only after the user dismisses it, whether the send succeeded or failed.
                SwingUtilities.invokeLater(() -> {
                    if (ok) {
                        JOptionPane.showMessageDialog(frame, "Crash report sent. Thank you!", "Report Sent", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(frame, "Failed to send report." + (crashFileWritten ? " The crash has been logged locally in the crash-reports folder." : ""), "Send Failed", JOptionPane.WARNING_MESSAGE);
                    }
                    System.exit(1);
                });
            }).start();
        });
        closeButton.addActionListener(e -> System.exit(1));
        buttons.add(closeButton);
        buttons.add(sendButton);
        panel.add(buttons, BorderLayout.SOUTH);

        frame.setContentPane(panel);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
    }

    /**
     * Returns true only for HTTP status 200. Any other status, a timeout, or an exception
     * (including one thrown while building the URI from baseUrl) yields false and a single line on
     * standard error. A new HttpClient is built on each call.
     */
    public static boolean sendReport(String stackTrace, String userDescription, String sysInfo) {
        try {
            String json = buildReportJson(stackTrace, userDescription, sysInfo);
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/api/account/crash-report"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofSeconds(15))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200;
        } catch (Exception e) {
            System.err.println("Failed to submit launcher crash report: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the body by string concatenation with the keys in a fixed order. Every string value
     * goes through toJsonString, while a null or empty description becomes the literal null; for
     * example, an empty description gives "userDescription":null.
     */
    private static String buildReportJson(String stackTrace, String userDescription, String sysInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"stackTrace\":").append(toJsonString(stackTrace)).append(",");
        sb.append("\"userDescription\":").append(userDescription != null && !userDescription.isEmpty() ? toJsonString(userDescription) : "null").append(",");
        sb.append("\"systemInfo\":").append(toJsonString(sysInfo)).append(",");
        sb.append("\"gameState\":").append(toJsonString("Launcher crash")).append(",");
        sb.append("\"clientVersion\":").append(toJsonString("launcher-" + getLauncherVersion()));
        sb.append("}");
        return sb.toString();
    }

    /**
     * The backslash is escaped first so that the backslashes added by the later replacements are
     * not doubled. For example, the input a"b becomes "a\"b" with its surrounding quotes.
     */
    private static String toJsonString(String value) {
        if (value == null) return "null";
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        // JSON allows no raw control character in a string: escape the others too.
        return "\"" + Pattern.compile("[\\x00-\\x1f]").matcher(escaped).replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0))) + "\"";
    }

    private static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace includes the cause chain and suppressed exceptions, so the report
        // carries the full nested trace.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String systemInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("OS: ").append(System.getProperty("os.name")).append(" ")
                .append(System.getProperty("os.version")).append(" (")
                .append(System.getProperty("os.arch")).append(")\n");
        sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
                .append(System.getProperty("java.vendor")).append(")\n");
        sb.append("JVM: ").append(System.getProperty("java.vm.name")).append(" ")
                .append(System.getProperty("java.vm.version")).append("\n");
        Runtime rt = Runtime.getRuntime();
        // Sizes are cut to whole mebibytes by integer division; for example, 268435456 bytes gives
        // 256. Used memory is total minus free and does not count headroom up to max.
        long maxMem = rt.maxMemory() / (1024 * 1024);
        long totalMem = rt.totalMemory() / (1024 * 1024);
        long freeMem = rt.freeMemory() / (1024 * 1024);
        sb.append("Memory: ").append(totalMem - freeMem).append("MB used / ")
                .append(totalMem).append("MB allocated / ")
                .append(maxMem).append("MB max\n");
        sb.append("Processors: ").append(rt.availableProcessors()).append("\n");
        return sb.toString();
    }

    private static String getLauncherVersion() {
        Package pkg = CrashReporter.class.getPackage();
        // The version comes from the Implementation-Version entry of the JAR manifest. When the
        // package is null or the entry is absent, the text unknown is used.
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        return version != null ? version : "unknown";
    }
}
