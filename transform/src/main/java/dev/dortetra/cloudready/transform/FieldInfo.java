/*
 * Immutable description of one field and its classification. qualifiedName turns class a/b/C and
 * field x into a.b.C.x, the form that override lists are matched against.
 */
package dev.dortetra.cloudready.transform;

/** Metadata about a classified field — what exactly is it, why did we classify it that way. */
public record FieldInfo(
        String className,
        String fieldName,
        String fieldDescriptor,
        boolean isFinal,
        FieldClassification classification,
        String reason) {

    public String qualifiedName() {
        return className.replace('/', '.') + "." + fieldName;
    }
}
