package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Runs a runner script from src/test/resources and checks the lines its log must hold. */
public final class Scripts {
    private Scripts() {
    }

    public static List<String> run(String script) {
        try {
            // The script path is looked up on the test class path, which holds src/test/resources.
            Path path = Paths.get(Scripts.class.getClassLoader().getResource(script).toURI());
            return Host.run(path, null);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The log holds the expected lines in this order; other lines may come between them, but no "exception:" line
     * that the expected lines don't name.
     */
    public static List<String> assertLog(String script, String... expected) {
        List<String> log = run(script);
        int at = 0;
        for (String line : expected) {
            // The search starts only after the previous match, so expected lines must come in
            // order and a repeated line needs a repeated log line.
            int found = log.subList(at, log.size()).indexOf(line);
            if (found < 0) {
                fail("missing line \"" + line + "\" (after line " + at + ") in the log of " + script + ":\n" + String.join("\n", log));
            }
            at += found + 1;
        }
        List<String> named = List.of(expected);
        for (String line : log) {
            // An exception line passes only if it equals one of the expected lines.
            if (line.startsWith("exception:") && !named.contains(line)) {
                fail("unexpected \"" + line + "\" in the log of " + script + ":\n" + String.join("\n", log));
            }
        }
        return log;
    }
}
