package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoExportacionMapa;
import Controladores.DialogoExportacionUnificada;

import Renvatix.ConfiguracionExportacionKMZ;

import Modelo.Abonado;
import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;
import Modelo.FormatoExportacionMasiva;
import Modelo.SolicitudExportacionMapa;
import Modelo.SolicitudExportacionUnificada;
import Servicios.MonitorExportacionCentral;
import Servicios.ServicioExportacionKMZAbonados;
import Servicios.ServicioExportacionPestanasDatos;
import Servicios.ServicioModoForense;
import Servicios.ServicioSeleccionExportacion;
import Vista_Previa.controller.VistaPreviaController;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Pantalla_Principal extends JFrame {
    private ServicioModoForense servicioModoForense;
    private ControladorTabsAbonados controladorTabsAbonados;

    private enum AlcanceExportacionKMZ {
        SELECCION_GENERAL,
        TODAS,
        PESTANA_ACTIVA,
        PERSONALIZADO
    }

    private enum AlcanceExportacionXLSXTabla {
        FILAS_SELECCIONADAS,
        DESDE_FILA_ACTIVA,
        PESTANA_COMPLETA,
        LIBRO_COMPLETO
    }
    private VistaPreviaController vistaPreviaController;
    private JTextField txtIdCelda;

    /**
     * Runs a request from the table exporter. A null request (dialog closed) does nothing. Only
     * the data scopes plus XLSX selected rows are accepted here, and any other scope throws.
     */
    private void ejecutarSolicitudExportacionTabla(SolicitudExportacionUnificada solicitud) {
        if (solicitud == null) {
            return;
        }

        FormatoExportacionMasiva formato = solicitud.getFormato();
        switch (solicitud.getAlcance()) {
            case LIBRO_BELDELOR_COMPLETO:
                exportarLibroCompletoDesdeUnificado();
                return;
            case GENERAL_COMPLETO:
                exportarPestanasDatosDesdeUnificado(Collections.singletonList(
                        SolicitudExportacionUnificada.Pestana.general()), formato, solicitud.isIncluirEncabezados(),
                        "BELDELOR_GENERAL");
                return;
            case PESTANA_ACTUAL:
                exportarPestanasDatosDesdeUnificado(Collections.singletonList(obtenerPestanaActualExportacion()),
                        formato, solicitud.isIncluirEncabezados(),
                        "BELDELOR_" + limpiarNombreArchivo(controladorTabsAbonados == null ? "GENERAL"
                                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada()));
                return;
            case VARIAS_PESTANAS:
                exportarPestanasDatosDesdeUnificado(solicitud.getPestanas(), formato,
                        solicitud.isIncluirEncabezados(), "BELDELOR_PESTANAS_SELECCIONADAS");
                return;
            case FILAS_SELECCIONADAS:
                // Selected rows are exported only as XLSX from this entry point. Any other format
                // is rejected instead of being sent to the KMZ row path used by the unified
                // exporter.
                if (formato != FormatoExportacionMasiva.XLSX) {
                    throw new IllegalArgumentException(
                            "La exportación de filas seleccionadas está disponible en XLSX.");
                }
                exportarXlsxAlcanceDirecto(AlcanceExportacionXLSXTabla.FILAS_SELECCIONADAS);
                return;
            // Scopes such as DESDE_FILA_ACTIVA, AREA_CARGA or the map scopes reach this branch and
            // throw, so the caller must handle IllegalArgumentException.
            default:
                throw new IllegalArgumentException("El alcance no pertenece al exportador de tabla: "
                        + solicitud.getAlcance());
        }
    }

    /**
     * Opens the map export dialog. Only one export may run at a time, so the dialog is not shown
     * while the central monitor reports an active export.
     */
    private void abrirExportadorMapa(SolicitudExportacionMapa.Alcance alcanceInicial) {
        if (MonitorExportacionCentral.hayExportacionActiva()) {
            JOptionPane.showMessageDialog(this,
                    "Ya hay una exportación en curso.\n\n"
                    + "Espere a que finalice o cancélela desde la barra de estado.",
                    "BELDELOR - Exportación en curso",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            ConfiguracionExportacionKMZ configuracionBase = crearConfiguracionKMZ("BELDELOR");

            // Both flags stay false when there is no preview controller, and also when the
            // controller returns null or an empty list. The dialog uses them to decide which map
            // scopes it offers.
            boolean mapaDisponible = false;
            boolean seleccionMapaDisponible = false;
            if (vistaPreviaController != null) {
                List<ContextoEventoKMZ> visibles = vistaPreviaController.getContextosVisibles();
                mapaDisponible = visibles != null && !visibles.isEmpty();

                List<ContextoEventoKMZ> seleccionados = vistaPreviaController.getContextosSeleccionadosVisibles();
                seleccionMapaDisponible = seleccionados != null && !seleccionados.isEmpty();
            }

            // Without a tabs controller the active view is reported as GENERAL, the same fallback
            // used for file names below.
            String vistaActiva = controladorTabsAbonados == null
                    ? "GENERAL"
                    : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();

            SolicitudExportacionMapa solicitud = DialogoExportacionMapa.mostrar(this,
                    alcanceInicial,
                    configuracionBase,
                    haySesionForenseActivaParaExportacion(),
                    hayDatosAreaCargaParaExportacion(),
                    mapaDisponible,
                    seleccionMapaDisponible,
                    vistaActiva);
            // A null request means the operator closed the dialog. It is reported as a
            // cancellation, not as an error.
            if (solicitud == null) {
                mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
                return;
            }

            ejecutarSolicitudExportacionMapa(solicitud);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Exportar mapa",
                    "No se pudo preparar la exportación KMZ.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_Exportacion_Mapa_HF37B.txt");
            mostrarEstado("No se pudo preparar la exportación KMZ.", Color.RED);
        }
    }

    /**
     * Maps the dialog scope onto the internal KMZ scope and forwards the azimuth-line choice. A
     * request without a configuration is ignored silently.
     */
    private void ejecutarSolicitudExportacionMapa(SolicitudExportacionMapa solicitud) {
        if (solicitud == null || solicitud.getConfiguracion() == null) {
            return;
        }

        ConfiguracionExportacionKMZ configuracion = solicitud.getConfiguracion();
        boolean mostrarLineaAzimut = solicitud.isMostrarLineaAzimut();
        switch (solicitud.getAlcance()) {
            case TODAS_LAS_VISTAS:
                exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ.TODAS, configuracion, mostrarLineaAzimut);
                return;
            case PESTANA_ACTUAL:
                exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ.PESTANA_ACTIVA, configuracion, mostrarLineaAzimut);
                return;
            case PERSONALIZADO:
                exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ.PERSONALIZADO, configuracion, mostrarLineaAzimut);
                return;
            case AREA_CARGA:
                exportarKMZDesdeCarga(configuracion, mostrarLineaAzimut);
                return;
            case MAPA_VISIBLES:
                exportarVistaPreviaContextual(false, configuracion, mostrarLineaAzimut);
                return;
            case MAPA_SELECCION:
                exportarVistaPreviaContextual(true, configuracion, mostrarLineaAzimut);
                return;
            // GENERAL_FILAS_SELECCIONADAS maps to SELECCION_GENERAL, which is the scope the
            // default branch of the file-name switch below relies on.
            case GENERAL_FILAS_SELECCIONADAS:
                exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ.SELECCION_GENERAL, configuracion, mostrarLineaAzimut);
                return;
            default:
                throw new IllegalArgumentException("Alcance KMZ no reconocido: " + solicitud.getAlcance());
        }
    }

    /**
     * Overload that always draws the azimuth line.
     */
    private void exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ alcance,
                                             ConfiguracionExportacionKMZ configuracion) {
        exportarAlcanceHistoricoKMZ(alcance, configuracion, true);
    }

    private void exportarAlcanceHistoricoKMZ(AlcanceExportacionKMZ alcance,
                                             ConfiguracionExportacionKMZ configuracion,
                                             boolean mostrarLineaAzimut) {
        // A null list means the operator cancelled while the contexts were prepared. An empty list
        // means nothing could be exported, and that case gets a warning instead.
        List<ContextoEventoKMZ> contextos = prepararContextosAlcanceKMZ(alcance, configuracion);
        if (contextos == null) {
            mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
            return;
        }

        // Duplicates are removed before the emptiness check, so the warning reflects the contexts
        // that would really be written.
        contextos = deduplicarContextosKMZ(contextos);
        if (contextos.isEmpty()) {
            // Only the GENERAL selection scope gets a hint telling the operator to select rows
            // first.
            String mensajeVacio = alcance == AlcanceExportacionKMZ.SELECCION_GENERAL
                    ? "GENERAL no tiene filas seleccionadas exportables."
                            + "\n\nSeleccione una o varias filas en GENERAL y vuelva a utilizar EXPORTAR MAPA..."
                    : "El alcance seleccionado no contiene eventos exportables.";
            JOptionPane.showMessageDialog(this, mensajeVacio, "BELDELOR - Exportar mapa", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String nombre;
        String origen;
        switch (alcance) {
            case TODAS:
                nombre = "BELDELOR_TODAS_LAS_VISTAS.kmz";
                origen = "TODAS_LAS_PESTANAS_HF37B";
                break;
            case PESTANA_ACTIVA:
                nombre = "BELDELOR_" + limpiarNombreArchivo(controladorTabsAbonados == null ? "GENERAL"
                        : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada()) + ".kmz";
                origen = "PESTANA_ACTIVA_HF37B";
                break;
            case PERSONALIZADO:
                nombre = "BELDELOR_MAPA_PERSONALIZADO.kmz";
                origen = "SELECCION_PERSONALIZADA_HF37B";
                break;
            // The default branch covers SELECCION_GENERAL, so a new enum constant would silently
            // get the GENERAL selection file name.
            default:
                nombre = "BELDELOR_GENERAL_SELECCION.kmz";
                origen = "GENERAL_FILAS_SELECCIONADAS";
                break;
        }

        exportarContextosKmzDesdeUnificado(contextos, nombre, origen, configuracion, mostrarLineaAzimut);
    }

    /**
     * Overload that always draws the azimuth line.
     */
    private void exportarKMZDesdeCarga(ConfiguracionExportacionKMZ configuracionSolicitada) {
        exportarKMZDesdeCarga(configuracionSolicitada, true);
    }

    private void exportarKMZDesdeCarga(ConfiguracionExportacionKMZ configuracionSolicitada,
                                       boolean mostrarLineaAzimut) {
        // During a forensic session the load area is not part of the traced dataset, so export
        // from it is blocked. If recording the blocked operation fails, the failure is only logged
        // and the block still applies.
        if (haySesionForenseActivaParaExportacion()) {
            try {
                servicioModoForense.registrarOperacionBloqueada(
                        "EXPORTAR_KMZ_AREA_CARGA",
                        "Se bloqueó una exportación desde el área de carga porque no representa el dataset trazado de la sesión."
                );
            } catch (Exception ex) {
                Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            }
            JOptionPane.showMessageDialog(this,
                    "Durante una sesión forense solo se pueden exportar registros incorporados al dataset trazado.\n\nLa exportación directa desde el área de carga está bloqueada.",
                    "BELDELOR - Operación bloqueada",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // The validator signals success with an empty string, and any non-empty text is shown
            // as the reason for refusing.
            String errorValidacion = validarCamposAreaCargaParaKMZ();
            if (!errorValidacion.isEmpty()) {
                JOptionPane.showMessageDialog(this, errorValidacion, "BELDELOR - Exportar KMZ desde carga", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The suggested file name comes from the trimmed cell ID, passed through
            // limpiarNombreArchivo. A blank ID falls back to BELDELOR_Carga.kmz.
            String nombreSugerido = txtIdCelda.getText() == null || txtIdCelda.getText().trim().isEmpty()
                    ? "BELDELOR_Carga.kmz"
                    : limpiarNombreArchivo(txtIdCelda.getText().trim()) + ".kmz";
            File archivoDestino = seleccionarArchivoDestinoKMZ("Guardar archivo KMZ desde carga", nombreSugerido);
            if (archivoDestino == null) {
                mostrarEstado("La exportación KMZ desde carga fue cancelada.", Color.RED);
                return;
            }

            // The event is built only after a destination has been chosen, so cancelling the file
            // dialog never builds it.
            EventoCelda evento = crearEventoDesdeAreaCargaParaKMZ();
            // The requested configuration is copied with a document name taken from the chosen
            // file. The caller's configuration is not modified here.
            ConfiguracionExportacionKMZ config = configuracionSolicitada.copiarConNombre(obtenerNombreDocumentoKMZ(archivoDestino));

            boolean exito = exportarEventosAKMZ(
                    Collections.singletonList(evento),
                    archivoDestino,
                    config,
                    "BELDELOR - Exportar KMZ desde carga",
                    "KMZ exportado correctamente desde el área de carga.",
                    "No se pudo exportar el KMZ desde el área de carga.",
                    "KMZ exportado correctamente desde el área de carga.",
                    "No se pudo exportar el KMZ desde el área de carga.",
                    "AREA_CARGA_HF37B",
                    mostrarLineaAzimut
            );

            // The status bar is updated on both outcomes. Exceptions skip this step and are
            // reported by the catch block.
            mostrarEstado(
                    exito ? "KMZ exportado correctamente desde el área de carga." : "No se pudo exportar el KMZ desde el área de carga.",
                    exito ? Color.BLUE : Color.RED);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Exportar mapa",
                    "No se pudo exportar el Área de Carga a KMZ.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_KMZ_Area_Carga_HF37B.txt");
        }
    }

    /**
     * Overload that always draws the azimuth line.
     */
    private void exportarVistaPreviaContextual(boolean soloSeleccionados,
                                               ConfiguracionExportacionKMZ configuracionSolicitada) {
        exportarVistaPreviaContextual(soloSeleccionados, configuracionSolicitada, true);
    }

    private void exportarVistaPreviaContextual(boolean soloSeleccionados,
                                               ConfiguracionExportacionKMZ configuracionSolicitada,
                                               boolean mostrarLineaAzimut) {
        // Without a preview controller nothing is exported and no message is shown.
        if (vistaPreviaController == null) {
            return;
        }

        List<ContextoEventoKMZ> contextos = soloSeleccionados
                ? vistaPreviaController.getContextosSeleccionadosVisibles()
                : vistaPreviaController.getContextosVisibles();
        if (contextos == null || contextos.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    soloSeleccionados ? "No hay elementos seleccionados y visibles para exportar."
                            : "No hay elementos visibles en el mapa para exportar.",
                    "BELDELOR - Exportar mapa",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        File archivoDestino = seleccionarArchivoDestinoKMZ(
                "Guardar contenido del Mapa",
                soloSeleccionados ? "BELDELOR_Mapa_Seleccion.kmz" : "BELDELOR_Mapa_Visibles.kmz"
        );
        // Cancelling the destination is recorded for the forensic trail. The count is of unique
        // events, not of contexts, so several contexts that share one event count once.
        if (archivoDestino == null) {
            registrarCancelacionExportacionForense(
                    "EXPORTACION_KMZ",
                    "KMZ",
                    "VISTA_PREVIA_HF37B",
                    null,
                    extraerEventosUnicosContextos(contextos).size(),
                    null,
                    "Selección de destino cancelada por el operador."
            );
            return;
        }

        ConfiguracionExportacionKMZ configuracion = configuracionSolicitada.copiarConNombre(obtenerNombreDocumentoKMZ(archivoDestino));
        // The map's current colors are copied into the configuration only for the per-subscriber
        // and custom color modes. Other modes keep the colors already in the configuration copy.
        if (configuracion.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_ABONADO
                || configuracion.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
            vistaPreviaController.aplicarColoresActualesA(configuracion, contextos);
        }

        exportarContextosAKMZ(contextos, archivoDestino, configuracion,
                "BELDELOR - Exportar mapa",
                soloSeleccionados ? "MAPA_SELECCION_HF37B" : "MAPA_VISIBLES_HF37B",
                true,
                mostrarLineaAzimut);
    }

    /**
     * Opens the unified export dialog. The selected-row count is read from the active table
     * without clearing its selection, and it is 0 when there is no active table.
     */
    private void abrirExportadorUnificado(FormatoExportacionMasiva formatoInicial,
            SolicitudExportacionUnificada.Alcance alcanceInicial) {
        try {
            JTable tablaActiva = obtenerTablaActivaSinPerderSeleccion();
            int filasSeleccionadas = tablaActiva == null ? 0 : tablaActiva.getSelectedRowCount();
            String vistaActiva = controladorTabsAbonados == null
                    ? "GENERAL"
                    : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
            SolicitudExportacionUnificada solicitud = DialogoExportacionUnificada.mostrar(this,
                    formatoInicial, alcanceInicial, construirCatalogoPestanasExportacion(), vistaActiva,
                    filasSeleccionadas, hayDatosAreaCargaParaExportacion());
            if (solicitud == null) {
                mostrarEstado("La exportación fue cancelada.", Color.RED);
                return;
            }
            ejecutarSolicitudExportacionUnificada(solicitud);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
            mostrarMensajeConScroll("BELDELOR - Exportar",
                    "No se pudo preparar la exportación.\n\nDetalle: " + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE,
                    "BELDELOR_Error_Exportacion_Unificada.txt");
            mostrarEstado("No se pudo preparar la exportación.", Color.RED);
        }
    }

    /**
     * Builds the list of tabs the dialog offers. GENERAL always comes first, then active
     * subscribers that have events, then SIN ASIGNAR only when it has rows.
     */
    private List<SolicitudExportacionUnificada.Pestana> construirCatalogoPestanasExportacion() {
        List<SolicitudExportacionUnificada.Pestana> resultado = new ArrayList<>();
        resultado.add(SolicitudExportacionUnificada.Pestana.general());
        ServicioExportacionKMZAbonados servicio = obtenerServicioExportacionKMZAbonados();
        for (Abonado abonado : servicio.listarAbonadosActivosConEventos()) {
            // Subscribers with a null ID, or an ID of 0 or less, are left out because a tab cannot
            // be built for them.
            if (abonado != null && abonado.getIdAbonado() != null && abonado.getIdAbonado() > 0L) {
                resultado.add(SolicitudExportacionUnificada.Pestana.abonado(
                        abonado.getIdAbonado().longValue(), describirAbonadoKMZ(abonado)));
            }
        }
        // If counting SIN ASIGNAR fails, only a warning is logged and the catalog is still
        // returned without that tab. A failure while listing subscribers is not caught here and
        // reaches the caller's error dialog.
        try {
            ServicioExportacionPestanasDatos servicioDatos = new ServicioExportacionPestanasDatos();
            if (servicioDatos.contar(SolicitudExportacionUnificada.Pestana.sinAsignar()) > 0L) {
                resultado.add(SolicitudExportacionUnificada.Pestana.sinAsignar());
            }
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.WARNING,
                    "No se pudo determinar SIN ASIGNAR para el catálogo de exportación.", ex);
        }
        return resultado;
    }

    /**
     * Resolves the selected tab. It falls back to GENERAL when there is no tabs controller, when a
     * subscriber tab has no valid ID, and for any other view type.
     */
    private SolicitudExportacionUnificada.Pestana obtenerPestanaActualExportacion() {
        if (controladorTabsAbonados == null) {
            return SolicitudExportacionUnificada.Pestana.general();
        }
        ControladorTabsAbonados.TipoVista tipo = controladorTabsAbonados.obtenerTipoVistaSeleccionada();
        if (tipo == ControladorTabsAbonados.TipoVista.SIN_ASIGNAR) {
            return SolicitudExportacionUnificada.Pestana.sinAsignar();
        }
        if (tipo == ControladorTabsAbonados.TipoVista.ABONADO) {
            Abonado abonado = controladorTabsAbonados.obtenerAbonadoSeleccionado();
            if (abonado != null && abonado.getIdAbonado() != null && abonado.getIdAbonado() > 0L) {
                return SolicitudExportacionUnificada.Pestana.abonado(
                        abonado.getIdAbonado(), describirAbonadoKMZ(abonado));
            }
        }
        return SolicitudExportacionUnificada.Pestana.general();
    }

    /**
     * Text made only of whitespace counts as no data in the load area.
     */
    private boolean hayDatosAreaCargaParaExportacion() {
        return txtIdCelda != null && txtIdCelda.getText() != null && !txtIdCelda.getText().trim().isEmpty();
    }

    /**
     * Runs a request from the unified dialog. Unlike the table-only path, tab scopes switch
     * between tabular data and KMZ based on the format, and non-XLSX row scopes go to the KMZ
     * exporter instead of throwing.
     */
    private void ejecutarSolicitudExportacionUnificada(SolicitudExportacionUnificada solicitud) {
        if (solicitud == null) {
            return;
        }
        SolicitudExportacionUnificada.Alcance alcance = solicitud.getAlcance();
        FormatoExportacionMasiva formato = solicitud.getFormato();
        switch (alcance) {
            case LIBRO_BELDELOR_COMPLETO:
                exportarLibroCompletoDesdeUnificado();
                return;
            case GENERAL_COMPLETO:
                exportarPestanasDatosDesdeUnificado(Collections.singletonList(SolicitudExportacionUnificada.Pestana.general()),
                        formato, solicitud.isIncluirEncabezados(), "BELDELOR_GENERAL");
                return;
            case PESTANA_ACTUAL:
                if (esFormatoDatosTabulares(formato)) {
                    exportarPestanasDatosDesdeUnificado(Collections.singletonList(obtenerPestanaActualExportacion()),
                            formato, solicitud.isIncluirEncabezados(), "BELDELOR_" + limpiarNombreArchivo(
                            controladorTabsAbonados == null ? "GENERAL" : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada()));
                } else {
                    exportarKmzPestanaActualDesdeUnificado(solicitud.isIncluirExtendedData());
                }
                return;
            case VARIAS_PESTANAS:
                if (esFormatoDatosTabulares(formato)) {
                    exportarPestanasDatosDesdeUnificado(solicitud.getPestanas(), formato,
                            solicitud.isIncluirEncabezados(), "BELDELOR_PESTANAS_SELECCIONADAS");
                } else {
                    exportarKmzPestanasDesdeUnificado(solicitud.getPestanas(), solicitud.isIncluirExtendedData());
                }
                return;
            case FILAS_SELECCIONADAS:
                if (formato == FormatoExportacionMasiva.XLSX) {
                    exportarXlsxAlcanceDirecto(AlcanceExportacionXLSXTabla.FILAS_SELECCIONADAS);
                } else {
                    exportarKmzFilasDesdeUnificado(ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS,
                            solicitud.isIncluirExtendedData());
                }
                return;
            case DESDE_FILA_ACTIVA:
                if (formato == FormatoExportacionMasiva.XLSX) {
                    exportarXlsxAlcanceDirecto(AlcanceExportacionXLSXTabla.DESDE_FILA_ACTIVA);
                } else {
                    exportarKmzFilasDesdeUnificado(ServicioSeleccionExportacion.AlcanceFilas.DESDE_FILA_ACTIVA,
                            solicitud.isIncluirExtendedData());
                }
                return;
            // The load-area and map scopes call the overloads that take no configuration, so no
            // KMZ settings from this request are passed on.
            case AREA_CARGA:
                exportarKMZDesdeCarga();
                return;
            case MAPA_VISIBLES:
                exportarVistaPreviaContextual(false);
                return;
            case MAPA_SELECCION:
                exportarVistaPreviaContextual(true);
                return;
            default:
                throw new IllegalArgumentException("Alcance de exportación no reconocido: " + alcance);
        }
    }

}
