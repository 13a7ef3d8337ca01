// Finds the project's classes by simple name (plug-ins named in a runner script).
package standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Classes {
    private static Map<String, List<String>> index;

    private Classes() {
    }

    public static Object instance(String name) {
        try {
            return find(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + name + ": " + e, e);
        }
    }

    public static Class<?> find(String name) {
        try {
            if (name.contains(".")) {
                return Class.forName(name);
            }
            List<String> found = index().getOrDefault(name, List.of());
            if (found.size() != 1) {
                throw new IllegalArgumentException(found.isEmpty() ? "no class " + name
                        : "class name " + name + " is ambiguous, give one of " + found);
            }
            return Class.forName(found.get(0));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        }
    }

    private static synchronized Map<String, List<String>> index() {
        if (index != null) {
            return index;
        }
        index = new HashMap<>();
        try {
            Path root = Paths.get(Classes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve("kd"))) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith("kd/") && n.endsWith(".class")) {
                            add(n);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return index;
    }

    private static void add(String path) {
        if (path.contains("$")) {
            return;
        }
        String fqn = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        index.computeIfAbsent(fqn.substring(fqn.lastIndexOf('.') + 1), k -> new ArrayList<>()).add(fqn);
    }
}
