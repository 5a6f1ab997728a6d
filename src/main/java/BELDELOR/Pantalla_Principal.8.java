package BELDELOR;

import BaseDatos.ConexionSQLite;
import Mibelio.ResultadoImportacionCarpeta;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoFuenteForense;
import Modelo.EstadoMonitorImportacion;
import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Servicios.ServicioAtomicidadImportacionForense;
import Servicios.ServicioDuplicidadImportacionForense;
import Servicios.ServicioModoForense;
import Servicios.ServicioTrazabilidadImportacionForense;
import ValdeTor.VentanaMonitorImportaciones;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class Pantalla_Principal extends JFrame {

 private ServicioModoForense servicioModoForense;
    private ServicioTrazabilidadImportacionForense servicioTrazabilidadImportacionForense;

    private ContextoLoteImportacion contextoLoteImportacionActivo;
    private VentanaMonitorImportaciones ventanaMonitorImportaciones;

    /**
     * Keys are compared by reference, one entry per component instance. recordarEstado never
     * overwrites an entry, so the first recorded enabled state wins.
     */
    private final Map<Component, Boolean> estadosPreviosModoForense = new IdentityHashMap<>();
    private TableCellEditor editorTablaObjectAntesModoForense;
    private TableCellEditor editorTablaStringAntesModoForense;
    private TableCellEditor editorTablaNumberAntesModoForense;
    private TableCellEditor editorTablaBooleanAntesModoForense;
    private boolean estadoBaseModoForenseCapturado = false;

/**
 * Marked volatile so a write made while the dataset is deleted in the background is seen by the UI
 * thread without locking.
 */
private volatile boolean eliminacionTablaEnCurso;
    private JMenuItem MAImpAdC;
    private JMenuItem MEdEliminarTabla;
    private JMenuItem MEdReemplazar;
    private JTable PlanillaPPal;
    private JButton btnBuscarReemplazar;
    private JButton btnEliminarFila;
    private JButton btnEliminarTabla;
    private JButton btnImportarAreaCarga;
    private JButton btnModificar;
    private JPanel panelAreaCargaDatos;
    // End of variables declaration//GEN-END:variables

   
    private boolean exportarTablaAExcel(String rutaDestino) throws IOException {
        // An empty or blank path is an error, unlike a cancelled scope choice.
        if (rutaDestino == null || rutaDestino.trim().isEmpty()) {
            throw new IOException("La ruta de destino XLSX está vacía.");
        }

        // null means the operator cancelled the scope choice. That is recorded as a cancellation
        // and returned as false, not thrown.
        Boolean incluirPestanas = solicitarAlcanceExportacionXLSX();
        if (incluirPestanas == null) {
            registrarCancelacionExportacionForense("EXPORTACION_XLSX", "XLSX", "GUARDAR_COMO", null,
                    PlanillaPPal.getRowCount(), null, "El operador canceló la selección del alcance XLSX.");
            return false;
        }
        return exportarLibroBeldelor7ConTrazabilidad(new java.io.File(rutaDestino), incluirPestanas, "GUARDAR_COMO");
    }

    private void capturarEstadoBaseControlesModoForense() {
        // Capture happens once per window. Later calls keep the first snapshot, so leaving
        // forensic mode always returns controls and editors to that first state.
        if (estadoBaseModoForenseCapturado) {
            return;
        }

        estadosPreviosModoForense.clear();
        recordarEstadoRecursivo(panelAreaCargaDatos);
        recordarEstado(btnBuscarReemplazar);
        recordarEstado(MEdReemplazar);
        recordarEstado(btnModificar);
        recordarEstado(btnImportarAreaCarga);
        recordarEstado(MAImpAdC);
        recordarEstado(btnEliminarFila);
        recordarEstado(btnEliminarTabla);
        recordarEstado(MEdEliminarTabla);

        editorTablaObjectAntesModoForense = PlanillaPPal.getDefaultEditor(Object.class);
        editorTablaStringAntesModoForense = PlanillaPPal.getDefaultEditor(String.class);
        editorTablaNumberAntesModoForense = PlanillaPPal.getDefaultEditor(Number.class);
        editorTablaBooleanAntesModoForense = PlanillaPPal.getDefaultEditor(Boolean.class);

        estadoBaseModoForenseCapturado = true;
    }

    private void recordarEstado(Component componente) {
        if (componente == null) {
            return;
        }
        if (!estadosPreviosModoForense.containsKey(componente)) {
            estadosPreviosModoForense.put(componente, componente.isEnabled());
        }
    }

    private void recordarEstadoRecursivo(Component componente) {
        if (componente == null) {
            return;
        }
        recordarEstado(componente);
        if (componente instanceof Container contenedor) {
            for (Component hijo : contenedor.getComponents()) {
                recordarEstadoRecursivo(hijo);
            }
        }
    }

    private void establecerHabilitadoRecursivo(Component componente, boolean habilitado) {
        if (componente == null) {
            return;
        }
        componente.setEnabled(habilitado);
        if (componente instanceof Container contenedor) {
            for (Component hijo : contenedor.getComponents()) {
                establecerHabilitadoRecursivo(hijo, habilitado);
            }
        }
    }

    private void restaurarEstadosPreviosModoForense() {
        for (Map.Entry<Component, Boolean> entry : estadosPreviosModoForense.entrySet()) {
            Component componente = entry.getKey();
            Boolean habilitado = entry.getValue();
            if (componente != null && habilitado != null) {
                componente.setEnabled(habilitado);
            }
        }
    }

    private void aplicarEstadoInterfazModoForense(boolean activo) {
        // Capture runs before anything is disabled. Otherwise the disabled state would be recorded
        // as the state to restore later.
        capturarEstadoBaseControlesModoForense();

        if (activo) {
            establecerHabilitadoRecursivo(panelAreaCargaDatos, false);
            btnBuscarReemplazar.setEnabled(false);
            MEdReemplazar.setEnabled(false);
            btnModificar.setEnabled(false);
            btnImportarAreaCarga.setEnabled(false);
            btnEliminarFila.setEnabled(false);
            btnEliminarTabla.setEnabled(false);
            MEdEliminarTabla.setEnabled(false);
            MAImpAdC.setEnabled(false);

            // Any open edit is cancelled, discarding its pending value, before the editors are
            // removed. Otherwise an editor already in use could still write into the table.
            if (PlanillaPPal.isEditing()) {
                PlanillaPPal.getCellEditor().cancelCellEditing();
            }
            // With no default editors registered, getDefaultEditor finds none for any class, so
            // editCellAt refuses to start editing cells that depend on default editors.
            PlanillaPPal.setDefaultEditor(Object.class, null);
            PlanillaPPal.setDefaultEditor(String.class, null);
            PlanillaPPal.setDefaultEditor(Number.class, null);
            PlanillaPPal.setDefaultEditor(Boolean.class, null);

final String motivo = ConexionSQLite.isModoConsultaHistoricaForense()
        ? "Base abierta en consulta histórica: la sesión forense pertenece a otra instalación y la Base de Datos Local está en modo de solo lectura."
        : "Bloqueado durante una sesión de Integridad y Trazabilidad.";
btnBuscarReemplazar.setToolTipText(motivo);
            MAImpAdC.setToolTipText(motivo);
            btnModificar.setToolTipText(motivo);
            btnImportarAreaCarga.setToolTipText(motivo);
            btnEliminarFila.setToolTipText(motivo);
            btnEliminarTabla.setToolTipText(motivo);
            panelAreaCargaDatos.setToolTipText(motivo);
            MEdReemplazar.setToolTipText(motivo);
            MEdEliminarTabla.setToolTipText(motivo);
        } else {
            restaurarEstadosPreviosModoForense();
            PlanillaPPal.setDefaultEditor(Object.class, editorTablaObjectAntesModoForense);
            PlanillaPPal.setDefaultEditor(String.class, editorTablaStringAntesModoForense);
            PlanillaPPal.setDefaultEditor(Number.class, editorTablaNumberAntesModoForense);
            PlanillaPPal.setDefaultEditor(Boolean.class, editorTablaBooleanAntesModoForense);
            MAImpAdC.setToolTipText(null);
            btnModificar.setToolTipText(null);
            btnBuscarReemplazar.setToolTipText(null);
            btnImportarAreaCarga.setToolTipText(null);
            btnEliminarFila.setToolTipText(null);
            btnEliminarTabla.setToolTipText(null);
            panelAreaCargaDatos.setToolTipText(null);
        }
    }

    /**
     * Fail-closed rule: if the session lookup throws, a session is assumed active and manual
     * operations stay blocked. A null service means no session.
     */
    private boolean haySesionForenseActivaParaBloqueos() {
        try {
            return servicioModoForense != null && servicioModoForense.obtenerSesionActiva() != null;
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName())
                    .log(Level.SEVERE, "No se pudo validar la continuidad de la sesión forense. Se bloquean las operaciones manuales en modo fail-closed.", ex);
            // true here means "blocked", not "session confirmed".
            return true;
        }
    }

    private boolean permitirOperacionManual(String codigoOperacion, String descripcion) {
        // The deletion check comes first, so it blocks operations even when no forensic session is
        // active.
        if (eliminacionTablaEnCurso) {
            JOptionPane.showMessageDialog(this,
                    "BELDELOR está eliminando el dataset en segundo plano.\n\nLa interfaz puede seguir utilizándose para consultar otros módulos, pero espere a que finalice antes de iniciar otra operación sobre LLAMADAS, SMS Y GPRS.",
                    "BELDELOR - Eliminación en curso",
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (!haySesionForenseActivaParaBloqueos()) {
            return true;
        }

        // If logging the blocked operation fails, the operation is still refused. Only the log
        // entry is lost.
        try {
            servicioModoForense.registrarOperacionBloqueada(codigoOperacion, descripcion);
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, "No se pudo registrar la operación bloqueada.", ex);
        }

        JOptionPane.showMessageDialog(this,
                "La operación no está permitida durante una sesión forense activa.\n\n" + descripcion,
                "BELDELOR - Operación bloqueada",
                JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Inside an active batch, the mode chosen at batch start is reused without asking again. It is
     * still validated against forensic rules for every file.
     */
    private String resolverModoIncorporacionImportacion(String informacion) {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        if (contexto != null && contexto.isActivo()) {
            String modo = contexto.obtenerModoEfectivo();
            servicioModoForense.validarModoIncorporacionForense(modo);
            return modo;
        }
        return resolverModoIncorporacionImportacionFueraDeLote(informacion);
    }

    private String resolverModoIncorporacionImportacionFueraDeLote(String informacion) {
        // During a forensic session only AGREGAR is allowed, so the operator is informed rather
        // than asked.
        if (haySesionForenseActivaParaBloqueos()) {
            servicioModoForense.validarModoIncorporacionForense("AGREGAR");
            JOptionPane.showMessageDialog(this,
                    informacion + "\n\nModo de incorporación: AGREGAR\n\n"
                    + "Durante una sesión forense no se pueden reemplazar ni descartar registros previamente incorporados.",
                    "BELDELOR - Incorporación forense",
                    JOptionPane.INFORMATION_MESSAGE);
            return "AGREGAR";
        }

        String[] opciones = {"AGREGAR", "REEMPLAZAR", "CANCELAR"};
        int opcion = JOptionPane.showOptionDialog(this,
                informacion + "\n\nSeleccione cómo incorporar los datos.",
                "BELDELOR",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]);
        // Closing the dialog returns a negative option and counts as CANCELAR. Callers treat null
        // as "do not import".
        if (opcion < 0 || opcion == 2) {
            return null;
        }
        return opcion == 0 ? "AGREGAR" : "REEMPLAZAR";
    }

    private ContextoLoteImportacion iniciarContextoLoteImportacion(List<File> fuentes, String tipoPredeterminado, String descripcion) {
        if (fuentes == null || fuentes.isEmpty()) {
            return null;
        }

        // Only one batch may be active. A second request brings the existing monitor forward and
        // returns null.
        if (contextoLoteImportacionActivo != null && contextoLoteImportacionActivo.isActivo()) {
            mostrarMonitorImportaciones(contextoLoteImportacionActivo);
            JOptionPane.showMessageDialog(this,
                    "Ya existe una importación en curso.\n\n"
                    + "Espere a que finalice o cancélela desde el Monitor de Importaciones antes de iniciar otro lote.",
                    "BELDELOR - Importación en curso",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        String texto = descripcion == null || descripcion.trim().isEmpty()
                ? construirDescripcionLoteImportacion(fuentes)
                : descripcion.trim();
        // The prompt runs outside the batch path because the new context is not active yet.
        String modo = resolverModoIncorporacionImportacionFueraDeLote(texto);
        if (modo == null) {
            return null;
        }

        // The forensic flag is fixed when the batch is created and does not follow later session
        // changes.
        ContextoLoteImportacion contexto = new ContextoLoteImportacion(modo, haySesionForenseActivaParaBloqueos());
        contexto.setIdEventoMaximoInicial(0);
        for (File fuente : fuentes) {
            // With no default type, each file is classified on its own.
            contexto.agregarFuente(fuente, tipoPredeterminado == null ? clasificarTipoFuenteMonitor(fuente) : tipoPredeterminado);
        }
        // In forensic mode the inventory start must be recorded before the batch is published. If
        // that write fails, the method returns null without storing the context, so no active
        // batch is left behind and no file is imported.
        if (contexto.isModoForense()) {
            try {
                new ServicioModoForense().registrarEstadoInventarioLote15DE(
                        contexto.getUuidInventarioForense15DE(),
                        "INICIADO",
                        "Módulo=LLAMADAS_SMS_GPRS; fuentes_seleccionadas=" + fuentes.size()
                                + "; detalle=" + texto);
            } catch (RuntimeException | LinkageError ex) {
                Logger.getLogger(Pantalla_Principal.class.getName())
                        .log(Level.SEVERE, "[15DR] Inicio del inventario bloqueado; lote=" + contexto.getUuidInventarioForense15DE(), ex);
                JOptionPane.showMessageDialog(this,
                        "No pudo registrarse el inicio documental del lote. No se importará ningún archivo.\n\n"
                                + ex.getMessage() + "\n\n"
                                + "El intento quedó bloqueado. Espere a que finalicen otras operaciones y vuelva a seleccionar el lote si el problema fue temporal.\n"
                                + "Código del intento: " + contexto.getUuidInventarioForense15DE(),
                        "BELDELOR - Barrera forense 15DE-C",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        // The context becomes the active batch only after the mode choice and the forensic start
        // record have both succeeded. From here on, monitor updates and cancellation checks see
        // it.
        contextoLoteImportacionActivo = contexto;
        mostrarMonitorImportaciones(contexto);
        return contexto;
    }

    private String construirDescripcionLoteImportacion(List<File> fuentes) {
        int cantidad = fuentes == null ? 0 : fuentes.size();
        // Zero or one source gives a single-source line, "-" when the list is empty or null. Three
        // sources give "Se importarán 3 fuentes como un único lote." plus the REEMPLAZAR note.
        if (cantidad <= 1) {
            File fuente = cantidad == 1 ? fuentes.get(0) : null;
            return "Fuente: " + (fuente == null ? "-" : fuente.getName());
        }
        return "Se importarán " + cantidad + " fuentes como un único lote.\n"
                + "La opción REEMPLAZAR se aplicará una sola vez al primer elemento que efectivamente se incorpore; "
                + "los restantes se agregarán al nuevo dataset.";
    }

    private void mostrarMonitorImportaciones(ContextoLoteImportacion contexto) {
        if (contexto == null) {
            return;
        }
        // The window is reused only if it is still displayable and bound to this same context.
        // Otherwise the old window is disposed and a new one is created for the context.
        if (ventanaMonitorImportaciones == null
                || !ventanaMonitorImportaciones.isDisplayable()
                || ventanaMonitorImportaciones.getContexto() != contexto) {
            if (ventanaMonitorImportaciones != null && ventanaMonitorImportaciones.isDisplayable()) {
                ventanaMonitorImportaciones.dispose();
            }
            ventanaMonitorImportaciones = new VentanaMonitorImportaciones(this, contexto);
        }
        ventanaMonitorImportaciones.mostrarMonitor();
    }

    private EntradaMonitorImportacion obtenerEntradaMonitorImportacion(File fuente, String tipo) {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        // With no active batch this returns null, which turns every monitor update below into a
        // no-op.
        if (contexto == null || !contexto.isActivo()) {
            return null;
        }
        // A blank or null type falls back to classifying the file.
        return contexto.agregarFuente(fuente, tipo == null || tipo.trim().isEmpty() ? clasificarTipoFuenteMonitor(fuente) : tipo);
    }

    private void actualizarMonitorImportacion(File fuente, String tipo, EstadoMonitorImportacion estado,
                                              int progreso, long registros, String detalle) {
        EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(fuente, tipo);
        if (entrada == null) {
            return;
        }
        entrada.actualizar(estado, progreso, registros, detalle);
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    /**
     * This does not refresh the window. Callers that update many entries refresh once afterwards,
     * as publicarEstadosHijosCarpeta15DK does.
     */
    private void actualizarMonitorImportacionDiferido(File fuente, String tipo, EstadoMonitorImportacion estado,
                                                      int progreso, long registros, String detalle) {
        EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(fuente, tipo);
        if (entrada != null) {
            entrada.actualizar(estado, progreso, registros, detalle);
        }
    }

    private void completarMonitorImportacion(File fuente, String tipo, long registros, String detalle) {
        EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(fuente, tipo);
        if (entrada != null) {
            entrada.completar(registros, detalle);
        }
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    private void marcarErrorMonitorImportacion(File fuente, String tipo, String detalle) {
        EntradaMonitorImportacion entrada = obtenerEntradaMonitorImportacion(fuente, tipo);
        if (entrada != null) {
            // The committed count is consulted only in a forensic session. If one exists, the data
            // reached the database and the trace, so the entry shows as completed rather than
            // failed.
            Integer confirmados = haySesionForenseActivaParaBloqueos()
                    ? ServicioAtomicidadImportacionForense.consumirCantidadConfirmada(fuente)
                    : null;
            if (confirmados != null) {
                entrada.completar(confirmados,
                        "Importación confirmada en la Base de Datos Local y en la trazabilidad forense; "
                                + "falló únicamente una etapa posterior no transaccional. "
                                + (detalle == null ? "" : detalle));
            } else {
                entrada.error(detalle);
            }
        }
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    private boolean cerrarCarpetaSinEventosDuplicados15DK(PreparacionImportacionForense preparacion,
                                                          ResultadoImportacionCarpeta resultado,
                                                          File carpeta,
                                                          String tipoMonitor) {
        // This applies only when every file in the folder was rejected: zero events, at least one
        // rejection, no omissions and no errors. Anything else returns false so the caller takes
        // the normal path.
        if (preparacion == null || !preparacion.isActiva() || resultado == null
                || resultado.getCantidadEventos() != 0
                || resultado.getArchivosRechazados() == 0
                || resultado.getArchivosOmitidos() != 0
                || resultado.tieneErrores()) {
            return false;
        }
        // The folder result is applied to the preparation first. The child states published
        // afterwards are read from it.
        servicioTrazabilidadImportacionForense.aplicarResultadoCarpeta(preparacion, resultado);
        ResultadoImportacionForense forense =
                servicioTrazabilidadImportacionForense.construirResultadoCarpeta(
                        resultado, "SIN_CAMBIOS", "", "", "",
                        "15DK: fuentes duplicadas sin nuevas incorporaciones");
        // The result is forced to RECHAZADO with zero imported records, whatever
        // construirResultadoCarpeta returned.
        forense.setEstado(EstadoFuenteForense.RECHAZADO);
        forense.setCantidadRegistrosImportados(0);
        RegistroOperacionImportacionForense registro =
                servicioTrazabilidadImportacionForense.registrarRechazoSinIncorporacion(preparacion, forense);
        // The child states are published only after the rejection record has been validated.
        validarRegistroForenseConfirmado(preparacion, registro);
        publicarEstadosHijosCarpeta15DK(preparacion);
        actualizarMonitorImportacion(carpeta, tipoMonitor, EstadoMonitorImportacion.RECHAZADO, 100, 0,
                "Carpeta procesada sin incorporaciones: " + resultado.getArchivosRechazados()
                        + " archivo(s) rechazados por duplicidad; constancia forense registrada.");
        mostrarEstado("Carpeta sin datos nuevos; duplicados documentados.", Color.ORANGE);
        return true;
    }

    private void publicarEstadosHijosCarpeta15DK(PreparacionImportacionForense preparacion) {
        if (preparacion == null || !preparacion.isActiva() || contextoLoteImportacionActivo == null
                || !contextoLoteImportacionActivo.isActivo()) {
            return;
        }
        for (FuenteForense hija : preparacion.getFuentesHijas()) {
            if (hija == null) {
                continue;
            }
            EstadoFuenteForense e = hija.getEstadoProcesamiento();
            EstadoMonitorImportacion m;
            // States not mapped here show as PENDIENTE. Only COMPLETADO gets 100% progress and the
            // child's imported-record count; every other state shows 0.
            if (e == EstadoFuenteForense.PROCESADO || e == EstadoFuenteForense.PROCESADO_AUXILIAR) {
                m = EstadoMonitorImportacion.COMPLETADO;
            } else if (e == EstadoFuenteForense.RECHAZADO) {
                m = EstadoMonitorImportacion.RECHAZADO;
            } else if (e == EstadoFuenteForense.OMITIDO || e == EstadoFuenteForense.IGNORADO) {
                m = EstadoMonitorImportacion.OMITIDO;
            } else if (e == EstadoFuenteForense.ERROR) {
                m = EstadoMonitorImportacion.ERROR;
            } else if (e == EstadoFuenteForense.CANCELADO) {
                m = EstadoMonitorImportacion.CANCELADO;
            } else {
                m = EstadoMonitorImportacion.PENDIENTE;
            }
            actualizarMonitorImportacionDiferido(new File(hija.getRutaOriginal()), hija.getTipoFuente(),
                    m, m == EstadoMonitorImportacion.COMPLETADO ? 100 : 0,
                    m == EstadoMonitorImportacion.COMPLETADO ? hija.getCantidadRegistrosImportados() : 0L,
                    e.name() + ": " + hija.getResultadoProcesamiento());
        }
        if (ventanaMonitorImportaciones != null) {
            ventanaMonitorImportaciones.actualizarAhora();
        }
    }

    private boolean atenderRechazoDuplicidad15DHA(Exception excepcion, File fuente, String tipoMonitor) {
        // Any other exception returns false and is left for the caller to handle.
        if (!(excepcion instanceof ServicioDuplicidadImportacionForense.ImportacionDuplicadaException)) {
            return false;
        }
        String detalle = excepcion.getMessage() == null
                ? "Archivo ya incorporado en esta sesión forense."
                : excepcion.getMessage();
        actualizarMonitorImportacion(fuente, tipoMonitor,
                EstadoMonitorImportacion.RECHAZADO, 0, 0, detalle);
        Logger.getLogger(Pantalla_Principal.class.getName())
                .log(Level.INFO, "Importación rechazada por duplicidad documental: {0}", detalle);
        mostrarEstado("Importación rechazada: fuente ya incorporada.", Color.ORANGE);
        // The status bar and the monitor are always updated. The dialog appears only when
        // individual dialogs are enabled.
        if (mostrarDialogosIndividualesImportacion()) {
            JOptionPane.showMessageDialog(this,
                    "La fuente ya fue incorporada y no se importará nuevamente.\n\n"
                            + detalle + "\n\nNo se incorporaron registros adicionales.",
                    "BELDELOR - Fuente duplicada",
                    JOptionPane.WARNING_MESSAGE);
        }
        return true;
    }

    private boolean cancelacionLoteSolicitada() {
        // A cancellation request counts only while the batch is still active.
        return contextoLoteImportacionActivo != null
                && contextoLoteImportacionActivo.isActivo()
                && contextoLoteImportacionActivo.isCancelacionSolicitada();
}

}
