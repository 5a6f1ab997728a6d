package Controladores;
import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaDirigida360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoResolucionCartograficaAnalitica;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.TipoHallazgoDirigido360;

import Servicios.CacheConfiguracionAnalisisDirigido360;
import Servicios.ServicioSintesisAnalisisDirigido360;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    private final Component parent;
    private final JComboBox<String> cmbResultado360;
    private final JTable tablaExplorador360;
    private final JTable tablaTecnica360;
    private final JTable tablaComparador360;
    private final JTable tablaHallazgosDirigido360;
    private final JTable tablaCronologiaDirigida360;

    private final JButton btnHallazgoRelaciones360;
    private final JButton btnHallazgoMapa360;
    private final JButton btnHallazgoOrigen360;
    private final JButton btnCronologiaMapa360;

    private final JLabel lblEstadoSintesis360;

    private final JTabbedPane tabVistas360;

    private final ServicioSintesisAnalisisDirigido360 servicioSintesisDirigido360;

    private SwingWorker<ResultadoExploracionEntidad360, Void> tareaExplorador360;

    private ResultadoExploracionEntidad360 ultimoExplorador360;

    private final Map<Integer, ResultadoHallazgoDirigido360> hallazgosDirigidos360PorFila;
    private final Map<Integer, RegistroCronologiaDirigida360> cronologiaDirigida360PorFila;
    private ResultadoSintesisDirigida360 ultimaSintesisDirigida360;

    private SwingWorker<ResultadoResolucionCartograficaAnalitica, Void> tareaMapa360;

    private List<Object[]> construirFilasComparacion360(ResultadoComparacionEntidades360 c) {
        List<Object[]> filas = new ArrayList<>();
        if (c == null) return filas;
        String par = c.getParVisible();
        if (!c.tieneSenal()) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Resumen",
                "Sin señal detectada",
                "No se encontró vínculo dentro de la profundidad social elegida ni coincidencias con los datos disponibles."});
            return filas;
        }
        if (c.tieneRelacionDirecta()) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Relación directa", c.getRelacionesDirectas(),
                "GENERAL: "
                    + c.getRelacionesDirectasGeneral() + " · "
                    + "OTRAS"
                    + ": " + c.getRelacionesDirectasOtras()});
        } else if (c.tieneRelacionIndirecta()) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Relación indirecta",
                c.getSaltosRelacion() + " salto(s)", c.getCaminoRelacion()});
        } else if (c.getSaltosRelacion() < 0) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Relación comunicacional", "No detectada",
                "No se encontró camino dentro de la profundidad de red seleccionada; "
                    + "no significa que no exista fuera de ese límite."});
        }
        if (c.getCoincidenciasTemporales() > 0L) {
            String detalle = "Mínima: "
                + formatearDuracionLegible(c.getDiferenciaTemporalMinimaSegundos())
                + " · Promedio: "
                + formatearDuracionLegible(Math.round(c.getDiferenciaTemporalMediaSegundos()))
                + " · Máxima: "
                + formatearDuracionLegible(c.getDiferenciaTemporalMaximaSegundos());
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Coincidencia temporal",
                c.getCoincidenciasTemporales(),
                detalle + " · de ellas, " + c.getCoincidenciasSoloTemporales()
                    + " no tuvieron coincidencia espacial comprobable"});
        }
        if (c.getContextosEspacialesTotales() > 0) {
            String truncado = c.isEspaciosTruncados()
                ? " · índice espacial acotado por seguridad de memoria" : "";
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Coincidencia espacial histórica",
                c.getContextosEspacialesTotales() + " contexto(s)",
                "Misma celda: " + c.getContextosEspacialesMismaCelda()
                    + " · coberturas superpuestas: "
                    + c.getContextosEspacialesCoberturaSuperpuesta()
                    + " · no implica simultaneidad" + truncado});
        }
        if (c.getCoincidenciasEspacioTemporales() > 0L) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Coincidencia espacio-temporal",
                c.getCoincidenciasEspacioTemporales(),
                "Misma celda: " + c.getCoincidenciasMismaCelda()
                    + " · coberturas superpuestas: "
                    + c.getCoincidenciasCoberturaSuperpuesta()
                    + " · dentro de la ventana temporal configurada"});
        }
        if (c.tieneIdentidadTecnicaCompartida()) {
            String tecnico = "IMEI: " + unirValores(c.getImeiCompartidos(), 5)
                + " · IMSI: " + unirValores(c.getImsiCompartidos(), 5)
                + " · IP: " + unirValores(c.getIpCompartidas(), 5);
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Identidad técnica compartida", "Detectada",
                tecnico + " · una IP compartida no identifica por sí sola a una persona"});
        }
        if (c.getTrayectoriasCompatibles() > 0L) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Movilidad correlacionada",
                c.getTrayectoriasCompatibles() + " trayectoria(s)",
                "Secuencias origen/destino temporalmente compatibles; no afirma desplazamiento físico conjunto."});
        }
        if (!c.getContextosEspaciales().isEmpty()) {
            filas.add(new Object[]{par, "Comparación X ↔ Y", "Contextos espaciales",
                unirValores(c.getContextosEspaciales(), 5), c.getEvidencias().size() + " referencia(s) conservadas"});
        }
        return filas;
    }

    private void instalarSeleccionSintesisDirigida360() {
        if (tablaHallazgosDirigido360 != null) {
            tablaHallazgosDirigido360.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaHallazgosDirigido360.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) actualizarEstadoSintesisDirigida360();
            });
            tablaHallazgosDirigido360.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && tablaHallazgosDirigido360.getSelectedRow() >= 0) {
                        irOrigenHallazgoSeleccionado360();
                    }
                }
            });
        }
        if (tablaCronologiaDirigida360 != null) {
            tablaCronologiaDirigida360.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tablaCronologiaDirigida360.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) actualizarEstadoSintesisDirigida360();
            });
            tablaCronologiaDirigida360.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && tablaCronologiaDirigida360.getSelectedRow() >= 0) {
                        mostrarCronologiaSeleccionadaEnMapa360();
                    }
                }
            });
        }
    }

    private void limpiarSintesisDirigida360() {
        hallazgosDirigidos360PorFila.clear();
        cronologiaDirigida360PorFila.clear();
        ultimaSintesisDirigida360 = new ResultadoSintesisDirigida360();
        if (tablaHallazgosDirigido360 != null) modelo(tablaHallazgosDirigido360).setRowCount(0);
        if (tablaCronologiaDirigida360 != null) modelo(tablaCronologiaDirigida360).setRowCount(0);
        if (lblEstadoSintesis360 != null) {
            lblEstadoSintesis360.setText("Sin síntesis dirigida calculada.");
        }
        actualizarEstadoSintesisDirigida360();
    }

    private void actualizarSintesisDirigida360() {
        if (ultimoExplorador360 == null || ultimoExplorador360.getEntidades().isEmpty()) {
            limpiarSintesisDirigida360();
            return;
        }
        ConfiguracionAnalisisDirigido360 cfg =
            CacheConfiguracionAnalisisDirigido360.obtenerResultado(ultimoExplorador360);
        if (!cfg.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS)) {
            limpiarSintesisDirigida360();
            if (lblEstadoSintesis360 != null) {
                lblEstadoSintesis360.setText(
                    "Perfiles, hallazgos y cronología no fueron solicitados en esta ejecución.");
            }
            return;
        }
        Integer indice = null;
        if (ultimoExplorador360.getModo() != ModoExploracionEntidad360.CONJUNTO) {
            int i = cmbResultado360 == null ? 0 : cmbResultado360.getSelectedIndex();
            if (i < 0 || i >= ultimoExplorador360.getEntidades().size()) i = 0;
            indice = i;
        }
        ultimaSintesisDirigida360 = servicioSintesisDirigido360.construir(ultimoExplorador360, indice);
        cargarHallazgosDirigidos360();
        cargarCronologiaDirigida360();
        actualizarEstadoSintesisDirigida360();
    }

    private void cargarHallazgosDirigidos360() {
        if (tablaHallazgosDirigido360 == null) return;
        DefaultTableModel m = modelo(tablaHallazgosDirigido360);
        m.setRowCount(0);
        hallazgosDirigidos360PorFila.clear();
        if (ultimaSintesisDirigida360 == null) return;
        for (ResultadoHallazgoDirigido360 h : ultimaSintesisDirigida360.getHallazgos()) {
            if (h == null) continue;
            int fila = m.getRowCount();
            m.addRow(new Object[]{h.getId(), h.getTipo().getTextoVisible(), h.getEntidades(), h.getTitulo(),
                h.getValor(), h.getDetalle()});
            hallazgosDirigidos360PorFila.put(fila, h);
        }
        if (tablaHallazgosDirigido360.getRowCount() > 0) tablaHallazgosDirigido360.setRowSelectionInterval(0, 0);
        String estado = ultimaSintesisDirigida360.getHallazgosTotales()
            + " hallazgo(s) · " + ultimaSintesisDirigida360.getCronologiaTotal() + " registro(s) cronológico(s)";
        if (ultimaSintesisDirigida360.isHallazgosTruncados()) estado += " · hallazgos: vista limitada";
        if (ultimaSintesisDirigida360.isCronologiaTruncada()) estado += " · cronología: muestreo preservando extremos";
        if (lblEstadoSintesis360 != null) lblEstadoSintesis360.setText(estado);
    }

    private void cargarCronologiaDirigida360() {
        if (tablaCronologiaDirigida360 == null) return;
        DefaultTableModel m = modelo(tablaCronologiaDirigida360);
        m.setRowCount(0);
        cronologiaDirigida360PorFila.clear();
        if (ultimaSintesisDirigida360 == null) return;
        for (RegistroCronologiaDirigida360 r : ultimaSintesisDirigida360.getCronologia()) {
            if (r == null) continue;
            int fila = m.getRowCount();
            m.addRow(new Object[]{fecha(r.getMomento()), r.getEntidad(), r.getTipo(), r.getDescripcion(),
                r.getReferenciaVisible()});
            cronologiaDirigida360PorFila.put(fila, r);
        }
        if (tablaCronologiaDirigida360.getRowCount() > 0) tablaCronologiaDirigida360.setRowSelectionInterval(0, 0);
    }

    private ResultadoHallazgoDirigido360 hallazgoSeleccionado360() {
        if (tablaHallazgosDirigido360 == null || tablaHallazgosDirigido360.getSelectedRow() < 0) return null;
        int fila = tablaHallazgosDirigido360.convertRowIndexToModel(tablaHallazgosDirigido360.getSelectedRow());
        return hallazgosDirigidos360PorFila.get(fila);
    }

    private RegistroCronologiaDirigida360 cronologiaSeleccionada360() {
        if (tablaCronologiaDirigida360 == null || tablaCronologiaDirigida360.getSelectedRow() < 0) return null;
        int fila = tablaCronologiaDirigida360.convertRowIndexToModel(tablaCronologiaDirigida360.getSelectedRow());
        return cronologiaDirigida360PorFila.get(fila);
    }

    private void actualizarEstadoSintesisDirigida360() {
        ResultadoHallazgoDirigido360 h = hallazgoSeleccionado360();
        RegistroCronologiaDirigida360 r = cronologiaSeleccionada360();
        boolean ocupado = tareaExplorador360 != null && !tareaExplorador360.isDone();
        boolean mapaOcupado = tareaMapa360 != null && !tareaMapa360.isDone();
        if (btnHallazgoRelaciones360 != null) {
            btnHallazgoRelaciones360.setEnabled(h != null && h.esRepresentableEnRed() && !ocupado);
        }
        if (btnHallazgoMapa360 != null) {
            btnHallazgoMapa360.setEnabled(h != null && h.esRepresentableEnMapa() && !ocupado && !mapaOcupado);
        }
        if (btnHallazgoOrigen360 != null) btnHallazgoOrigen360.setEnabled(h != null && !ocupado);
        if (btnCronologiaMapa360 != null) {
            btnCronologiaMapa360.setEnabled(r != null && !r.getEvidencias().isEmpty() && !ocupado && !mapaOcupado);
        }
    }

    private void mostrarHallazgoSeleccionadoEnMapa360() {
        ResultadoHallazgoDirigido360 h = hallazgoSeleccionado360();
        if (h == null) return;
        List<ReferenciaRegistroAnalitico> refs = new ArrayList<>();
        if (h.getTipo().esComparacion() && !h.getParComparacion().isEmpty()) {
            ResultadoComparacionEntidades360 c = buscarComparacion360PorPar(h.getParComparacion());
            if (c != null) refs.addAll(evidenciasComparacionSeleccionada360(c, h.getTipoComparacion()));
        }
        if (refs.isEmpty()) refs.addAll(h.getEvidencias());
        if (refs.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                "El hallazgo seleccionado no conserva referencias cartográficas trazables.\n"
                    + "BELDELOR no inventará una ubicación.",
                "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        resolverMapa360(refs, h.getTipo() == TipoHallazgoDirigido360.VIAJE, true,
            h.getId() + " · " + h.getTitulo());
    }

    private void mostrarCronologiaSeleccionadaEnMapa360() {
        RegistroCronologiaDirigida360 r = cronologiaSeleccionada360();
        if (r == null || r.getEvidencias().isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                "El registro cronológico seleccionado no tiene una referencia cartográfica trazable.",
                "BELDELOR - ANÁLISIS DIRIGIDO", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        resolverMapa360(new ArrayList<>(r.getEvidencias()), false, true,
            "Cronología · " + r.getEntidad() + " · " + r.getTipo());
    }

    private void mostrarHallazgoSeleccionadoEnRelaciones360() {
        ResultadoHallazgoDirigido360 h = hallazgoSeleccionado360();
        if (h == null || !h.esRepresentableEnRed()) return;
        if (h.getTipo().esComparacion()) {
            ResultadoComparacionEntidades360 c = buscarComparacion360PorPar(h.getParComparacion());
            if (c != null) {
                mostrarComparacionEnRelaciones360(c, h.getTipoComparacion(), h.getId());
                return;
            }
        }
        if (h.getTipo() == TipoHallazgoDirigido360.CAMINO_SOCIAL) {
            ResultadoRedSocialMultisalto360 red = redActualExplorador360();
            if (red == null) return;
            for (ResultadoCaminoRedSocial360 camino : red.getCaminosEntreRaices()) {
                if (camino == null || !h.getDetalle().equals(camino.getCaminoVisible())) continue;
                List<ResultadoAristaRedSocial360> aristas = aristasCamino360(red, camino);
                ResultadoRedSocialMultisalto360 subred = construirSubredSeleccionada360(red, aristas);
                seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
                if (subred != null && !subred.getAristas().isEmpty()) {
                    renderizarRed360(subred.comoRedVisual(),
                        h.getId() + " · " + h.getTitulo() + " · " + h.getDetalle());
                }
                return;
            }
        }
    }

    private List<ResultadoAristaRedSocial360> aristasCamino360(
        ResultadoRedSocialMultisalto360 red, ResultadoCaminoRedSocial360 camino) {
        if (red == null || camino == null || camino.getNodos().size() < 2) return Collections.emptyList();
        Map<String, ResultadoAristaRedSocial360> pares = new LinkedHashMap<>();
        for (ResultadoAristaRedSocial360 a : red.getAristas()) {
            if (a == null) continue;
            pares.put(claveParRed360(a.getClaveA(), a.getClaveB()), a);
        }
        List<ResultadoAristaRedSocial360> salida = new ArrayList<>();
        for (int i = 0; i < camino.getNodos().size() - 1; i++) {
            ResultadoAristaRedSocial360 a = pares.get(claveParRed360(
                camino.getNodos().get(i), camino.getNodos().get(i + 1)));
            if (a != null) salida.add(a);
        }
        return salida;
    }

    // Clave no dirigida: ambos extremos en orden, separados por un carácter nulo.
    private String claveParRed360(String a, String b) {
        String x = normalizarClaveRed360(a);
        String y = normalizarClaveRed360(b);
        return x.compareTo(y) <= 0 ? x + '\u0000' + y : y + '\u0000' + x;
    }

    private void irOrigenHallazgoSeleccionado360() {
        ResultadoHallazgoDirigido360 h = hallazgoSeleccionado360();
        if (h == null) return;
        switch (h.getTipo()) {
            case RELACION_DIRECTA:
            case RELACION_INDIRECTA:
            case COINCIDENCIA_TEMPORAL:
            case COINCIDENCIA_ESPACIAL_HISTORICA:
            case COINCIDENCIA_ESPACIO_TEMPORAL:
            case MOVILIDAD_CORRELACIONADA:
                if (!h.getParComparacion().isEmpty()) {
                    seleccionarTabPorTitulo(tabVistas360, "COMPARADOR X ↔ Y");
                    seleccionarFilaComparador360(h.getParComparacion(), h.getTipoComparacion());
                    return;
                }
                break;
            case IDENTIDAD_TECNICA:
                if (!h.getParComparacion().isEmpty()) {
                    seleccionarTabPorTitulo(tabVistas360, "COMPARADOR X ↔ Y");
                    seleccionarFilaComparador360(h.getParComparacion(), h.getTipoComparacion());
                } else {
                    seleccionarTabPorTitulo(tabVistas360, "IDENTIDAD TÉCNICA");
                    seleccionarFilaPorEntidad360(tablaTecnica360, h.getEntidades());
                }
                return;
            case VIAJE:
                seleccionarTabPorTitulo(tabVistas360, "ZONAS Y MOVILIDAD");
                seleccionarViajeHallazgo360(h);
                return;
            case CONTACTOS:
            case CAMINO_SOCIAL:
            case RED_MULTISALTO:
            case CICLO_RED:
                seleccionarTabPorTitulo(tabVistas360, "RELACIONES Y RED");
                return;
            default:
                seleccionarTabPorTitulo(tabVistas360, "RESUMEN");
                seleccionarFilaPorEntidad360(tablaExplorador360, h.getEntidades());
                break;
        }
    }

    private void seleccionarFilaComparador360(String par, String tipo) {
        if (tablaComparador360 == null) return;
        for (int i = 0; i < tablaComparador360.getModel().getRowCount(); i++) {
            Object entidad = tablaComparador360.getModel().getValueAt(i, 0);
            Object dato = tablaComparador360.getModel().getValueAt(i, 2);
            if (par.equals(entidad == null ? "" : entidad.toString())
                    && tipo.equalsIgnoreCase(dato == null ? "" : dato.toString())) {
                int vista = tablaComparador360.convertRowIndexToView(i);
                if (vista >= 0) {
                    tablaComparador360.setRowSelectionInterval(vista, vista);
                    tablaComparador360.scrollRectToVisible(tablaComparador360.getCellRect(vista, 0, true));
                }
                return;
            }
        }
    }

}
