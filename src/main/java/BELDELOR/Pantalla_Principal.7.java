package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Renvatix.ExportadorXLSX;
import Renvatix.ResultadoExportacionXLSX;
import Modelo.DatosLibroBeldelorXLSX;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioLibroBeldelorXLSX;
import Servicios.ServicioSeleccionExportacion;
import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class Pantalla_Principal extends JFrame {

    private ControladorTabsAbonados controladorTabsAbonados;
    private ExportadorXLSX exportadorXLSX;

    /**
     * Alcance de exportación XLSX elegido para la pestaña activa.
     */
    private enum AlcanceExportacionXLSXTabla {
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA,
        LIBRO_COMPLETO
    }

    /**
     * Resultado interno de la preparación de exportación XLSX: los datos del
     * subconjunto, el nombre sugerido del archivo, la descripción del alcance
     * y el origen de la exportación.
     */
    private static final class PreparacionExportacionXLSXTabla {
        private final DatosLibroBeldelorXLSXStreaming datos;
        private final String nombreSugerido;
        private final String descripcionAlcance;
        private final String origenExportacion;

        private PreparacionExportacionXLSXTabla(DatosLibroBeldelorXLSXStreaming datos,
                                                String nombreSugerido,
                                                String descripcionAlcance,
                                                String origenExportacion) {
            this.datos = datos;
            this.nombreSugerido = nombreSugerido;
            this.descripcionAlcance = descripcionAlcance;
            this.origenExportacion = origenExportacion;
        }
    }

    /**
     * Prepara el subconjunto de la pestaña activa para exportarlo a XLSX.
     * El Libro completo no se prepara aquí, sino directamente desde la Base
     * de Datos Local.
     */
    private PreparacionExportacionXLSXTabla prepararExportacionXLSXTabla(AlcanceExportacionXLSXTabla alcance) {
        // A null return means nothing will be exported: either no scope was given, or the chosen
        // scope yielded no ids (after a warning). A missing active table, by contrast, throws.
        if (alcance == null) {
            return null;
        }

        // A whole book is never built from the table's rows. That scope has to go through
        // exportarLibroBeldelor7ConTrazabilidad, and passing it here is a programming error, not a
        // user case.
        if (alcance == AlcanceExportacionXLSXTabla.LIBRO_COMPLETO) {
            throw new IllegalArgumentException("El Libro completo se prepara directamente desde la Base de Datos Local, sin cargar todos los registros a la vez.");
        }

        ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
        // The table is fetched without losing its selection, because the row scopes depend on the
        // marked rows and the active row.
        JTable tabla = obtenerTablaActivaSinPerderSeleccion();
        if (tabla == null) {
            throw new IllegalStateException("No se pudo preparar la pestaña activa para exportar.");
        }

        ServicioSeleccionExportacion.AlcanceFilas alcanceFilas;
        // This maps the UI scope onto the selection service's scope one to one. LIBRO_COMPLETO was
        // rejected above, so the default branch is reached only by a constant added without a case
        // here.
        switch (alcance) {
            case FILAS_SELECCIONADAS:
                alcanceFilas = ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS;
                break;
            case DESDE_FILA_ACTIVA:
                alcanceFilas = ServicioSeleccionExportacion.AlcanceFilas.DESDE_FILA_ACTIVA;
                break;
            case PESTANA_COMPLETA:
                alcanceFilas = ServicioSeleccionExportacion.AlcanceFilas.PESTANA_COMPLETA;
                break;
            default:
                throw new IllegalArgumentException("Alcance XLSX no reconocido: " + alcance);
        }

        ServicioSeleccionExportacion seleccion = new ServicioSeleccionExportacion();
        List<Integer> ids = seleccion.obtenerIdsEventos(tabla, alcanceFilas);
        // An empty selection is a user situation, so it gets a warning and null instead of an
        // exception.
        if (ids.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "El alcance elegido no contiene filas exportables.\n\nPara exportar filas seleccionadas o desde una fila, marque primero al menos una fila en la pestaña activa.",
                    "BELDELOR - Exportar XLSX", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        // Without a tab controller, the export falls back to the General view with no subscriber
        // id.
        ControladorTabsAbonados.TipoVista tipo = controladorTabsAbonados == null
                ? ControladorTabsAbonados.TipoVista.GENERAL
                : controladorTabsAbonados.obtenerTipoVistaSeleccionada();
        Long idAbonado = controladorTabsAbonados == null
                ? null
                : controladorTabsAbonados.obtenerIdAbonadoSeleccionado();

        ServicioLibroBeldelorXLSX.ContextoSubconjunto contexto;
        // Any view type other than ABONADO or SIN_ASIGNAR, including null, is treated as GENERAL.
        if (tipo == ControladorTabsAbonados.TipoVista.ABONADO) {
            contexto = ServicioLibroBeldelorXLSX.ContextoSubconjunto.ABONADO;
        } else if (tipo == ControladorTabsAbonados.TipoVista.SIN_ASIGNAR) {
            contexto = ServicioLibroBeldelorXLSX.ContextoSubconjunto.SIN_ASIGNAR;
        } else {
            contexto = ServicioLibroBeldelorXLSX.ContextoSubconjunto.GENERAL;
        }

        // Only the event ids, context and subscriber id are passed. The rows themselves are read
        // again from the Local Database for the streaming export.
        DatosLibroBeldelorXLSXStreaming datos = servicioLibro.prepararExportacionSubconjuntoStreaming(
                ids,
                contexto,
                idAbonado);
        String vista = controladorTabsAbonados == null ? "General" : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
        String descripcion = vista + " - " + seleccion.describir(alcanceFilas);
        String sufijo;
        // The default branch covers PESTANA_COMPLETA. For example, DESDE_FILA_ACTIVA in a
        // subscriber view gives a name "BELDELOR_<cleaned view>_DESDE_FILA.xlsx" and an origin
        // "XLSX_DESDE_FILA_ABONADO".
        switch (alcanceFilas) {
            case FILAS_SELECCIONADAS:
                sufijo = "SELECCION";
                break;
            case DESDE_FILA_ACTIVA:
                sufijo = "DESDE_FILA";
                break;
            default:
                sufijo = "PESTANA_COMPLETA";
                break;
        }

        return new PreparacionExportacionXLSXTabla(
                datos,
                "BELDELOR_" + limpiarNombreArchivo(vista) + "_" + sufijo + ".xlsx",
                descripcion,
                "XLSX_" + sufijo + "_" + contexto.name());
    }

    /**
     * Pregunta si el libro XLSX incluye solo General o General y todas las
     * pestañas. Devuelve null si el usuario cancela.
     */
    private Boolean solicitarAlcanceExportacionXLSX() {
        String[] opciones = {"SOLO GENERAL", "GENERAL + TODAS LAS PESTAÑAS", "CANCELAR"};
        int opcion = JOptionPane.showOptionDialog(
                this,
                "Seleccione el contenido del libro XLSX.\n\n"
                        + "SOLO GENERAL:\n"
                        + "- Exporta el dataset central una sola vez.\n"
                        + "- Al importarlo, los eventos no tendrán asociaciones.\n\n"
                        + "GENERAL + TODAS LAS PESTAÑAS:\n"
                        + "- Exporta GENERAL, ABONADOS y cada abonado por separado.\n"
                        + "- Incluye SIN ASIGNAR cuando tenga registros.\n"
                        + "- Permite reconstruir alias y relaciones al importar.",
                "BELDELOR - Alcance de exportación XLSX",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]);

        // Index 0 means only General (FALSE) and 1 means all tabs (TRUE). CANCELAR or closing the
        // dialog yields null, so callers must test for null before unboxing.
        if (opcion == 0) {
            return Boolean.FALSE;
        }
        if (opcion == 1) {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * Genera el Libro BELDELOR 7.5.1 desde la Base de Datos Local y registra la
     * exportación forense, con hash y copia controlada.
     */
    private boolean exportarLibroBeldelor7ConTrazabilidad(File archivoDestino,
                                                         boolean incluirPestanas,
                                                         String origenExportacion) {
        PreparacionExportacionForense preparacion = null;
        ResultadoExportacionXLSX resultado = null;

        try {
            // The exporter is created on first use and reused by later exports from this frame.
            if (exportadorXLSX == null) {
                exportadorXLSX = new ExportadorXLSX();
            }

            ServicioLibroBeldelorXLSX servicioLibro = new ServicioLibroBeldelorXLSX();
            DatosLibroBeldelorXLSXStreaming datos = servicioLibro.prepararExportacionStreaming(incluirPestanas);

            if (datos.getCantidadEventosGeneral() == 0L) {
                // The dialog is run through ejecutarEnEdtYEsperarResultado and waited on before
                // the monitor is told of the failure. An empty General ends the export without a
                // forensic preparation.
                ejecutarEnEdtYEsperarResultado(() -> {
                    JOptionPane.showMessageDialog(this,
                            "No hay registros en General para exportar.",
                            "BELDELOR - Exportar XLSX",
                            JOptionPane.WARNING_MESSAGE);
                    return null;
                });

                MonitorExportacionCentral.fallar("No hay registros en GENERAL para exportar.");
                return false;
            }

            // The count is a long, but the forensic preparation takes an int. This guard keeps the
            // cast below from wrapping; for example, 3,000,000,000 events would otherwise become a
            // negative count.
            if (datos.getCantidadEventosGeneral() > Integer.MAX_VALUE) {
                throw new IllegalStateException("La cantidad de eventos excede el rango admitido por la trazabilidad de exportación.");
            }

            // The preparation is created before the file is written, so an exception during
            // generation can still be tied to it in the catch block.
            preparacion = obtenerServicioTrazabilidadExportacionForense().prepararExportacion(
                    "EXPORTACION_XLSX",
                    "XLSX",
                    origenExportacion,
                    archivoDestino,
                    (int) datos.getCantidadEventosGeneral(),
                    null,
                    construirDetalleAlcanceForenseLibroStreaming(
                            datos,
                            origenExportacion,
                            incluirPestanas ? "LIBRO COMPLETO" : "SOLO GENERAL"));

            // The headers of the table currently shown are passed to the exporter along with the
            // data.
            resultado = exportadorXLSX.exportarLibroBeldelor7Streaming(datos, archivoDestino, obtenerEncabezadosTablaActual());

            RegistroExportacionForense registro = obtenerServicioTrazabilidadExportacionForense()
                    .registrarResultado(preparacion, crearResultadoForenseXLSX(resultado));

            // The forensic check runs before the cancel and success checks, so even a cancelled or
            // failed export must be recorded. If tracing was active but no record with positive
            // export and operation ids came back, the generated file is deleted and the method
            // throws. The catch then skips registrarFallo, because resultado is already set.
            if (preparacion != null
                    && preparacion.isActiva()
                    && (registro == null || registro.getIdExportacion() <= 0L || registro.getIdOperacion() <= 0L)) {
                eliminarArchivoNoTrazado(resultado == null ? null : resultado.getArchivoGenerado());
                throw new IllegalStateException("El XLSX fue generado, pero no pudo confirmarse su registro forense. El archivo fue eliminado.");
            }

            // A cancelled export returns false with only a status message and no dialog. The
            // forensic result has already been recorded above.
            if (resultado != null && resultado.isCancelado()) {
                mostrarEstado("La exportación del Libro BELDELOR fue cancelada.", Color.RED);
                return false;
            }

            // A null result is reported as an export failure with its own explanatory text.
            if (resultado == null || !resultado.isExitoso()) {
                String detalle = resultado == null
                        ? "El exportador no devolvió resultado."
                        : resultado.construirResumen();
                mostrarMensajeConScroll(
                        "BELDELOR - Exportar XLSX",
                        "No se pudo exportar el Libro BELDELOR.\n\n" + detalle,
                        JOptionPane.ERROR_MESSAGE,
                        "BELDELOR_Error_XLSX.txt");
                mostrarEstado("No se pudo exportar el Libro BELDELOR.", Color.RED);
                return false;
            }

            StringBuilder mensaje = new StringBuilder();
            mensaje.append("Libro BELDELOR 7.5.1 exportado correctamente.\n\n");
            mensaje.append("Alcance: ").append(incluirPestanas ? "General y todas las pestañas compatibles" : "Solo General").append("\n");
            mensaje.append("Eventos en General: ").append(datos.getCantidadEventosGeneral()).append("\n");
            mensaje.append("Abonados exportados: ").append(datos.getCantidadAbonados()).append("\n");
            mensaje.append("Eventos SIN ASIGNAR: ").append(datos.getCantidadSinAsignar()).append("\n\n");
            mensaje.append(resultado.construirResumen());
            if (registro != null) {
                mensaje.append("\nRegistro forense de exportación: ").append(registro.getIdExportacion());
                mensaje.append("\nSHA-256 del archivo: ").append(registro.getHashArchivoSha256());
                mensaje.append("\nCopia controlada: ").append(registro.getRutaCopiaControlada());
            }

            // A successful export that carries observations is shown as a warning, not as
            // information.
            mostrarMensajeConScroll(
                    "BELDELOR - Exportar XLSX",
                    mensaje.toString(),
                    resultado.tieneErrores() ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                    "BELDELOR_Observaciones_XLSX.txt");

            registrarAuditoria(
                    "EXPORTACION",
                    "EXPORTAR_LIBRO_BELDELOR_7",
                    "Libro XLSX generado: " + resultado.getArchivoGenerado().getAbsolutePath()
                            + "; incluir_pestanas=" + incluirPestanas
                            + "; estrategia=BASE_DATOS_LOCAL_SXSSF_STREAMING",
                    resultado.getRegistrosExportados());
            // The monitor receives the file name, or a fixed text when the result has no file.
            MonitorExportacionCentral.completar(resultado.getArchivoGenerado() == null
                    ? "Libro BELDELOR 7.5.1 exportado correctamente."
                    : resultado.getArchivoGenerado().getName());
            mostrarEstado("Libro BELDELOR 7.5.1 exportado correctamente.", Color.BLUE);
            return true;
        } catch (Exception ex) {
            // A failure is recorded only when the exporter never returned a result. Once
            // registrarResultado has been reached, no second entry is written. An error while
            // recording is attached as suppressed, so the original exception is the one logged and
            // shown.
            if (preparacion != null && preparacion.isActiva() && resultado == null) {
                try {
                    obtenerServicioTrazabilidadExportacionForense().registrarFallo(
                            preparacion,
                            "Excepción durante la generación del libro XLSX.",
                            ex.getMessage());
                } catch (Exception registroEx) {
                    ex.addSuppressed(registroEx);
                }
            }
            // When the exception has no message, the simple class name is reported to the monitor
            // instead.
            MonitorExportacionCentral.fallar("No se pudo exportar el Libro BELDELOR: "
                    + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Error",
                    "No se pudo exportar el Libro BELDELOR.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_XLSX.txt");
            mostrarEstado("No se pudo exportar el Libro BELDELOR.", Color.RED);
            return false;
        }
    }

    /**
     * Exporta un subconjunto ya preparado de eventos, con registro forense
     * y hash SHA-256.
     */
    private boolean exportarDatosLibroBeldelor7ConTrazabilidad(File archivoDestino,
                                                              DatosLibroBeldelorXLSX datos,
                                                              String origenExportacion,
                                                              String descripcionAlcance) {
        PreparacionExportacionForense preparacion = null;
        ResultadoExportacionXLSX resultado = null;
        try {
            if (exportadorXLSX == null) {
                exportadorXLSX = new ExportadorXLSX();
            }
            // A null or empty dataset returns false before any forensic preparation, so nothing is
            // recorded.
            if (datos == null || datos.getCantidadEventos() == 0) {
                JOptionPane.showMessageDialog(
                        this,
                        "El alcance seleccionado no contiene eventos.",
                        "BELDELOR - Exportar XLSX",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // The preparation is created before writing, so a generation exception can still be
            // recorded against it.
            preparacion = obtenerServicioTrazabilidadExportacionForense().prepararExportacion(
                    "EXPORTACION_XLSX",
                    "XLSX",
                    origenExportacion,
                    archivoDestino,
                    datos.getCantidadEventos(),
                    null,
                    construirDetalleAlcanceForenseEventos(
                            datos.getEventosGeneral(),
                            origenExportacion,
                            descripcionAlcance,
                            datos.getCantidadEventos()));

            // This variant writes from the in-memory event lists of DatosLibroBeldelorXLSX, not
            // through the streaming engine.
            resultado = exportadorXLSX.exportarLibroBeldelor7(datos, archivoDestino, obtenerEncabezadosTablaActual());

            RegistroExportacionForense registro = obtenerServicioTrazabilidadExportacionForense()
                    .registrarResultado(preparacion, crearResultadoForenseXLSX(resultado));

            // The forensic check runs before the success check, so even a failed export must be
            // recorded. With tracing active and no record with positive export and operation ids,
            // the file is deleted and the method throws. The catch then skips registrarFallo,
            // because resultado is already set.
            if (preparacion != null
                    && preparacion.isActiva()
                    && (registro == null || registro.getIdExportacion() <= 0L || registro.getIdOperacion() <= 0L)) {
                eliminarArchivoNoTrazado(resultado == null ? null : resultado.getArchivoGenerado());
                throw new IllegalStateException("El XLSX fue generado, pero no pudo confirmarse su registro forense. El archivo fue eliminado.");
            }

            if (resultado == null || !resultado.isExitoso()) {
                mostrarMensajeConScroll(
                        "BELDELOR - Exportar XLSX",
                        "No se pudo exportar el Libro BELDELOR.\n\n"
                                + (resultado == null ? "El exportador no devolvió resultado." : resultado.construirResumen()),
                        JOptionPane.ERROR_MESSAGE,
                        "BELDELOR_Error_XLSX.txt");
                return false;
            }

            StringBuilder mensaje = new StringBuilder();
            mensaje.append("Libro BELDELOR 7.5.1 exportado correctamente.\n\n");
            mensaje.append("Alcance: ").append(descripcionAlcance == null ? "No especificado" : descripcionAlcance).append("\n");
            mensaje.append("Eventos exportados: ").append(datos.getCantidadEventos()).append("\n");
            mensaje.append("Abonados declarados: ").append(datos.getCantidadAbonados()).append("\n");
            mensaje.append("Eventos SIN ASIGNAR: ").append(datos.getEventosSinAsignar().size()).append("\n");
            mensaje.append("Reconstrucción de relaciones: ").append(datos.isIncluirPestanas() ? "Sí" : "No").append("\n\n");
            mensaje.append(resultado.construirResumen());
            if (registro != null) {
                mensaje.append("\nRegistro forense de exportación: ").append(registro.getIdExportacion());
                mensaje.append("\nSHA-256 del archivo: ").append(registro.getHashArchivoSha256());
                mensaje.append("\nCopia controlada: ").append(registro.getRutaCopiaControlada());
            }

            mostrarMensajeConScroll(
                    "BELDELOR - Exportar XLSX",
                    mensaje.toString(),
                    resultado.tieneErrores() ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                    "BELDELOR_Observaciones_XLSX.txt");

            registrarAuditoria(
                    "EXPORTACION",
                    "EXPORTAR_LIBRO_BELDELOR_7_SECTORIZADO",
                    "Libro XLSX generado: " + resultado.getArchivoGenerado().getAbsolutePath()
                            + "; alcance=" + descripcionAlcance
                            + "; origen=" + origenExportacion,
                    resultado.getRegistrosExportados());

            mostrarEstado("Libro BELDELOR 7.5.1 exportado correctamente.", Color.BLUE);
            return true;
        } catch (Exception ex) {
            // A failure is recorded only when no result was obtained. An error while recording is
            // kept as suppressed, so it does not replace the original exception.
            if (preparacion != null && preparacion.isActiva() && resultado == null) {
                try {
                    obtenerServicioTrazabilidadExportacionForense().registrarFallo(
                            preparacion,
                            "Excepción durante la generación del libro XLSX sectorizado.",
                            ex.getMessage());
                } catch (Exception registroEx) {
                    ex.addSuppressed(registroEx);
                }
            }
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Error",
                    "No se pudo exportar el Libro BELDELOR.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_XLSX.txt");
            mostrarEstado("No se pudo exportar el Libro BELDELOR.", Color.RED);
            return false;
        }
    }

    /**
     * Exporta el subconjunto liviano obtenido desde la Base de Datos Local usando
     * el motor streaming. No recibe listas de EventoCelda.
     */
    private boolean exportarDatosLibroBeldelor7StreamingConTrazabilidad(File archivoDestino,
                                                                       DatosLibroBeldelorXLSXStreaming datos,
                                                                       String origenExportacion,
                                                                       String descripcionAlcance) {
        PreparacionExportacionForense preparacion = null;
        ResultadoExportacionXLSX resultado = null;

        try {
            if (exportadorXLSX == null) {
                exportadorXLSX = new ExportadorXLSX();
            }
            // A null dataset or a count of zero or below returns false before any forensic
            // preparation.
            if (datos == null || datos.getCantidadEventosGeneral() <= 0L) {
                JOptionPane.showMessageDialog(
                        this,
                        "El alcance seleccionado no contiene eventos.",
                        "BELDELOR - Exportar XLSX",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // This keeps the int cast below from overflowing, since the subset count is a long.
            if (datos.getCantidadEventosGeneral() > Integer.MAX_VALUE) {
                throw new IllegalStateException("La cantidad del subconjunto excede el rango admitido por la trazabilidad de exportación.");
            }

            // The preparation is created before writing, so a generation exception can still be
            // recorded against it.
            preparacion = obtenerServicioTrazabilidadExportacionForense().prepararExportacion(
                    "EXPORTACION_XLSX",
                    "XLSX",
                    origenExportacion,
                    archivoDestino,
                    (int) datos.getCantidadEventosGeneral(),
                    null,
                    construirDetalleAlcanceForenseLibroStreaming(
                            datos,
                            origenExportacion,
                            descripcionAlcance));

            resultado = exportadorXLSX.exportarLibroBeldelor7Streaming(
                    datos,
                    archivoDestino,
                    obtenerEncabezadosTablaActual());

            RegistroExportacionForense registro = obtenerServicioTrazabilidadExportacionForense()
                    .registrarResultado(preparacion, crearResultadoForenseXLSX(resultado));

            // The forensic check runs before the cancel and success checks, so even a cancelled or
            // failed export must be recorded. With tracing active and no confirmed record (either
            // id at zero or below), the file is deleted and the exception skips registrarFallo,
            // because resultado is set.
            if (preparacion != null
                    && preparacion.isActiva()
                    && (registro == null || registro.getIdExportacion() <= 0L || registro.getIdOperacion() <= 0L)) {
                eliminarArchivoNoTrazado(resultado == null ? null : resultado.getArchivoGenerado());
                throw new IllegalStateException("El XLSX fue generado, pero no pudo confirmarse su registro forense. El archivo fue eliminado.");
            }

            // A cancellation returns false with only a status line, after its forensic result was
            // recorded.
            if (resultado != null && resultado.isCancelado()) {
                mostrarEstado("La exportación XLSX fue cancelada.", Color.RED);
                return false;
            }

            if (resultado == null || !resultado.isExitoso()) {
                mostrarMensajeConScroll(
                        "BELDELOR - Exportar XLSX",
                        "No se pudo exportar el subconjunto XLSX.\n\n"
                                + (resultado == null ? "El exportador no devolvió resultado." : resultado.construirResumen()),
                        JOptionPane.ERROR_MESSAGE,
                        "BELDELOR_Error_XLSX_Subconjunto.txt");
                mostrarEstado("No se pudo exportar el subconjunto XLSX.", Color.RED);
                return false;
            }

            StringBuilder mensaje = new StringBuilder();
            mensaje.append("XLSX exportado correctamente.\n\n");
            mensaje.append("Alcance: ").append(descripcionAlcance == null ? "No especificado" : descripcionAlcance).append("\n");
            mensaje.append("Eventos exportados: ").append(datos.getCantidadEventosGeneral()).append("\n");
            mensaje.append("Abonados declarados: ").append(datos.getCantidadAbonados()).append("\n");
            mensaje.append("Eventos SIN ASIGNAR: ").append(datos.getCantidadSinAsignar()).append("\n");
            mensaje.append("Origen de los datos: Base de Datos Local. Exportación optimizada para archivos grandes").append("\n\n");
            mensaje.append(resultado.construirResumen());
            if (registro != null) {
                mensaje.append("\nRegistro forense de exportación: ").append(registro.getIdExportacion());
                mensaje.append("\nSHA-256 del archivo: ").append(registro.getHashArchivoSha256());
                mensaje.append("\nCopia controlada: ").append(registro.getRutaCopiaControlada());
            }

            mostrarMensajeConScroll(
                    "BELDELOR - Exportar XLSX",
                    mensaje.toString(),
                    resultado.tieneErrores() ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                    "BELDELOR_Observaciones_XLSX.txt");

            registrarAuditoria(
                    "EXPORTACION",
                    "EXPORTAR_XLSX_SUBCONJUNTO_STREAMING",
                    "XLSX generado: " + resultado.getArchivoGenerado().getAbsolutePath()
                            + "; alcance=" + descripcionAlcance
                            + "; origen=" + origenExportacion
                            + "; estrategia=BASE_DATOS_LOCAL_SXSSF_STREAMING",
                    resultado.getRegistrosExportados());
            // The monitor receives the file name, or a fixed text when the result has no file.
            MonitorExportacionCentral.completar(resultado.getArchivoGenerado() == null
                    ? "XLSX exportado correctamente."
                    : resultado.getArchivoGenerado().getName());

            mostrarEstado("XLSX exportado correctamente.", Color.BLUE);
            return true;
        } catch (Exception ex) {
            // A failure is recorded only when no result was obtained. An error while recording is
            // kept as suppressed, so it does not replace the original exception.
            if (preparacion != null && preparacion.isActiva() && resultado == null) {
                try {
                    obtenerServicioTrazabilidadExportacionForense().registrarFallo(
                            preparacion,
                            "Excepción durante la exportación XLSX del subconjunto seleccionado.",
                            ex.getMessage());
                } catch (Exception registroEx) {
                    ex.addSuppressed(registroEx);
                }
            }
            // When the exception has no message, the simple class name is reported to the monitor
            // instead.
            MonitorExportacionCentral.fallar("No se pudo exportar el subconjunto XLSX: "
                    + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll(
                    "BELDELOR - Error",
                    "No se pudo exportar el subconjunto XLSX.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_XLSX_Subconjunto.txt");
            mostrarEstado("No se pudo exportar el subconjunto XLSX.", Color.RED);
            return false;
        }
    }

}
