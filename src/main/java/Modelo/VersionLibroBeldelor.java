/*
 * Tells whether a workbook version string can be read: only the current version and the historical
 * 7.0 are accepted, after trimming whitespace.
 */
package Modelo;

public final class VersionLibroBeldelor {

    public static final String ACTUAL = "7.5.1";
    public static final String HISTORICA_7_0 = "7.0";

    private VersionLibroBeldelor() { }

    /**
     * Null returns false. " 7.0 " is accepted after trimming, but "7.0.0" and "7" are not, because
     * the comparison is exact.
     */
    public static boolean esCompatible(String version) {
        if (version == null) {
            return false;
        }
        String valor = version.trim();
        return ACTUAL.equals(valor) || HISTORICA_7_0.equals(valor);
    }
}
