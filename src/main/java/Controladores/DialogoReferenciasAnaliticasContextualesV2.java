/*
 * Shows, in a non-modal window, the references behind one analysis result for one query. From
 * there the user can open those references on a map, list the other sources, or export them to
 * XLSX or PDF. The constructor builds the widgets, and preparar then fills the header from the
 * query, disables every action button and starts a background load. When that load finishes,
 * done() stores the summary in resumen, fills the table and enables only the actions the summary
 * supports. The map, sources and PDF handlers read resumen, so they depend on that load having run
 * first. Each export runs its service on a SwingWorker and reports the file, count and hash back
 * on the event thread.
 */
package Controladores;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.FilaReferenciaContextualAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResumenReferenciasContextualesAnaliticas;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import Servicios.ContextoSegmentacionRecorridoAnalitico;
import Servicios.ContextoTipoMapaReferenciasAnaliticas;
import Servicios.NombreArchivoReferenciasContextuales;
import Servicios.ServicioExportacionContextoReferenciasAnaliticasPDF;
import Servicios.ServicioExportacionReferenciasContextualesAnaliticas;
import Servicios.ServicioReferenciasContextualesAnaliticas;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Ventana de referencias anclada al resultado exacto.
 */
public final class DialogoReferenciasAnaliticasContextualesV2 extends JDialog {

    /**
     * Cap on preview rows requested from the summary service. The status line reports min(total,
     * this) as the number shown, so 250 references show "Mostrando 250 de 250" and 150000 would
     * show "Mostrando 100000 de 150000".
     */
    private static final int MAX_VISTA = 100000;
    /**
     * Cap on geographic references handed to the map. When the summary counts more located rows
     * than this, both the status line and the map request carry a note that the map is trimmed and
     * that the XLSX holds the whole set.
     */
    private static final int MAX_MAPA = 400;
    /**
     * Shared by the table's timestamp column and the period label: day/month/year with 24-hour
     * time and seconds.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * Result and query are kept for the life of the window and passed unchanged to loading, file
     * naming, both exports and the sources dialog, so all of them work on the same subset.
     */
    private final ResultadoAnalisisUnificado resultado;
    private final ConsultaReferenciasContextualesAnaliticas consulta;
    /**
     * Callback that opens the map; it may be null, in which case the map button stays disabled and
     * its handler returns early.
     */
    private final DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa;
    /**
     * Map type resolved from the query once, in the constructor, and set on every map request
     * built by btnMapaActionPerformed.
     */
    private final TipoEvidenciaCartograficaAnalitica tipoMapaContextual;
    /**
     * Null until the background load succeeds. It is written in done() and read by cargarTabla,
     * the button handlers and the PDF worker's done(), all of which run on the event dispatch
     * thread.
     */
    private ResumenReferenciasContextualesAnaliticas resumen;

    public DialogoReferenciasAnaliticasContextualesV2(Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa) {
        // MODELESS keeps the parent window usable while this dialog is open, so mostrar returns as
        // soon as the dialog is shown.
        super(parent, Dialog.ModalityType.MODELESS);
        this.resultado = resultado;
        this.consulta = consulta;
        this.manejadorMapa = manejadorMapa;
        this.tipoMapaContextual = ContextoTipoMapaReferenciasAnaliticas.resolver(consulta);
        // initComponents must run before preparar, because preparar writes to labels and buttons
        // that stay null until initComponents creates them.
        initComponents();
        preparar();
        // Centering runs after the pack() at the end of initComponents, so the final size is known
        // when the position is computed.
        setLocationRelativeTo(parent);
    }

    /**
     * Entry point that builds the dialog, whose constructor already starts the background load,
     * and shows it.
     */
    public static void mostrar(Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            DialogoReferenciasAnaliticasContextuales.ManejadorMapa manejadorMapa) {
        DialogoReferenciasAnaliticasContextualesV2 d =
                new DialogoReferenciasAnaliticasContextualesV2(parent, resultado, consulta, manejadorMapa);
        d.setVisible(true);
    }

    private void preparar() {
        // A null query or an empty title falls back to the generic heading; any other title is
        // upper-cased.
        String tituloVisible = consulta == null || consulta.getTitulo().isEmpty()
                ? "REFERENCIAS DEL RESULTADO"
                : consulta.getTitulo().toUpperCase();
        String idConjuntoVisible = consulta == null ? "" : consulta.getIdConjuntoVisible();
        // The set id is appended after a middle dot only when it has non-blank text; for example,
        // title "llamadas" with id "C-2" gives "LLAMADAS · C-2", while a blank id leaves just
        // "LLAMADAS".
        lblTitulo.setText(idConjuntoVisible == null || idConjuntoVisible.trim().isEmpty()
                ? tituloVisible
                : tituloVisible + " · " + idConjuntoVisible);
        lblCriterioValor.setText(consulta == null ? "—" : consulta.getCriterioVisible());
        configurarAnchosTablaReferencias();

        // Every action starts disabled so nothing can act on resumen before the load fills it;
        // done() then decides which ones to turn back on.
        btnMapa.setEnabled(false);
        btnFuentesOriginales.setEnabled(false);
        btnExportar.setEnabled(false);
        btnExportarPdf.setEnabled(false);
        lblEstado.setText("Recuperando únicamente las referencias de este resultado...");
        cargarAsync();
    }

    /**
     * Assigns preferred widths in column order. The 19 widths match the 19 headers set in
     * initComponents, and taking the minimum with the model's column count keeps the loop in range
     * if either side changes; columns beyond the array keep their default width.
     */
    private void configurarAnchosTablaReferencias() {
        int[] anchos = {300, 105, 115, 145, 105, 105, 135, 135, 125, 100, 130, 130,
                130, 130, 125, 220, 310, 135, 95};
        int columnas = Math.min(anchos.length, tablaReferencias.getColumnModel().getColumnCount());
        for (int i = 0; i < columnas; i++) {
            tablaReferencias.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
        }
    }

    /**
     * Loads the summary off the event thread so a large result does not freeze the window, then
     * applies it to the labels and table in done(), which Swing runs back on the event thread.
     */
    private void cargarAsync() {
        new SwingWorker<ResumenReferenciasContextualesAnaliticas, Void>() {
            @Override
            protected ResumenReferenciasContextualesAnaliticas doInBackground() {
                // A new service instance is created per load, and the two caps bound the preview
                // rows and map references it returns.
                return new ServicioReferenciasContextualesAnaliticas()
                        .resumir(resultado, consulta, MAX_VISTA, MAX_MAPA);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below unwraps. resumen must be assigned
                    // before cargarTabla, because cargarTabla reads the field rather than a
                    // parameter.
                    resumen = get();
                    cargarTabla();
                    // A null summary counts as zero references, which keeps both export buttons
                    // disabled and selects the "not found" status text.
                    long total = resumen == null ? 0 : resumen.getTotal();
                    lblTotalValor.setText(String.valueOf(total));
                    lblRepositoriosValor.setText(resumen == null ? "—"
                            : "GENERAL: " + resumen.getGeneral() + " · OTRAS FUENTES: " + resumen.getOtras());
                    lblPeriodoValor.setText(resumen == null ? "—" : periodo(resumen));
                    lblGeografiaValor.setText(resumen == null ? "0"
                            : resumen.getConGeografia() + " registro(s) con geografía utilizable");
                    // Four conditions enable the map: a summary exists, it counts at least one
                    // located row, its map list is non-empty, and a map handler was supplied.
                    // btnMapaActionPerformed rechecks all of them except the located-row count.
                    btnMapa.setEnabled(resumen != null
                            && resumen.getConGeografia() > 0
                            && !resumen.getReferenciasMapa().isEmpty()
                            && manejadorMapa != null);
                    // Enabled when the summary counts one or more references in the other-sources
                    // repository; the handler repeats this check.
                    btnFuentesOriginales.setEnabled(resumen != null && resumen.getOtras() > 0);
                    btnExportar.setEnabled(total > 0);
                    btnExportarPdf.setEnabled(total > 0);
                    if (total == 0) {
                        lblEstado.setText("No se encontraron referencias para este resultado.");
                    } else {
                        // For example, 1200 located rows exceed MAX_MAPA of 400, so the note says
                        // the map uses up to 400 and that the XLSX keeps everything. With 300
                        // located rows, the note only says that the XLSX exports the full subset.
                        String notaMapa = resumen.getConGeografia() > MAX_MAPA
                                ? " El mapa utiliza hasta " + MAX_MAPA + " referencias geográficas por legibilidad; el XLSX conserva el subconjunto completo."
                                : " El XLSX exporta el subconjunto completo.";
                        lblEstado.setText("Referencias resueltas: " + total
                                + ". Mostrando " + Math.min(total, MAX_VISTA)
                                + " de " + total + " en pantalla." + notaMapa);
                    }
                } catch (Exception ex) {
                    // Unwraps one level so the user sees the service's own message rather than the
                    // ExecutionException wrapper. A null message falls back to toString(), which
                    // at least names the exception class.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudieron recuperar las referencias.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextualesV2.this,
                            "No se pudieron recuperar las referencias asociadas.\n\nDetalle: "
                                    + (c.getMessage() == null ? c.toString() : c.getMessage()),
                            "BELDELOR - Referencias", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Builds the text of the "Ord. / Localizador" column for one row; a null row shows a dash.
     */
    private String localizadorVisible(FilaReferenciaContextualAnalitica f) {
        if (f == null) {
            return "—";
        }

        /*
         * Las referencias con clave "O:fuente:registro" se presentan como
         * Fuente OF-n + identificación del registro, sin inventar una
         * "Hoja X / Fila Y" que el importador no haya registrado.
         */
        String referencia = f.getReferencia() == null ? "" : f.getReferencia().trim();
        // With key "O:7:123", an orden of 5 gives "OF-7 · Reg. 5", and an orden of 0 gives "OF-7 ·
        // ID 123". Because the key was trimmed and String.split drops trailing empty strings,
        // "O:7:" yields only two parts and falls through to the stored locator, as does "O::123",
        // whose source id is empty. Segments after the third, as in "O:7:12:3", are ignored.
        if (referencia.startsWith("O:")) {
            String[] partes = referencia.split(":");
            if (partes.length >= 3) {
                String idFuente = partes[1].trim();
                String idRegistro = partes[2].trim();
                if (!idFuente.isEmpty()) {
                    // A positive order number takes precedence over the record id; the id is used
                    // only when the order is zero or negative.
                    if (f.getOrden() > 0) {
                        return "OF-" + idFuente + " · Reg. " + f.getOrden();
                    }
                    if (!idRegistro.isEmpty()) {
                        return "OF-" + idFuente + " · ID " + idRegistro;
                    }
                    return "OF-" + idFuente;
                }
            }
        }

        // Fallback for every key not handled above, including those that do not start with "O:":
        // the stored visible order, trimmed, or a dash when it is null or blank.
        String historico = f.getOrdenVisible();
        return historico == null || historico.trim().isEmpty() ? "—" : historico.trim();
    }

    private void cargarTabla() {
        // Clearing the model first means a reload never duplicates rows, and a null summary leaves
        // the table empty.
        DefaultTableModel m = (DefaultTableModel) tablaReferencias.getModel();
        m.setRowCount(0);
        if (resumen == null) {
            return;
        }
        // Each array below must keep the same order as the 19 headers declared in initComponents;
        // adding or removing a value here without changing the header shifts every later column.
        for (FilaReferenciaContextualAnalitica f : resumen.getVistaPrevia()) {
            // In the repository column, any origin other than OTRAS_FUENTES, including null, is
            // shown as GENERAL; a null timestamp is shown as an empty cell.
            m.addRow(new Object[]{
                    f.getReferenciaDocumentalVisible(),
                    f.getReferencia(),
                    localizadorVisible(f),
                    f.getMomento() == null ? "" : f.getMomento().format(FMT),
                    f.getOrigen() == OrigenRegistroAnalitico.OTRAS_FUENTES ? "OTRAS FUENTES" : "GENERAL",
                    f.getModoRegistrado(),
                    f.getTipo(),
                    f.getNumeroA(),
                    f.getNumeroB(),
                    f.getCelda(),
                    f.getLocalidad(),
                    f.getProvincia(),
                    f.getImei(),
                    f.getImsi(),
                    f.getIp(),
                    f.getArchivoOriginalGeneral(),
                    f.getSha256OriginalGeneral(),
                    f.getFilaOrigenVisible(),
                    f.getIdImportacionVisible()
            });
        }
    }

    /**
     * Each end of the period is formatted on its own, and a missing date reads "sin fecha", so a
     * summary without dates gives "sin fecha — sin fecha".
     */
    private String periodo(ResumenReferenciasContextualesAnaliticas r) {
        String a = r.getPrimera() == null ? "sin fecha" : r.getPrimera().format(FMT);
        String b = r.getUltima() == null ? "sin fecha" : r.getUltima().format(FMT);
        return a + " — " + b;
    }

    private void btnMapaActionPerformed(ActionEvent evt) {
        // Repeats the conditions that enabled the button, so a call before the load finishes or
        // without a handler does nothing.
        if (resumen == null || manejadorMapa == null || resumen.getReferenciasMapa().isEmpty()) {
            return;
        }
        // The request is filled with type, origin label, criterion, description, time span and the
        // map references before the two context helpers attach query data and the handler opens
        // it.
        SolicitudEvidenciaCartograficaAnalitica s = new SolicitudEvidenciaCartograficaAnalitica();
        s.setTipo(tipoMapaContextual);
        s.setReferenciaOrigen("Referencias contextuales · " + consulta.getTitulo());
        // For example, 1200 located rows give " · Vista cartográfica acotada a 400 de 1200
        // referencias con geografía". At 400 or fewer the note is empty, and the description also
        // leaves out the XLSX remark.
        String notaMapa = resumen.getConGeografia() > MAX_MAPA
                ? " · Vista cartográfica acotada a " + MAX_MAPA + " de " + resumen.getConGeografia() + " referencias con geografía"
                : "";
        s.setCriterio(consulta.getCriterioVisible() + notaMapa);
        s.setDescripcion("Mapa construido exclusivamente con las referencias geográficas del resultado seleccionado."
                + (notaMapa.isEmpty() ? "" : " El detalle completo permanece disponible en la exportación XLSX contextual."));
        s.setDesde(resumen.getPrimera());
        s.setHasta(resumen.getUltima());
        // These are the map references from the summary, which the load requested with MAX_MAPA as
        // the map cap.
        s.agregarReferencias(resumen.getReferenciasMapa());
        ContextoConsultaReferenciasSolicitud.asociar(s, consulta);
        ContextoSegmentacionRecorridoAnalitico.transferir(consulta, s);
        // Both context helpers run before this call, so the handler receives the request with the
        // query data already attached.
        manejadorMapa.abrir(s);
    }

    private void btnExportarActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Exportar referencias contextuales a XLSX");
        // The suggested name is built from the analysis id (empty when there is no result) and the
        // query; the PDF export uses the same call, so both files share a base name.
        String base = NombreArchivoReferenciasContextuales.construir(
                resultado == null ? "" : resultado.getIdAnalisis(), consulta);
        fc.setSelectedFile(new File(base + ".xlsx"));
        // Cancelling or closing the chooser returns without touching the button or the status
        // line.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File destino = fc.getSelectedFile();
        // Disabling the button while the worker runs stops a second export from starting before
        // the first one finishes.
        btnExportar.setEnabled(false);
        lblEstado.setText("Exportando el subconjunto completo a XLSX...");

        new SwingWorker<ServicioExportacionReferenciasContextualesAnaliticas.Resultado, Void>() {
            @Override
            protected ServicioExportacionReferenciasContextualesAnaliticas.Resultado doInBackground() throws Exception {
                // The service receives the result and query rather than resumen, so the export
                // does not depend on the preview rows loaded into the table.
                return new ServicioExportacionReferenciasContextualesAnaliticas()
                        .exportar(resultado, consulta, destino);
            }

            @Override
            protected void done() {
                // Re-enabled after both success and failure. The button can only have been pressed
                // when the loaded total was above zero, so turning it back on matches the state
                // the load set.
                btnExportar.setEnabled(true);
                try {
                    ServicioExportacionReferenciasContextualesAnaliticas.Resultado r = get();
                    // On success, the status line and the information dialog both take their count
                    // from the service's result; the dialog adds the absolute path and the
                    // SHA-256.
                    lblEstado.setText("XLSX exportado · " + r.getRegistros() + " referencia(s).");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextualesV2.this,
                            "Referencias exportadas correctamente.\n\nArchivo: "
                                    + r.getArchivo().getAbsolutePath()
                                    + "\nRegistros: " + r.getRegistros()
                                    + "\nSHA-256: " + r.getSha256(),
                            "BELDELOR - Referencias", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // Same unwrapping as the load: one level of cause, with toString() used when
                    // the message is null.
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo exportar el XLSX.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextualesV2.this,
                            "No se pudo exportar el XLSX de referencias.\n\nDetalle: "
                                    + (c.getMessage() == null ? c.toString() : c.getMessage()),
                            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Follows the XLSX flow with the PDF service; the same file-name base gets a .pdf extension.
     */
    private void btnExportarPdfActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Exportar contexto de referencias a PDF");
        String base = NombreArchivoReferenciasContextuales.construir(
                resultado == null ? "" : resultado.getIdAnalisis(), consulta);
        fc.setSelectedFile(new File(base + ".pdf"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File destino = fc.getSelectedFile();
        // Disabled for the duration of the export so it cannot be started twice in parallel.
        btnExportarPdf.setEnabled(false);
        lblEstado.setText("Generando PDF documental del contexto...");

        new SwingWorker<ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado, Void>() {
            @Override
            protected ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado doInBackground() throws Exception {
                return new ServicioExportacionContextoReferenciasAnaliticasPDF()
                        .exportar(resultado, consulta, destino);
            }

            @Override
            protected void done() {
                // Unlike the XLSX button, this one is recomputed from resumen, so it comes back
                // only when the loaded summary has references.
                btnExportarPdf.setEnabled(resumen != null && resumen.getTotal() > 0);
                try {
                    ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado r = get();
                    // The status wording depends on whether the service reports a synthetic PDF;
                    // both variants show the reference count the service returned.
                    lblEstado.setText(r.isPdfSintetico()
                            ? "PDF sintético + XLSX exhaustivo · " + r.getReferencias() + " referencia(s)."
                            : "PDF contextual exportado · " + r.getReferencias() + " referencia(s) documentadas.");
                    // When the service reports an associated XLSX, that file's path and SHA-256
                    // are appended to the success message; otherwise nothing is appended.
                    String complementoXlsx = r.tieneXlsxAsociado()
                            ? "\n\nPor superar 60 referencias se generó obligatoriamente el XLSX exhaustivo:\n"
                            + r.getArchivoXlsx().getAbsolutePath()
                            + "\nSHA-256 XLSX: " + r.getSha256Xlsx()
                            : "";
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextualesV2.this,
                            "Contexto documental exportado correctamente.\n\nArchivo: "
                                    + r.getArchivo().getAbsolutePath()
                                    + "\nReferencias del contexto: " + r.getReferencias()
                                    + "\nSHA-256 PDF: " + r.getSha256()
                                    + complementoXlsx,
                            "BELDELOR - Referencias", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable c = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo exportar el PDF contextual.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextualesV2.this,
                            "No se pudo exportar el PDF de contexto.\n\nDetalle: "
                                    + (c.getMessage() == null ? c.toString() : c.getMessage()),
                            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void btnFuentesOriginalesActionPerformed(ActionEvent evt) {
        // Guard matching the enabling rule in done(); the sources dialog receives the same result
        // and query, with this dialog as its owner.
        if (resumen == null || resumen.getOtras() <= 0) {
            return;
        }
        DialogoFuentesOriginalesContextuales.mostrar(this, resultado, consulta);
    }

    private void btnCerrarActionPerformed(ActionEvent evt) {
        // Releases the window's resources; with DISPOSE_ON_CLOSE set in initComponents, the
        // title-bar close button has the same effect.
        dispose();
    }

    /**
     * Creates every widget, sets the texts, table model and layouts, and ends with pack(). The
     * constructor must call it before preparar and before positioning the window.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblSubtitulo = new JLabel();
        panelResumen = new JPanel();
        lblCriterio = new JLabel();
        lblCriterioValor = new JLabel();
        lblTotal = new JLabel();
        lblTotalValor = new JLabel();
        lblRepositorios = new JLabel();
        lblRepositoriosValor = new JLabel();
        lblPeriodo = new JLabel();
        lblPeriodoValor = new JLabel();
        lblGeografia = new JLabel();
        lblGeografiaValor = new JLabel();
        scrollTabla = new JScrollPane();
        tablaReferencias = new JTable();
        panelAcciones = new JPanel();
        lblEstado = new JLabel();
        btnMapa = new JButton();
        btnFuentesOriginales = new JButton();
        btnExportar = new JButton();
        btnExportarPdf = new JButton();
        btnCerrar = new JButton();

        // Closing the window disposes it instead of hiding it, so each call to mostrar works with
        // a fresh instance.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Referencias del resultado");
        setMinimumSize(new java.awt.Dimension(1080, 650));
        setPreferredSize(new java.awt.Dimension(1280, 760));

        lblTitulo.setFont(new java.awt.Font("Arial", 1, 16));
        lblTitulo.setText("REFERENCIAS DEL RESULTADO");

        lblSubtitulo.setFont(new java.awt.Font("Arial", 0, 11));
        // The subtitle explains that the persistent G:/O: id is kept in its own column, next to
        // the documentary reference.
        lblSubtitulo.setText("Referencia documental = archivo/registro lógico de origen. G:/O: se conserva aparte como ID persistente; no se inventa hoja/fila física que el importador no haya registrado.");

        javax.swing.GroupLayout panelCabeceraLayout = new javax.swing.GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
                panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(panelCabeceraLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelCabeceraLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblTitulo)
                                        .addComponent(lblSubtitulo))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelCabeceraLayout.setVerticalGroup(
                panelCabeceraLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblTitulo)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblSubtitulo)
                        .addContainerGap()
        );

        // The summary panel has two label/value pairs of columns. The left pair holds criterion,
        // total and period, the right pair holds repositories and geography, and each row is
        // aligned on its text baseline.
        panelResumen.setBorder(javax.swing.BorderFactory.createTitledBorder("CONTEXTO"));

        lblCriterio.setFont(new java.awt.Font("Arial", 1, 11));
        lblCriterio.setText("Criterio:");
        lblCriterioValor.setFont(new java.awt.Font("Arial", 0, 11));
        lblCriterioValor.setText("—");
        lblTotal.setFont(new java.awt.Font("Arial", 1, 11));
        lblTotal.setText("Referencias:");
        lblTotalValor.setText("0");
        lblRepositorios.setFont(new java.awt.Font("Arial", 1, 11));
        lblRepositorios.setText("Repositorios:");
        lblRepositoriosValor.setText("—");
        lblPeriodo.setFont(new java.awt.Font("Arial", 1, 11));
        lblPeriodo.setText("Período:");
        lblPeriodoValor.setText("—");
        lblGeografia.setFont(new java.awt.Font("Arial", 1, 11));
        lblGeografia.setText("Geografía:");
        lblGeografiaValor.setText("—");

        javax.swing.GroupLayout pr = new javax.swing.GroupLayout(panelResumen);
        panelResumen.setLayout(pr);
        // Value labels in the left and right pairs grow from zero up to any width, with preferred
        // widths of 520 and 320, so long criteria or repository texts take the extra space.
        pr.setHorizontalGroup(
                pr.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(pr.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblCriterio)
                                        .addComponent(lblTotal)
                                        .addComponent(lblPeriodo))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblCriterioValor, 0, 520, Short.MAX_VALUE)
                                        .addComponent(lblTotalValor)
                                        .addComponent(lblPeriodoValor))
                                .addGap(24)
                                .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblRepositorios)
                                        .addComponent(lblGeografia))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblRepositoriosValor, 0, 320, Short.MAX_VALUE)
                                        .addComponent(lblGeografiaValor, 0, 320, Short.MAX_VALUE))
                                .addContainerGap())
        );
        pr.setVerticalGroup(
                pr.createSequentialGroup()
                        .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblCriterio)
                                .addComponent(lblCriterioValor)
                                .addComponent(lblRepositorios)
                                .addComponent(lblRepositoriosValor))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblTotal)
                                .addComponent(lblTotalValor)
                                .addComponent(lblGeografia)
                                .addComponent(lblGeografiaValor))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pr.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lblPeriodo)
                                .addComponent(lblPeriodoValor))
                        .addContainerGap()
        );

        // The column order fixed here is the one cargarTabla fills and
        // configurarAnchosTablaReferencias sizes. The anonymous subclass makes every cell
        // read-only.
        tablaReferencias.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{"Referencia documental", "ID persistente", "Ord. / Localizador", "Fecha / hora", "Repositorio", "Modo registrado",
                        "Tipo", "Origen / Nro. A", "Destino / Nro. B", "Celda", "Localidad", "Provincia", "IMEI", "IMSI",
                        "IP", "Archivo original GENERAL", "SHA-256 original GENERAL", "Fila / registro origen", "ID importación"}) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        });
        // Clicking a header sorts the view; the model keeps rows in insertion order, so view and
        // model indices can differ after sorting.
        tablaReferencias.setAutoCreateRowSorter(true);
        // AUTO_RESIZE_OFF makes the preferred widths stick, and the scroll pane shows a horizontal
        // bar when the columns are wider than the window.
        tablaReferencias.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        scrollTabla.setViewportView(tablaReferencias);

        lblEstado.setText("Preparando referencias...");

        btnMapa.setText("VER / EXPORTAR MAPA");
        btnMapa.setToolTipText("Abre únicamente las referencias geográficas de este resultado. Desde el mapa puede exportarlas como PNG, PDF, KMZ y/o XLSX con trazabilidad forense cuando corresponda.");
        // Each button's handler is wired through a method reference to the matching private method
        // below.
        btnMapa.addActionListener(this::btnMapaActionPerformed);

        btnFuentesOriginales.setText("FUENTES ORIGINALES");
        btnFuentesOriginales.setToolTipText("Muestra la equivalencia OF-n con el archivo original, su hash y el rango de registros del contexto.");
        btnFuentesOriginales.addActionListener(this::btnFuentesOriginalesActionPerformed);

        btnExportar.setText("EXPORTAR XLSX");
        btnExportar.addActionListener(this::btnExportarActionPerformed);

        btnExportarPdf.setText("EXPORTAR PDF");
        btnExportarPdf.setToolTipText("Genera un PDF documental sintético del contexto y conserva la identidad persistente de las referencias.");
        btnExportarPdf.addActionListener(this::btnExportarPdfActionPerformed);

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        javax.swing.GroupLayout pa = new javax.swing.GroupLayout(panelAcciones);
        panelAcciones.setLayout(pa);
        // The status label may stretch without limit while the buttons keep their preferred size,
        // so the label absorbs the extra width in the action bar.
        pa.setHorizontalGroup(
                pa.createSequentialGroup()
                        .addComponent(lblEstado, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(12)
                        .addComponent(btnMapa)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnFuentesOriginales)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExportar)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExportarPdf)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCerrar)
        );
        pa.setVerticalGroup(
                pa.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(lblEstado)
                        .addComponent(btnMapa)
                        .addComponent(btnFuentesOriginales)
                        .addComponent(btnExportar)
                        .addComponent(btnExportarPdf)
                        .addComponent(btnCerrar)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The header, summary, table and action bar share the full width; the last three sit
        // between container gaps.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(panelCabecera, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(panelResumen, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(scrollTabla, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(panelAcciones, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Header and summary keep their preferred height, the action bar stays 34 pixels high, and
        // the table (minimum 0, preferred 520) absorbs all other vertical space.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(panelCabecera, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelResumen, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollTabla, 0, 520, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelAcciones, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
        );

        // Sizes the dialog from its preferred 1280x760, within the minimum set above. This must
        // happen before setLocationRelativeTo in the constructor.
        pack();
    }

    /**
     * The widget fields are assigned only inside initComponents and stay null before it runs,
     * which is why the constructor calls it first.
     */
    private javax.swing.JButton btnCerrar;
    private javax.swing.JButton btnExportar;
    private javax.swing.JButton btnExportarPdf;
    private javax.swing.JButton btnFuentesOriginales;
    private javax.swing.JButton btnMapa;
    private javax.swing.JLabel lblCriterio;
    private javax.swing.JLabel lblCriterioValor;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblGeografia;
    private javax.swing.JLabel lblGeografiaValor;
    private javax.swing.JLabel lblPeriodo;
    private javax.swing.JLabel lblPeriodoValor;
    private javax.swing.JLabel lblRepositorios;
    private javax.swing.JLabel lblRepositoriosValor;
    private javax.swing.JLabel lblSubtitulo;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JLabel lblTotal;
    private javax.swing.JLabel lblTotalValor;
    private javax.swing.JPanel panelAcciones;
    private javax.swing.JPanel panelCabecera;
    private javax.swing.JPanel panelResumen;
    private javax.swing.JScrollPane scrollTabla;
    private javax.swing.JTable tablaReferencias;
}
