package BELDELOR;
import Servicios.ServicioExportacionKMZAbonados;

public class Pantalla_Principal extends javax.swing.JFrame {
    private Servicios.ServicioEventos servicioEventos;
    private Controladores.ControladorTabsAbonados controladorTabsAbonados;
    private ServicioExportacionKMZAbonados servicioExportacionKMZAbonados;
    /**
     * Last row scope chosen in the active-tab KMZ dialog; null after a cancel.
     */
    private Servicios.ServicioSeleccionExportacion.AlcanceFilas ultimoAlcanceFilasPestanaKMZ;

    private enum AlcanceExportacionKMZ {
        SELECCION_GENERAL,
        TODAS,
        PESTANA_ACTIVA,
        PERSONALIZADO
    }

    private int s;
    private javax.swing.JTable PlanillaPPal;

    /**
     * Created on first use and then shared by every KMZ step in this window.
     */
    private Servicios.ServicioExportacionKMZAbonados obtenerServicioExportacionKMZAbonados() {
        if (servicioExportacionKMZAbonados == null) {
            servicioExportacionKMZAbonados = new Servicios.ServicioExportacionKMZAbonados();
        }
        return servicioExportacionKMZAbonados;
    }

    /**
     * Returns null for CANCELAR or a closed dialog. The cases follow the order of opciones, so
     * reordering that array means updating the switch. This dialog never returns
     * SELECCION_GENERAL.
     */
    private AlcanceExportacionKMZ solicitarAlcanceExportacionKMZ(Renvatix.ConfiguracionExportacionKMZ configuracion) {
        String vistaActiva = controladorTabsAbonados == null
                ? "General"
                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();

        String[] opciones = {"TODAS", "PESTAÑA ACTIVA", "PERSONALIZADO", "CANCELAR"};
String mensaje = "Seleccione qué vistas se incluirán en un único archivo KMZ.\n\n"
        + "TODAS incluye cada abonado y SIN ASIGNAR, sin agregar otra copia de General.\n"
        + "Pestaña activa: " + vistaActiva + "\n\n"
        + configuracion.construirResumen()
        + "\n\nLa representación se modifica desde Ajustes.";
        int opcion = javax.swing.JOptionPane.showOptionDialog(
                this,
                mensaje,
                "BELDELOR - Alcance de exportación KMZ",
                javax.swing.JOptionPane.DEFAULT_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]);

        switch (opcion) {
            case 0:
                return AlcanceExportacionKMZ.TODAS;
            case 1:
                return AlcanceExportacionKMZ.PESTANA_ACTIVA;
            case 2:
                return AlcanceExportacionKMZ.PERSONALIZADO;
            default:
                return null;
        }
    }

    /**
     * Label for a subscriber checkbox. Uses the trimmed shown number, or "ABONADO_" plus the id
     * when that is blank, or "ABONADO" when the id is null too. The alias is added only if it is
     * non-blank and differs ignoring case. Example: blank number, id 7, alias "casa" gives
     * "ABONADO_7 - casa"; number "351" with alias "351" gives "351".
     */
    private String describirAbonadoKMZ(Modelo.Abonado abonado) {
        if (abonado == null) {
            return "ABONADO";
        }

        String numero = abonado.getNumeroMostrado() == null
                ? ""
                : abonado.getNumeroMostrado().trim();
        String alias = abonado.getAlias() == null
                ? ""
                : abonado.getAlias().trim();

        if (numero.isEmpty()) {
            numero = abonado.getIdAbonado() == null
                    ? "ABONADO"
                    : "ABONADO_" + abonado.getIdAbonado();
        }

        return alias.isEmpty() || alias.equalsIgnoreCase(numero)
                ? numero
                : numero + " - " + alias;
    }

    private java.io.File seleccionarCarpetaDestinoKMZ() {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Seleccionar carpeta para los archivos KMZ");
        fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);

        int seleccion = fc.showSaveDialog(this);
        return seleccion == javax.swing.JFileChooser.APPROVE_OPTION
                ? fc.getSelectedFile()
                : null;
    }

    /**
     * Returns base.kmz when free, else the first free of base_2.kmz, base_3.kmz and so on. The
     * file is not created here.
     */
    private java.io.File construirArchivoKMZDisponible(
            java.io.File carpeta,
            String nombreBase) {
        String base = limpiarNombreArchivo(nombreBase);
        java.io.File candidato = new java.io.File(carpeta, base + ".kmz");
        int sufijo = 2;

        // Añade un sufijo numérico hasta dar con un nombre que no exista
        while (candidato.exists()) {
            candidato = new java.io.File(carpeta, base + "_" + sufijo + ".kmz");
            sufijo++;
        }

        return candidato;
    }

    /**
     * Events with a positive id are merged by id, keeping the first; the rest are merged by
     * equals. Id-based events come first, and each group keeps input order. A null list gives an
     * empty list.
     */
    private java.util.List<Modelo.EventoCelda> extraerEventosUnicosContextos(
            java.util.List<Modelo.ContextoEventoKMZ> contextos) {
        java.util.Map<Integer, Modelo.EventoCelda> porId =
                new java.util.LinkedHashMap<>();
        java.util.List<Modelo.EventoCelda> sinId =
                new java.util.ArrayList<>();

        if (contextos == null) {
            return sinId;
        }

        for (Modelo.ContextoEventoKMZ contexto : contextos) {
            Modelo.EventoCelda evento = contexto == null
                    ? null
                    : contexto.getEvento();

            if (evento == null) {
                continue;
            }

            // An id of zero or below counts as no id.
            if (evento.getIdEvento() != null && evento.getIdEvento() > 0) {
                porId.putIfAbsent(evento.getIdEvento(), evento);
            } else if (!sinId.contains(evento)) {
                sinId.add(evento);
            }
        }

        java.util.List<Modelo.EventoCelda> resultado =
                new java.util.ArrayList<>(porId.values());
        resultado.addAll(sinId);
        return resultado;
    }

    /**
     * Null means a dialog was cancelled or the scope is null. An empty list means there was
     * nothing to export.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> prepararContextosAlcanceKMZ(
            AlcanceExportacionKMZ alcance,
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        if (alcance == AlcanceExportacionKMZ.SELECCION_GENERAL) {
            return prepararContextosSeleccionGeneral(configuracion);
        }

        if (alcance == AlcanceExportacionKMZ.TODAS) {
            return prepararContextosTodasPestanas(configuracion);
        }

        if (alcance == AlcanceExportacionKMZ.PESTANA_ACTIVA) {
            return solicitarContextosPestanaActivaKMZ(configuracion);
        }

        if (alcance == AlcanceExportacionKMZ.PERSONALIZADO) {
            return solicitarContextosPersonalizadosKMZ(configuracion);
        }

        return null;
    }

    /**
     * Uses only the selected rows of PlanillaPPal. With no table or no selection the result is
     * empty.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> prepararContextosSeleccionGeneral(
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        if (PlanillaPPal != null && PlanillaPPal.getSelectedRowCount() > 0) {
            Servicios.ServicioSeleccionExportacion seleccion =
                    new Servicios.ServicioSeleccionExportacion();
            java.util.List<Integer> ids =
                    seleccion.obtenerIdsEventos(
                            PlanillaPPal,
                            Servicios.ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS);

            if (ids.isEmpty()) {
                return java.util.Collections.emptyList();
            }

            if (servicioEventos == null) {
                servicioEventos = new Servicios.ServicioEventos();
            }

            java.util.List<Modelo.EventoCelda> eventos =
                    servicioEventos.listarPorIds(ids);
            return obtenerServicioExportacionKMZAbonados()
                    .contextualizarGeneralSinExpandir(eventos);
        }

        return java.util.Collections.emptyList();
    }


    /**
     * Without a tab controller this is the main sheet. prepararTablaSeleccionadaParaConsulta is
     * called only when the controller returns no current table.
     */
    private javax.swing.JTable obtenerTablaActivaSinPerderSeleccion() {
        if (controladorTabsAbonados == null) {
            return PlanillaPPal;
        }

        javax.swing.JTable tabla = controladorTabsAbonados.obtenerTablaSeleccionada();
        if (tabla != null) {
            return tabla;
        }

        return controladorTabsAbonados.prepararTablaSeleccionadaParaConsulta();
    }

    /**
     * Builds contexts from the chosen rows of the active table. Returns an empty list when there
     * is no table, no row scope, no event id in those rows, or an ABONADO tab with no selected
     * subscriber. Without a tab controller the rows count as General.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> prepararContextosTablaActiva(
            Renvatix.ConfiguracionExportacionKMZ configuracion,
            Servicios.ServicioSeleccionExportacion.AlcanceFilas alcanceFilas) {
        javax.swing.JTable tabla = obtenerTablaActivaSinPerderSeleccion();
        if (tabla == null || alcanceFilas == null) {
            return java.util.Collections.emptyList();
        }

        Servicios.ServicioSeleccionExportacion seleccion =
                new Servicios.ServicioSeleccionExportacion();
        java.util.List<Integer> ids =
                seleccion.obtenerIdsEventos(tabla, alcanceFilas);

        if (ids.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        if (servicioEventos == null) {
            servicioEventos = new Servicios.ServicioEventos();
        }

        java.util.List<Modelo.EventoCelda> eventos =
                servicioEventos.listarPorIds(ids);
        ServicioExportacionKMZAbonados servicio =
                obtenerServicioExportacionKMZAbonados();
        Controladores.ControladorTabsAbonados.TipoVista tipo =
                controladorTabsAbonados == null
                        ? Controladores.ControladorTabsAbonados.TipoVista.GENERAL
                        : controladorTabsAbonados.obtenerTipoVistaSeleccionada();

        if (tipo == Controladores.ControladorTabsAbonados.TipoVista.SIN_ASIGNAR) {
            return servicio.contextualizarSinAsignar(eventos, configuracion);
        }

        // ABONADO can only come from the controller, because a null controller maps to GENERAL. So
        // controladorTabsAbonados is not null here.
        if (tipo == Controladores.ControladorTabsAbonados.TipoVista.ABONADO) {
            Modelo.Abonado abonado =
                    controladorTabsAbonados.obtenerAbonadoSeleccionado();
            return abonado == null
                    ? java.util.Collections.emptyList()
                    : servicio.contextualizarAbonado(eventos, abonado, configuracion);
        }

        return servicio.contextualizarGeneralSinExpandir(eventos);
    }

    private String describirFilaActivaParaExportacion(javax.swing.JTable tabla) {
        if (tabla == null || tabla.getRowCount() <= 0) {
            return "Fila activa: ninguna";
        }

        // The lead index is used only while it is in range and still selected. Otherwise the first
        // selected row is used.
        int filaVista = tabla.getSelectionModel().getLeadSelectionIndex();
        if (filaVista < 0
                || filaVista >= tabla.getRowCount()
                || !tabla.isRowSelected(filaVista)) {
            filaVista = tabla.getSelectedRow();
        }

        if (filaVista < 0 || filaVista >= tabla.getRowCount()) {
            return "Fila activa: ninguna";
        }

        // A sorter can reorder or filter rows, so view and model indexes differ. The model is read
        // by model index, while the number shown is the 1-based view position: view row 4 of 20
        // shows "5 de 20".
        int filaModelo = tabla.convertRowIndexToModel(filaVista);
        // Column 0 is shown as Ord. and column 1 as ID Celda. A model with fewer columns simply
        // omits them.
        Object ord = filaModelo >= 0 && tabla.getModel().getColumnCount() > 0
                ? tabla.getModel().getValueAt(filaModelo, 0)
                : "";
        Object idCelda = filaModelo >= 0 && tabla.getModel().getColumnCount() > 1
                ? tabla.getModel().getValueAt(filaModelo, 1)
                : "";

        StringBuilder descripcion = new StringBuilder();
        descripcion.append("Fila activa para DESDE FILA ACTIVA: ")
                .append(filaVista + 1)
                .append(" de ")
                .append(tabla.getRowCount());
        String ordTexto = ord == null ? "" : ord.toString().trim();
        if (!ordTexto.isEmpty()) {
            descripcion.append(" | Ord. ").append(ordTexto);
        }
        String celdaTexto = idCelda == null ? "" : idCelda.toString().trim();
        if (!celdaTexto.isEmpty()) {
            descripcion.append(" | ID Celda: ").append(celdaTexto);
        }
        return descripcion.toString();
    }

    /**
     * Returns null for CANCELAR or a closed dialog. The cases follow the order of opciones.
     */
    private Servicios.ServicioSeleccionExportacion.AlcanceFilas solicitarAlcanceFilasPestana(String formato) {
        javax.swing.JTable tabla = obtenerTablaActivaSinPerderSeleccion();
        String vista = controladorTabsAbonados == null
                ? "General"
                : controladorTabsAbonados.obtenerDescripcionVistaSeleccionada();
        int seleccionadas = tabla == null ? 0 : tabla.getSelectedRowCount();
        String[] opciones = {"FILAS SELECCIONADAS", "DESDE FILA ACTIVA", "PESTAÑA COMPLETA", "CANCELAR"};
        int opcion = javax.swing.JOptionPane.showOptionDialog(
                this,
                "Vista activa: " + vista + "\nFilas seleccionadas: " + seleccionadas
                        + "\n" + describirFilaActivaParaExportacion(tabla)
                        + "\n\nFILAS SELECCIONADAS exporta únicamente las filas marcadas.\n"
                        + "DESDE FILA ACTIVA exporta desde la última fila seleccionada hasta el final visible.\n"
                        + "PESTAÑA COMPLETA exporta toda la vista, aunque exista un filtro de búsqueda.\n\n"
                        + "Formato: " + formato,
                "BELDELOR - Filas a exportar",
                javax.swing.JOptionPane.DEFAULT_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE,
                icono("/Imágenes/ANTENA.png", 40, 40),
                opciones,
                opciones[0]);

        switch (opcion) {
            case 0:
                return Servicios.ServicioSeleccionExportacion.AlcanceFilas.FILAS_SELECCIONADAS;
            case 1:
                return Servicios.ServicioSeleccionExportacion.AlcanceFilas.DESDE_FILA_ACTIVA;
            case 2:
                return Servicios.ServicioSeleccionExportacion.AlcanceFilas.PESTANA_COMPLETA;
            default:
                return null;
        }
    }

    private java.util.List<Modelo.ContextoEventoKMZ> solicitarContextosPestanaActivaKMZ(
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        Servicios.ServicioSeleccionExportacion.AlcanceFilas alcanceFilas =
                solicitarAlcanceFilasPestana("KMZ");
        // Stored before the null check, so a cancelled dialog also clears the scope saved by an
        // earlier call.
        ultimoAlcanceFilasPestanaKMZ = alcanceFilas;
        if (alcanceFilas == null) {
            return null;
        }

        java.util.List<Modelo.ContextoEventoKMZ> contextos =
                prepararContextosTablaActiva(configuracion, alcanceFilas);
        // When nothing is found the user is warned and an empty list is returned, not null, so
        // callers can tell "nothing to export" from a cancel, which yields null.
        if (!contextos.isEmpty()) {
            return contextos;
        }

        Servicios.ServicioSeleccionExportacion seleccion =
                new Servicios.ServicioSeleccionExportacion();
        String mensaje = alcanceFilas == Servicios.ServicioSeleccionExportacion.AlcanceFilas.PESTANA_COMPLETA
                ? "La pestaña activa no contiene eventos exportables."
                : "Debe seleccionar al menos una fila para utilizar " + seleccion.describir(alcanceFilas) + ".";
        javax.swing.JOptionPane.showMessageDialog(
                this,
                mensaje,
                "BELDELOR - Exportar KMZ",
                javax.swing.JOptionPane.WARNING_MESSAGE);
        return java.util.Collections.emptyList();
    }

    /**
     * Covers every active subscriber with events plus SIN ASIGNAR, without a General copy.
     * Deduplication keys by event and view, so an event listed under two views appears once per
     * view.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> prepararContextosTodasPestanas(
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        ServicioExportacionKMZAbonados servicio =
                obtenerServicioExportacionKMZAbonados();
        java.util.List<Modelo.ContextoEventoKMZ> contextos =
                new java.util.ArrayList<>();

        for (Modelo.Abonado abonado : servicio.listarAbonadosActivosConEventos()) {
            contextos.addAll(servicio.prepararAbonado(abonado, configuracion));
        }

        contextos.addAll(servicio.prepararSinAsignar(configuracion));
        return deduplicarContextosKMZ(contextos);
    }

    /**
     * Takes the whole active view with no row choice. A null controller counts as General, and an
     * ABONADO tab without a selected subscriber gives an empty list.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> prepararContextosPestanaActiva(
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        ServicioExportacionKMZAbonados servicio =
                obtenerServicioExportacionKMZAbonados();
        Controladores.ControladorTabsAbonados.TipoVista tipo =
                controladorTabsAbonados == null
                        ? Controladores.ControladorTabsAbonados.TipoVista.GENERAL
                        : controladorTabsAbonados.obtenerTipoVistaSeleccionada();

        if (tipo == Controladores.ControladorTabsAbonados.TipoVista.SIN_ASIGNAR) {
            return servicio.prepararSinAsignar(configuracion);
        }

        if (tipo == Controladores.ControladorTabsAbonados.TipoVista.ABONADO) {
            Modelo.Abonado abonado =
                    controladorTabsAbonados.obtenerAbonadoSeleccionado();
            return abonado == null
                    ? java.util.Collections.emptyList()
                    : servicio.prepararAbonado(abonado, configuracion);
        }

        return servicio.prepararGeneral(configuracion);
    }

    private java.util.List<Modelo.ContextoEventoKMZ> solicitarContextosPersonalizadosKMZ(
            Renvatix.ConfiguracionExportacionKMZ configuracion) {
        ServicioExportacionKMZAbonados servicio =
                obtenerServicioExportacionKMZAbonados();
        java.util.List<Modelo.Abonado> abonados =
                servicio.listarAbonadosActivosConEventos();

        javax.swing.JCheckBox chkGeneral =
                new javax.swing.JCheckBox("General completo");
        java.util.Map<Modelo.Abonado, javax.swing.JCheckBox> checksAbonados =
                new java.util.LinkedHashMap<>();

        javax.swing.JPanel lista = new javax.swing.JPanel();
        lista.setLayout(new javax.swing.BoxLayout(lista, javax.swing.BoxLayout.Y_AXIS));
        lista.add(chkGeneral);
        lista.add(javax.swing.Box.createVerticalStrut(6));

        for (Modelo.Abonado abonado : abonados) {
            javax.swing.JCheckBox check =
                    new javax.swing.JCheckBox(describirAbonadoKMZ(abonado));
            checksAbonados.put(abonado, check);
            lista.add(check);
        }

        javax.swing.JCheckBox chkSinAsignar = null;
        // SIN ASIGNAR is offered only when there are unassigned events, so chkSinAsignarFinal may
        // stay null.
        if (!servicio.listarEventosSinAsignar().isEmpty()) {
            chkSinAsignar = new javax.swing.JCheckBox("SIN ASIGNAR");
            lista.add(chkSinAsignar);
        }

        // A lambda can capture only an effectively final variable, and chkSinAsignar is reassigned
        // above.
        final javax.swing.JCheckBox chkSinAsignarFinal = chkSinAsignar;
        // Checking a subscriber or SIN ASIGNAR unchecks General, and checking General clears every
        // other box. Unchecking a box changes nothing else. Together these keep General exclusive,
        // as the help text says.
        java.awt.event.ActionListener desmarcarGeneral = e -> {
            if (((javax.swing.JCheckBox) e.getSource()).isSelected()) {
                chkGeneral.setSelected(false);
            }
        };

        for (javax.swing.JCheckBox check : checksAbonados.values()) {
            check.addActionListener(desmarcarGeneral);
        }
        if (chkSinAsignarFinal != null) {
            chkSinAsignarFinal.addActionListener(desmarcarGeneral);
        }

        chkGeneral.addActionListener(e -> {
            if (!chkGeneral.isSelected()) {
                return;
            }

            for (javax.swing.JCheckBox check : checksAbonados.values()) {
                check.setSelected(false);
            }
            if (chkSinAsignarFinal != null) {
                chkSinAsignarFinal.setSelected(false);
            }
        });

        javax.swing.JTextArea ayuda = new javax.swing.JTextArea(
                "General es excluyente porque ya contiene el dataset completo. "
                        + "Al seleccionar abonados, BELDELOR incluye solo esas pestañas "
                        + "dentro de un único KMZ.");
        ayuda.setLineWrap(true);
        ayuda.setWrapStyleWord(true);
        ayuda.setEditable(false);
        ayuda.setOpaque(false);
        ayuda.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 8, 0));

        javax.swing.JPanel panel = new javax.swing.JPanel(
                new java.awt.BorderLayout(8, 8));
        panel.add(ayuda, java.awt.BorderLayout.NORTH);
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(lista);
        scroll.setPreferredSize(new java.awt.Dimension(480, 330));
        panel.add(scroll, java.awt.BorderLayout.CENTER);

        // After a warning the same panel is shown again, so the boxes keep their state between
        // attempts. The loop ends only on OK with General checked, on OK with at least one
        // context, or on cancel or close, which returns null.
        while (true) {
            int opcion = javax.swing.JOptionPane.showConfirmDialog(
                    this,
                    panel,
                    "BELDELOR - Selección personalizada KMZ",
                    javax.swing.JOptionPane.OK_CANCEL_OPTION,
                    javax.swing.JOptionPane.PLAIN_MESSAGE);
            if (opcion != javax.swing.JOptionPane.OK_OPTION) {
                return null;
            }

            // General takes priority over every other box. Its result is returned as
            // prepararGeneral gives it, without deduplication and without the empty-result
            // warning.
            if (chkGeneral.isSelected()) {
                return servicio.prepararGeneral(configuracion);
            }

            java.util.List<Modelo.ContextoEventoKMZ> contextos =
                    new java.util.ArrayList<>();

            for (java.util.Map.Entry<Modelo.Abonado, javax.swing.JCheckBox> entrada
                    : checksAbonados.entrySet()) {
                if (entrada.getValue().isSelected()) {
                    contextos.addAll(servicio.prepararAbonado(entrada.getKey(), configuracion));
                }
            }

            if (chkSinAsignarFinal != null && chkSinAsignarFinal.isSelected()) {
                contextos.addAll(servicio.prepararSinAsignar(configuracion));
            }

            contextos = deduplicarContextosKMZ(contextos);
            if (!contextos.isEmpty()) {
                return contextos;
            }

            javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Seleccione General, al menos un abonado o SIN ASIGNAR.",
                    "BELDELOR - Selección personalizada KMZ",
                    javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Drops null contexts and contexts without an event, and keeps the first context for each key
     * in input order. An event with a null id gets its own counter-based key, so two such events
     * are never merged. Unlike extraerEventosUnicosContextos, ids of zero or below are keyed like
     * any other id.
     */
    private java.util.List<Modelo.ContextoEventoKMZ> deduplicarContextosKMZ(
            java.util.List<Modelo.ContextoEventoKMZ> contextos) {
        java.util.Map<String, Modelo.ContextoEventoKMZ> unicos =
                new java.util.LinkedHashMap<>();

        if (contextos == null) {
            return new java.util.ArrayList<>();
        }

        int sinId = 0;
        for (Modelo.ContextoEventoKMZ contexto : contextos) {
            if (contexto == null || contexto.getEvento() == null) {
                continue;
            }

            Modelo.EventoCelda evento = contexto.getEvento();
            // La clave une el id del evento con la vista de origen
            String idEvento = evento.getIdEvento() == null
                    ? "SIN_ID_" + (++sinId)
                    : String.valueOf(evento.getIdEvento());
            // SIN ASIGNAR is checked first, then the subscriber's color key, and GENERAL is used
            // only when neither applies.
            String contextoClave = contexto.isSinAsignar()
                    ? "SIN_ASIGNAR"
                    : contexto.tieneAbonado()
                    ? contexto.getClaveColor()
                    : "GENERAL";
            // Example: event 15 under a subscriber whose color key is "A" and again under SIN
            // ASIGNAR gives "15|A" and "15|SIN_ASIGNAR", so both stay; a second "15|A" is dropped.
            unicos.putIfAbsent(idEvento + "|" + contextoClave, contexto);
        }

        return new java.util.ArrayList<>(unicos.values());
    }


}
