/*
 * Runs a standalone sequence of checks on the subscriber variant of a pipe-delimited text traffic
 * report, from catalogue codes through profile detection and streaming reads to a text scan of two
 * project source files. Every check goes through exigir, which counts passes in ok and throws
 * AssertionError on the first failure, so the closing line prints only when all checks ran and
 * passed. Sample files are written into a temporary directory, which the finally block removes. An
 * optional first argument names a real file that is checked after the synthetic ones.
 */
package Testing.Importacion;

import Herramientas.CatalogoModelosImportacion;

import Mibelio.ClasificadorDestinoTemis;
import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.ImportadorTemisTxtOtrasFuentes;

import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** BELDELOR 7.5.1 PARTE 15CY-P-C: TEMIS abonado MOVISTAR (MOD-010). */
public final class Prueba_018_MovistarTemisAbonadoTxt_V751 {
    /**
     * Incremented only by exigir after a passing check; main prints it as both sides of "ok/ok"
     * because any failure stops the run before that line.
     */
    private static int ok;

    private Prueba_018_MovistarTemisAbonadoTxt_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Created before the try, so if creation fails there is nothing for the finally block to
        // clean up.
        Path temporal = Files.createTempDirectory("beldelor-15cypc-");
        try {
            probarCatalogo();
            probarClasificacion();
            // The abonado file and the later celda file are identical except for the criterio and
            // valor lines; abonado is reused by probarSeparacionCelda.
            File abonado = crearTemis(temporal.resolve("MOVISTAR-ABONADO.txt"), "ANI_ORIGEN", "2615550199");
            probarModeloAbonado(abonado);
            File celda = crearTemis(temporal.resolve("MOVISTAR-CELDA.txt"), "CELDA", "722-07-1065-199526914");
            probarSeparacionCelda(abonado, celda);
            // Returns early when the source tree cannot be found, so the printed total is lower in
            // that case.
            probarIntegracionCodigoFuente();
            // Only the first argument is used, and only when it names an existing regular file;
            // otherwise the real-file check is skipped without error.
            if (args != null && args.length > 0) {
                File recibido = new File(args[0]);
                if (recibido.isFile()) {
                    probarArchivoRecibido(recibido);
                }
            }
            System.out.println("BELDELOR 7.5.1 PARTE 15CY-P-C - TEMIS TXT ABONADO: OK " + ok + "/" + ok);
        } finally {
            borrarRecursivo(temporal);
        }
    }

    private static void probarCatalogo() {
        // MOD_010 must resolve both from its own key and from the alias MOD_001_ABONADO to the
        // same enum constant, checked with == identity.
        exigir("MOD-010".equals(CatalogoModelosImportacion.MOD_010.getCodigoVisible()),
                "El modelo de sábana TEMIS de abonado es MOD-010.");
        exigir(CatalogoModelosImportacion.buscar("MOD_010") == CatalogoModelosImportacion.MOD_010,
                "MOD_010 se resuelve desde el catálogo lógico.");
        exigir(CatalogoModelosImportacion.buscar("MOD_001_ABONADO") == CatalogoModelosImportacion.MOD_010,
                "El alias histórico MOD_001_ABONADO se reconoce como MOD-010.");
    }

    private static void probarClasificacion() {
        exigir(ClasificadorDestinoTemis.clasificar("ANI_ORIGEN")
                        == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS,
                "ANI_ORIGEN pertenece a LLAMADAS, SMS Y GPRS.");
        exigir(ClasificadorDestinoTemis.clasificar("CELDA")
                        == ClasificadorDestinoTemis.Destino.OTRAS_FUENTES,
                "CELDA continúa perteneciendo a OTRAS FUENTES.");
    }

    /**
     * Checks that the detector and the reader agree on the same file: the detector routes it as
     * subscriber, and the reader reports it as a subscriber report while esCompatible returns
     * false for it.
     */
    private static void probarModeloAbonado(File archivo) throws Exception {
        DetectorPerfilFuenteReal.Resultado perfil = new DetectorPerfilFuenteReal().detectar(archivo);
        exigir(perfil.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_SABANA_ABONADO_TXT,
                "La misma tabla TEMIS con ANI_ORIGEN se identifica como MOD-010.");
        exigir(perfil.esAbonado() && perfil.isImportacionAutomaticaDisponible(),
                "MOD-010 se enruta automáticamente a LLAMADAS, SMS Y GPRS.");
        exigir("ANI_ORIGEN".equals(perfil.getCriterio())
                        && "2615550199".equals(perfil.getValorConsultado()),
                "Se conserva criterio y valor consultado de la cabecera.");

        ImportadorTemisTxtOtrasFuentes lector = new ImportadorTemisTxtOtrasFuentes();
        FuenteOtra meta = lector.leerMetadatos(archivo);
        exigir("MOD-010".equals(meta.getFormatoOrigen()) && lector.esReporteAbonado(archivo)
                        && !lector.esCompatible(archivo),
                "El lector diferencia MOD-010 de un TEMIS destinado a OTRAS FUENTES.");
        List<RegistroOtraFuente> filas = new ArrayList<>();
        // procesar hands each parsed row to the consumer and also returns a count; both must equal
        // 2, the number of data rows crearTemis writes.
        ImportadorTemisTxtOtrasFuentes.ResultadoLectura lectura = lector.procesar(archivo, filas::add);
        exigir(lectura.getCantidadRegistros() == 2L && filas.size() == 2,
                "El parser streaming conserva las dos filas del ejemplo.");
        // Rows arrive in file order: the first sample row is the DATOS one, the second is the
        // MENSAJE one.
        RegistroOtraFuente datos = filas.get(0);
        RegistroOtraFuente sms = filas.get(1);
        // Expected values are the sample row's IMSI, IMEI and Apertura Horizontal columns (6th,
        // 7th and 19th fields), so a column shift in the parser fails here.
        exigir("DATOS".equals(datos.getTipoTrafico()) && "722074192949291".equals(datos.getImsi())
                        && "35951544227761".equals(datos.getImei())
                        && "64".equals(datos.getAperturaHorizontal()),
                "DATOS/IMSI/IMEI/geografía se preservan desde los encabezados reales.");
        // The second row's Estado SMS field is the literal 0, while the first row holds No
        // disponible; only the second is checked.
        exigir("MENSAJE".equals(sms.getTipoTrafico()) && "0".equals(sms.getEstadoSms()),
                "Tipo MENSAJE y Estado SMS se preservan sin convertir el cuerpo de prueba.");
    }

    /**
     * Because both files share the same body, any difference in detected profile can come only
     * from the criterio header line.
     */
    private static void probarSeparacionCelda(File abonado, File celda) throws Exception {
        DetectorPerfilFuenteReal detector = new DetectorPerfilFuenteReal();
        DetectorPerfilFuenteReal.Resultado pAbonado = detector.detectar(abonado);
        DetectorPerfilFuenteReal.Resultado pCelda = detector.detectar(celda);
        exigir(pAbonado.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_SABANA_ABONADO_TXT
                        && pCelda.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_TRAFICO_TXT,
                "La estructura idéntica se diferencia por criterio: abonado MOD-010 / técnico MOD-001.");
        exigir(pCelda.esOtraFuente() && !pAbonado.esOtraFuente(),
                "El TEMIS de celda no puede entrar en GENERAL y el de abonado no puede entrar en OTRAS FUENTES.");
    }

    /**
     * Reads the two source files as plain text and checks for substrings, so it verifies wording
     * and ordering in the sources rather than their runtime behaviour.
     */
    private static void probarIntegracionCodigoFuente() throws Exception {
        Path raiz = localizarRaizProyecto();
        if (raiz == null) {
            return; // Sin el código fuente del proyecto se omite esta verificación.
        }
        String pantalla = Files.readString(raiz.resolve("BELDELOR/Pantalla_Principal.java"),
                StandardCharsets.UTF_8);
        String servicio = Files.readString(raiz.resolve("Servicios/ServicioImportacionTemisAbonado.java"),
                StandardCharsets.UTF_8);
        exigir(pantalla.contains("TEMIS_SABANA_ABONADO_TXT")
                        && pantalla.contains("importarTemisAbonadoRedirigidoConResultado(fichero)"),
                "El botón ARCHIVO .TXT enruta MOD-010 antes del verificador TXT legacy.");
        exigir(pantalla.contains("filtrarYOfrecerRedireccionAOtrasFuentes(archivos)")
                        && pantalla.contains("MOD_010.getCodigoVisible()"),
                "El mismo botón mantiene el TEMIS técnico separado en OTRAS FUENTES.");
        // Both searches start at the declaration of importarTemisAbonadoRedirigidoConResultado, so
        // the check requires prepararArchivo( to occur before servicio.importar( within the text
        // that follows that declaration.
        exigir(pantalla.indexOf("prepararArchivo(",
                        pantalla.indexOf("private boolean importarTemisAbonadoRedirigidoConResultado"))
                        < pantalla.indexOf("servicio.importar(",
                        pantalla.indexOf("private boolean importarTemisAbonadoRedirigidoConResultado"))
                        && pantalla.contains("registrarExito("),
                "La fuente MOD-010 se prepara y registra en trazabilidad forense.");
        exigir(servicio.contains("MODELO_PERSISTENCIA")
                        && servicio.contains("CampoImportacionUniversal.ESTADO_SMS")
                        && servicio.contains("CampoImportacionUniversal.APERTURA_VERTICAL")
                        && servicio.contains("CampoImportacionUniversal.APERTURA_HORIZONTAL")
                        && servicio.contains("return \"SMS\";"),
                "La persistencia conserva modelo, Estado SMS, aperturas y clasifica MENSAJE como SMS.");
    }

    /**
     * Unlike the synthetic check, the criterion is compared ignoring case, and only the row count
     * is verified, not field contents.
     */
    private static void probarArchivoRecibido(File archivo) throws Exception {
        DetectorPerfilFuenteReal.Resultado p = new DetectorPerfilFuenteReal().detectar(archivo);
        exigir(p.getPerfil() == DetectorPerfilFuenteReal.Perfil.TEMIS_SABANA_ABONADO_TXT
                        && p.esAbonado() && "ANI_ORIGEN".equalsIgnoreCase(p.getCriterio()),
                "El archivo recibido se reconoce como MOD-010 por su cabecera real.");
        ImportadorTemisTxtOtrasFuentes lector = new ImportadorTemisTxtOtrasFuentes();
        // A one-element array lets the lambda increment a counter, since a lambda cannot assign to
        // a local variable; the file must yield at least one row.
        long[] cantidad = {0L};
        ImportadorTemisTxtOtrasFuentes.ResultadoLectura r =
                lector.procesar(archivo, fila -> cantidad[0]++);
        exigir(r.getCantidadRegistros() == cantidad[0] && cantidad[0] > 0L,
                "El archivo recibido puede recorrerse por streaming sin depender de su cuerpo semántico.");
    }

    /**
     * Writes four header lines, two blank lines, a pipe-delimited column header of 19 fields with
     * leading and trailing pipes, and two data rows of 19 fields each; the second row has an empty
     * Duracion field. For the abonado file, valor equals the first row's Nro A; for the celda
     * file, it equals the Celda column.
     */
    private static File crearTemis(Path destino, String criterio, String valor) throws Exception {
        String contenido = "Sistema TEMIS - Reporte de Trafico\n"
                + "Solicitud N°: 910273\n"
                + "criterio: " + criterio + "\n"
                + "valor: " + valor + "\n\n\n"
                + "|Fecha Evento|Nro A|Direccion Evento|Nro B|Duracion|IMSI|IMEI|Tipo Trafico|Estado SMS"
                + "|Celda|Direccion|Localidad|Provincia|Latitud|Longitud|Radio Cobertura|Azimut"
                + "|Apertura Vertical|Apertura Horizontal| \n"
                + "|2026-06-30 23:00:39|2615550199|OTROS|wap.gprs.unifon.com.ar|44621669"
                + "|722074192949291|35951544227761|DATOS|No disponible|722-07-1065-199526914"
                + "|Pasteur No. 301|GUAYMALLEN|MENDOZA|-32.894986|-68.827184|1|95|6.5|64|\n"
                + "|2026-06-30 23:28:49|0056955550123|ENTRANTE|00||730029989903099"
                + "|35464873468455|MENSAJE|0|722-07-1065-199526914|Pasteur No. 301|GUAYMALLEN"
                + "|MENDOZA|-32.894986|-68.827184|1|95|6.5|64|\n";
        // UTF-8 is given explicitly because the header contains the non-ASCII character in "N°".
        Files.writeString(destino, contenido, StandardCharsets.UTF_8);
        return destino.toFile();
    }

    /**
     * Checks the working directory and up to five ancestors, six directories in all, for both
     * source files; returns null if none has them or if the filesystem root is passed first.
     */
    private static Path localizarRaizProyecto() {
        Path actual = Path.of("").toAbsolutePath();
        for (int i = 0; i < 6 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("BELDELOR/Pantalla_Principal.java"))
                    && Files.isRegularFile(actual.resolve("Servicios/ServicioImportacionTemisAbonado.java"))) {
                return actual;
            }
        }
        return null;
    }

    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
        ok++;
        System.out.println("[OK] " + mensaje);
    }

    /**
     * Deletion failures are ignored, so cleanup problems never replace the outcome of the checks.
     */
    private static void borrarRecursivo(Path ruta) {
        if (ruta == null || !Files.exists(ruta)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(ruta)) {
            // Sorting in reverse lexicographic order puts each child path before its parent, so
            // directories are empty when their turn comes.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
