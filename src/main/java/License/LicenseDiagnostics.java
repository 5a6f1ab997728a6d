/*
 * Prints a console report for this machine's license. It derives the local CUI and its index,
 * looks up the matching row in the public CSV, and verifies the token in that row with the
 * configured secret. It then prints the cached license fields from the user settings and predicts
 * an offline verdict from the cache alone. Token verification failures are caught on their own, so
 * the cache section still prints. Any other exception ends the report and is shown in an error
 * dialog instead of on the console.
 */
package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.JOptionPane;

public class LicenseDiagnostics {

    /**
     * Uses the same zone as the licensing config, so "today" here matches the config's notion of
     * the current date.
     */
    private static final ZoneId ZONE_AR = BeldelorLicensingConfig.ZONE_ID_AR;
    /**
     * The bound zone is applied when the formatted value carries no zone of its own.
     */
    private static final DateTimeFormatter FMT_FECHA_HORA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZONE_AR);

    public static void imprimirDiagnosticoRapido() {
        try {
            System.out.println("=== BELDELOR — Diagnóstico rápido (LicenseDiagnostics) ===");

            String ahoraAR = FMT_FECHA_HORA.format(BeldelorLicensingConfig.nowAR());
            System.out.println("Ahora (AR): " + ahoraAR);
            System.out.println();

            // The code is trimmed and upper-cased with Locale.ROOT before the index is derived, so
            // surrounding whitespace or letter case in the generated code does not change the
            // index.
            String cui = GeneradorCodigo.obtenerCodigoUnico().trim().toUpperCase(Locale.ROOT);
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);

            System.out.println("CUI local:          " + cui);
            System.out.println("CUI_INDEX local:    " + cuiIndex + "  (40 hex)");
            System.out.println();

            String url = BeldelorLicensingConfig.publicCsvUrl();
            System.out.println("CSV público (URL):  " + url);

            // A null record means no row matched this index. In that case the token and
            // remote-flag sections are skipped and the report goes straight to the cache.
            LicensingCsvClient.PublicRecord rec = LicensingCsvClient.buscarPorCuiIndex(url, cuiIndex);
            if (rec == null) {
                System.out.println("? No se encontró ninguna fila para este CUI_INDEX en el CSV público.");
            } else {
                if (rec.token == null || rec.token.isBlank()) {
                    System.out.println("? Fila encontrada pero el TOKEN está vacío o nulo.");
                } else {
                    // The trimmed token is used both for the reported length and for verification.
                    String token = rec.token.trim();
                    int len = token.length();

                    System.out.println("Fila encontrada (row=" + rec.rowNumber + "): token chars=" + len);

                    // Se bloquea mostrar el token por seguridad
                    String preview = "[OCULTO POR SEGURIDAD]";
                    System.out.println("Token (preview):    " + preview);

                    // Flags / extras
                    System.out.println("Controles remotos:");
                    // extra() upper-cases the key and returns "" for a missing column, so an
                    // absent flag prints as blank rather than "null".
                    System.out.println("  ESTADO:     " + extra(rec, "ESTADO"));
                    System.out.println("  VP_MAPA:    " + extra(rec, "VP_MAPA"));
                    System.out.println("  MD_REPORTE: " + extra(rec, "MD_REPORTE"));
                    System.out.println("  TIPO_LIC:   " + extra(rec, "TIPO_LIC"));
                    System.out.println("  MD_FORENSE: " + extra(rec, "MD_FORENSE"));

                    try {
                        // parseAndVerify signals a bad signature or structure by throwing. The
                        // catch below prints the message and lets the report continue.
                        TokenInfo t = TokenInfo.parseAndVerify(token, BeldelorLicensingConfig.tokenSecret());
                        System.out.println();
                        System.out.println("Firma/estructura:   OK (HS256 / BELDELOR / ver=1)");
                        System.out.println("Payload tipado:");
                        System.out.println("  cui_index: " + t.getCuiIndex());
                        System.out.println("  id:        " + t.getIdLicencia());
                        System.out.println("  exp:       " + t.getExp());
                        System.out.println("  grace:     " + t.getGraceDays());
                        System.out.println("  nonce:     " + t.getNonce());
                        System.out.println("  iat_utc:   " + t.getIssuedAtUtc());

                        // cuiIndex is never null here. A null index inside the token makes
                        // equalsIgnoreCase return false, so it reports MISMATCH.
                        boolean igual = cuiIndex.equalsIgnoreCase(t.getCuiIndex());
                        System.out.println("Comparación CUI_INDEX (local vs token): " + (igual ? "OK (coinciden)" : "MISMATCH"));

                        LocalDate hoyAR = LocalDate.now(ZONE_AR);
                        // A missing exp counts as expired. Because isBefore is strict, an exp
                        // equal to today still reads as VIGENTE.
                        String estado = (t.getExp() == null || t.getExp().isBefore(hoyAR))
                                ? "VENCIDO (hoy>exp)" : "VIGENTE (hoy<=exp)";
                        System.out.println("Hoy AR: " + hoyAR + " | exp: " + t.getExp() + " → " + estado);

                        LocalDate fcm = t.getFechaConexionMinima();
                        System.out.println("Gracia offline (días): " + t.getGraceDays()
                                + " → FechaConexionMinima: " + (fcm == null ? "(sin gracia)" : fcm));
                    } catch (Exception ex) {
                        System.out.println("Firma/estructura:   INVALIDA (" + ex.getMessage() + ")");
                    }
                }
            }

            System.out.println();
            // The cache is read whatever the online lookup found, so the two sections can be
            // compared side by side.
            AjustesUsuario aj = AjustesManager.cargar();
            System.out.println("Cache (ajustes.cms):");
            System.out.println("  idLicencia:        " + nz(aj.getIdLicencia()));
            System.out.println("  cuiIndex:          " + nz(aj.getCuiIndex()));
            System.out.println("  exp:               " + (aj.getExp() == null ? "" : aj.getExp()));
            System.out.println("  graciaOfflineDias: " + (aj.getGraciaOfflineDias() == null ? 0 : aj.getGraciaOfflineDias()));
            System.out.println("  fechaConMin (AR):  " + (aj.getFechaConexionMinimaAR() == null ? "" : aj.getFechaConexionMinimaAR()));
            System.out.println("  ult. online (AR):  " + (aj.getUltimaConexionOnlineAR() == null ? "" : aj.getUltimaConexionOnlineAR()));
            System.out.println("  tokenValido:       " + (aj.getTokenValido() == null ? "" : aj.getTokenValido()));
            System.out.println("  estadoLocalCache:  " + (aj.getEstadoLocalCache() == null ? "" : aj.getEstadoLocalCache()));
            System.out.println("  tipoLicencia:      " + nz(aj.getTipoLicencia()));
            System.out.println("  vpMapaHabilitado:  " + aj.isVpMapaHabilitadoSafe());
            System.out.println("  mdReporte:         " + aj.isMdReporteHabilitadoSafe());
            System.out.println("  mdForense:         " + aj.isMdForenseHabilitadoSafe());

            LocalDate hoyAR = LocalDate.now(ZONE_AR);
            String pred;
            // Expiry is checked first, then the grace window, then completeness. A cache that is
            // both expired and missing its id reports VENCIDA. A complete cache with no
            // minimum-connection date reports OK OFFLINE. The grace check is strict, so the day
            // equal to the minimum date is still OK.
            if (aj.getExp() != null && aj.getExp().isBefore(hoyAR)) {
                pred = "VENCIDA (exp < hoy)";
            } else if (aj.getFechaConexionMinimaAR() != null && hoyAR.isAfter(aj.getFechaConexionMinimaAR())) {
                pred = "SUSPENDIDA (superó gracia offline)";
            } else if (aj.getIdLicencia() == null || aj.getCuiIndex() == null || aj.getExp() == null) {
                pred = "INCOMPLETA (faltan datos de licencia en ajustes)";
            } else {
                pred = "OK OFFLINE (dentro de gracia y no vencida)";
            }
            System.out.println();
            System.out.println("[Predicción offline] " + pred);
            System.out.println();

        } catch (Exception e) {
            // The dialog has no parent component, so it is centred on screen rather than over any
            // open window.
            JOptionPane.showMessageDialog(null, "Diagnóstico falló: " + e.getMessage(), "BELDELOR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns "" for a null record, null extras map or null key. The key is trimmed and
     * upper-cased before lookup, and the value found is trimmed.
     */
    private static String extra(LicensingCsvClient.PublicRecord rec, String clave) {
        if (rec == null || rec.extra == null || clave == null) return "";
        String v = rec.extra.get(clave.trim().toUpperCase(Locale.ROOT));
        return v == null ? "" : v.trim();
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
