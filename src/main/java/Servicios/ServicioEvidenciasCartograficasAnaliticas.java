/*
 * Turns a map capture into a stored analytic evidence record. Each public registrar overload
 * reduces its configuration to mode, level and parameter strings. registrarInterno then validates
 * the request and capture, and copies the capture image into a per-analysis folder, checking
 * SHA-256 both before and after the copy. It builds the evidence from the request and inserts it
 * through the DAO, deleting the copy if the insert throws. The remaining methods list stored
 * evidence and update its report-inclusion flag through the same DAO instance.
 */
package Servicios;

import DAO.EvidenciaCartograficaAnaliticaDAO;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.RegistroCapturaMapa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registra capturas cartográficas como evidencias analíticas, conservando una copia interna verificada por SHA-256.
 */
public class ServicioEvidenciasCartograficasAnaliticas {

    /**
     * FECHA_REGISTRO formats the stored registration timestamp; FECHA_VISIBLE formats the
     * human-readable period text built in construirPeriodo.
     */
    private static final DateTimeFormatter FECHA_REGISTRO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FECHA_VISIBLE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private final EvidenciaCartograficaAnaliticaDAO dao = new EvidenciaCartograficaAnaliticaDAO();
    private final ServicioHashForense servicioHash = new ServicioHashForense();

    public EvidenciaCartograficaAnalitica registrar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                                    RegistroCapturaMapa captura,
                                                    String idAnalisis,
                                                    ConfiguracionAnalisis configuracion) {
        // With a null configuration the mode, level and parameter texts stay empty strings and the
        // evidence is still registered.
        String modo = "";
        String nivel = "";
        String parametros = "";
        if (configuracion != null) {
            modo = configuracion.getModoAnalisis().getTextoVisible();
            nivel = configuracion.getNivelRepresentacion().getTextoVisible();
            parametros = construirParametros(configuracion);
        }
        return registrarInterno(solicitud, captura, idAnalisis, modo, nivel, parametros);
    }

    public EvidenciaCartograficaAnalitica registrar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                                    RegistroCapturaMapa captura,
                                                    String idAnalisis,
                                                    ConfiguracionUniversoAnalitico configuracion) {
        // When the configuration or its data universe is absent, the mode falls back to a fixed
        // unified label; the level is that label in every case for this overload.
        String modo = configuracion != null && configuracion.getUniversoDatos() != null
                ? configuracion.getUniversoDatos().getTextoVisible()
                : "ANÁLISIS UNIFICADO";
        String nivel = "UNIFICADO";
        String parametros = configuracion == null ? "" : construirParametros(configuracion);
        return registrarInterno(solicitud, captura, idAnalisis, modo, nivel, parametros);
    }

    private EvidenciaCartograficaAnalitica registrarInterno(SolicitudEvidenciaCartograficaAnalitica solicitud,
                                                            RegistroCapturaMapa captura,
                                                            String idAnalisis,
                                                            String modoAnalisis,
                                                            String nivelRepresentacion,
                                                            String parametrosAnalisis) {
        // The request, the capture's file path and its recorded hash are all checked before any
        // file is read or copied, so a rejected call leaves nothing on disk.
        if (solicitud == null || !solicitud.tieneReferencias()) {
            throw new IllegalArgumentException("La captura analítica debe conservar al menos una referencia asociada.");
        }
        if (captura == null || captura.getArchivo().trim().isEmpty()) {
            throw new IllegalArgumentException("La captura cartográfica no está disponible.");
        }
        if (captura.getSha256().trim().isEmpty()) {
            throw new IllegalArgumentException("La captura cartográfica no conserva SHA-256.");
        }

        // The copy is made first because the record's file path must point at the internal copy,
        // not at the original capture.
        Path copiaControlada = preservarCopiaControlada(captura, idAnalisis);
        EvidenciaCartograficaAnalitica e = new EvidenciaCartograficaAnalitica();
        e.setIdAnalisis(idAnalisis);
        e.setFechaHora(LocalDateTime.now().format(FECHA_REGISTRO));
        e.setTipo(solicitud.getTipo());
        e.setReferenciaOrigen(solicitud.getReferenciaOrigen());
        e.setEntidades(solicitud.getEntidades());
        e.setPeriodo(construirPeriodo(solicitud));
        e.setCriterio(solicitud.getCriterio());
        e.setDescripcion(solicitud.getDescripcion());
        e.agregarIdsEventos(solicitud.getIdsEventos());
        e.agregarReferencias(solicitud.getReferenciasRegistros());
        e.setArchivo(copiaControlada.toAbsolutePath().normalize().toString());
        // The stored hash is the capture's recorded one, which preservarCopiaControlada has
        // already matched against both the original and the copy.
        e.setSha256(captura.getSha256());
        // New evidence always starts excluded from reports; only establecerIncluidaReporte changes
        // the flag afterwards.
        e.setIncluidaReporte(false);
        e.setIdCapturaMapa(captura.getIdCaptura());
        e.setModoAnalisis(modoAnalisis);
        e.setNivelRepresentacion(nivelRepresentacion);
        e.setParametrosAnalisis(parametrosAnalisis);

        // Only a RuntimeException from the insert triggers removal of the copy, so a failed
        // registration does not leave an unreferenced image in the captures folder.
        try {
            dao.insertar(e);
        } catch (RuntimeException ex) {
            try {
                Files.deleteIfExists(copiaControlada);
            } catch (Exception ignored) {
                // Se prioriza propagar el error original de la inserción.
            }
            throw ex;
        }
        return e;
    }

    public List<EvidenciaCartograficaAnalitica> listarUltimas(String idAnalisis, int limite) {
        return dao.listarUltimas(idAnalisis, limite);
    }

    public List<EvidenciaCartograficaAnalitica> listarIncluidasReporte(String idAnalisis) {
        return dao.listarIncluidasReporte(idAnalisis);
    }

    /**
     * The identifier must be non-null and positive, which excludes records that have not been
     * persisted. The object's flag changes only after the DAO update returns, so a throwing update
     * leaves it untouched.
     */
    public void establecerIncluidaReporte(EvidenciaCartograficaAnalitica evidencia, boolean incluida) {
        if (evidencia == null || evidencia.getIdEvidencia() == null || evidencia.getIdEvidencia() <= 0) {
            throw new IllegalArgumentException("La captura seleccionada no conserva un identificador válido.");
        }
        dao.actualizarIncluidaReporte(evidencia.getIdEvidencia(), incluida);
        evidencia.setIncluidaReporte(incluida);
    }

    private Path preservarCopiaControlada(RegistroCapturaMapa captura, String idAnalisis) {
        try {
            Path origen = Path.of(captura.getArchivo()).toAbsolutePath().normalize();
            if (!Files.isRegularFile(origen)) {
                throw new IllegalStateException("La captura original ya no está disponible para conservar la copia interna.");
            }
            // Hashing the original before copying detects a file changed since capture;
            // equalsIgnoreCase accepts upper- or lowercase hex.
            String hashOrigen = servicioHash.calcularSha256Archivo(origen.toFile());
            if (!hashOrigen.equalsIgnoreCase(captura.getSha256())) {
                throw new IllegalStateException("La captura original no coincide con el SHA-256 registrado.");
            }

            // The target folder is user.home (or the current directory if unset), then
            // BELDELOR/Soporte/Analisis/Capturas, then the normalized analysis id.
            // createDirectories also succeeds when the folder already exists.
            Path carpeta = Path.of(System.getProperty("user.home", "."),
                    "BELDELOR", "Soporte", "Analisis", "Capturas",
                    normalizarSegmento(idAnalisis));
            Files.createDirectories(carpeta);

            // The name follows CART_yyyyMMdd_HHmmss_SSS_ plus the first 8 characters of a random
            // UUID and .png. The random part makes two captures in the same millisecond unlikely
            // to collide, so REPLACE_EXISTING should not overwrite another copy.
            String nombre = "CART_"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"))
                    + "_"
                    + UUID.randomUUID().toString().substring(0, 8)
                    + ".png";
            Path destino = carpeta.resolve(nombre);
            Files.copy(origen, destino, StandardCopyOption.REPLACE_EXISTING);

            // The copy is hashed again; on a mismatch it is deleted before failing, so only
            // verified copies remain.
            String hashCopia = servicioHash.calcularSha256Archivo(destino.toFile());
            if (!hashCopia.equalsIgnoreCase(captura.getSha256())) {
                Files.deleteIfExists(destino);
                throw new IllegalStateException("La copia interna de la captura no conserva el SHA-256 original.");
            }
            return destino;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo conservar una copia interna de la captura cartográfica.", ex);
        }
    }

    /**
     * A null or blank id maps to SIN_ANALISIS. Otherwise, after trimming, every character outside
     * letters, digits, dot, underscore and hyphen becomes an underscore. The result is cut to 80
     * characters and uppercased; for example " caso 12/a " becomes "CASO_12_A".
     */
    private String normalizarSegmento(String valor) {
        String limpio = valor == null ? "" : valor.trim();
        if (limpio.isEmpty()) {
            return "SIN_ANALISIS";
        }
        limpio = limpio.replaceAll("[^A-Za-z0-9._-]", "_");
        if (limpio.length() > 80) {
            limpio = limpio.substring(0, 80);
        }
        return limpio.toUpperCase(Locale.ROOT);
    }

    /**
     * Missing bounds show as a dash. Identical bounds give one formatted instant. Otherwise the
     * two sides are joined by a spaced dash, so a request with only a start gives the formatted
     * start, then " — —".
     */
    private String construirPeriodo(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        if (solicitud.getDesde() == null && solicitud.getHasta() == null) {
            return "—";
        }
        if (solicitud.getDesde() != null && solicitud.getHasta() != null
                && solicitud.getDesde().equals(solicitud.getHasta())) {
            return solicitud.getDesde().format(FECHA_VISIBLE);
        }
        String desde = solicitud.getDesde() == null ? "—" : solicitud.getDesde().format(FECHA_VISIBLE);
        String hasta = solicitud.getHasta() == null ? "—" : solicitud.getHasta().format(FECHA_VISIBLE);
        return desde + " — " + hasta;
    }

    /**
     * Builds a semicolon-separated key=value summary; the radius entry records only the unit (km
     * or m), and the default aperture is suffixed with a degree sign.
     */
    private String construirParametros(ConfiguracionAnalisis c) {
        return "Ventana temporal=" + c.getVentanaTemporalMinutos()
                + " min; recurrencia mínima=" + c.getRecurrenciaMinima()
                + "; criterio espacial=" + c.getCriterioEspacial().getTextoVisible()
                + "; radio=" + (c.isRadioEnKilometros() ? "km" : "m")
                + "; apertura predeterminada=" + c.getAperturaPorDefecto() + "°";
    }

    /**
     * External sources read "todas" when all other sources are included, otherwise the count of
     * selected source ids; subscribers are likewise reported only as a count.
     */
    private String construirParametros(ConfiguracionUniversoAnalitico c) {
        String fuentes = c.isIncluirTodasFuentesOtras()
                ? "todas"
                : Integer.toString(c.getIdsFuentesOtras().size());
        return "Universo=" + c.getUniversoDatos().getTextoVisible()
                + "; abonados=" + c.getIdsAbonados().size()
                + "; fuentes externas=" + fuentes
                + "; ventana temporal=" + c.getVentanaTemporalMinutos()
                + " min; recurrencia mínima=" + c.getRecurrenciaMinima()
                + "; radio=" + (c.isRadioEnKilometros() ? "km" : "m")
                + "; apertura predeterminada=" + c.getAperturaPorDefecto() + "°";
    }
}
