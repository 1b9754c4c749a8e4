/*
 * Provides a ClassLoader whose parent is null and whose loadClass always throws, so it serves only
 * as a lookup for resources and class bytes. Lookups go to the wrapped loader first and fall back
 * to system resources. commonSuperClass answers supertype questions by reading class headers with
 * ASM. Headers are cached in a concurrent map, and an absent class is cached as the MISSING
 * sentinel, which is rethrown as TypeNotPresentException on each lookup.
 */
package dev.dortetra.cloudready.transform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * Resource-backed bytecode view that resolves type hierarchies from class bytes
 * without loading any class.
 */
public final class BytecodeHierarchy extends ClassLoader {
    public BytecodeHierarchy(ClassLoader resources) {
        super(null);
        this.resources = resources;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    @Override
    public URL getResource(String name) {
        URL url = resources.getResource(name);
        return url != null ? url : ClassLoader.getSystemResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> found = resources.getResources(name);
        // The system resource is used only when the wrapped loader finds nothing; otherwise the
        // wrapped loader's results are returned without adding the system entry.
        if (found.hasMoreElements()) return found;
        URL system = ClassLoader.getSystemResource(name);
        return system == null ? Collections.emptyEnumeration()
                : Collections.enumeration(Set.of(system));
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // This goes through getResource, so streams get the same system fallback. A failure to
        // open the URL is reported as null rather than thrown.
        URL url = getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] classBytes(String internalName) {
        // A null resource is allowed in try-with-resources. Both a missing class and a read error
        // give null.
        try (InputStream in = getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    String commonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) return type1;
        // Both headers are loaded up front, so a type that cannot be found throws before any
        // comparison is made.
        Header first = header(type1);
        Header second = header(type2);
        // A direct supertype relation, including through interfaces, wins before the interface
        // rule.
        if (supertypes(type2).contains(type1)) return type1;
        if (supertypes(type1).contains(type2)) return type2;
        if (first.isInterface() || second.isInterface()) return "java/lang/Object";

        Set<String> ofSecond = supertypes(type2);
        // Walks type1's superclass chain and returns the first class that type2 also inherits
        // from. Example: java/lang/Integer and java/lang/Long meet at java/lang/Number.
        for (String type = first.superName(); type != null; type = header(type).superName()) {
            if (ofSecond.contains(type)) return type;
        }
        return "java/lang/Object";
    }

    /**
     * Breadth-first walk over superclasses and interfaces, including the type itself. The seen set
     * stops interfaces reached by several paths from being expanded twice.
     */
    private Set<String> supertypes(String type) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> pending = new ArrayDeque<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            String next = pending.poll();
            if (!seen.add(next)) continue;
            Header header = header(next);
            if (header.superName() != null) pending.add(header.superName());
            Collections.addAll(pending, header.interfaces());
        }
        return seen;
    }

    private Header header(String type) {
        Header header = headers.get(type);
        if (header == null) {
            header = read(type);
            // Two threads that miss at the same time may each parse the class, but putIfAbsent
            // keeps only the first header stored.
            headers.putIfAbsent(type, header);
        }
        if (header == MISSING) throw new TypeNotPresentException(type.replace('/', '.'), null);
        return header;
    }

    private Header read(String type) {
        byte[] bytes = classBytes(type);
        if (bytes == null) return MISSING;
        // Only the class header is read, so no method bodies are parsed.
        ClassReader reader = new ClassReader(bytes);
        return new Header(reader.getSuperName(), reader.getInterfaces(),
                (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
    }

    private record Header(String superName, String[] interfaces, boolean isInterface) {}

    /**
     * Compared by identity, so it must stay a single shared instance.
     */
    private static final Header MISSING = new Header(null, new String[0], false);

    private final ClassLoader resources;
    private final Map<String, Header> headers = new ConcurrentHashMap<>();
}
