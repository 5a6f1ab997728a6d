package Controladores;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;
import Herramientas.GeneradorGraficosAnalisisDirigido360;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.EstadoMapaAnaliticoIntegrado360;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.ServicioMapaAnaliticoUnificado;

import Vista_Previa.map.MapaPreviewPanel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    private final JComboBox<String> cmbResultado360;
    private final JTable tablaRelaciones360;
    private final JTabbedPane tabVistas360;
    private final JLabel lblRed360;

    private final MapaPreviewPanel mapaDirigido360;
    private final JLabel lblEstadoMapa360;
    private final JTable tablaEvidencias360;
    private JComboBox<String> cmbUnionCriterioAnalisis;

    private JComboBox<String> cmbCampoCriterioAnalisis;
    private JComboBox<String> cmbOperadorCriterioAnalisis;
    private JTextField txtValorCriterioAnalisis;
    private JButton btnAgregarCriterioAnalisis;
    private JButton btnQuitarCriterioAnalisis;
    private JButton btnLimpiarCriteriosAnalisis;
    private JComboBox<String> cmbGrupoCriterioAnalisis;
    private JButton btnNuevoGrupoCriterioAnalisis;
    private JButton btnPrevisualizarUniversoAnalisis;
    private SwingWorker<ResumenUniversoAnaliticoUnificado, Void> tareaVistaPreviaUniversoAnalisis;
    private final List<CriterioAnalisisPersonalizado> criteriosAnalisisPersonalizados = new ArrayList<>();


    private final ServicioMapaAnaliticoUnificado servicioMapaAnaliticoUnificado;

    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private ResultadoExploracionEntidad360 ultimoExplorador360;
    private final Map<Integer, ReferenciaRegistroAnalitico> referencias360PorFila;
    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;
    private long revisionMapa360;

    private void resolverMapa360(
            List<ReferenciaRegistroAnalitico> refs,
            boolean recorrido,
            boolean seleccionarPestana,
            String descripcion) {
        List<ReferenciaRegistroAnalitico> referencias = refs == null ? Collections.emptyList() : refs;

        // The table is loaded before the emptiness check, so an empty or null input still leaves
        // it cleared.
        cargarTablaEvidencias360(referencias);
        if (seleccionarPestana) {
            seleccionarTabPorTitulo(tabVistas360, "MAPA Y REFERENCIAS");
        }

        if (referencias.isEmpty()) {
            if (lblEstadoMapa360 != null) {
                lblEstadoMapa360.setText(recorrido
                        ? "El viaje seleccionado no conserva información geográfica representable."
                        : "El resultado seleccionado no conserva información geográfica representable.");
            }
            if (mapaDirigido360 != null) {
                mapaDirigido360.limpiar();
                mapaDirigido360.putClientProperty("beldelor.mapa360.estado", null);
            }
            return;
        }
        if (tareaMapa360 != null && !tareaMapa360.isDone()) {
            tareaMapa360.cancel(true);
        }
        // Each request takes a new revision number. A newer request or limpiarMapa360 bumps the
        // counter, and then done() of an older worker sees the mismatch and leaves the label, map
        // and state alone. Otherwise a slow older resolution could overwrite a newer one.
        final long revision = ++revisionMapa360;
        // The worker gets its own copy of the list, so it is not affected if the caller's list
        // changes while it runs in the background.
        final List<ReferenciaRegistroAnalitico> refsTrabajo = new ArrayList<>(referencias);
        // A null or blank description becomes "Mapa dirigido". Otherwise the description is
        // trimmed.
        final String descripcionTrabajo = descripcion == null || descripcion.trim().isEmpty() ? "Mapa dirigido" : descripcion.trim();

        // If the settings are missing or fail to load, the radius falls back to kilometres. The
        // final copy below is what the anonymous worker captures.
        boolean radioKm = true;
        try {
            AjustesUsuario ajustes = AjustesManager.cargar();
            if (ajustes != null) {
                radioKm = ajustes.isRadioEnKilometros();
            }
        } catch (Exception e) {
            radioKm = true;
        }
        final boolean radioEnKilometros = radioKm;

        if (lblEstadoMapa360 != null) {
            lblEstadoMapa360.setText(descripcionTrabajo
                    + " · resolviendo " + refsTrabajo.size()
                    + " referencia(s) contra la Base de Datos...");
        }
        if (mapaDirigido360 != null) {
            // The previous map state is removed while resolving, so the panel holds no state for
            // the old references.
            mapaDirigido360.putClientProperty("beldelor.mapa360.estado", null);
        }
        actualizarEstadoAcciones360();

        tareaMapa360 = new SwingWorker<ResultadoResolucionCartograficaAnalitica, Void>() {
            @Override
            protected ResultadoResolucionCartograficaAnalitica doInBackground() {
                // Runs off the event thread. Drawing on the map and publishing its state happen in
                // done(), on the event thread.
                return servicioMapaAnaliticoUnificado.resolver(refsTrabajo, radioEnKilometros);
            }

            @Override
            protected void done() {
                try {
                    // A stale or cancelled worker returns here, but the finally block still runs,
                    // so the action state is refreshed either way.
                    if (isCancelled() || revision != revisionMapa360) {
                        return;
                    }
                    ResultadoResolucionCartograficaAnalitica resolucion = get();
                    servicioMapaAnaliticoUnificado.presentar(mapaDirigido360, resolucion, recorrido);
                    publicarEstadoMapa360(resolucion, refsTrabajo, recorrido, descripcionTrabajo);

                    if (lblEstadoMapa360 != null) {
                        if (resolucion != null && resolucion.tieneGeografia()) {
                            lblEstadoMapa360.setText(descripcionTrabajo
                                    + " · " + resolucion.getConGeografia()
                                    + " registro(s) con geografía · "
                                    + resolucion.getConCobertura()
                                    + " cobertura(s) · " + refsTrabajo.size()
                                    + (refsTrabajo.size() >= 400 ? " referencias (límite visual)" : " referencias"));
                        } else {
                            lblEstadoMapa360.setText(descripcionTrabajo
                                    + " · sin información geográfica suficiente.");
                        }
                    }
                } catch (Exception ex) {
                    // Errors from a superseded request are not shown, so they cannot hide the
                    // status of the current one.
                    if (revision == revisionMapa360 && lblEstadoMapa360 != null) {
                        lblEstadoMapa360.setText("No se pudo resolver " + descripcionTrabajo + ": "
                                + mensajeCausa(ex));
                    }
                } finally {
                    // Only the worker that is still current clears the field. A stale worker
                    // finishing late must not drop the handle of the newer task that replaced it.
                    if (revision == revisionMapa360) {
                        tareaMapa360 = null;
                    }
                    actualizarEstadoAcciones360();
                }
            }
        };
        tareaMapa360.execute();
    }

    /**
     * Builds a snapshot of the current map, the last base and unified results, and the request
     * that produced them. The snapshot is stored on the map panel under "beldelor.mapa360.estado".
     * A trip (recorrido) is described as a chronological sequence of observed locations, not as an
     * inferred route.
     */
    private void publicarEstadoMapa360(
            ResultadoResolucionCartograficaAnalitica resolucion,
            List<ReferenciaRegistroAnalitico> referencias,
            boolean recorrido,
            String descripcion) {
        if (mapaDirigido360 == null) {
            return;
        }

        SolicitudEvidenciaCartograficaAnalitica solicitud = new SolicitudEvidenciaCartograficaAnalitica();
        solicitud.setTipo(recorrido
                ? TipoEvidenciaCartograficaAnalitica.RECORRIDO_VIAJE
                : TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
        solicitud.setReferenciaOrigen("EXPLORADOR 360 · " + (descripcion == null ? "Mapa" : descripcion));
        solicitud.setCriterio(recorrido
                ? "Viaje seleccionado del Explorador 360"
                : "Resultado cartográfico del Explorador 360");
        solicitud.setDescripcion(recorrido
                ? "Secuencia cronológica de ubicaciones observadas del viaje seleccionado. No representa una ruta GPS inferida."
                : "Subconjunto geográfico observado en el resultado actual del Explorador 360.");
        solicitud.agregarReferencias(referencias);

        EstadoMapaAnaliticoIntegrado360 estado = new EstadoMapaAnaliticoIntegrado360(
                ultimoResultadoUnificado,
                ultimoResultado,
                resolucion,
                solicitud,
                referencias,
                recorrido,
                descripcion);
        mapaDirigido360.putClientProperty(
                "beldelor.mapa360.estado",
                estado);
    }

    /**
     * Rebuilds the evidence table from the references. Entries are deduplicated by visible
     * reference, falling back to the traceability key, and the first occurrence wins. Null entries
     * and entries with neither key are skipped. The table stops at 2000 rows.
     */
    private void cargarTablaEvidencias360(List<ReferenciaRegistroAnalitico> refs) {
        if (tablaEvidencias360 == null) {
            return;
        }
        DefaultTableModel m = modelo(tablaEvidencias360);
        m.setRowCount(0);
        referencias360PorFila.clear();
        if (refs == null) {
            return;
        }
        LinkedHashSet<String> unicas = new LinkedHashSet<>();
        for (ReferenciaRegistroAnalitico r : refs) {
            if (r == null) {
                continue;
            }
            String clave = r.getReferenciaVisible();
            if (clave == null || clave.trim().isEmpty()) {
                clave = r.getClaveTrazabilidad();
            }
            if (clave == null || clave.trim().isEmpty() || !unicas.add(clave)) {
                continue;
            }
            // Rows with an event id are labelled as call, SMS or GPRS data. All others are
            // labelled as other sources.
            String repo = r.getIdEvento() != null ? "LLAMADAS/SMS/GPRS" : "OTRAS FUENTES";
            // The row index is read before addRow, so it equals the new row's model index.
            // referencias360PorFila is keyed by that model index, not the view index.
            int fila = m.getRowCount();
            m.addRow(new Object[]{
                r.getReferenciaVisible(),
                repo,
                fecha(r.getMomento()),
                r.getDescripcionFuente()
            });
            referencias360PorFila.put(fila, r);
            if (m.getRowCount() >= 2000) {
                break;
            }
        }
    }

    private void limpiarMapa360(boolean limpiarTabla) {
        // The revision is bumped before cancelling. A worker that has already finished and queued
        // done() will then discard its result, because cancel(true) alone cannot stop it.
        revisionMapa360++;
        if (tareaMapa360 != null && !tareaMapa360.isDone()) {
            tareaMapa360.cancel(true);
        }
        tareaMapa360 = null;
        if (mapaDirigido360 != null) {
            mapaDirigido360.limpiar();
            mapaDirigido360.putClientProperty("beldelor.mapa360.estado", null);
        }
        if (limpiarTabla && tablaEvidencias360 != null) {
            modelo(tablaEvidencias360).setRowCount(0);
            referencias360PorFila.clear();
        }
        if (lblEstadoMapa360 != null) {
            lblEstadoMapa360.setText("Sin representación cartográfica cargada.");
        }
        actualizarEstadoAcciones360();
    }

    private JLabel lblGraficosDirigidos360Visual;
    private SwingWorker<GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360, Void> tareaGraficosDirigidos360;
    private GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360 ultimoRenderGraficosDirigidos360;
    private long revisionGraficosDirigidos360;

    private void actualizarGraficosDirigidos360() {
        if (lblGraficosDirigidos360Visual == null) {
            return;
        }

        ResultadoExploracionEntidad360 resultado = ultimoExplorador360;
        // With no entities, the render is dropped as well, so clicks on the label find no region.
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            ultimoRenderGraficosDirigidos360 = null;
            lblGraficosDirigidos360Visual.setIcon(null);
            lblGraficosDirigidos360Visual.setText("Sin resultados dirigidos suficientes para construir gráficos.");
            return;
        }

        // In CONJUNTO mode the board covers all entities and uses index -1. Otherwise the combo
        // selection is used, and a value out of range becomes 0; for example, -1 when nothing is
        // selected gives 0.
        final int indice;
        if (resultado.getModo() == ModoExploracionEntidad360.CONJUNTO) {
            indice = -1;
        } else {
            int seleccionado = cmbResultado360 == null ? 0 : cmbResultado360.getSelectedIndex();
            indice = seleccionado < 0 || seleccionado >= resultado.getEntidades().size() ? 0 : seleccionado;
        }

        final long revision = ++revisionGraficosDirigidos360;
        if (tareaGraficosDirigidos360 != null && !tareaGraficosDirigidos360.isDone()) {
            tareaGraficosDirigidos360.cancel(true);
        }
        // The previous render is dropped first, so clicks made while the new board is being
        // prepared find no region.
        ultimoRenderGraficosDirigidos360 = null;
        lblGraficosDirigidos360Visual.setIcon(null);
        lblGraficosDirigidos360Visual.setText("Preparando tablero gráfico interactivo...");

        tareaGraficosDirigidos360 = new SwingWorker<GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360, Void>() {
            @Override
            protected GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360 doInBackground() {
                // If the task was cancelled before it started working, it skips the costly board
                // generation.
                if (isCancelled()) {
                    return null;
                }
                // The board is always generated at 1800x1750. The click offsets above are computed
                // against the icon actually shown.
                return GeneradorGraficosAnalisisDirigido360.generarTableroInteractivo(
                        resultado, indice, 1800, 1750);
            }

            @Override
            protected void done() {
                // The worker also checks that the explorer result is the same object it captured.
                // If the result was replaced, the board belongs to data that is no longer shown.
                if (isCancelled() || revision != revisionGraficosDirigidos360
                        || resultado != ultimoExplorador360) {
                    return;
                }
                try {
                    GeneradorGraficosAnalisisDirigido360.ResultadoTableroInteractivo360 render = get();
                    ImageIcon icono = render == null ? null : render.getIcono();
                    if (icono == null) {
                        ultimoRenderGraficosDirigidos360 = null;
                        lblGraficosDirigidos360Visual.setIcon(null);
                        lblGraficosDirigidos360Visual.setText("No hay métricas gráficas disponibles para la selección actual.");
                    } else {
                        ultimoRenderGraficosDirigidos360 = render;
                        lblGraficosDirigidos360Visual.setText("");
                        lblGraficosDirigidos360Visual.setIcon(icono);
                        lblGraficosDirigidos360Visual.setToolTipText(
                                "Haga clic sobre un gráfico para abrir los resultados que lo fundamentan.");
                    }
                } catch (Exception ex) {
                    ultimoRenderGraficosDirigidos360 = null;
                    lblGraficosDirigidos360Visual.setIcon(null);
                    lblGraficosDirigidos360Visual.setText("No se pudo representar el tablero gráfico dirigido.");
                } finally {
                    if (revision == revisionGraficosDirigidos360) {
                        tareaGraficosDirigidos360 = null;
                    }
                }
            }
        };
        tareaGraficosDirigidos360.execute();
    }

    /**
     * Maps a click from label coordinates to icon coordinates and looks up the chart region under
     * it. For example, a centred 1800-wide icon in a 2000-wide label has offsetX 100, so a click
     * at x=350 is looked up at x=250. Returns null when there is no render or no icon.
     */
    private GeneradorGraficosAnalisisDirigido360.RegionInteraccionDirigida360 regionGraficoDirigido360(MouseEvent e) {
        if (e == null || lblGraficosDirigidos360Visual == null
                || ultimoRenderGraficosDirigidos360 == null
                || lblGraficosDirigidos360Visual.getIcon() == null) {
            return null;
        }

        Icon icono = lblGraficosDirigidos360Visual.getIcon();
        final int offsetX;
        if (lblGraficosDirigidos360Visual.getHorizontalAlignment()
                == javax.swing.SwingConstants.LEFT) {
            offsetX = lblGraficosDirigidos360Visual.getInsets().left;
        } else if (lblGraficosDirigidos360Visual.getHorizontalAlignment()
                == javax.swing.SwingConstants.RIGHT) {
            offsetX = lblGraficosDirigidos360Visual.getWidth()
                    - lblGraficosDirigidos360Visual.getInsets().right
                    - icono.getIconWidth();
        } else {
            // Any horizontal alignment other than LEFT or RIGHT, CENTER included, uses this
            // centred offset. Insets are ignored here.
            offsetX = (lblGraficosDirigidos360Visual.getWidth()
                    - icono.getIconWidth()) / 2;
        }

        final int offsetY;
        if (lblGraficosDirigidos360Visual.getVerticalAlignment()
                == javax.swing.SwingConstants.BOTTOM) {
            offsetY = lblGraficosDirigidos360Visual.getHeight()
                    - lblGraficosDirigidos360Visual.getInsets().bottom
                    - icono.getIconHeight();
        } else if (lblGraficosDirigidos360Visual.getVerticalAlignment()
                == javax.swing.SwingConstants.CENTER) {
            offsetY = (lblGraficosDirigidos360Visual.getHeight()
                    - icono.getIconHeight()) / 2;
        } else {
            // Any vertical alignment other than BOTTOM or CENTER uses the top inset.
            offsetY = lblGraficosDirigidos360Visual.getInsets().top;
        }

        return ultimoRenderGraficosDirigidos360.buscar(
                e.getX() - offsetX,
                e.getY() - offsetY);
    }

    /**
     * Switches to the tab for the clicked chart's destination. CONTACTO also selects the contact's
     * row in the relations table. Destinations not listed here open RESUMEN. Titles must match the
     * tab titles, ignoring case.
     */
    private void abrirDestinoGraficoDirigido360(
            GeneradorGraficosAnalisisDirigido360.RegionInteraccionDirigida360 region) {
        if (region == null || tabVistas360 == null) {
            return;
        }
        switch (region.getDestino()) {
            case TIEMPO:
                seleccionarTabPorTitulo(tabVistas360, "TIEMPO Y COINCIDENCIAS");
                break;
            case RELACIONES:
                seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
                break;
            case CONTACTO:
                seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
                seleccionarContactoGraficoEnRelaciones360(region.getClave());
                break;
            case MOVILIDAD:
                seleccionarTabPorTitulo(tabVistas360, "ZONAS Y MOVILIDAD");
                break;
            case IDENTIDAD:
                seleccionarTabPorTitulo(tabVistas360, "IDENTIDAD TÉCNICA");
                break;
            case COMPARADOR:
                seleccionarTabPorTitulo(tabVistas360, "COMPARADOR X ↔ Y");
                break;
            default:
                seleccionarTabPorTitulo(tabVistas360, "RESUMEN");
                break;
        }
    }

    /**
     * Selects and scrolls to the first relations row whose model column 2 equals the contact,
     * trimmed and ignoring case. Matching rows hidden by a filter are skipped, and the search
     * continues with the next row.
     */
    private void seleccionarContactoGraficoEnRelaciones360(String contacto) {
        if (tablaRelaciones360 == null || contacto == null || contacto.trim().isEmpty()) {
            return;
        }
        String buscado = contacto.trim();
        for (int filaModelo = 0; filaModelo < tablaRelaciones360.getModel().getRowCount(); filaModelo++) {
            Object destino = tablaRelaciones360.getModel().getValueAt(filaModelo, 2);
            if (destino != null && buscado.equalsIgnoreCase(destino.toString().trim())) {
                int filaVista = tablaRelaciones360.convertRowIndexToView(filaModelo);
                if (filaVista >= 0) {
                    tablaRelaciones360.clearSelection();
                    tablaRelaciones360.setRowSelectionInterval(filaVista, filaVista);
                    Rectangle rect = tablaRelaciones360.getCellRect(filaVista, 0, true);
                    tablaRelaciones360.scrollRectToVisible(rect);
                    return;
                }
            }
        }
    }

    /**
     * Clears the map and its table, cancels any chart task with the same revision guard, and
     * resets the network view with its instructions.
     */
    private void limpiarVisualizaciones360() {
        limpiarMapa360(true);

        revisionGraficosDirigidos360++;
        if (tareaGraficosDirigidos360 != null && !tareaGraficosDirigidos360.isDone()) {
            tareaGraficosDirigidos360.cancel(true);
        }
        tareaGraficosDirigidos360 = null;
        ultimoRenderGraficosDirigidos360 = null;
        if (lblGraficosDirigidos360Visual != null) {
            lblGraficosDirigidos360Visual.setIcon(null);
            lblGraficosDirigidos360Visual.setText("Ejecute un ANÁLISIS DIRIGIDO para generar el tablero gráfico.");
        }
        if (lblRed360 != null) {
            limpiarVisualRed360("Ejecute un análisis dirigido y seleccione una o varias relaciones de la lista.", null);
        }
    }

    /**
     * A tab that matches but is disabled gets enabled before it is selected. If no title matches,
     * nothing changes.
     */
    private void seleccionarTabPorTitulo(JTabbedPane tabs, String titulo) {
        if (tabs == null || titulo == null) {
            return;
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (titulo.equalsIgnoreCase(tabs.getTitleAt(i))) {
                if (!tabs.isEnabledAt(i)) {
                    tabs.setEnabledAt(i, true);
                }
                tabs.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * The union combo is enabled only when the selected group already has a condition. Otherwise
     * it is reset to "Y", because the first condition of a group has nothing to combine with.
     */
    private void actualizarHabilitacionCriteriosAnalisis() {
        boolean personalizados = criteriosPersonalizadosHabilitados();
        if (cmbUnionCriterioAnalisis != null) {
            int grupoActual = grupoCriteriosSeleccionado();
            boolean hayCondicionAnterior = personalizados
                    && existeCriterioEnGrupo(grupoActual);
            cmbUnionCriterioAnalisis.setEnabled(hayCondicionAnterior);
            if (!hayCondicionAnterior) {
                cmbUnionCriterioAnalisis.setSelectedItem("Y");
                cmbUnionCriterioAnalisis.setToolTipText(
                        "La primera condición del grupo inicia el bloque; Y/O/EXCLUIR se usa desde la segunda condición.");
            } else {
                cmbUnionCriterioAnalisis.setToolTipText(
                        "Cómo combinar la nueva condición con las anteriores del mismo grupo: Y, O o EXCLUIR.");
            }
        }
        if (cmbCampoCriterioAnalisis != null) {
            cmbCampoCriterioAnalisis.setEnabled(personalizados);
        }
        if (cmbOperadorCriterioAnalisis != null) {
            cmbOperadorCriterioAnalisis.setEnabled(personalizados);
        }
        if (txtValorCriterioAnalisis != null) {
            txtValorCriterioAnalisis.setEnabled(personalizados);
        }
        if (btnAgregarCriterioAnalisis != null) {
            btnAgregarCriterioAnalisis.setEnabled(personalizados);
        }
        if (btnQuitarCriterioAnalisis != null) {
            // The remove and clear buttons depend on the whole criteria list being non-empty, not
            // on the selected group.
            btnQuitarCriterioAnalisis.setEnabled(personalizados && !criteriosAnalisisPersonalizados.isEmpty());
        }
        if (btnLimpiarCriteriosAnalisis != null) {
            btnLimpiarCriteriosAnalisis.setEnabled(personalizados && !criteriosAnalisisPersonalizados.isEmpty());
        }
        if (cmbGrupoCriterioAnalisis != null) {
            cmbGrupoCriterioAnalisis.setEnabled(personalizados);
        }
        if (btnNuevoGrupoCriterioAnalisis != null) {
            btnNuevoGrupoCriterioAnalisis.setEnabled(personalizados);
        }
        sincronizarUnionGrupoSeleccionado();
        // The preview button is re-enabled only when no preview task is running. This method never
        // disables it.
        if (btnPrevisualizarUniversoAnalisis != null
                && (tareaVistaPreviaUniversoAnalisis == null || tareaVistaPreviaUniversoAnalisis.isDone())) {
            btnPrevisualizarUniversoAnalisis.setEnabled(true);
        }
        actualizarResumenCriteriosAnalisis();
        actualizarDisponibilidadAnalisis();
    }

}
