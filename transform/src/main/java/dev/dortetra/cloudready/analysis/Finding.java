/*
 * Holds one immutable analysis result. The static factories fix its Kind and decide which optional
 * components are set. Field findings and call findings carry the verdict computed by their
 * analyzer. Singleton, service-scope and propagation findings are always REVIEW, and their
 * evidence goes into detail. target is set only for calls and propagation sites, and form only for
 * propagation sites.
 */
package dev.dortetra.cloudready.analysis;

/**
 * A finding about shared, per-JVM state: a static field, a global-state call site, or a candidate
 * for conversion.
 *
 * <p>{@link #kind} disambiguates how {@link #location} is interpreted;
 * use the {@code field}/{@code call}/{@code singleton}/{@code serviceCandidate}/{@code propagationSite}
 * factories rather than the canonical constructor for new findings.</p>
 */
public record Finding(
        Kind kind,
        String className,
        String location,
        String descriptor,
        SessionInterference interference,
        String detail,
        String target,
        String form
) {
    /**
     * Decides what location holds: a field name, an enclosing method name with its descriptor, an
     * interface name, or a site location.
     */
    public enum Kind {
        STATIC_FIELD,
        GLOBAL_CALL,
        /** A static holder proposed for conversion to a session singleton. */
        SINGLETON_CANDIDATE,
        /** A class proposed for service scoping, located by an interface name. */
        SERVICE_SCOPE_CANDIDATE,
        /** A site where state may propagate between sessions; carries a target and a form. */
        PROPAGATION_SITE
    }

    public static Finding field(String className, String fieldName, String descriptor,
                                SessionInterference interference, String detail) {
        // Field findings leave target and form null.
        return new Finding(Kind.STATIC_FIELD, className, fieldName, descriptor, interference, detail, null, null);
    }

    public static Finding call(String className, String enclosingMethod, String calleeDescriptor,
                               String target, SessionInterference interference, String detail) {
        // target receives the owner.name key that the call was matched by.
        return new Finding(Kind.GLOBAL_CALL, className, enclosingMethod, calleeDescriptor, interference, detail, target, null);
    }

    public static Finding singleton(String className, String fieldName, String descriptor, String evidence) {
        return new Finding(Kind.SINGLETON_CANDIDATE, className, fieldName, descriptor, SessionInterference.REVIEW, evidence, null, null);
    }

    public static Finding serviceCandidate(String className, String interfaceName, String evidence) {
        return new Finding(Kind.SERVICE_SCOPE_CANDIDATE, className, interfaceName, null, SessionInterference.REVIEW, evidence, null, null);
    }

    public static Finding propagationSite(String className, String location, String descriptor,
                                          String target, String form, String evidence) {
        return new Finding(Kind.PROPAGATION_SITE, className, location, descriptor, SessionInterference.REVIEW, evidence, target, form);
    }

    /** Dot-qualified class name followed by {@code "." + location}. */
    public String qualifiedName() {
        // Only className is converted from slashes to dots. For example, "a/b/C" with location
        // "run()V" gives "a.b.C.run()V".
        return className.replace('/', '.') + "." + location;
    }
}
