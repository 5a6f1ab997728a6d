package BELDELOR;
import Controladores.ControladorTabsAbonados;
import Controladores.DialogoBusquedaAvanzada;
import Modelo.Busqueda.CondicionBusquedaAvanzada;
import Modelo.Busqueda.SolicitudBusquedaAvanzada;
import Modelo.CambioRevisionForense;
import Modelo.ModeloTablaEventosBeldelorPaginado;
import Modelo.ResultadoRegistroValidacionForense;
import Modelo.SolicitudRegistroValidacionForense;
import Servicios.ServicioBusquedaAvanzada;
import Servicios.ServicioBusquedaTabla;
import Servicios.ServicioColumnasBeldelor;
import Servicios.ServicioModoForense;
import Servicios.ServicioRevisionEventosSQLite;
import Servicios.ServicioTabla;
import Servicios.ServicioValidacionEventos;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class Pantalla_Principal extends JFrame {

    private ServicioTabla servicioTabla;
    private ServicioBusquedaAvanzada servicioBusquedaAvanzada;
    private ServicioModoForense servicioModoForense;
    private ControladorTabsAbonados controladorTabsAbonados;
    private boolean busquedaActiva = false;
    private JTable tablaBusquedaActiva;

    /**
     * Checked before a new advanced search starts, to stop overlapping searches.
     */
    private SwingWorker<?, ?> tareaBusquedaOperativa;

    /**
     * Both values are passed together to the column service, for the column list and for index
     * lookup, so they must not change between the two calls.
     */
    private String TipoDestino = "B";
    private String DuracionFin = "A";

    private transient SwingWorker<ResultadoFinalRevision15DM, Void> tareaAplicacionRevision15DM;

    /**
     * Carries the worker's result to done(): the message, whether to reload, and the forensic
     * record, which may be null.
     */
    private static final class ResultadoFinalRevision15DM {
        final String mensaje;
        final boolean actualizarVista;
        final ResultadoRegistroValidacionForense registro;

        ResultadoFinalRevision15DM(String mensaje, boolean actualizarVista,
                ResultadoRegistroValidacionForense registro) {
            this.mensaje = mensaje;
            this.actualizarVista = actualizarVista;
            this.registro = registro;
        }
    }

    /**
     * Kinds of table a search can target. Matching against the current selection depends on these
     * three values.
     */
    private enum TipoAlcanceTabla {
        GENERAL,
        SIN_ASIGNAR,
        ABONADO
    }

    private Timer t;
    private JTable PlanillaPPal;
    private JButton btnRevisar;
    private JLabel lblEstado;

    private void mostrarResultadoRevision15DM(ServicioRevisionEventosSQLite servicio,
            ServicioRevisionEventosSQLite.Analisis analisis, boolean forense, String hashInicial, Long idSesionInicial) {
        ServicioValidacionEventos.ResultadoRevision resultado = analisis.getResultado();
        // Elecciones: 0 guardar, 1 aplicar, 2 guardar y aplicar, 3 cancelar, 4 sin errores, 5 registrar observaciones
        int opcion;
        if (!resultado.isHayErrores()) {
            opcion = 4;
        } else {
            JTextArea area = new JTextArea(construirReporteRevisionDatos(resultado)
                    + "\nEventos revisados desde la Base de Datos Local: " + resultado.getFilasEvaluadas()
                    + "\nEventos con observaciones: "
                    + (resultado.getFilasEvaluadas() - resultado.getFilasSinObservaciones())
                    + "\nPropuestas de correcci\u00f3n: " + resultado.getCorreccionesPropuestas()
                    + "\nExclusiones propuestas (se preservan): " + resultado.getEliminacionesPropuestas());
            area.setEditable(false);
            area.setLineWrap(false);
            area.setCaretPosition(0);
            JScrollPane scroll = new JScrollPane(area);
            scroll.setPreferredSize(new Dimension(800, 480));
            boolean conCorrecciones = resultado.getCorreccionesPropuestas() > 0;
            Object[] opciones = conCorrecciones
                    ? new Object[]{"Guardar reporte", "Aplicar correcciones no destructivas",
                    "Guardar reporte y aplicar", "Cancelar"}
                    : new Object[]{"Guardar reporte", "Registrar observaciones sin modificar", "Cancelar"};
            int respuesta = JOptionPane.showOptionDialog(this, scroll, "BELDELOR - Revisi\u00f3n de GENERAL",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    icono("/Im\u00e1genes/ANTENA.png", 40, 40), opciones, conCorrecciones ? opciones[1] : opciones[1]);
            if (conCorrecciones) {
                // With corrections the four buttons map straight onto choices 0 to 3. A closed
                // dialog returns -1, and it is treated the same as Cancel (3).
                opcion = respuesta >= 0 && respuesta != 3 ? respuesta : 3;
            } else {
                // Without corrections there are only three buttons. Button 1 becomes choice 5
                // (register observations), and button 2 or a closed dialog becomes 3.
                opcion = respuesta == 0 ? 0 : respuesta == 1 ? 5 : 3;
            }
        }
        int eleccion = opcion;
        File copia = null;
        // The report copy is written before the worker starts. If writing fails, the method
        // returns with the button still enabled and nothing registered.
        if (eleccion == 0 || eleccion == 2) {
            try {
                // Nothing has been modified yet, so the initial hash is also passed as the final
                // hash.
                String contenidoPrevio = construirContenidoReporteRevisionForense(resultado, "ERRORES_DETECTADOS",
                        "REPORTE_SIN_MODIFICACIONES", hashInicial, hashInicial, new ArrayList<>());
                copia = guardarCopiaReporteRevisionComoTXT(contenidoPrevio, "BELDELOR_Reporte_Errores.txt");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "No se pudo guardar la copia del reporte: " + ex.getMessage(),
                        "BELDELOR - Revisi\u00f3n", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        boolean copiaGuardada = copia != null;
        boolean aplicar = eleccion == 1 || eleccion == 2;
        // Stays disabled until done() runs, which blocks a second revision while this one is in
        // progress.
        btnRevisar.setEnabled(false);
        lblEstado.setText(aplicar ? "Aplicando correcciones en la Base de Datos Local..."
                : "Registrando el resultado de la revisi\u00f3n...");
        tareaAplicacionRevision15DM = new SwingWorker<ResultadoFinalRevision15DM, Void>() {
            @Override
            protected ResultadoFinalRevision15DM doInBackground() {
                List<CambioRevisionForense> cambios = new ArrayList<>();
                ResultadoRegistroValidacionForense registro = null;
                // A forensic apply goes through a single atomic call that applies, hashes and
                // registers together. The report is built in the callback from the final hash and
                // the changes actually applied.
                if (forense && aplicar) {
                    final String estadoRevision = "CORRECCIONES_APLICADAS";
                    final String accionRevision = "CORRECCIONES_NO_DESTRUCTIVAS_POR_ID_EVENTO";
                    SolicitudRegistroValidacionForense solicitud = Pantalla_Principal.this.crearSolicitudRevision15DO(resultado,
                            estadoRevision, accionRevision, hashInicial, new ArrayList<>());
                    ServicioModoForense.ResultadoRevisionAtomica atomica = Pantalla_Principal.this.servicioModoForense.aplicarRevisionDatosAtomica(servicio,
                            analisis, idSesionInicial, hashInicial, solicitud,
                            (hashFinal1, cambiosAplicados) -> Pantalla_Principal.this.construirContenidoReporteRevisionForense(resultado,
                            estadoRevision, accionRevision, hashInicial,
                            hashFinal1, cambiosAplicados, true), () -> isCancelled());
                    cambios = new ArrayList<>(atomica.getCambios());
                    registro = atomica.getRegistro();
                } else {
                    if (aplicar) {
                        cambios = servicio.aplicar(analisis, () -> isCancelled());
                    }
                    // A forensic run without corrections must still see the same session id and
                    // dataset hash it started with. The hash is compared ignoring case. On any
                    // mismatch it throws, and done() reports the failure instead of recording.
                    if (forense) {
                        ServicioModoForense.EstadoDatasetVerificado sesionFinal = Pantalla_Principal.this.servicioModoForense.verificarYObtenerEstadoDatasetSesionActiva();
                        if (!sesionFinal.isActivo() || sesionFinal.getSesion() == null
                                || !Objects.equals(idSesionInicial, sesionFinal.getSesion().getIdSesion())
                                || !hashInicial.equalsIgnoreCase(sesionFinal.getHashDataset())) {
                            throw new IllegalStateException("La sesi\u00f3n o el dataset cambi\u00f3 antes de registrar la revisi\u00f3n sin correcciones.");
                        }
                    }
                    // Empty when not forensic, because no dataset hash is taken in that case.
                    String hashFinal = forense
                            ? Pantalla_Principal.this.servicioModoForense.calcularHashLogicoDatasetActual() : "";
                    // Choice 0 also lands here with no changes, so a saved report is recorded as
                    // errors detected without corrections.
                    String estado = eleccion == 4 ? "SIN_ERRORES"
                            : eleccion == 3 ? "REVISION_CANCELADA"
                            : cambios.isEmpty() ? "ERRORES_DETECTADOS_SIN_CORRECCIONES_APLICADAS"
                            : "CORRECCIONES_APLICADAS";
                    String accion = eleccion == 4 ? "REVISION_FINALIZADA_SIN_CAMBIOS"
                            : eleccion == 3 ? "CANCELADA_POR_USUARIO"
                            : aplicar ? "CORRECCIONES_NO_DESTRUCTIVAS_POR_ID_EVENTO"
                            : eleccion == 5 ? "OBSERVACIONES_PRESERVADAS_SIN_CORRECCIONES"
                            : "REPORTE_GUARDADO_SIN_CORRECCIONES";
                    String contenido = Pantalla_Principal.this.construirContenidoReporteRevisionForense(resultado,
                            estado, accion, hashInicial, hashFinal, cambios, forense);
                    registro = Pantalla_Principal.this.registrarRevisionForense(resultado, estado, accion, contenido,
                            hashInicial, cambios);
                    // In forensic mode a missing registration is a failure. Outside forensic mode
                    // a null registro is accepted.
                    if (forense && registro == null) {
                        throw new IllegalStateException("No se confirm\u00f3 la trazabilidad forense de la revisi\u00f3n. Comprobar integridad antes de continuar.");
                    }
                }
                String mensaje = eleccion == 4 ? "No se detectaron errores."
                        : eleccion == 3 ? "La revisi\u00f3n fue cancelada y documentada."
                        : aplicar
                        ? "Se aplicaron " + cambios.size() + " correcciones en la Base de Datos Local. "
                        + resultado.getEliminacionesPropuestas() + " exclusiones propuestas fueron preservadas."
                        : eleccion == 5
                        ? "Se documentaron " + (resultado.getFilasEvaluadas() - resultado.getFilasSinObservaciones())
                        + " eventos con observaciones. No hab\u00eda correcciones autom\u00e1ticas aplicables; se conservaron todos los valores."
                        : copiaGuardada ? "Reporte de revisi\u00f3n guardado."
                        : "Revisi\u00f3n registrada sin modificaciones.";
                // The view is reloaded only when at least one change was applied. An empty list
                // leaves the table untouched.
                return new ResultadoFinalRevision15DM(mensaje, !cambios.isEmpty(), registro);
            }

            @Override
            protected void done() {
                // Re-enabled on both success and failure.
                Pantalla_Principal.this.btnRevisar.setEnabled(true);
                try {
                    ResultadoFinalRevision15DM finalRevision = get();
                    if (finalRevision.actualizarVista) {
                        Pantalla_Principal.this.recargarTabla();
                        Pantalla_Principal.this.solicitarSincronizacionMapaAutomatica();
                    }
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            Pantalla_Principal.this.construirMensajeRegistroRevision(finalRevision.mensaje,
                            finalRevision.registro), "BELDELOR - Revisi\u00f3n", JOptionPane.INFORMATION_MESSAGE);
                    Pantalla_Principal.this.lblEstado.setText(finalRevision.mensaje);
                    Pantalla_Principal.this.lblEstado.setForeground(Color.BLUE);
                    // The timer restarts only on success. After a failure the red status stays
                    // visible.
                    Pantalla_Principal.this.t.start();
                } catch (Exception ex) {
                    // The worker's exception arrives wrapped in ExecutionException. Unwrapping it
                    // lets the log and the dialog show the real cause.
                    Throwable causa = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
                    Logger.getLogger(Pantalla_Principal.class.getName())
                            .log(Level.SEVERE, "Error de aplicaci\u00f3n o registro forense de REVISAR", causa);
                    JOptionPane.showMessageDialog(Pantalla_Principal.this,
                            "No se pudo completar REVISAR. No reintentar sin verificar el estado del dataset y de la historia forense.\n\nDetalle: "
                            + causa.getMessage(), "BELDELOR - Revisi\u00f3n", JOptionPane.ERROR_MESSAGE);
                    Pantalla_Principal.this.lblEstado.setText("Revisi\u00f3n no confirmada.");
                    Pantalla_Principal.this.lblEstado.setForeground(Color.RED);
                }
            }
        };
        tareaAplicacionRevision15DM.execute();
    }

    /**
     * Trims, drops null, blank and legacy metadata names, and removes duplicates in first-seen
     * order. With incluirOrden, "TODAS" (exact case) goes first if present, then "Ord.", then the
     * rest. Without it, both are dropped. Example: {" Empresa ", "Fecha", "TODAS", "Fecha"} gives
     * {"TODAS", "Ord.", "Fecha"} with true and {"Fecha"} with false.
     */
    private String[] depurarColumnasBusquedaOperativa(String[] columnasOrigen, boolean incluirOrden) {
        LinkedHashSet<String> columnas = new LinkedHashSet<String>();
        if (columnasOrigen != null) {
            for (String columna : columnasOrigen) {
                if (columna == null) {
                    continue;
                }
                String valor = columna.trim();
                if (valor.isEmpty() || esColumnaMetadatoLegacyNoOperativo(valor)) {
                    continue;
                }
                if (!incluirOrden && "Ord.".equalsIgnoreCase(valor)) {
                    continue;
                }
                columnas.add(valor);
            }
        }
        if (incluirOrden) {
            LinkedHashSet<String> ordenadas = new LinkedHashSet<String>();
            if (columnas.remove("TODAS")) {
                ordenadas.add("TODAS");
            }
            ordenadas.add("Ord.");
            ordenadas.addAll(columnas);
            columnas = ordenadas;
        } else {
            columnas.remove("TODAS");
        }
        return columnas.toArray(new String[0]);
    }

    /**
     * Accents are removed, letters uppercased, and everything except A-Z and 0-9 stripped before
     * comparing. For example, "Causa / Expediente" becomes "CAUSAEXPEDIENTE" and matches. Null is
     * compared as "" and never matches.
     */
    private boolean esColumnaMetadatoLegacyNoOperativo(String columna) {
        String normalizada = java.text.Normalizer.normalize(columna == null ? "" : columna,
                java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(java.util.Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
        return "EMPRESA".equals(normalizada)
                || "PRESTATARIA".equals(normalizada)
                || "EMPRESAPRESTATARIA".equals(normalizada)
                || "EXPEDIENTE".equals(normalizada)
                || "CAUSA".equals(normalizada)
                || "CAUSAEXPEDIENTE".equals(normalizada);
    }

    private void eliminarTabla() {
        // When the manual operation is refused, the method returns without deleting anything.
        if (!permitirOperacionManual("ELIMINAR_TABLA", "No se puede eliminar el dataset durante una sesi\u00f3n forense.")) {
            return;
        }
        eliminarTablaCompleta();
    }

    private void mostrarBusquedaAvanzada() {
        try {
            // Only one search or replace task may run at a time.
            if (tareaBusquedaOperativa != null && !tareaBusquedaOperativa.isDone()) {
                JOptionPane.showMessageDialog(this,
                        "Hay una b\u00fasqueda o reemplazo todav\u00eda en curso.",
                        "BELDELOR - B\u00fasqueda avanzada",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Created on first use and reused afterwards.
            if (servicioBusquedaAvanzada == null) {
                servicioBusquedaAvanzada = new ServicioBusquedaAvanzada();
            }

            List<OpcionAlcanceTabla> alcances = construirOpcionesAlcanceTablas();
            if (alcances.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "No hay tablas compatibles disponibles.",
                        "BELDELOR - B\u00fasqueda avanzada",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            String[] descripciones = new String[alcances.size()];
            for (int i = 0; i < alcances.size(); i++) {
                descripciones[i] = alcances.get(i).getDescripcion();
            }

            String[] columnasBase = depurarColumnasBusquedaOperativa(
                    ServicioColumnasBeldelor.obtenerColumnasBusqueda(TipoDestino, DuracionFin),
                    true
            );
            // "TODAS" cannot be an advanced condition field, but "Ord." stays available.
            List<String> columnasAvanzadas = new ArrayList<String>();
            for (String columna : columnasBase) {
                if (columna != null && !columna.trim().isEmpty() && !"TODAS".equalsIgnoreCase(columna.trim())) {
                    columnasAvanzadas.add(columna.trim());
                }
            }

            DialogoBusquedaAvanzada.Resultado configuracion = DialogoBusquedaAvanzada.mostrar(
                    this,
                    descripciones,
                    resolverIndiceAlcanceActual(alcances),
                    columnasAvanzadas.toArray(new String[0])
            );
            if (configuracion == null) {
                return;
            }

            int indiceAlcance = configuracion.getIndiceAlcance();
            // The scope list was built before the dialog opened, so the returned index is checked
            // against it.
            if (indiceAlcance < 0 || indiceAlcance >= alcances.size()) {
                throw new IllegalStateException("El alcance seleccionado ya no est\u00e1 disponible.");
            }

            OpcionAlcanceTabla alcance = alcances.get(indiceAlcance);
            List<CondicionBusquedaAvanzada> condiciones = new ArrayList<CondicionBusquedaAvanzada>();
            // Conditions are numbered from 1 in the order of the dialog rows.
            int numero = 1;
            for (DialogoBusquedaAvanzada.FilaCondicion fila : configuracion.getCondiciones()) {
                // Field names are resolved with the same TipoDestino and DuracionFin used to build
                // the column list. One unknown field aborts the whole search.
                int columna = ServicioColumnasBeldelor.obtenerIndiceColumna(fila.getCampo(), TipoDestino, DuracionFin);
                if (columna < 0) {
                    throw new IllegalArgumentException("La columna '" + fila.getCampo() + "' ya no est\u00e1 disponible.");
                }
                condiciones.add(new CondicionBusquedaAvanzada(numero++, columna, fila.getCampo(),
                        fila.getOperador(), fila.getValor()));
            }

            SolicitudBusquedaAvanzada solicitud = new SolicitudBusquedaAvanzada(condiciones, configuracion.getExpresion());
            // Validation runs before any table is prepared or filtered.
            servicioBusquedaAvanzada.validarSolicitud(solicitud);

            JTable tablaObjetivo = prepararTablaParaAlcance(alcance);
            if (tablaObjetivo == null) {
                throw new IllegalStateException("No se pudo preparar la tabla seleccionada.");
            }

            // Paginated models are searched asynchronously and handled entirely there. Only
            // in-memory models continue below.
            if (tablaObjetivo.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
                iniciarBusquedaAvanzadaPaginadaAsincrona(tablaObjetivo, alcance, solicitud);
                return;
            }

            // Matches are counted before the current filter is cleared, so a search with zero
            // results leaves the previous view as it was.
            int coincidencias = servicioBusquedaAvanzada.contarLocal(tablaObjetivo, solicitud);
            if (coincidencias <= 0) {
                JOptionPane.showMessageDialog(this,
                        "No se encontraron coincidencias." +
                                "\n\nTabla: " + alcance.getDescripcion() +
                                "\nExpresi\u00f3n: " + solicitud.getExpresion() +
                                "\n\nLa vista anterior fue conservada.",
                        "BELDELOR - B\u00fasqueda avanzada",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // The old filter is removed before the new one is applied, so filters are not stacked.
            limpiarFiltroBusquedaActivo();
            ServicioBusquedaTabla.ResultadoBusqueda resultado = servicioBusquedaAvanzada.aplicarLocal(tablaObjetivo, solicitud);
            busquedaActiva = true;
            tablaBusquedaActiva = tablaObjetivo;
            if (servicioTabla != null) {
                servicioTabla.aplicarRenderBeldelor(tablaObjetivo);
            }

            JOptionPane.showMessageDialog(this,
                    resultado.getMensaje() +
                            "\n\nTabla: " + alcance.getDescripcion() +
                            "\nExpresi\u00f3n: " + solicitud.getExpresion(),
                    "BELDELOR - B\u00fasqueda avanzada",
                    JOptionPane.INFORMATION_MESSAGE);
            mostrarEstado(coincidencias + " resultado(s) de b\u00fasqueda avanzada.", Color.BLUE);

        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.SEVERE, "No se pudo realizar la b\u00fasqueda avanzada.", ex);
            JOptionPane.showMessageDialog(this,
                    "No se pudo realizar la b\u00fasqueda avanzada." +
                            "\n\nDetalle: " + ex.getMessage() +
                            "\n\nLa vista anterior fue conservada.",
                    "BELDELOR - Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns -1 for an empty list and 0 when there is no tab controller or nothing matches.
     * Options are checked in list order, and the first one that fits the current selection wins.
     */
    private int resolverIndiceAlcanceActual(List<OpcionAlcanceTabla> alcances) {
        if (alcances == null || alcances.isEmpty()) {
            return -1;
        }
        if (controladorTabsAbonados == null) {
            return 0;
        }

        Long idAbonado = controladorTabsAbonados.obtenerIdAbonadoSeleccionado();
        JTable tablaSeleccionada = controladorTabsAbonados.obtenerTablaSeleccionada();
        for (int i = 0; i < alcances.size(); i++) {
            OpcionAlcanceTabla opcion = alcances.get(i);
            if (opcion == null) {
                continue;
            }
            // A selected subscriber always points to its own ABONADO scope, whatever table is
            // selected.
            if (idAbonado != null && opcion.getTipo() == TipoAlcanceTabla.ABONADO && idAbonado.equals(opcion.getIdAbonado())) {
                return i;
            }
            // Reference comparison: only the main table itself selects GENERAL.
            if (idAbonado == null && tablaSeleccionada == PlanillaPPal && opcion.getTipo() == TipoAlcanceTabla.GENERAL) {
                return i;
            }
            // Any other selected table with no subscriber is treated as the unassigned scope.
            if (idAbonado == null && tablaSeleccionada != null && tablaSeleccionada != PlanillaPPal
                    && opcion.getTipo() == TipoAlcanceTabla.SIN_ASIGNAR) {
                return i;
            }
        }
        return 0;
    }

}
