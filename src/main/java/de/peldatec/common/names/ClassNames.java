package de.peldatec.common.names;

/**
 * Helper for dot-separated names.
 */
public final class ClassNames {

    /**
     * Get the part of a name after its last dot
     *
     * @param fqClassName dot-separated name
     * @return the part after the last dot, or an empty string if the name has no dot after its first character
     */
    public static String simpleName(String fqClassName) {
        final int dotIndex = fqClassName.indexOf('.');
        String simpleName;

        // Only the first dot is tested, so "a.b.C" gives "C", while a name without a dot or
        // starting with a dot gives an empty string.
        if (dotIndex > 0) {
            simpleName = fqClassName.substring(fqClassName.lastIndexOf('.') + 1);
        } else {
            simpleName = "";
        }
        return simpleName;
    }
}
