package BELDELOR;
import Controladores.ControladorTabsAbonados;

import Renvatix.ConfiguracionExportacionKMZ;
import Modelo.ContextoEventoKMZ;
import Modelo.DatosLibroBeldelorXLSXStreaming;
import Modelo.EventoCelda;
import Servicios.ServicioEventos;
import Servicios.ServicioModoForense;
import Servicios.ServicioSeleccionExportacion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Pantalla_Principal extends JFrame {
    private ServicioEventos servicioEventos;
private ServicioModoForense servicioModoForense;

private ControladorTabsAbonados controladorTabsAbonados;

private ServicioSeleccionExportacion.AlcanceFilas ultimoAlcanceFilasPestanaKMZ;

private enum AlcanceExportacionKMZ {
    SELECCION_GENERAL,
    TODAS,
    PESTANA_ACTIVA,
    PERSONALIZADO
}

private JTable PlanillaPPal;

private JTextField txtIdCelda;

private boolean configurarColoresPersonalizadosKMZ(List<ContextoEventoKMZ> contextos,
                                                   ConfiguracionExportacionKMZ configuracion) {
    // Only the PERSONALIZADO color mode needs the dialog. Returning true lets the export continue,
    // while false means the operator cancelled.
    if (configuracion.getModoColorKMZ() != ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
        return true;
    }

    Map<String, String> abonados = new LinkedHashMap<>();
    for (ContextoEventoKMZ contexto : contextos) {
        if (contexto != null && contexto.tieneAbonado()) {
            // The map is keyed by color key and the first description seen wins. Subscribers
            // sharing a key get a single combo, and the LinkedHashMap keeps rows in
            // first-appearance order.
            abonados.putIfAbsent(contexto.getClaveColor(), contexto.getDescripcionAbonado());
        }
    }

    // If no context has a subscriber, there is nothing to color and the export proceeds.
    if (abonados.isEmpty()) {
        return true;
    }

    List<ConfiguracionExportacionKMZ.ColorAbonadoKMZ> paleta =
            ConfiguracionExportacionKMZ.obtenerPaletaColoresAbonados();

    JPanel filas = new JPanel(new GridBagLayout());
    Map<String, JComboBox<ConfiguracionExportacionKMZ.ColorAbonadoKMZ>> combos = new LinkedHashMap<>();

    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(4, 5, 4, 5);
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1;
    gc.gridy = 0;

    int indice = 0;
    for (Map.Entry<String, String> entrada : abonados.entrySet()) {
        gc.gridx = 0;
        gc.weightx = 1;
        filas.add(new JLabel(entrada.getValue()), gc);

        JComboBox<ConfiguracionExportacionKMZ.ColorAbonadoKMZ> combo =
                new JComboBox<>(paleta.toArray(new ConfiguracionExportacionKMZ.ColorAbonadoKMZ[0]));
        // Preselection cycles through the palette. With 8 colors, the tenth subscriber (indice 9)
        // starts on entry 1. The palette must not be empty, since its size is the divisor.
        combo.setSelectedIndex(indice % paleta.size());
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                JLabel etiqueta = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                if (value instanceof ConfiguracionExportacionKMZ.ColorAbonadoKMZ) {
                    ConfiguracionExportacionKMZ.ColorAbonadoKMZ color =
                            (ConfiguracionExportacionKMZ.ColorAbonadoKMZ) value;
                    etiqueta.setText(color.getNombre());
                    // The RGB string must be in a form Color.decode accepts, or rendering the list
                    // throws.
                    etiqueta.setIcon(crearIconoMuestraColor(Color.decode(color.getColorRgb())));
                }
                return etiqueta;
            }
        });
        gc.gridx = 1;
        gc.weightx = 0.55;
        filas.add(combo, gc);
        combos.put(entrada.getKey(), combo);

        gc.gridy++;
        indice++;
    }

    JTextArea ayuda = new JTextArea(
            "Seleccione un color para cada abonado. La lista comienza con colores primarios puros "
            + "y continúa con secundarios y complementarios claramente diferenciados.");
    ayuda.setLineWrap(true);
    ayuda.setWrapStyleWord(true);
    ayuda.setEditable(false);
    ayuda.setOpaque(false);
    ayuda.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.add(ayuda, BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(filas);
    scroll.setPreferredSize(new Dimension(620, 360));
    panel.add(scroll, BorderLayout.CENTER);

    int opcion = JOptionPane.showConfirmDialog(this, panel,
            "BELDELOR - Colores personalizados por abonado",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (opcion != JOptionPane.OK_OPTION) {
        return false;
    }

    // Earlier custom colors are dropped only after OK, so a cancelled dialog leaves the
    // configuration untouched. The KML color is stored and the RGB value is used only for the
    // swatch.
    configuracion.limpiarColoresPersonalizadosAbonados();
    for (Map.Entry<String, JComboBox<ConfiguracionExportacionKMZ.ColorAbonadoKMZ>> entrada : combos.entrySet()) {
        ConfiguracionExportacionKMZ.ColorAbonadoKMZ color = (ConfiguracionExportacionKMZ.ColorAbonadoKMZ) entrada.getValue().getSelectedItem();
        if (color != null) {
            configuracion.asignarColorPersonalizadoAbonado(entrada.getKey(), color.getColorKml(), color.getNombre());
        }
    }

    return true;
}

private Icon crearIconoMuestraColor(Color color) {
    // A null color is drawn as gray instead of failing while painting.
    Color muestra = color == null ? Color.GRAY : color;
    return new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(muestra);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(Color.DARK_GRAY);
            // The width and height are reduced by one because drawRect covers one pixel more than
            // its size. This keeps the border inside the 18x12 icon.
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 18;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    };
}

/**
 * The steps run in this order: check for rows, sync General, choose scope, build and deduplicate
 * contexts, pick colors, name the file, then export. Every cancellation after the scope choice is
 * recorded as a forensic trace before returning.
 */
private void Exportar_KMZ_TABLA() {
    try {
        if (servicioEventos == null) {
            servicioEventos = new ServicioEventos();
        }

        if (PlanillaPPal.getModel().getRowCount() == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "No hay registros en General para exportar.",
                    "BELDELOR - Exportar KMZ",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // Outside a forensic session, General must be saved through guardarB before exporting. A
        // failed save aborts via the catch below. Inside a session the save is skipped.
        if (!haySesionForenseActivaParaExportacion() && !guardarB()) {
            throw new IllegalStateException("No se pudo sincronizar General antes de exportar.");
        }

        // Preparación del documento KMZ y alcance de exportación.
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZ("BELDELOR");

        // El alcance puede ser la selección de General, todas las pestañas, la pestaña activa o uno personalizado.
        AlcanceExportacionKMZ alcance = solicitarAlcanceExportacionKMZ(configuracion);
        if (alcance == null) {
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ",
                    "TABLA_PRINCIPAL", null, PlanillaPPal.getModel().getRowCount(), null,
                    "El operador canceló la selección del alcance KMZ.");
            mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
            return;
        }

        // This is reset before the contexts are prepared because the switch below reads it to pick
        // the file suffix and origin. A value left over from an earlier export would otherwise
        // mislabel this one.
        ultimoAlcanceFilasPestanaKMZ = null;
        List<ContextoEventoKMZ> contextos = prepararContextosAlcanceKMZ(alcance, configuracion);
        if (contextos == null) {
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ",
                    "SELECCION_PERSONALIZADA", null, 0, null,
                    "El operador canceló la selección personalizada.");
            mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
            return;
        }

        // Deduplication comes before the empty check and the color dialog. This means the counts
        // logged on later cancellations refer to unique contexts.
        contextos = deduplicarContextosKMZ(contextos);
        if (contextos.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this,
                    "El alcance seleccionado no contiene eventos.",
                    "BELDELOR - Exportar KMZ",
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        if (!configurarColoresPersonalizadosKMZ(contextos, configuracion)) {
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ",
                    "COLORES_PERSONALIZADOS", null, contextos.size(), null,
                    "El operador canceló la selección de colores.");
            mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
            return;
        }

        String nombreSugerido;
        String origenExportacion;
        
        switch (alcance) {
            case TODAS:
                nombreSugerido = "BELDELOR_TODAS_LAS_PESTANAS.kmz";
                origenExportacion = "TODAS_LAS_PESTANAS";
                break;
            case PERSONALIZADO:
                nombreSugerido = "BELDELOR_PERSONALIZADO.kmz";
                origenExportacion = "SELECCION_PERSONALIZADA";
                break;
            case PESTANA_ACTIVA:
            // SELECCION_GENERAL has no case of its own, so it falls through here and is named like
            // the active tab, using the row-scope suffix.
            default:
                String descripcion = controladorTabsAbonados == null
                        ? "GENERAL"
                        : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
                String sufijoFilas;
                if (ultimoAlcanceFilasPestanaKMZ == ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS) {
                    sufijoFilas = "SELECCION";
                    origenExportacion = "PESTANA_ACTIVA_SELECCION";
                } else if (ultimoAlcanceFilasPestanaKMZ == ServicioSeleccionExportacion.AlcanceFilas.DESDE_FILA_ACTIVA) {
                    sufijoFilas = "DESDE_FILA";
                    origenExportacion = "PESTANA_ACTIVA_DESDE_FILA";
                } else {
                    sufijoFilas = "PESTANA_COMPLETA";
                    origenExportacion = "PESTANA_ACTIVA_COMPLETA";
                }
                nombreSugerido = "BELDELOR_" + limpiarNombreArchivo(descripcion) + "_" + sufijoFilas + ".kmz";
                break;
        }

        File archivoDestino = seleccionarArchivoDestinoKMZ("Guardar archivo KMZ", nombreSugerido);
        if (archivoDestino == null) {
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ",
                    origenExportacion, null, contextos.size(), null,
                    "Selección de destino cancelada por el operador.");
            mostrarEstado("La exportación KMZ fue cancelada.", Color.RED);
            return;
        }

        // The document name comes from the chosen file, so a renamed copy is exported. The
        // original configuration keeps the "BELDELOR" name.
        ConfiguracionExportacionKMZ configFinal =
                configuracion.copiarConNombre(obtenerNombreDocumentoKMZ(archivoDestino));

        boolean exito = exportarContextosAKMZ(
                contextos,
                archivoDestino,
                configFinal,
                "BELDELOR - Exportar KMZ",
                origenExportacion,
                true
        );

        mostrarEstado(
                exito ? "KMZ exportado correctamente." : "No se pudo generar el KMZ.",
                exito ? Color.BLUE : Color.RED
        );

    } catch (Exception ex) {
        Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(this,
                "No se pudo exportar el KMZ.\n\nDetalle: " + ex.getMessage(),
                "BELDELOR - Error",
                JOptionPane.ERROR_MESSAGE);
        mostrarEstado("No se pudo exportar el KMZ.", Color.RED);
    }
}

private void exportarKMZDesdeCarga() {
    // Load-area data is not part of the traced dataset, so exporting it is refused during a
    // forensic session. If recording the block fails, that failure is only logged and the warning
    // is still shown.
    if (haySesionForenseActivaParaExportacion()) {
        try {
            servicioModoForense.registrarOperacionBloqueada("EXPORTAR_KMZ_AREA_CARGA",
                    "Se bloqueó una exportación desde el área de carga porque no representa el dataset trazado de la sesión.");
        } catch (Exception ex) {
            Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        }
        JOptionPane.showMessageDialog(
                this,
                "Durante una sesión forense solo se pueden exportar registros incorporados al dataset trazado.\n\n"
                        + "La exportación directa desde el área de carga está bloqueada.",
                "BELDELOR - Operación bloqueada",
                JOptionPane.WARNING_MESSAGE
        );
        return;
    }
    try {
        String errorValidacion = validarCamposAreaCargaParaKMZ();
        // An empty string means the fields are valid. Any other value is the message shown to the
        // operator.
        if (!errorValidacion.isEmpty()) {
            JOptionPane.showMessageDialog(this, errorValidacion,
                    "BELDELOR - Exportar KMZ desde carga", JOptionPane.WARNING_MESSAGE);
            mostrarEstado("No se pudo exportar el KMZ desde el área de carga.", Color.RED);
            return;
        }

        String nombreSugerido = (txtIdCelda.getText() != null && !txtIdCelda.getText().trim().isEmpty())
                ? limpiarNombreArchivo(txtIdCelda.getText().trim()) + ".kmz"
                : "BELDELOR_Carga.kmz";
        File archivoDestino = seleccionarArchivoDestinoKMZ("Guardar archivo KMZ desde carga", nombreSugerido);
        // This cancellation is not recorded forensically. Forensic sessions never reach this point
        // because of the block above.
        if (archivoDestino == null) {
            mostrarEstado("La exportación KMZ desde carga fue cancelada.", Color.RED);
            return;
        }

        String nombreDocumento = obtenerNombreDocumentoKMZ(archivoDestino);
        EventoCelda evento = crearEventoDesdeAreaCargaParaKMZ();
        List<EventoCelda> eventos = new ArrayList<>();
        eventos.add(evento);
        ConfiguracionExportacionKMZ configuracion = crearConfiguracionKMZIndividual(nombreDocumento);

exportarEventosAKMZ(
        eventos,
        archivoDestino,
        configuracion,
        "BELDELOR - Exportar KMZ desde carga",
        "KMZ exportado correctamente desde el área de carga.",
        "No se pudo exportar el KMZ desde el área de carga.",
        "KMZ exportado correctamente desde el área de carga.",
        "No se pudo exportar el KMZ desde el área de carga.",
        "AREA_CARGA"
);

} catch (Exception ex) {
    Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
    JOptionPane.showMessageDialog(this,
            "No se pudo exportar el KMZ desde el área de carga.\n\nDetalle: " + ex.getMessage(),
            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
    mostrarEstado("No se pudo exportar el KMZ desde el área de carga.", Color.RED);
}
}

/**
 * The ords select rows of the main table. A null or empty array and ords that match no rows are
 * both reported before any file dialog opens.
 */
private void exportarKMZ_VistaPrevia_PorOrds(int[] ords) {
    try {
        if (ords == null || ords.length == 0) {
            JOptionPane.showMessageDialog(this, "No hay elementos seleccionados en la Vista Previa para exportar.",
                    "BELDELOR - Exportar KMZ Vista Previa", JOptionPane.WARNING_MESSAGE);
            mostrarEstado("No hay elementos de Vista Previa para exportar.", Color.RED);
            return;
        }

        List<EventoCelda> eventosSeleccionados = obtenerEventosPorOrdsDesdeTabla(ords);

        if (eventosSeleccionados == null || eventosSeleccionados.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No se encontraron en la tabla principal los registros asociados a la Vista Previa.",
                    "BELDELOR - Exportar KMZ Vista Previa", JOptionPane.WARNING_MESSAGE);
            mostrarEstado("No se encontraron registros para exportar desde Vista Previa.", Color.RED);
            return;
        }

        File archivoDestino = seleccionarArchivoDestinoKMZ(
                "Guardar archivo KMZ de Vista Previa",
                "BELDELOR_Vista_Previa.kmz");
        if (archivoDestino == null) {
            registrarCancelacionExportacionForense("EXPORTACION_KMZ", "KMZ",
                    "VISTA_PREVIA", null, eventosSeleccionados.size(), null,
                    "Selección de destino cancelada por el operador.");
            mostrarEstado("La exportación KMZ de Vista Previa fue cancelada.", Color.RED);
            return;
        }

        String nombreDocumento = obtenerNombreDocumentoKMZ(archivoDestino);
        ConfiguracionExportacionKMZ configuracion;
        
        // Inside a forensic session the general KMZ configuration is used instead of the
        // preview-specific one.
        if (haySesionForenseActivaParaExportacion()) {
            configuracion = crearConfiguracionKMZ(nombreDocumento);
        }
        else {
            configuracion = crearConfiguracionKMZVistaPrevia(nombreDocumento, eventosSeleccionados.size());
        }

        exportarEventosAKMZ(
                eventosSeleccionados,
                archivoDestino,
                configuracion,
                "BELDELOR - Exportar KMZ Vista Previa",
                "KMZ de Vista Previa exportado correctamente.",
                "No se pudo exportar el KMZ de Vista Previa.",
                "KMZ de Vista Previa exportado correctamente.",
                "No se pudo exportar el KMZ de Vista Previa.",
                "VISTA_PREVIA");

    } catch (Exception ex) {
        Logger.getLogger(Pantalla_Principal.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(this,
                "No se pudo exportar el KMZ de Vista Previa.\n\nDetalle: " + ex.getMessage(),
                "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
        mostrarEstado("No se pudo exportar el KMZ de Vista Previa.", Color.RED);
    }
}

/**
 * This builds the versioned scope line for the forensic trace. The field order and the V1 tag
 * define its format.
 */
private String construirDetalleAlcanceForenseEventos(Collection<EventoCelda> eventos, String origenExportacion,
                                                     String descripcionVista, int cantidadRepresentaciones) {
    // Only positive ids are kept, once each, in first-seen order. The hash therefore depends on
    // event order as well as membership.
    LinkedHashSet<Integer> ids = new LinkedHashSet<>();
    Integer primerOrden = null;
    Integer ultimoOrden = null;

    if (eventos != null) {
        for (EventoCelda evento : eventos) {
            if (evento == null) {
                continue;
            }
            if (evento.getIdEvento() != null && evento.getIdEvento().intValue() > 0) {
                ids.add(evento.getIdEvento());
            }
            if (evento.getOrden() != null) {
                // These are the first and last orders in iteration order, not the minimum and
                // maximum. For orders 5, 2, 9 the result is ord_primero=5 and ord_ultimo=9.
                if (primerOrden == null) {
                    primerOrden = evento.getOrden();
                }
                ultimoOrden = evento.getOrden();
            }
        }
    }

    StringBuilder canonico = new StringBuilder();
    for (Integer id : ids) {
        if (canonico.length() > 0) {
            canonico.append(',');
        }
        canonico.append(id);
    }
    // The canonical text is the comma-joined ids, such as "12,7,30". It is built the same way as
    // the empty case of the streaming variant, so both traces stay comparable.
    String hashIds = calcularSha256Texto(canonico.toString());

    StringBuilder detalle = new StringBuilder();
    detalle.append("ALCANCE_EXPORTACION_V1")
           .append("; origen=").append(valorSeguroTraza(origenExportacion))
           .append("; vista=").append(valorSeguroTraza(descripcionVista))
           .append("; eventos_unicos=").append(ids.size())
           .append("; representaciones=").append(Math.max(0, cantidadRepresentaciones))
           .append("; ids_evento_sha256=").append(hashIds);

    if (primerOrden != null) {
        detalle.append("; ord_primero=").append(primerOrden);
    }
    if (ultimoOrden != null) {
        detalle.append("; ord_ultimo=").append(ultimoOrden);
    }

    // Up to 200 ids are listed inline. Beyond that only a marker is written, while the hash still
    // covers every id.
    if (ids.size() <= 200) {
        detalle.append("; ids_evento=").append(canonico);
    }
    else {
        detalle.append("; ids_evento=OMITIDOS_POR_VOLUMEN");
    }

    return detalle.toString();
}

/**
 * A null book yields a trace with zero counts and the hash of the empty id list.
 */
private String construirDetalleAlcanceForenseLibroStreaming(DatosLibroBeldelorXLSXStreaming datos,
                                                            String origenExportacion,
                                                            String descripcionVista) {
    if (datos == null) {
        return "ALCANCE_EXPORTACION_V1; origen=" + valorSeguroTraza(origenExportacion)
                + "; vista=" + valorSeguroTraza(descripcionVista)
                + "; eventos_unicos=0; representaciones=0; ids_evento_sha256="
                + calcularSha256Texto("");
    }

    DatosLibroBeldelorXLSXStreaming.ResumenIdentidad resumen = datos.getResumenIdentidad();
    long cantidad = datos.getCantidadEventosGeneral();

    StringBuilder detalle = new StringBuilder();
    detalle.append("ALCANCE_EXPORTACION_V1")
           .append("; origen=").append(valorSeguroTraza(origenExportacion))
           .append("; vista=").append(valorSeguroTraza(descripcionVista))
           .append("; eventos_unicos=").append(cantidad)
           .append("; representaciones=").append(cantidad)
           .append("; ids_evento_sha256=").append(resumen.getHashIdsEventoSha256());

    if (cantidad > 0) {
        // Here ord_primero and ord_ultimo are the positions 1..N in the exported book. The
        // persisted database orders go separately under orden_base_local_*.
        detalle.append("; ord_primero=1").append("; ord_ultimo=").append(cantidad);
    }
    if (resumen.getPrimerOrdenPersistido() != null) {
        detalle.append("; orden_base_local_primero=").append(resumen.getPrimerOrdenPersistido());
    }
    if (resumen.getUltimoOrdenPersistido() != null) {
        detalle.append("; orden_base_local_ultimo=").append(resumen.getUltimoOrdenPersistido());
    }

    List<Integer> idsPocos = resumen.getIdsEventoCuandoSonPocos();
    // When the count is 200 or less but the summary gives no ids, or the count is 0, no ids_evento
    // field is written at all. The event-based variant always writes one.
    if (cantidad <= 200 && !idsPocos.isEmpty()) {
        StringBuilder canonico = new StringBuilder();
        for (Integer id : idsPocos) {
            if (canonico.length() > 0) {
                canonico.append(',');
            }
            canonico.append(id);
        }
        detalle.append("; ids_evento=").append(canonico);
    }
    else if (cantidad > 200) {
        detalle.append("; ids_evento=OMITIDOS_POR_VOLUMEN");
    }

    return detalle.toString();
}

/**
 * This derives the event list and view description from the KMZ contexts, then delegates to the
 * event-based builder.
 */
private String construirDetalleAlcanceForenseContextos(List<ContextoEventoKMZ> contextos,
                                                       String origenExportacion) {
    // Events are collected without deduplication, which happens in the event-based builder.
    // Representaciones counts every context, including null ones.
    List<EventoCelda> eventos = new ArrayList<>();
    LinkedHashSet<String> vistas = new LinkedHashSet<>();

    if (contextos != null) {
        for (ContextoEventoKMZ contexto : contextos) {
            if (contexto == null) {
                continue;
            }
            if (contexto.getEvento() != null) {
                eventos.add(contexto.getEvento());
            }
            String descripcion = contexto.getDescripcionAbonado();
            if (descripcion != null && !descripcion.trim().isEmpty()) {
                vistas.add(descripcion.trim());
            }
        }
    }

    // The view is the distinct trimmed subscriber descriptions joined by " | ", for example "A |
    // B". With none, it falls back to the active tab description, or "General" when there is no
    // tab controller.
    String vista = vistas.isEmpty()
            ? (controladorTabsAbonados == null ? "General" : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada())
            : String.join(" | ", vistas);

    return construirDetalleAlcanceForenseEventos(eventos, origenExportacion, vista,
            contextos == null ? 0 : contextos.size());
}
}
