/*
 * Runs an isolated end-to-end check of automatic subscriber association for imports against a
 * throwaway SQLite database. main points user.home at a fresh temporary directory, calls
 * InicializadorBaseDatos.inicializar, then ejecutarPruebas runs seven scenarios in a fixed order.
 * The order matters because later checks assert cumulative totals: eight rows in eventos_celda,
 * five imports and five audit entries. Each scenario inserts events through plain JDBC, builds an
 * in-memory adapter or folder result, calls the association service, and then verifies the stored
 * rows with small COUNT queries. Every assertion goes through comprobar, which shares the static
 * counter and throws on the first failed expectation.
 */
package Testing.Importacion;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Herramientas.AdaptadorPlanillaOperador;
import Herramientas.CatalogoModelosImportacion;

import Mibelio.ResultadoImportacionCarpeta;

import Modelo.EventoCelda;

import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAutomaticaImportacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prueba aislada de la asociacion automatica de importaciones.
 *
 * Cubre los disparadores REPORTE_OPERADOR, TEMIS_PDF, EMPRESA_563043 y
 * CARPETA_ESTRUCTURADA_CD, ademas de los rechazos previos y el rollback.
 * Se ejecuta sobre una carpeta temporal mediante user.home, por lo que no
 * modifica la base de datos real.
 */
public class Prueba_002_AsociacionAutomaticaImportaciones_V751 {

    /**
     * Shared by every scenario and incremented before each check is evaluated, so a failure
     * message carries the number of the check that failed. The final count is printed only when
     * the whole run succeeds.
     */
    private static int comprobacionesRealizadas = 0;

    /**
     * Private so the class is used only through its static main entry point.
     */
    private Prueba_002_AsociacionAutomaticaImportaciones_V751() {
    }

    /**
     * Saves user.home, swaps in a temporary directory, runs the scenarios and always restores the
     * property in finally. The temporary directory is never deleted, so the database stays
     * available for inspection after success or failure. A failure prints a banner and stack trace
     * and is then rethrown wrapped, so the JVM ends with an uncaught exception instead of
     * reporting success.
     */
    public static void main(String[] args) {
        // Captured before anything changes it and may be null when the property was never set, a
        // case the finally block handles separately.
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // Files.createTempDirectory places the directory under the default temporary location
            // with a unique suffix after this prefix, so repeated runs never share a database.
            entornoPrueba = Files.createTempDirectory("BELDELOR-PruebaAsociacionAutomatica-");
            // Must happen before the initializer or ConexionSQLite is first used, because the test
            // depends on them resolving the database location from this property.
            System.setProperty("user.home", entornoPrueba.toAbsolutePath().toString());

            System.out.println("============================================================");
            System.out.println("PRUEBA AISLADA - ASOCIACION AUTOMATICA DE ABONADOS");
            System.out.println("============================================================");
            System.out.println("Entorno temporal:");
            System.out.println(entornoPrueba.toAbsolutePath());
            System.out.println();

            // The schema has to exist before ejecutarPruebas counts rows in abonados,
            // importaciones and the other tables it queries.
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas(entornoPrueba);

            System.out.println();
            System.out.println("============================================================");
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE ASOCIACION AUTOMATICA FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);
            System.out.println("Base temporal conservada para inspeccion:");
            // Printed only after every check has passed; the path sits inside the temporary
            // directory, which this method leaves on disk.
            System.out.println(ConexionSQLite.obtenerRutaBaseDatos());
            System.out.println("============================================================");

        } catch (Exception e) {
            System.err.println();
            System.err.println("============================================================");
            System.err.println("RESULTADO: LA PRUEBA DE ASOCIACION AUTOMATICA FALLO");
            System.err.println("============================================================");
            e.printStackTrace();
            // Rethrowing after the banner makes the failure visible both in the console and to
            // whatever launched main.
            throw new RuntimeException("Fallo la prueba aislada de asociacion automatica.", e);

        } finally {
            // The original null is restored with clearProperty because System.setProperty throws
            // NullPointerException for a null value.
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }

            // The message is skipped when createTempDirectory itself failed, since user.home had
            // not been changed yet in that case.
            if (entornoPrueba != null) {
                System.out.println();
                System.out.println("El user.home original fue restaurado.");
            }
        }
    }

    /**
     * Builds one ServicioAbonados in "LLAMADAS" mode and one association service shared by all
     * scenarios, so data created by one scenario is visible to the next. The scenario order is
     * part of the contract. probarEventoCompartido expects 8 events (2 + 3 + 2 + 1 from the first
     * four scenarios). probarRechazosPrevios expects exactly the five imports made before it. The
     * closing checks sweep every row written by the whole run.
     */
    private static void ejecutarPruebas(Path entornoPrueba) throws Exception {
        ServicioAbonados servicioAbonados = new ServicioAbonados("LLAMADAS");
        ServicioAsociacionAutomaticaImportacion servicio =
                new ServicioAsociacionAutomaticaImportacion(servicioAbonados);

        // These baseline checks make sure the database is freshly created; a reused database would
        // shift every absolute count checked later.
        comprobar(contarFilas("abonados") == 0L,
                "La base temporal comienza sin abonados.");
        comprobar(contarFilas("importaciones") == 0L,
                "La base temporal comienza sin importaciones.");
        comprobar(contarFilas("evento_abonado") == 0L,
                "La base temporal comienza sin asignaciones.");

        probarReporteOperador(servicio, entornoPrueba);
        probarTemisConVariosAbonados(servicio, entornoPrueba);
        probarEmpresa563043(servicio, entornoPrueba);
        probarEventoCompartido(servicio, entornoPrueba);
        probarCarpetaCdOficial(servicio, entornoPrueba);
        probarRechazosPrevios(servicio, entornoPrueba);
        probarRollbackIntegral(servicio, entornoPrueba);

        // None of the scenarios sets fecha_alta, fecha_asignacion or fecha_importacion, so these
        // sweeps confirm the service fills them itself. A value that is blank after trim counts as
        // missing, the same as NULL.
        comprobar(contarConsulta(
                "SELECT COUNT(*) AS total FROM abonado_aliases "
                + "WHERE fecha_alta IS NULL OR trim(fecha_alta) = '';") == 0L,
                "Todos los alias tienen fecha de alta automatica.");

        comprobar(contarConsulta(
                "SELECT COUNT(*) AS total FROM evento_abonado "
                + "WHERE fecha_asignacion IS NULL OR trim(fecha_asignacion) = '';") == 0L,
                "Todas las asignaciones tienen fecha automatica.");

        comprobar(contarConsulta(
                "SELECT COUNT(*) AS total FROM importaciones "
                + "WHERE fecha_importacion IS NULL OR trim(fecha_importacion) = '';") == 0L,
                "Todas las importaciones tienen fecha automatica.");

        // The five are the report, TEMIS, Empresa, shared-event and CD imports. The rejected and
        // rolled-back attempts must not leave an entry with this action.
        comprobar(contarAccion("IMPORTAR_AUTOMATICA_ABONADOS") == 5L,
                "Las cinco importaciones exitosas quedaron auditadas.");
    }

    /**
     * Adds two rows that spell the same subscriber number differently, checks that
     * validarDeteccionCompleta collapses them into one subscriber before anything is written, and
     * then registers the import with the two inserted event ids in row order.
     */
    private static void probarReporteOperador(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        // orden values only need to be distinct here; the returned ids are the SQLite rowids that
        // the service will relate to subscribers.
        int idUno = insertarEvento(1, "OP-CELDA-001");
        int idDos = insertarEvento(2, "OP-CELDA-002");

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.REPORTE_OPERADOR);

        // This row and the next carry different formats of a number the service is expected to
        // normalize to a single subscriber, as the following diagnostic checks require.
        resultado.filasBeldelor.add(nuevaFila(
                "+54 9 2604 000051",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA));

        resultado.filasBeldelor.add(nuevaFila(
                "542604000051",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA));

        // Called once all rows are in place. The rejection and rollback scenarios add their rows
        // without this call.
        resultado.actualizarDetalleDeteccionAbonado();

        ServicioAsociacionAutomaticaImportacion.DiagnosticoDeteccion diagnostico =
                servicio.validarDeteccionCompleta(resultado);

        comprobar(diagnostico.getCantidadFilas() == 2,
                "El reporte de operador detecto sus dos filas.");
        comprobar(diagnostico.getCantidadAbonados() == 1,
                "Las variantes del reporte resolvieron un solo abonado.");
        comprobar(diagnostico.getCantidadRelacionesDetectadas() == 2,
                "El reporte produjo dos relaciones deterministicas.");

        File archivo = crearArchivo(entornoPrueba, "reporte-operador.xlsx",
                "REPORTE-OPERADOR-PRUEBA");

        // The id list is paired with filasBeldelor, and its size must match the row count, as
        // probarRechazosPrevios confirms with an empty list.
        ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociado =
                servicio.registrarAsociacion(
                        archivo,
                        resultado,
                        Arrays.asList(idUno, idDos),
                        null,
                        null);

        comprobar(asociado.getImportacion().getIdImportacion() != null,
                "El reporte de operador recibio id_importacion.");
        comprobar(asociado.getCantidadAbonados() == 1,
                "La importacion contiene un abonado.");
        comprobar(asociado.getCantidadEventos() == 2,
                "La importacion conserva dos eventos.");
        comprobar(asociado.getCantidadRelacionesAsignadas() == 2,
                "Los dos eventos quedaron asignados.");
        // A SHA-256 digest is 32 bytes, which is 64 characters when written as hex, so any other
        // length means the hash was truncated or encoded another way.
        comprobar(asociado.getHashArchivo().length() == 64,
                "El archivo se registro con SHA-256 completo.");
        comprobar("REPORTE_OPERADOR".equals(asociado.getImportacion().getTipoFuente()),
                "Se guardo el tipo de fuente del reporte de operador.");
        // With exactly one subscriber detected, the import records it as principal. The next check
        // confirms that the CRITERIO_BUSQUEDA origin was stored as PRINCIPAL_DECLARADO.
        comprobar(asociado.getImportacion().getIdAbonadoPrincipal() != null,
                "El unico abonado quedo como principal.");
        comprobar(contarVinculosOrigen(asociado.getImportacion().getIdImportacion(),
                        "PRINCIPAL_DECLARADO") == 1L,
                "El criterio de busqueda quedo como principal declarado.");
        comprobar(contarRelacionesImportacion(asociado.getImportacion().getIdImportacion()) == 2L,
                "Las relaciones conservan el id_importacion correcto.");
        // Reads evento_abonado directly, so it fails both when an expected event is missing and
        // when the subscriber has extra relations.
        comprobar(servicioAbonadoTieneEventos(
                        asociado.getIdsAbonadosAfectados().get(0), idUno, idDos),
                "La pesta\u00f1a del abonado recuperara exactamente sus dos eventos.");
    }

    /**
     * Three TEMIS rows in which the first and third are different spellings of one number. The
     * expected outcome is two subscribers and three relations. No principal is set because more
     * than one subscriber was found, and both links are stored with the DETECTADO_TRAFICO origin.
     */
    private static void probarTemisConVariosAbonados(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        int idUno = insertarEvento(3, "TEMIS-CELDA-001");
        int idDos = insertarEvento(4, "TEMIS-CELDA-002");
        int idTres = insertarEvento(5, "TEMIS-CELDA-003");

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF);

        resultado.filasBeldelor.add(nuevaFila("2604000001",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));
        resultado.filasBeldelor.add(nuevaFila("2604000002",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));
        resultado.filasBeldelor.add(nuevaFila("+54 9 2604 000001",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));
        resultado.actualizarDetalleDeteccionAbonado();

        File archivo = crearArchivo(entornoPrueba, "TEMIS_prueba.pdf",
                "TEMIS-PDF-PRUEBA");

        ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociado =
                servicio.registrarAsociacion(
                        archivo,
                        resultado,
                        Arrays.asList(idUno, idDos, idTres),
                        null,
                        null);

        comprobar(asociado.getCantidadAbonados() == 2,
                "TEMIS creo dos grupos de ANI diferentes.");
        comprobar(asociado.getCantidadRelacionesAsignadas() == 3,
                "TEMIS asigno sus tres eventos.");
        comprobar(asociado.getImportacion().getIdAbonadoPrincipal() == null,
                "Una importacion con varios ANI no invento principal.");
        comprobar(asociado.getIdsAbonadosAfectados().size() == 2,
                "TEMIS devolvio los dos abonados afectados.");
        comprobar(contarVinculosOrigen(asociado.getImportacion().getIdImportacion(),
                        "DETECTADO_TRAFICO") == 2L,
                "Los ANI quedaron documentados como deteccion de trafico.");
        comprobar(contarRelacionesImportacion(asociado.getImportacion().getIdImportacion()) == 3L,
                "TEMIS enlazo las tres relaciones con su importacion.");
        comprobar(contarEventosSinAsignar(idUno, idDos, idTres) == 0L,
                "Ninguna fila TEMIS quedo en SIN ASIGNAR.");
    }

    /**
     * Two rows whose numbers come from the CLIENTES origin, each paired with its own event. The
     * persisted source type must equal the MOD_009 persistence code from
     * CatalogoModelosImportacion rather than the enum name EMPRESA_563043, and the links must
     * carry DECLARADO_CLIENTES.
     */
    private static void probarEmpresa563043(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        int idUno = insertarEvento(6, "EMP-CELDA-001");
        int idDos = insertarEvento(7, "EMP-CELDA-002");

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.EMPRESA_563043);

        resultado.filasBeldelor.add(nuevaFila("2604000011",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CLIENTES));
        resultado.filasBeldelor.add(nuevaFila("2604000012",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CLIENTES));
        resultado.actualizarDetalleDeteccionAbonado();

        File archivo = crearArchivo(entornoPrueba, "Empresa563043.xlsx",
                "EMPRESA-563043-PRUEBA");

        ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociado =
                servicio.registrarAsociacion(
                        archivo,
                        resultado,
                        Arrays.asList(idUno, idDos),
                        null,
                        null);

        comprobar(asociado.getCantidadAbonados() == 2,
                "Empresa563043 conservo sus dos clientes.");
        comprobar(asociado.getCantidadRelacionesAsignadas() == 2,
                "Cada cliente recibio su evento correspondiente.");
        comprobar(CatalogoModelosImportacion.MOD_009.getCodigoPersistencia().equals(
                        asociado.getImportacion().getTipoFuente()),
                "Se guardo el modelo estructural MOD-009 sin confundirlo con Empresa/Prestataria.");
        comprobar(contarVinculosOrigen(asociado.getImportacion().getIdImportacion(),
                        "DECLARADO_CLIENTES") == 2L,
                "Los numeros quedaron vinculados desde la hoja Clientes.");
        comprobar(contarEventosSinAsignar(idUno, idDos) == 0L,
                "Ninguna fila Empresa563043 quedo SIN ASIGNAR.");
    }

    /**
     * A single row declaring two subscribers, registered with one event id. That one event must
     * end up related to both subscribers without adding a new row to eventos_celda. Two search
     * criteria on one row are stored as DETECTADO_TRAFICO, not as a principal.
     */
    private static void probarEventoCompartido(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        int idEvento = insertarEvento(8, "COMP-CELDA-001");

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.REPORTE_OPERADOR);

        AdaptadorPlanillaOperador.FilaBeldelor fila =
                new AdaptadorPlanillaOperador.FilaBeldelor();

        // The row is built by hand instead of with nuevaFila, so numeroAbonadoFuente and origen
        // stay unset and the row carries two declared subscribers.
        fila.agregarAbonadoDeclarado("2604000021",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA);
        fila.agregarAbonadoDeclarado("2604000022",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA);
        resultado.filasBeldelor.add(fila);
        resultado.actualizarDetalleDeteccionAbonado();

        File archivo = crearArchivo(entornoPrueba, "reporte-compartido.xlsx",
                "REPORTE-COMPARTIDO-PRUEBA");

        ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociado =
                servicio.registrarAsociacion(
                        archivo,
                        resultado,
                        Arrays.asList(idEvento),
                        null,
                        null);

        comprobar(asociado.getCantidadAbonados() == 2,
                "El evento compartido detecto dos abonados.");
        comprobar(asociado.getCantidadRelacionesAsignadas() == 2,
                "El mismo id_evento se relaciono con ambos abonados.");
        comprobar(contarRelacionesEvento(idEvento) == 2L,
                "SQLite conserva dos relaciones sin duplicar el evento.");
        // An absolute count: the eight events inserted by this and the three earlier scenarios.
        // Any extra insert by the service breaks it.
        comprobar(contarFilas("eventos_celda") == 8L,
                "Compartir el evento no duplico eventos_celda.");
        comprobar(contarVinculosOrigen(asociado.getImportacion().getIdImportacion(),
                        "DETECTADO_TRAFICO") == 2L,
                "Un criterio multiple quedo documentado sin inventar principal.");
    }


    /**
     * Builds a folder-style result in which each event is paired with its subfolder's subscriber,
     * validates it, creates a matching directory tree on disk, and registers it with
     * registrarAsociacionCarpetaCD. It ends by showing that an event unrelated to its subfolder's
     * number is rejected during validation.
     */
    private static void probarCarpetaCdOficial(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        String abonadoUno = "2604000041";
        String abonadoDos = "2604000042";

        // In the first and third events the subscriber is the origin. The second has it as
        // destination, written in another format, so the pairing holds whichever side of the call
        // it sits on.
        int idUno = insertarEvento(9, "CD-CELDA-001", abonadoUno, "2604999901");
        int idDos = insertarEvento(10, "CD-CELDA-002", "2604999902",
                "+54 9 2604 000041");
        int idTres = insertarEvento(11, "CD-CELDA-003", abonadoDos, "2604999903");

        // The events are added in the same order as the id list passed to
        // registrarAsociacionCarpetaCD, which pairs them by position.
        ResultadoImportacionCarpeta resultado = new ResultadoImportacionCarpeta();
        resultado.agregarEvento(nuevoEvento(abonadoUno, "2604999901"), abonadoUno);
        resultado.agregarEvento(nuevoEvento("2604999902",
                "+54 9 2604 000041"), abonadoUno);
        resultado.agregarEvento(nuevoEvento(abonadoDos, "2604999903"), abonadoDos);
        resultado.setExitoso(true);

        ServicioAsociacionAutomaticaImportacion.DiagnosticoDeteccion diagnostico =
                servicio.validarDeteccionCompletaCarpetaCD(resultado);

        comprobar(diagnostico.getCantidadFilas() == 3,
                "La carpeta CD detecto sus tres eventos.");
        comprobar(diagnostico.getCantidadAbonados() == 2,
                "La estructura CD resolvio sus dos abonados.");
        comprobar(diagnostico.getCantidadRelacionesDetectadas() == 3,
                "Cada evento CD conservo el abonado de su subcarpeta.");

        // The subfolders are named after the subscriber numbers and hold one small file each,
        // alongside a DatosCausa.txt listing both numbers, so the folder passed to the service has
        // real contents behind the 64-character hash checked below.
        Path carpetaCD = entornoPrueba.resolve("CD-OFICIAL-PRUEBA");
        Files.createDirectories(carpetaCD.resolve(abonadoUno).resolve("Audio"));
        Files.createDirectories(carpetaCD.resolve(abonadoDos).resolve("SMS"));
        Files.write(carpetaCD.resolve("DatosCausa.txt"),
                Arrays.asList("Abonado: " + abonadoUno, "Abonado: " + abonadoDos),
                StandardCharsets.UTF_8);
        Files.write(carpetaCD
                        .resolve(abonadoUno).resolve("Audio")
                        .resolve("registro-1.txt"),
                Arrays.asList("AUDIO-CD-PRUEBA"),
                StandardCharsets.UTF_8);
        Files.write(carpetaCD
                        .resolve(abonadoDos).resolve("SMS")
                        .resolve("registro-2.txt"),
                Arrays.asList("SMS-CD-PRUEBA"),
                StandardCharsets.UTF_8);

        ServicioAsociacionAutomaticaImportacion.ResultadoAsociacionAutomatica asociado =
                servicio.registrarAsociacionCarpetaCD(
                        carpetaCD.toFile(),
                        resultado,
                        Arrays.asList(idUno, idDos, idTres),
                        null,
                        null);

        comprobar(asociado.getCantidadAbonados() == 2,
                "La carpeta CD creo o reutilizo dos abonados.");
        comprobar(asociado.getCantidadRelacionesAsignadas() == 3,
                "La carpeta CD asigno automaticamente sus tres eventos.");
        comprobar("CARPETA_ESTRUCTURADA_CD".equals(asociado.getImportacion().getTipoFuente()),
                "La importacion conservo el tipo de fuente CD.");
        comprobar(asociado.getHashArchivo().length() == 64,
                "La carpeta CD se registro con SHA-256 deterministico.");
        comprobar(contarVinculosOrigen(asociado.getImportacion().getIdImportacion(),
                        "PRINCIPAL_DECLARADO") == 2L,
                "Los dos abonados quedaron declarados por la estructura.");
        comprobar(contarRelacionesImportacion(
                        asociado.getImportacion().getIdImportacion()) == 3L,
                "Las relaciones CD conservaron su id_importacion.");
        comprobar(contarEventosSinAsignar(idUno, idDos, idTres) == 0L,
                "Ningun evento de la carpeta oficial quedo SIN ASIGNAR.");

        // Neither number of this event matches abonadoUno, the subfolder it is filed under. The
        // result is only validated and never registered, so the import count stays at five for
        // probarRechazosPrevios.
        ResultadoImportacionCarpeta inconsistente = new ResultadoImportacionCarpeta();
        inconsistente.agregarEvento(nuevoEvento("2604000098", "2604000099"),
                abonadoUno);
        inconsistente.setExitoso(true);

        boolean rechazoInconsistente = false;
        try {
            servicio.validarDeteccionCompletaCarpetaCD(inconsistente);
        } catch (IllegalStateException e) {
            rechazoInconsistente = true;
        }

        comprobar(rechazoInconsistente,
                "Una carpeta inconsistente fue derivada al flujo asistido.");
    }

    /**
     * Sets only origin and destination, the two fields the folder scenarios use to tie an event to
     * its subfolder's subscriber; every other field keeps its default.
     */
    private static EventoCelda nuevoEvento(String origen, String destino) {
        EventoCelda evento = new EventoCelda();
        evento.setOrigen(origen);
        evento.setDestino(destino);
        return evento;
    }

    /**
     * Three attempts that must each fail with IllegalStateException before anything is written.
     * The first is a row with no declared subscriber. The second passes an empty id list for one
     * row. The third passes id 0. The final count proves that none of them created an import.
     */
    private static void probarRechazosPrevios(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        AdaptadorPlanillaOperador.ResultadoAdaptacion incompleto =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF);

        // A bare FilaBeldelor with no agregarAbonadoDeclarado call, so it declares no subscriber
        // and cannot be resolved.
        incompleto.filasBeldelor.add(new AdaptadorPlanillaOperador.FilaBeldelor());

        boolean rechazoIncompleto = false;
        try {
            servicio.validarDeteccionCompleta(incompleto);
        } catch (IllegalStateException e) {
            rechazoIncompleto = true;
        }

        comprobar(rechazoIncompleto,
                "Se rechazo una fila sin abonado inequivoco.");

        AdaptadorPlanillaOperador.ResultadoAdaptacion valido =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF);

        valido.filasBeldelor.add(nuevaFila("2604000031",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));

        File archivo = crearArchivo(entornoPrueba, "rechazo-previo.pdf",
                "RECHAZO-PREVIO");

        boolean rechazoCantidad = false;
        try {
            // Zero ids for one row: the size mismatch alone has to trigger the rejection.
            servicio.registrarAsociacion(archivo, valido,
                    new ArrayList<Integer>(), null, null);
        } catch (IllegalStateException e) {
            rechazoCantidad = true;
        }

        comprobar(rechazoCantidad,
                "Se rechazo una cantidad de IDs diferente a las filas.");

        boolean rechazoId = false;
        try {
            // The size now matches, so only the non-positive id can cause this rejection.
            servicio.registrarAsociacion(archivo, valido, Arrays.asList(0), null, null);
        } catch (IllegalStateException e) {
            rechazoId = true;
        }

        comprobar(rechazoId,
                "Se rechazo un id_evento no positivo.");
        // Five is the number of successful imports made by the scenarios before this one.
        comprobar(contarFilas("importaciones") == 5L,
                "Los rechazos previos no crearon importaciones.");
    }

    /**
     * Takes counts of five tables, then registers a two-row batch whose second id has no row in
     * eventos_celda. It expects a RuntimeException (IllegalStateException included) and identical
     * counts afterwards. Subscribers, the import, its links, relations and audit rows created
     * before the failure must all disappear, and the valid event must remain unassigned.
     */
    private static void probarRollbackIntegral(
            ServicioAsociacionAutomaticaImportacion servicio,
            Path entornoPrueba) throws Exception {

        int idValido = insertarEvento(9, "ROLLBACK-CELDA-001");

        long abonadosAntes = contarFilas("abonados");
        long importacionesAntes = contarFilas("importaciones");
        long vinculosAntes = contarFilas("importacion_abonado");
        long relacionesAntes = contarFilas("evento_abonado");
        long auditoriasAntes = contarFilas("auditoria_operaciones");

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                nuevoResultado(AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF);

        // Two distinct numbers, so a partial run would first create new subscribers; the abonados
        // count check afterwards shows they were reverted too.
        resultado.filasBeldelor.add(nuevaFila("2604000091",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));
        resultado.filasBeldelor.add(nuevaFila("2604000092",
                AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO));

        File archivo = crearArchivo(entornoPrueba, "rollback.pdf",
                "ROLLBACK-ASOCIACION");

        // El segundo id no existe, por lo que la transaccion entera debe revertirse.
        boolean falloEsperado = false;
        try {
            servicio.registrarAsociacion(
                    archivo,
                    resultado,
                    Arrays.asList(idValido, 999999999),
                    null,
                    null);
        } catch (RuntimeException e) {
            falloEsperado = true;
        }

        comprobar(falloEsperado,
                "Un evento inexistente hizo fallar la transaccion completa.");
        comprobar(contarFilas("abonados") == abonadosAntes,
                "El rollback retiro los abonados temporales.");
        comprobar(contarFilas("importaciones") == importacionesAntes,
                "El rollback retiro la importacion temporal.");
        comprobar(contarFilas("importacion_abonado") == vinculosAntes,
                "El rollback retiro los vinculos temporales.");
        comprobar(contarFilas("evento_abonado") == relacionesAntes,
                "El rollback retiro las asignaciones parciales.");
        comprobar(contarFilas("auditoria_operaciones") == auditoriasAntes,
                "El rollback retiro tambien las auditorias parciales.");
        // A result of 1 means idValido has no row in evento_abonado, so the relation written for
        // it before the failure did not survive.
        comprobar(contarEventosSinAsignar(idValido) == 1L,
                "El evento valido del lote fallido continuo SIN ASIGNAR.");
    }

    /**
     * Fills the public fields the service reads: result type LLAMADAS_SMS, empty metadata, a new
     * mutable row list for callers to append to, and the source that decides how the import and
     * its links are classified.
     */
    private static AdaptadorPlanillaOperador.ResultadoAdaptacion nuevoResultado(
            AdaptadorPlanillaOperador.FuenteAsociacionAbonado fuente) {

        AdaptadorPlanillaOperador.ResultadoAdaptacion resultado =
                new AdaptadorPlanillaOperador.ResultadoAdaptacion();

        resultado.tipoResultado =
                AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
        resultado.metadatos =
                new AdaptadorPlanillaOperador.MetadatosConsulta();
        resultado.filasBeldelor =
                new ArrayList<AdaptadorPlanillaOperador.FilaBeldelor>();
        resultado.fuenteAsociacionAbonado = fuente;

        return resultado;
    }

    /**
     * The same number goes into three places: numeroAbonadoFuente, the row's origen, and the
     * declared-subscriber list under the given detection origin.
     */
    private static AdaptadorPlanillaOperador.FilaBeldelor nuevaFila(
            String numero,
            AdaptadorPlanillaOperador.OrigenDeteccionAbonado origen) {

        AdaptadorPlanillaOperador.FilaBeldelor fila =
                new AdaptadorPlanillaOperador.FilaBeldelor();

        fila.numeroAbonadoFuente = numero;
        fila.origen = numero;
        fila.agregarAbonadoDeclarado(numero, origen);

        return fila;
    }

    /**
     * Writes the text as UTF-8 bytes. Files.write with no options creates the file or truncates an
     * existing one, and each scenario uses its own contents, so every registered file has distinct
     * bytes to hash.
     */
    private static File crearArchivo(
            Path carpeta,
            String nombre,
            String contenido) throws Exception {

        Path archivo = carpeta.resolve(nombre);
        Files.write(archivo, contenido.getBytes(StandardCharsets.UTF_8));
        return archivo.toFile();
    }

    /**
     * Fills in a fixed origin and destination for scenarios where only the returned event id
     * matters.
     */
    private static int insertarEvento(
            int orden,
            String idCelda) throws SQLException {
        return insertarEvento(orden, idCelda, "2604000000", "2604999999");
    }

    /**
     * Inserts one event with fixed mode and load date and returns its new id. last_insert_rowid is
     * read on the same connection because SQLite tracks that value per connection; a fresh
     * connection would not report this insert.
     */
    private static int insertarEvento(
            int orden,
            String idCelda,
            String origen,
            String destino) throws SQLException {

        String sql =
                "INSERT INTO eventos_celda " +
                "(orden, id_celda, origen, destino, modo_operacion, fecha_carga) " +
                "VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, orden);
            ps.setString(2, idCelda);
            ps.setString(3, origen);
            ps.setString(4, destino);
            // Matches the mode passed to ServicioAbonados in ejecutarPruebas.
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-07-22 17:00:00");
            ps.executeUpdate();

            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT last_insert_rowid() AS id_evento;")) {
                if (!rs.next()) {
                    throw new SQLException("No se obtuvo el ID del evento de prueba.");
                }

                long id = rs.getLong("id_evento");
                // SQLite rowids are 64-bit. The range check runs before the narrowing cast, which
                // would otherwise wrap silently, for example turning 2147483648 into a negative
                // int.
                if (id <= 0L || id > Integer.MAX_VALUE) {
                    throw new SQLException("El ID del evento de prueba no es valido.");
                }

                return (int) id;
            }
        }
    }

    /**
     * Loads every event id related to the subscriber and returns true only when there are as many
     * as expected and each expected id is among them. For example, stored [1, 2] against expected
     * [1, 2] passes, while stored [1, 2, 3] fails on size.
     */
    private static boolean servicioAbonadoTieneEventos(
            long idAbonado,
            int... idsEsperados) throws SQLException {

        String sql =
                "SELECT id_evento FROM evento_abonado " +
                "WHERE id_abonado = ? ORDER BY id_evento;";

        List<Integer> ids = new ArrayList<Integer>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idAbonado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("id_evento"));
                }
            }
        }

        if (ids.size() != idsEsperados.length) {
            return false;
        }

        for (int id : idsEsperados) {
            if (!ids.contains(id)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts one import's links in importacion_abonado that carry a given origen_vinculo. It
     * returns 0 when the query yields no row.
     */
    private static long contarVinculosOrigen(
            long idImportacion,
            String origen) throws SQLException {

        String sql =
                "SELECT COUNT(*) AS total FROM importacion_abonado " +
                "WHERE id_importacion = ? AND origen_vinculo = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);
            ps.setString(2, origen);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Counts the relations stamped with a given id_importacion, which shows the service tagged
     * each relation with the import that created it.
     */
    private static long contarRelacionesImportacion(
            long idImportacion) throws SQLException {

        String sql =
                "SELECT COUNT(*) AS total FROM evento_abonado " +
                "WHERE id_importacion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Counts every relation of one event across all imports; the shared-event scenario expects 2.
     */
    private static long contarRelacionesEvento(
            int idEvento) throws SQLException {

        String sql =
                "SELECT COUNT(*) AS total FROM evento_abonado " +
                "WHERE id_evento = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, idEvento);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Builds one placeholder per id, so three ids give "IN (?,?,?)". It counts those events that
     * have no row in evento_abonado; ids absent from eventos_celda add nothing. A null or empty
     * array returns 0 without querying, because there would be no placeholders to bind.
     */
    private static long contarEventosSinAsignar(
            int... idsEventos) throws SQLException {

        if (idsEventos == null || idsEventos.length == 0) {
            return 0L;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) AS total FROM eventos_celda e ")
           .append("WHERE e.id_evento IN (");

        for (int i = 0; i < idsEventos.length; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append('?');
        }

        sql.append(") AND NOT EXISTS (")
           .append("SELECT 1 FROM evento_abonado ea ")
           .append("WHERE ea.id_evento = e.id_evento);");

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql.toString())) {

            for (int i = 0; i < idsEventos.length; i++) {
                ps.setInt(i + 1, idsEventos[i]);
            }

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Counts audit rows with an exact accion value; the caller compares the result against the
     * number of successful imports.
     */
    private static long contarAccion(String accion) throws SQLException {
        String sql =
                "SELECT COUNT(*) AS total FROM auditoria_operaciones " +
                "WHERE accion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, accion);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Placeholders cannot stand for a table name, so the name is concatenated into the SQL. The
     * pattern first limits it to ASCII letters, digits and underscores, and anything else throws
     * IllegalArgumentException.
     */
    private static long contarFilas(String tabla) throws SQLException {
        if (tabla == null || !tabla.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Nombre de tabla no valido.");
        }

        return contarConsulta("SELECT COUNT(*) AS total FROM " + tabla + ";");
    }

    /**
     * Reads the column by its alias total, so every query passed here must name its count total,
     * as all the callers do.
     */
    private static long contarConsulta(String sql) throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            return rs.next() ? rs.getLong("total") : 0L;
        }
    }

    /**
     * Numbers each check and prints it on success. On failure it throws IllegalStateException,
     * which no scenario catches around its comprobar calls, so the run stops at main's catch
     * block.
     */
    private static void comprobar(
            boolean condicion,
            String descripcion) {

        comprobacionesRealizadas++;
        if (!condicion) {
            throw new IllegalStateException(
                    "Fallo la comprobacion "
                    + comprobacionesRealizadas
                    + ": "
                    + descripcion);
        }

        System.out.println(
                "[OK " + comprobacionesRealizadas + "] " + descripcion);
    }
}
